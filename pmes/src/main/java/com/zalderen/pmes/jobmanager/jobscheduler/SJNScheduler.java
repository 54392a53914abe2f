/*
 * Keeps waiting jobs in a list sorted so the job with the smallest total score (cores plus memory
 * minus age) comes first. Adding a job ages the jobs already queued and re-sorts the list, so
 * large jobs move forward as later jobs arrive; updating a job changes its score and re-sorts
 * without aging. The caller reads the head with getNextJobId and removes it by id once started.
 */
package com.zalderen.pmes.jobmanager.jobscheduler;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class SJNScheduler implements Scheduler
{
	private static final Logger logger=Logger.getLogger("pmes.JobManager.JobScheduler");
	
	/**
	 * Amount added to a queued job's age on each aging pass.
	 */
	private static final Integer AGE_DELTA=1;
	
	/**
	 * After each resched the list is in ascending total score order, and index 0 is the job handed
	 * out next.
	 */
	private List<JobResource> schedQueue=null;
	
	private class JobResource
	{
		//Jobs info
		private String jobId=null;
		
		private Float resScore=null;
		/**
		 * Set only by updateTotalScore, so a job added to an empty queue keeps 0.0 until a later
		 * resched.
		 */
		private Float totalScore=new Float(0.0);
		
		//Aging on jobs
		private Integer age=0;
		/**
		 * Lets a job skip the aging pass that runs right after it is added, so its age counts only
		 * later arrivals.
		 */
		private boolean justArrived=true;

		public JobResource(String id,Float res)
		{
			jobId=id;
			resScore=res;
		}

		public String getJobId()
		{
			return jobId;
		}

		public Float getResScore()
		{
			return resScore;
		}
		
		public void setResScore(Float score)
		{
			resScore=score;
		}
		
		public void setJustArrived(boolean justArrived)
		{
			this.justArrived=justArrived;
		}
		
		public boolean isJustArrived()
		{
			return justArrived;
		}
		
		public void setAge(Integer age)
		{
			this.age=age;
		}
		
		public Integer getAge()
		{
			return age;
		}
		
		public void setTotalScore(Float totalScore)
		{
			this.totalScore=totalScore;
		}
		
		public Float getTotalScore()
		{
			return totalScore;
		}
	}

	public SJNScheduler()
	{
		schedQueue=new ArrayList<JobResource>();
	}
	
	/**
	 * Aging runs before scores are recomputed, so the new ages count in this sort.
	 */
	public void resched(boolean applyAging)
	{
		if (applyAging)
			agingPolicy();
		//compute total scores, then sort by them
		updateTotalScore();
		
		logger.debug(" ");
		logger.debug("Sorted scheduler queue:");
		logger.debug(" ");
		Comparator<JobResource> comparator = new Comparator<JobResource>()
	    {  
			@Override
	    	public int compare(JobResource job1, JobResource job2) 
			{  
	    		Float res1 = job1.getTotalScore();  
	    		Float res2 = job2.getTotalScore();
	    		if (res1 < res2) return -1;  
	    		else if (res1.floatValue() == res2.floatValue()) return 0;  
	    		else  return 1;
	    	}  
	    };
	    // Collections.sort is stable, so jobs with equal total scores keep their queue order.
	    Collections.sort(schedQueue, comparator);
		printSchedState();	
	}

	public void addJob(JobInstance job)
	{
		try
		{
			job.setJobNeeds(job.computeJobNeeds());
		}catch(Exception e)
		{
			logger.error(e);
			e.printStackTrace();
		}

		Integer jobCores=job.getJobNeeds().getCores();
		Float jobMemory= job.getJobNeeds().getMem();
		
		// Cores and memory are summed as plain numbers: 4 cores and 8.0 memory give a resource
		// score of 12.0.
		JobResource jobRes=new JobResource(job.getId(),jobCores+jobMemory);
		
		// With one entry no sort is needed; the aging pass only clears the new job's flag.
		if (getNumJobs()==0)
		{
			schedQueue.add(jobRes);
			agingPolicy();
		}else
		{		
			//Add new job, don't add age
			schedQueue.add(jobRes);
			//Resched & print state
			resched(true);
		}
	}

	public void updateJob(JobInstance job) //Updates the resource score of a queued job
	{
		logger.debug("Updating job "+job.getId()+" resources to "+job.getMaxNumOfVMs()+" VMs of "+job.getVMCores()+" Cores and "+job.getVMMemory()+" GB of memory.");
		try
		{
			job.setJobNeeds(job.computeJobNeeds());
		}catch(Exception e)
		{
			logger.error(e);
			e.printStackTrace();
		}
		
		Integer jobCores=job.getJobNeeds().getCores();
		Float jobMemory=job.getJobNeeds().getMem();
		
		// Only the first entry with that id is changed, and its age is kept.
		for (int i=0;i<schedQueue.size();i++)
		{
			if (schedQueue.get(i).getJobId().equals(job.getId()))
			{	schedQueue.get(i).setResScore(jobCores+jobMemory); break;			}
		}
		
		// Re-sorts without aging, so an update never makes other jobs older.
		if (getNumJobs()>1)
			resched(false);
	}

	public boolean removeJob(String Id)
	{
		boolean isInQueue=false;
		
		// Stops at the first match; returns false and leaves the list unchanged when the id is
		// absent.
		for (int i=0;i<schedQueue.size();i++)
		{
			if (schedQueue.get(i).getJobId().equals(Id))
			{	
				isInQueue=true;
				schedQueue.remove(i);
				break;
			}
		}
		
		return isInQueue;
	}
	
	/**
	 * Reads index 0 with no size check, so the queue must be non-empty or the list throws
	 * IndexOutOfBoundsException.
	 */
	public String getNextJobId()
	{
		return schedQueue.get(0).getJobId();
	}

	public int getNumJobs()
	{
		return schedQueue.size();
	}

	public boolean isInQueue(String Id)
	{
		boolean isInQueue=false;
	
		for (int i=0;i<schedQueue.size();i++)
		{
			if (schedQueue.get(i).getJobId().equals(Id))
			{	isInQueue=true; break; }
		}

		return isInQueue;	
	}

	public void printSchedState()
	{
		logger.info(" ");
    	logger.info("Job queue state: ");
    	logger.info(" ");
    	logger.info("+--------------------------------------+-------------------+---------+--------------+");
    	logger.info("|                ID \t\t     |  Resources Score  |   Age   |  Total Score |");
    	logger.info("+--------------------------------------+-------------------+---------+--------------+");
    
    	for (int i=0;i<schedQueue.size();i++)
	    {
		    logger.info("  "+schedQueue.get(i).getJobId()+"         "+schedQueue.get(i).getResScore()+"             "+schedQueue.get(i).getAge()+" \t "+schedQueue.get(i).getTotalScore()+"\t     ");
	    }
    	logger.info("+--------------------------------------+-------------------+---------+--------------+");
    	logger.info(" ");
	}
	
	/**
	 * Within this class this runs only when a job is added, so age counts later arrivals, not
	 * elapsed time.
	 */
	private void agingPolicy()
	{
		logger.debug(" ");
		logger.debug("Adding age on pending jobs:");
		int size=schedQueue.size();
		
		//Add Age
		for (int i=0; i<size; i++)
		{
			JobResource resource = schedQueue.get(i); //get(i) of the sched list.
			if (resource.isJustArrived()==false)
			{
				Integer age = resource.getAge();
				resource.setAge(age+AGE_DELTA);
			}else
				resource.setJustArrived(false);
		}	
		
	  	logger.debug("+---------------------------------------+------------+");
		logger.debug("|   \t\t ID \t\t        |     Age    |");
		logger.debug("+---------------------------------------+------------+");
			
		for (int i=0; i<size; i++)
		{
			logger.debug("  "+schedQueue.get(i).getJobId()+"        "+schedQueue.get(i).getAge()+"      ");    
		}

		logger.debug("+---------------------------------------+------------+");
	}
	
	private void updateTotalScore()
	{
		for (int i=0;i<schedQueue.size();i++)
		{
			JobResource resource=schedQueue.get(i);
			// A job scored 12.0 that has aged 3 passes gets 9.0 and sorts ahead of a fresh job
			// scored 10.0.
			Float newScore=resource.getResScore()-resource.getAge();
			resource.setTotalScore(newScore);
		}
	}


}
