package com.zalderen.pmes.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.client.jobdescription.COMPSsJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobdispatcher.FilesUpdaterThread;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.util.ConfigManager;

import integratedtoolkit.types.monitor.jaxb.ApplicationType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.ogf.saga.job.Job;
import org.ogf.saga.job.JobFactory;
import org.ogf.saga.url.URLFactory;

public class COMPSsFilesTest {

	private static final ConfigManager conf = ConfigManager.getConfigManager();

	// A new job writes its project and resources files; its description run on a VM by the
	// runtime stand-in leaves a monitor file that the files updater reads into the job and the
	// database, where the counts shown by the UI and getJobsProgress come back from.
	@Test
	public void runtimeFilesOfAJobAreWrittenAndItsMonitorIsReadBack() throws Exception {
		TestEnv.prepare();
		COMPSsJobGenerator gen = new COMPSsJobGenerator();
		gen.createJobIdentification("filestest", "runtime files");
		gen.createApplication("filestest");
		gen.setExecutable("/bin/echo");
		gen.setLanguage(COMPSsJobGenerator.Language.C);
		gen.createArgument("hello");
		gen.setVMInfo("img", 1f);
		gen.setVMCores(1);
		gen.setVMMemory(1f);
		gen.setMinVMs(1);
		gen.setMaxVMs(1);
		gen.generateJobDescription();
		COMPSsJobInstance job = new COMPSsJobInstance(UUID.randomUUID().toString(), "test", gen.getJobDefinition());
		assertTrue(new String(Files.readAllBytes(Paths.get(job.getProject())))
				.contains("<WorkingDir>" + conf.COMPSs_WDIR + "/</WorkingDir>"));
		assertTrue(new String(Files.readAllBytes(Paths.get(job.getResources())))
				.contains("<Connector>" + conf.COMPSs_CONNECTOR + "</Connector>"));
		DBController.insertJob(job);

		job.setHostName("127.0.0.2");
		Job run = JobFactory.createJobService(URLFactory.createURL("commandlinessh://" + conf.CLOUD_VM_USER + "@" + job.getHostName()))
				.createJob(job.getJobDescription());
		run.run();
		run.waitFor();
		new FilesUpdaterThread("test", job).update_COMPSsMonitor(job);

		ApplicationType app = DBController.getJob(job.getId()).getMonitor().getTasksInfo().getApplication().get(0);
		assertEquals(1, app.getTotalCount());
		assertEquals(0, app.getInProgress());
		assertEquals(1, app.getCompleted());
		DBController.removeJob(job);
		DBController.removeApplication("filestest", "test");
	}
}
