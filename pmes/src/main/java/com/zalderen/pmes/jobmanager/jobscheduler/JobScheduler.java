package com.zalderen.pmes.jobmanager.jobscheduler;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobdispatcher.JobDispatcher;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * Admits a job when ResourceManager can reserve its cores and memory, otherwise queues it in the
 * configured Scheduler; the queue head is retried when resources are freed or a queued job
 * changes.
 */
public class JobScheduler
{
	private static final Logger logger=Logger.getLogger("pmes.JobManager.JobScheduler");
	
	private ConfigManager configManager=null;

	private ResourceManager resManager=null;
	private JobDispatcher jobDispatcher=null;

	private Scheduler scheduler=null;

	public JobScheduler(ResourceManager rManager, JobDispatcher jDispatcher)
	{
		try
		{
			logger.info("* Loading JobScheduler");
			configManager=ConfigManager.getConfigManager();
			
			resManager=rManager;
			this.jobDispatcher=jDispatcher;
	
			logger.info("* Loading Scheduler:");
			logger.info("   - "+configManager.SCHEDULER);
			logger.info(" ");
			
			// The Scheduler class is named in the config. Any failure is only logged and scheduler
			// stays null, so later queue calls throw NullPointerException.
			Class<?> conClass = Class.forName(configManager.SCHEDULER);
			// Calls the first declared constructor with no arguments, so that constructor must
			// take none.
			Constructor<?> ctor = conClass.getDeclaredConstructors()[0];
			scheduler = (Scheduler)ctor.newInstance();
		}catch(Exception e)
		{
			logger.error("Error loading JobScheduler: "+e);
			e.printStackTrace();
		}

	}

	public synchronized void submitJob(JobInstance job) throws Exception 
	{
		//Reserves resources and runs the job, or enqueues it if they are not available
		job.setJobNeeds(job.computeJobNeeds());
		Integer jobCores=job.getJobNeeds().getCores();
		Float jobMemory=job.getJobNeeds().getMem();
		
		// reserveResources both tests and reserves; on false nothing is held and the job waits in
		// the queue. Synchronized with notifyEndJob, so a job end cannot free resources between
		// the failed reservation and the enqueue.
		if (resManager.reserveResources(jobCores,jobMemory) == true)
		{
			jobDispatcher.executeJob(job);
		}else 
		{
			enqueueJob(job);
		}
	}	

	public synchronized void cancelJob(String Id) throws Exception
	{
		boolean isInQueue=false;
		// removeJob both tests and removes. A job still queued never reserved resources, so it is
		// finished here; otherwise the dispatcher must stop it.
		isInQueue=scheduler.removeJob(Id);
		if (isInQueue)
		{
			//Remove from submission queue
			logger.info("Cancelling "+Id+" before running, removing it from scheduler queue.");
			JobInstance job = JobManager.getJobManager().getJobStore().get(Id);
			job.setJobStatus(JobInstance.Status.CANCELLED, true);
			DBController.updateObject(Id,"status",JobInstance.Status.CANCELLED);
			
			//UPDATE FINISH TIME ALSO IN CANCELLED JOBS
			job.setFinishTime(System.currentTimeMillis());
			DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
			cleanUp(job);
			// The cancelled job may have held back the next queued job
			if (scheduler.getNumJobs()>0)
				revaluateExecJobs(job);
		}else
		{
			//Calls job dispatcher (call job instance)
			JobInstance job = JobManager.getJobManager().getJobStore().get(Id);
			job.setJobStatus(JobInstance.Status.CANCELLING, true);
			DBController.updateObject(Id,"status",JobInstance.Status.CANCELLING);
			jobDispatcher.cancelJob(Id);
		}
	}

	public synchronized void updateJob(JobInstance job) throws Exception
	{
		scheduler.updateJob(job);
		// Requires a non-empty queue, since getNextJobId reads index 0.
		revaluateExecJobs(job);
	}

	public boolean isInQueue(String Id)
	{
		return scheduler.isInQueue(Id);
	}

	public synchronized void notifyEndJob(String Id) throws Exception
	{
		logger.info(" ");
		logger.info("Job "+Id+" completed, freeing resources.");
		
		//Free resources
		JobInstance job = JobManager.getJobManager().getJobStore().get(Id);
		// Needs are recomputed, so the amounts freed match the reservation only if the job's
		// sizing is unchanged since then.
		job.setJobNeeds(job.computeJobNeeds());
		
		Integer jobCores=job.getJobNeeds().getCores();
		Float jobMemory=job.getJobNeeds().getMem();

		resManager.freeResources(jobCores,jobMemory);
		
		//If jobs waiting check for execution
		if (scheduler.getNumJobs()>0)
		{
			logger.info("Jobs in queue, checking for execute another pending jobs ...");
			logger.info(" ");
			
			//Check whether the next queued job is affordable depending on available resources
			//Starts it if possible (in the scheduler only existance of job is removed)
			revaluateExecJobs(job);
		}
	}
	
	private void revaluateExecJobs(JobInstance job) throws Exception
	{
		// The argument is overwritten: only the queue head is tried, so at most one job starts per
		// call.
		job = JobManager.getJobManager().getJobStore().get(scheduler.getNextJobId());
		job.setJobNeeds(job.computeJobNeeds());
			
		Integer jobCores=job.getJobNeeds().getCores();
		Float jobMemory=job.getJobNeeds().getMem();
		
		if (resManager.reserveResources(jobCores,jobMemory) == true) 
		{
			logger.info("Starting job "+job.getId());
			//Calls job dispatcher (call job instance)
			jobDispatcher.executeJob(job);
			
			//Deletes from job scheduler
			scheduler.removeJob(job.getId());
			scheduler.printSchedState();
		}
	}
	
	private void enqueueJob(JobInstance job) throws Exception
	{
		logger.info("Adding job "+job.getId()+" to the scheduler queue.");
		scheduler.addJob(job);
	}

	private void cleanUp(JobInstance job) throws Exception
	{
		try
		{
			//Removes XMLs and logs
			File proj=new File(configManager.TEMP_DIR+"/"+"project_"+job.getId()+".xml");
			File res=new File(configManager.TEMP_DIR+"/"+"resources_"+job.getId()+".xml");
			File jobLog=new File(configManager.TEMP_DIR+"/"+job.getJobName()+".log");
		
			// The results of delete() are ignored, so a file that cannot be removed stays without
			// error. The XMLs are keyed by job ID, the log by job name.
			if (jobLog.exists())
				jobLog.delete();
			if (proj.exists())
				proj.delete();
			if (res.exists())
				res.delete();
		}catch(Exception ex)
		{
			logger.error("Failed on cleaning up files of job: " +job.getJobName());
			throw new Exception("Failed on cleaning up files of job: "+job.getJobName());
		}
	}

	public void cleanup()
	{
	}
}
