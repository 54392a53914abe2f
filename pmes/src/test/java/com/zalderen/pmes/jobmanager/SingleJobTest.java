/*
 * Runs single jobs end to end against the JobManager singleton. Each test builds a description
 * with job(), submits it through start() or run() and waits with await(). It then checks the
 * status in memory and in the database, the accounting record, and the .log, .out and .err files
 * under TEMP_DIR. Class setup starts an FTP and a CDMI server on free ports with the same
 * credentials, and shortens polling in the shared ConfigManager. Each test instance's short id
 * names its package and data files, so tests do not collide. Tests that change ConfigManager
 * fields restore them in finally.
 */
package com.zalderen.pmes.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cdmistub.CDMIServer;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.accounting.AccountingRecord;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.util.ConfigManager;

import ftpstub.FTPServer;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Single jobs as the web UI submits them (a JSDL from SingleJobGenerator to JobManager.startJob):
 * the stand-in connector boots a loopback VM, where the job's application package is unpacked and
 * run over SSH, with data from and to an FTP server and a CDMI store started here and the gCube
 * store folder.
 */
public class SingleJobTest {

	/**
	 * The process-wide ConfigManager: fields set on it are seen by JobManager and its threads, so
	 * tests that change one put the old value back.
	 */
	private static final ConfigManager CM = ConfigManager.getConfigManager();
	/**
	 * HOME is the VM user's home on this machine, where relative stage targets end up and are
	 * deleted from. GCUBE is the folder that the gCube stage-ins read from and the gCube
	 * stage-outs write to.
	 */
	private static final Path HOME = Paths.get("/home/" + CM.CLOUD_VM_USER), GCUBE = Paths.get("/tmp/pmes/gcube");
	private static JobManager jm;
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Path ftpRoot, cdmiRoot;
	private static String ftp, cdmiUrl;
	private static DefaultFtpServer ftpServer;
	private static CDMIServer cdmi;
	/**
	 * Eight hex characters of a random UUID, new for each test because JUnit builds an instance
	 * per test method; for example "3f2a9c1b" gives the package app_3f2a9c1b.tar.gz.
	 */
	private final String id = UUID.randomUUID().toString().substring(0, 8);

	@BeforeClass
	public static void startServers() throws Exception {
		TestEnv.prepare();
		jm = JobManager.getJobManager();
		// Short polling, so that the wall-clock thread and the running check react well within the
		// 60-second waits of await().
		CM.WALLCLOCKTHREAD_POLLTIME = "1";
		CM.JOB_RUNNING_CHECK_PERIOD = 200;
		ftpRoot = tmp.newFolder("ftp").toPath();
		// Port 0 lets the server pick a free port; the real one is read back from its "default"
		// listener to build the base URL.
		ftpServer = FTPServer.start(0, ftpRoot.toString(), "pmes", "pmes1234");
		ftp = "ftp://127.0.0.1:" + ftpServer.getListener("default").getPort();
		cdmiRoot = tmp.newFolder("cdmi").toPath();
		// Also built on port 0; the bound port is read after start() to form cdmiUrl.
		cdmi = new CDMIServer(0, cdmiRoot.toString(), "pmes", "pmes1234");
		cdmi.start();
		cdmiUrl = "http://127.0.0.1:" + cdmi.getPort();
	}

	@AfterClass
	public static void stopServers() {
		ftpServer.stop();
		cdmi.stop();
	}

	/** The application package unpacked on the VM */
	@After
	public void removeApp() throws Exception {
		// Removes both the unpacked folder and the archive from APP_DEPLOY_PATH. waitFor holds the
		// next test until rm has finished.
		new ProcessBuilder("rm", "-rf", CM.APP_DEPLOY_PATH + "/app_" + id, CM.APP_DEPLOY_PATH + "/app_" + id + ".tar.gz").start().waitFor();
	}

	@Test
	public void stagesInRunsAndStagesOutOverFTP() throws Exception {
		// 1536 × 1024 = 1,572,864 bytes, compared later with the size of the uploaded copy.
		byte[] data = new byte[1536 * 1024];
		Files.write(ftpRoot.resolve(id + ".in"), data);
		// The stage-out writes into ftpRoot/ID/, so that folder is made first.
		Files.createDirectories(ftpRoot.resolve(id));
		// The script copies its first argument to its second and writes "copied" to stdout and
		// "note" to stderr; these are checked in the .out and .err files.
		SingleJobGenerator gen = job(ftpRoot, ftp, "cp \"$1\" \"$2\"; echo copied; echo note >&2", 5);
		gen.createStageIn("in.txt", new URL(ftp + "/" + id + ".in"), CM.CWD_NAME + "/in.txt", "pmes", "pmes1234");
		gen.createStageOut("out.txt", CM.CWD_NAME + "/out.txt", new URL(ftp + "/" + id + "/out.txt"), "pmes", "pmes1234", false);
		gen.createArgument(CM.CWD_NAME + "/in.txt");
		// A relative name: the stage-out source is CWD_NAME/out.txt, so the script must run in the
		// job's working folder for the file to be found.
		gen.createArgument("out.txt");
		JobInstance job = run(gen);

		assertEquals(job.getJobErrorMsg(), Status.FINISHED, job.getJobStatus());
		assertEquals(Status.FINISHED, DBController.getJob(job.getId()).getJobStatus());
		assertEquals(data.length, Files.size(ftpRoot.resolve(id + "/out.txt")));
		String log = Files.readString(temp(job, ".log"));
		// at keeps the position of the previous match, so each status must come after the one
		// before it. If FINISHED were logged before RUNNING (STAGE-OUT), indexOf from at would
		// return -1 and the assertion would fail.
		int at = 0;
		for (String status : new String[] {"PENDING", "RUNNING (STAGE-IN)", "RUNNING (EXECUTING)", "RUNNING (STAGE-OUT)", "FINISHED"}) {
			at = log.indexOf("Status: " + status, at);
			assertTrue(status + " missing in\n" + log, at >= 0);
		}
		assertEquals("copied\n", Files.readString(temp(job, ".out")));
		assertEquals("note\n", Files.readString(temp(job, ".err")));
		AccountingRecord record = DBController.getAccountJobsById(job.getId()).get(0);
		assertEquals(Status.FINISHED, record.getStatus());
		assertNotNull(record.getStartDate());
		assertNotNull(record.getFinishDate());
		assertEquals(job.getElapsedTime(), record.getDuration().longValue());
		// One stage-in and one stage-out give one data-in and one data-out in the accounting
		// record.
		assertEquals(1, record.getDataIn().intValue());
		assertEquals(1, record.getDataOut().intValue());
		// The job's temporary working folder is gone once the job has finished.
		assertFalse(Files.exists(Paths.get(CM.WORKINGDIR_PATH, job.getTmpDir())));
	}

	/** CDMI and gCube stage relative to the VM user's home; the package comes from CDMI too. */
	@Test
	public void stagesThroughCDMIAndGCube() throws Exception {
		// Files under cdmiRoot/box are served as cdmiUrl/box; the package is written there too,
		// because job() gets box as its folder.
		Path box = Files.createDirectories(cdmiRoot.resolve("box"));
		Files.writeString(box.resolve(id + ".in"), "cdmi ");
		// GCUBE must exist already, because writeString does not create parent folders.
		Files.writeString(GCUBE.resolve(id + ".in"), "gcube");
		String c = "c" + id, g = "g" + id;
		// cd goes to the home folder, where the relative targets c and g land. cat joins "cdmi "
		// and "gcube" into c.out and copies it to g.out, so both uploads must read "cdmi gcube".
		SingleJobGenerator gen = job(box, cdmiUrl + "/box", "cd; cat " + c + " " + g + " > " + c + ".out; cp " + c + ".out " + g + ".out", 5);
		gen.createStageIn(c, new URL(cdmiUrl + "/box/" + id + ".in"), c, "pmes", "pmes1234");
		// gCube entries carry no user or password.
		gen.createStageIn(g, gcube(id + ".in"), g, null, null);
		gen.createStageOut(c + ".out", c + ".out", new URL(cdmiUrl + "/box/" + id + ".out"), "pmes", "pmes1234", false);
		gen.createStageOut(g + ".out", g + ".out", gcube(id + ".out"), null, null, false);
		try {
			JobInstance job = run(gen);
			assertEquals(job.getJobErrorMsg(), Status.FINISHED, job.getJobStatus());
			assertEquals("cdmi gcube", Files.readString(box.resolve(id + ".out")));
			assertEquals("cdmi gcube", Files.readString(GCUBE.resolve(id + ".out")));
		} finally {
			// Deletes the staged files and outputs even if the job fails, so no leftovers meet the
			// next test's names.
			for (String f : new String[] {c, g, c + ".out", g + ".out"}) {
				Files.deleteIfExists(HOME.resolve(f));
			}
			Files.deleteIfExists(GCUBE.resolve(id + ".in"));
			Files.deleteIfExists(GCUBE.resolve(id + ".out"));
		}
	}

	/** An output in a subfolder of the job's folder, packed before its upload */
	@Test
	public void packsAnOutputInASubfolder() throws Exception {
		Files.createDirectories(ftpRoot.resolve(id));
		SingleJobGenerator gen = job(ftpRoot, ftp, "mkdir a; echo packed > a/b.txt", 5);
		// The zipped stage-out is expected at b.txt.tar.gz beside the target name, as the listing
		// below reads it.
		gen.createZippedStageOut("a/b.txt", CM.CWD_NAME + "/a/b.txt", new URL(ftp + "/" + id + "/b.txt"), "pmes", "pmes1234", false);
		JobInstance job = run(gen);
		assertEquals(job.getJobErrorMsg(), Status.FINISHED, job.getJobStatus());
		// tar tzf lists one entry per line, so "a/b.txt\n" means the archive holds only that path,
		// relative to the job's folder.
		Process list = new ProcessBuilder("tar", "tzf", ftpRoot.resolve(id + "/b.txt.tar.gz").toString()).start();
		assertEquals("a/b.txt\n", new String(list.getInputStream().readAllBytes()));
	}

	/** A JSDL entry with a target only and no Direction is staged out only */
	@Test
	public void stagesOutAnEntryWithoutDirectionOrSource() throws Exception {
		Path box = Files.createDirectories(cdmiRoot.resolve("box"));
		String c = "c" + id;
		// The script writes straight into the home folder, where the relative stage-out source c
		// is looked up.
		SingleJobGenerator gen = job(ftpRoot, ftp, "echo data > ~/" + c, 5);
		gen.createStageOut(c, c, new URL(cdmiUrl + "/box/" + id + ".out"), "pmes", "pmes1234", false);
		// Generated here so the staging entry can be edited; start() then skips generation,
		// because the description is no longer null.
		gen.generateJobDescription();
		// entry 0 is the application package
		DataStagingType out = gen.getJobDefinition().getJobDescription().getDataStaging().get(1);
		// Drops the source and the Direction attribute, leaving a target only.
		out.setSource(null);
		out.getOtherAttributes().remove(new QName("Direction"));
		try {
			JobInstance job = run(gen);
			assertEquals(job.getJobErrorMsg(), Status.FINISHED, job.getJobStatus());
			assertEquals("data\n", Files.readString(box.resolve(id + ".out")));
		} finally {
			Files.deleteIfExists(HOME.resolve(c));
		}
	}

	@Test
	public void cancelsARunningJob() throws Exception {
		// start, not run, so the test goes on while the 60-second sleep keeps the job executing.
		JobInstance job = start(job(ftpRoot, ftp, "sleep 60", 5));
		await(job, Status.RUNNING_EXECUTING);
		jm.terminateJob(job.getId());
		await(job, Status.CANCELLED);
		assertEquals(Status.CANCELLED, DBController.getJob(job.getId()).getJobStatus());
		assertEquals(Status.CANCELLED, DBController.getAccountJobsById(job.getId()).get(0).getStatus());
		// The cancel ended the job before the sleep could finish.
		assertTrue(job.getElapsedTime() < 60);
		// Cancelling also powered off the job's VM.
		assertTrue(jm.getResourceManager().getResourceBroker().getVMs(job).isEmpty());
	}

	@Test
	public void cancelsAJobPastItsWallClockLimit() throws Exception {
		// A limit of 0 minutes makes the wall-clock thread cancel the job at its first poll.
		JobInstance job = run(job(ftpRoot, ftp, "sleep 60", 0));
		assertEquals(Status.CANCELLED, job.getJobStatus());
		// The flag is set after the cancel; the thread join in await() makes it visible here.
		assertTrue(DBController.getJob(job.getId()).isWallClockLimitReached());
		assertEquals("Job " + job.getJobName() + " wall clock time limit reached.", job.getJobErrorMsg());
	}

	@Test
	public void failedStageInFailsTheJob() throws Exception {
		SingleJobGenerator gen = job(ftpRoot, ftp, "true", 5);
		// No such file exists on the FTP server, so the stage-in fails.
		gen.createStageIn("in.txt", new URL(ftp + "/missing" + id), CM.CWD_NAME + "/in.txt", "pmes", "pmes1234");
		JobInstance job = run(gen);
		assertEquals(Status.FAILED, job.getJobStatus());
		String message = "Failed staging in.txt of job: " + job.getJobName();
		assertEquals(message, DBController.getJob(job.getId()).getJobErrorMsg());
		assertTrue(Files.readString(temp(job, ".log")).contains(message));
		// The VM is terminated after the failed stage-in.
		assertTrue(jm.getResourceManager().getResourceBroker().getVMs(job).isEmpty());
	}

	/** A VM whose set-up fails after it was powered on (the service's public key unreadable) is terminated */
	@Test
	public void failedVMSetUpFailsTheJob() throws Exception {
		String key = CM.BES_HOST_PUBLICKEY;
		// Points to a file that does not exist in the temporary folder, so reading the key fails
		// after power-on.
		CM.BES_HOST_PUBLICKEY = tmp.getRoot() + "/missing.pub";
		try {
			JobInstance job = run(job(ftpRoot, ftp, "true", 5));
			assertEquals(Status.FAILED, job.getJobStatus());
			assertTrue(jm.getResourceManager().getResourceBroker().getVMs(job).isEmpty());
		} finally {
			// Restored in finally, so later tests get a readable key.
			CM.BES_HOST_PUBLICKEY = key;
		}
	}

	@Test
	public void finishedFailedAndCancelledJobsExpire() throws Exception {
		// Fails through its missing stage-in, like failedStageInFailsTheJob.
		SingleJobGenerator failing = job(ftpRoot, ftp, "true", 5);
		failing.createStageIn("in.txt", new URL(ftp + "/missing" + id), CM.CWD_NAME + "/in.txt", "pmes", "pmes1234");
		// one run after the other deploys the package: a deploy beside another would clash
		JobInstance[] jobs = {run(job(ftpRoot, ftp, "true", 5)), start(failing), start(job(ftpRoot, ftp, "true", 5))};
		// Cancelled at once, to give the third final status.
		jm.terminateJob(jobs[2].getId());
		for (JobInstance job : jobs) {
			await(job, Status.FINISHED, Status.FAILED, Status.CANCELLED);
		}
		assertEquals(Arrays.asList(Status.FINISHED, Status.FAILED, Status.CANCELLED),
				Arrays.asList(jobs[0].getJobStatus(), jobs[1].getJobStatus(), jobs[2].getJobStatus()));
		CleanUpThread cleaner = new CleanUpThread("test cleaner");
		// With the configured expiration times, jobs that have only just ended are kept.
		cleaner.cleanExpiredJobs();
		assertTrue(jm.getJobStore().keySet().containsAll(Arrays.asList(jobs[0].getId(), jobs[1].getId(), jobs[2].getId())));
		String[] times = {CM.FINISHED_EXPIRATION_TIME, CM.FAILED_EXPIRATION_TIME, CM.CANCELLED_EXPIRATION_TIME};
		// "0" makes each ended job expired at once. The old values come back in finally, even if
		// cleaning throws.
		CM.FINISHED_EXPIRATION_TIME = CM.FAILED_EXPIRATION_TIME = CM.CANCELLED_EXPIRATION_TIME = "0";
		try {
			cleaner.cleanExpiredJobs();
		} finally {
			CM.FINISHED_EXPIRATION_TIME = times[0];
			CM.FAILED_EXPIRATION_TIME = times[1];
			CM.CANCELLED_EXPIRATION_TIME = times[2];
		}
		// Expiry removes the job from the store and the database and deletes its log.
		for (JobInstance job : jobs) {
			assertFalse(jm.getJobStore().containsKey(job.getId()));
			assertFalse(DBController.getJobs().containsKey(job.getId()));
			assertFalse(Files.exists(temp(job, ".log")));
		}
	}

	/** A job that cannot be created gives no id: one of no known type, one whose disk no VM type has */
	@Test
	public void jobsThatCannotBeCreatedAreRefused() throws Exception {
		SingleJobGenerator other = TestEnv.singleJob("other");
		other.generateJobDescription();
		// Replaces the first project entry with "other", a type the job manager does not know, so
		// startJob must throw rather than return an id.
		other.getJobDefinition().getJobDescription().getJobIdentification().getJobProject().set(0, "other");
		try {
			jm.startJob("test", other.getJobDefinition());
			fail("a job of no known type was given an id");
		} catch (RuntimeException e) {
		}
		SingleJobGenerator big = TestEnv.singleJob("big");
		// Asks for a disk size of 1000, which the existing comment says no VM type offers; the
		// refusal message names the missing instance type.
		big.setVMInfo("image", 1000f);
		try {
			start(big);
			fail("a job that no VM type fits was given an id");
		} catch (RuntimeException e) {
			// the caller learns why
			assertTrue(e.getMessage(), e.getMessage().contains("No instance type"));
		}
	}

	/** A job whose application package app_ID.tar.gz at base (folder dir) holds app_ID/run.sh, written once per test */
	private SingleJobGenerator job(Path dir, String base, String script, int wallClockMinutes) throws Exception {
		Path app = dir.resolve("app_" + id);
		// The package is made only on the first call in a test. A later call with the same folder
		// keeps the first script, so the jobs of one test share it.
		if (Files.notExists(app)) {
			Files.writeString(Files.createDirectories(app).resolve("run.sh"), "#!/bin/sh\n" + script + "\n");
			// ownerOnly false makes run.sh executable by every user, not only its owner.
			app.resolve("run.sh").toFile().setExecutable(true, false);
			// -C dir makes entries start with app_ID/, matching the executable path
			// APP_DEPLOY_PATH/app_ID/run.sh set below; tar must exit with 0.
			assertEquals(0, new ProcessBuilder("tar", "czf", app + ".tar.gz", "-C", dir.toString(), "app_" + id).start().waitFor());
		}
		SingleJobGenerator gen = TestEnv.singleJob("single");
		// The package is fetched from base with the servers' credentials.
		gen.createApplication(base + "/app_" + id + ".tar.gz", "pmes", "pmes1234");
		gen.setExecutable(CM.APP_DEPLOY_PATH + "/app_" + id + "/run.sh");
		gen.setWallClockTime(wallClockMinutes);
		return gen;
	}

	/** gcubestorage://pmes/NAME, a URL scheme that java.net.URL does not know */
	private static URL gcube(String name) throws Exception {
		// Given a handler, URL accepts the gcubestorage scheme instead of rejecting it as an
		// unknown protocol. openConnection returns null, so the URL serves only as an address.
		return new URL(null, "gcubestorage://pmes/" + name, new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return null;
			}
		});
	}

	/** Generates the description unless the test has done so already */
	private static JobInstance start(SingleJobGenerator gen) {
		if (gen.getJobDefinition().getJobDescription() == null) {
			gen.generateJobDescription();
		}
		// startJob returns the job id. The store gives the live instance, whose status changes as
		// the job runs.
		return jm.getJobStore().get(jm.startJob("test", gen.getJobDefinition()));
	}

	private static JobInstance run(SingleJobGenerator gen) throws Exception {
		JobInstance job = start(gen);
		// Any of the three final statuses ends the wait.
		await(job, Status.FINISHED, Status.FAILED, Status.CANCELLED);
		return job;
	}

	/**
	 * Waits for one of the statuses; for a final one also for the end of the job's execution thread
	 * and of the wall-clock threads, which flag a job past its limit after cancelling it.
	 */
	private static void await(JobInstance job, Status... statuses) throws InterruptedException {
		TestEnv.await(job, 60000, statuses);
		// Only the first status is checked. RUNNING_EXECUTING is not final, so the execution and
		// wall-clock threads are still expected to run and are not joined.
		if (statuses[0] == Status.RUNNING_EXECUTING) {
			return;
		}
		// Threads are found by name, and every wall-clock thread of that name is joined, not only
		// this job's. Each join waits at most 60 s.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Job " + job.getId() + " execution thread.")
					|| thread.getName().equals("PMES Single Job WallClockTime control thread.")) {
				thread.join(60000);
			}
		}
	}

	private static Path temp(JobInstance job, String extension) {
		// The .log, .out and .err files are named after the job name, not the id.
		return Paths.get(CM.TEMP_DIR, job.getJobName() + extension);
	}
}
