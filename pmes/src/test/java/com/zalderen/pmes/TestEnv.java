package com.zalderen.pmes;

import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBSetup;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status;
import com.zalderen.pmes.util.ConfigManager;

import java.util.Arrays;

/**
 * Prepares this machine's layout for a test run with DBSetup. Safe to call from every test class.
 * Unless -Dpmes.config names other settings, tests use their own database file, so that they
 * neither see nor expire the jobs of the service started on this machine.
 * singleJob is the small job that several tests store or submit; await waits for a job's status.
 */
public class TestEnv {

	public static synchronized void prepare() throws Exception {
		if (System.getProperty("pmes.config") == null) {
			ConfigManager.getConfigManager().DATABASE_FILE = "/tmp/pmes/test.db";
		}
		DBSetup.main(new String[0]);
	}

	/**
	 * A single job named name (application and job) that runs /bin/true on one core, 1 GB of memory
	 * and disk, for at most a minute; its description is not generated yet.
	 */
	public static SingleJobGenerator singleJob(String name) {
		SingleJobGenerator gen = new SingleJobGenerator();
		gen.createApplication(name);
		gen.createJobIdentification(name, null);
		gen.setExecutable("/bin/true");
		gen.setVMInfo("image", 1f);
		gen.setVMCores(1);
		gen.setVMMemory(1f);
		gen.setWallClockTime(1);
		return gen;
	}

	/**
	 * Waits at most timeoutMs for the job to reach one of the statuses; the caller checks which it has.
	 */
	public static void await(JobInstance job, long timeoutMs, Status... statuses) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!Arrays.asList(statuses).contains(job.getJobStatus()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}
}
