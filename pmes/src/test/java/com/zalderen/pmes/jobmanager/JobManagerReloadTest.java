/*
 * Checks that a job written straight to the database with a final FAILED status is absent from the
 * in-memory job store until JobManager.loadJobsFromDB runs, and is then present with the same
 * status. The finally block deletes the database row and the job's logs, so later runs cannot
 * reload the job.
 */
package com.zalderen.pmes.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;

import java.util.UUID;

import org.junit.Test;

public class JobManagerReloadTest {

	// A job kept in the database by an earlier run of the service is back in the job store after
	// the start-up reload (ServiceRedeployer.contextInitialized).
	@Test
	public void jobKeptInTheDatabaseIsBackInTheJobStoreAfterARestart() throws Exception {
		TestEnv.prepare();
		SingleJobGenerator gen = TestEnv.singleJob("reload");
		gen.generateJobDescription();
		// A fresh random UUID as id means no earlier run can have put this job in the store, so
		// the first assertion holds.
		JobInstance job = new SingleJobInstance(UUID.randomUUID().toString(), "test", gen.getJobDefinition());
		job.setJobStatus(JobInstance.Status.FAILED, false);
		DBController.insertJob(job);
		try {
			JobManager jobManager = JobManager.getJobManager();
			assertFalse(jobManager.getJobStore().containsKey(job.getId()));
			jobManager.loadJobsFromDB();
			assertEquals(JobInstance.Status.FAILED, jobManager.getJobStore().get(job.getId()).getJobStatus());
		} finally {
			// Cleanup runs even when an assertion fails.
			DBController.removeJob(job);
			job.cleanJobLogs();
		}
	}
}
