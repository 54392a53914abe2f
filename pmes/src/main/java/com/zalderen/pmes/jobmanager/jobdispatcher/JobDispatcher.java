package com.zalderen.pmes.jobmanager.jobdispatcher;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobdispatcher.execution.COMPSsExecutionThread;
import com.zalderen.pmes.jobmanager.jobdispatcher.execution.ExecutionThread;
import com.zalderen.pmes.jobmanager.jobdispatcher.execution.SingleExecutionThread;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Job dispatcher class - Class for executing and cancelling jobs
 *
 */
public class JobDispatcher {
	
	private static final Logger logger = Logger.getLogger("pmes.JobManager.JobDispatcher");
	
	/**
	 * Maps job id to its execution thread. An entry is removed on cancel or on end notification.
	 */
	private Map<String,ExecutionThread> runningJobs = null;
	
	public JobDispatcher() {
		try {
			logger.info("* Loading JobDispatcher");
			runningJobs = new ConcurrentHashMap<>();
		} 
		catch(Exception e) {
			logger.error("Error loading JobDispatcher: "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Execute job
	 * 
	 * @param job
	 *            - Job to execute
	 * @throws Exception
	 */
	public void executeJob(JobInstance job) throws Exception {

		ExecutionThread exec = null;
		// A job of neither type leaves exec null, and put then throws NullPointerException because
		// ConcurrentHashMap rejects null values.
		if(job instanceof COMPSsJobInstance)
			exec = new COMPSsExecutionThread("Job " + job.getId() + " execution thread.", job);
		if(job instanceof SingleJobInstance)
			exec = new SingleExecutionThread("Job " + job.getId() + " execution thread.", job);
		
		// The thread is registered before it starts, so an end notification from a fast job finds
		// the entry to remove.
		runningJobs.put(job.getId(), exec);
		exec.start();
	}

	/**
	 * Cancel running job
	 * 
	 * @param Id
	 *            - id of the job to cancel
	 */
	public void cancelJob(String Id) throws Exception {

		// An unknown or already ended id has no thread, so there is nothing to cancel.
		ExecutionThread exec = runningJobs.get(Id);
		if (exec != null)
			exec.cancel();
		runningJobs.remove(Id);
	}

	/**
	 * Notify a job end to job scheduler
	 * 
	 * @param Id
	 *            - id of finished job
	 */
	public void notifyEndJob(String Id) throws Exception {
		// The entry is removed before the scheduler is told, so the scheduler never sees the job
		// as still running.
		runningJobs.remove(Id);
		logger.debug("Job " + Id + " ended, notifying scheduler.");
		JobManager.getJobManager().getJobScheduler().notifyEndJob(Id);
	}
	
	public void cleanup()
	{
		// Only forgets the threads. Running jobs are not cancelled.
		runningJobs.clear();
	}
}
