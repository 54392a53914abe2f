package com.zalderen.pmes.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.accounting.AccountingRecord;
import com.zalderen.pmes.client.BESFactoryExample;
import com.zalderen.pmes.client.jobdescription.COMPSsJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.service.BESFactoryPortTypeImpl;
import com.zalderen.pmes.types.bes.GetActivityStatusesType;
import com.zalderen.pmes.ui.vm.MonitoringVM;
import com.zalderen.pmes.util.ConfigManager;

import ftpstub.FTPServer;

import integratedtoolkit.types.monitor.jaxb.ApplicationType;
import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXB;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.wsaddressing.W3CEndpointReferenceBuilder;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.zkoss.zk.ui.Desktop;

/**
 * A COMPSs job as the submission page builds it, from JobManager.startJob to FINISHED on a VM of
 * the stand-in cloud: its application package and input staged in from an FTP server on a free
 * loopback port, run by the runtime stand-in, its progress read from the monitor file, its output
 * and logs staged out. StaticPoolJobTest runs the same job on a VM of the static pool.
 */
public class COMPSsJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DefaultFtpServer server;
	protected Path ftpRoot;
	protected String ftp;
	/** The VM disk in GB that runJob asks for */
	protected float disk = 1f;

	@Before
	public void startFTP() throws Exception {
		TestEnv.prepare();
		ftpRoot = tmp.newFolder("ftp").toPath();
		for (String dir : new String[] {"apps/count", "results", "logs"}) {
			Files.createDirectories(ftpRoot.resolve(dir));
		}
		// the application package: count/count.sh writes the number of words of its input, and the
		// words, one a line, in a folder
		Path script = Files.writeString(ftpRoot.resolve("apps/count/count.sh"),
				"#!/bin/sh\nwc -w < \"$1\" > \"$2\"\nmkdir \"$3\" && tr ' ' '\\n' < \"$1\" > \"$3/words\"\n");
		script.toFile().setExecutable(true, false);
		assertEquals(0, new ProcessBuilder("tar", "czf", "count.tar.gz", "count").directory(ftpRoot.resolve("apps").toFile())
				.inheritIO().start().waitFor());
		Files.writeString(ftpRoot.resolve("in.txt"), "three little words");
		server = FTPServer.start(0, ftpRoot.toString(), "pmes", "pmes1234");
		ftp = "ftp://127.0.0.1:" + server.getListener("default").getPort();
	}

	@After
	public void stopFTP() {
		server.stop();
	}

	/**
	 * Two jobs, whose statuses through the BES factory carry each its own monitor state; the first
	 * one's monitoring window
	 */
	@Test
	public void compssJobRunsToFinished() throws Exception {
		JobInstance[] jobs = {runJob(), runJob()};
		String url;
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + socket.getLocalPort() + "/pmes/BESFactory";
		}
		Endpoint endpoint = Endpoint.publish(url, new BESFactoryPortTypeImpl());
		try {
			GetActivityStatusesType request = new GetActivityStatusesType();
			for (JobInstance job : jobs) {
				Element id = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Id");
				id.setTextContent(job.getId());
				request.getActivityIdentifier().add(new W3CEndpointReferenceBuilder().address(url).referenceParameter(id).build());
			}
			String statuses = BESFactoryExample.xml("GetActivityStatuses", BESFactoryExample.port(url, "test").getActivityStatuses(request));
			// one monitor document per job
			assertEquals(statuses, 2, statuses.split("&lt;\\?xml").length - 1);
		} finally {
			endpoint.stop();
		}
		// its monitoring window, the runtime's state holding no application yet and a method
		// without parameters
		jobs[0].setMonitor(JAXB.unmarshal(new StringReader("<COMPSsState><TasksInfo/><CoresInfo><Core><Signature>count()</Signature>"
				+ "</Core></CoresInfo></COMPSsState>"), COMPSsStateType.class));
		MonitoringVM vm = new MonitoringVM();
		vm.init(jobs[0], (Desktop) Proxy.newProxyInstance(Desktop.class.getClassLoader(), new Class<?>[] {Desktop.class}, (p, m, a) -> null));
		vm.close();
		assertEquals(0, vm.getMonitor().getTotalTasks().intValue());
		assertEquals("count", vm.getMonitor().getMethods().get(0).getMethodName());
		assertEquals("", vm.getMonitor().getMethods().get(0).getParams());
	}

	/** A master set in the settings gets a VM type with the job's disk, as the workers do */
	@Test
	public void definedMasterHasTheJobsDisk() throws Exception {
		ConfigManager conf = ConfigManager.getConfigManager();
		boolean defined = conf.COMPSs_MASTER_DEFINED;
		conf.COMPSs_MASTER_DEFINED = true;
		disk = 20f;
		try {
			JobInstance job = runJob();
			assertEquals("medium", DBController.getAccountJobsById(job.getId()).get(0).getRequirements().getMasterInstanceType());
		} finally {
			conf.COMPSs_MASTER_DEFINED = defined;
		}
	}

	/** Cancelled while its VM starts, before the job has files there: the VM is still given up. */
	@Test
	public void cancelWhileTheVMStarts() throws Exception {
		JobManager jm = JobManager.getJobManager();
		JobInstance job = jm.getJobStore().get(jm.startJob("test", job().getJobDefinition()));
		for (int i = 0; i < 6000 && job.getStartTime() == 0; i++) {
			Thread.sleep(10);
		}
		jm.terminateJob(job.getId());
		TestEnv.await(job, 60000, JobInstance.Status.CANCELLED);
		assertEquals(JobInstance.Status.CANCELLED, job.getJobStatus());
		assertTrue(jm.getResourceManager().getResourceBroker().getVMs(job).isEmpty());
	}

	/** The job, its words folder staged out packed */
	private COMPSsJobGenerator job() throws Exception {
		ConfigManager conf = ConfigManager.getConfigManager();
		COMPSsJobGenerator gen = new COMPSsJobGenerator();
		gen.createApplication(ftp + "/apps/count.tar.gz", "pmes", "pmes1234");
		gen.createJobIdentification("count", "words");
		gen.setExecutable(conf.APP_DEPLOY_PATH + "/count/count.sh");
		gen.setLanguage(COMPSsJobGenerator.Language.C);
		gen.setVMInfo("img", disk);
		gen.setVMCores(1);
		gen.setVMMemory(1f);
		gen.setMinVMs(1);
		gen.setMaxVMs(1);
		gen.setWallClockTime(5);
		gen.createStageIn("in.txt", new URL(ftp + "/in.txt"), conf.CWD_NAME + "/in.txt", "pmes", "pmes1234");
		gen.createStageOut("out.txt", conf.CWD_NAME + "/out.txt", new URL(ftp + "/results/"), "pmes", "pmes1234", false);
		gen.createZippedStageOut("words/", conf.CWD_NAME + "/words/", new URL(ftp + "/results/"), "pmes", "pmes1234", false);
		gen.createArgument(conf.CWD_NAME + "/in.txt");
		gen.createArgument(conf.CWD_NAME + "/out.txt");
		gen.createArgument(conf.CWD_NAME + "/words");
		gen.createLogs(new URL(ftp + "/logs/"), "pmes", "pmes1234");
		gen.generateJobDescription();
		return gen;
	}

	/**
	 * Submits the job through JobManager.startJob and waits for it to end; returns it.
	 */
	protected JobInstance startJob() throws Exception {
		String id = JobManager.getJobManager().startJob("test", job().getJobDefinition());
		JobInstance job = JobManager.getJobManager().getJobStore().get(id);
		TestEnv.await(job, 120000, JobInstance.Status.FINISHED, JobInstance.Status.FAILED);
		return job;
	}

	/**
	 * Runs the job through JobManager.startJob and checks its result; returns it.
	 */
	protected JobInstance runJob() throws Exception {
		ConfigManager conf = ConfigManager.getConfigManager();
		JobInstance job = startJob();
		String id = job.getId();
		assertEquals(job.getJobErrorMsg(), JobInstance.Status.FINISHED, job.getJobStatus());
		assertEquals("3", Files.readString(ftpRoot.resolve("results/out.txt")).trim());
		// the words folder, packed
		Process list = new ProcessBuilder("tar", "tzf", ftpRoot.resolve("results/words.tar.gz").toString()).start();
		assertEquals("words/\nwords/words\n", new String(list.getInputStream().readAllBytes()));
		String log = Files.readString(ftpRoot.resolve("logs/count_" + id + ".log"));
		assertTrue(log, log.contains("RUNNING (EXECUTING)") && log.contains("RUNNING (STAGE-OUT)"));
		assertTrue(Files.exists(ftpRoot.resolve("logs/" + conf.COMPSs_JOBSLOG + ".tar.gz")));
		// the task counts that getJobsProgress and the monitoring page show
		ApplicationType app = job.getMonitor().getTasksInfo().getApplication().get(0);
		assertEquals("1 0 1", app.getTotalCount() + " " + app.getInProgress() + " " + app.getCompleted());
		AccountingRecord record = DBController.getAccountJobsById(id).get(0);
		assertEquals(job.getFinishDate().toString(), record.getFinishDate());
		assertEquals(job.getElapsedTime(), record.getDuration().longValue());
		return job;
	}
}
