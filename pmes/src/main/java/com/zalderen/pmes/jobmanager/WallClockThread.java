/*
 * Polls one job's elapsed time against its wall clock limit; on reaching it, asks the JobManager
 * singleton to terminate the job, sets the limit flag and error message, saves both to the
 * database, and ends its loop.
 */
package com.zalderen.pmes.jobmanager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.util.ConfigManager;

/**
 * Implements a thread that periodically checks whether a job has reached
 * its wall clock time limit and terminates it if so.
 */
public class WallClockThread extends Thread{

	private ConfigManager configManager = null;
	private JobInstance job;
	private Integer time;
	/**
	 * Volatile so that a stop_thread call from another thread is seen by the run loop.
	 */
	volatile boolean thread_live = true;
	
	public WallClockThread(String name, JobInstance j){
		super(name);
		try{
			this.configManager = ConfigManager.getConfigManager();
			this.job = j; 
			// The limit is in minutes; a limit of 10 ends the job once 600 seconds have passed
			// since its start time.
			this.time = this.job.getWallClockLimit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void run(){	
		JobManager jm = JobManager.getJobManager();
		while(thread_live){	
			try{
				Thread.sleep(Integer.parseInt(configManager.WALLCLOCKTHREAD_POLLTIME)*1000);
				// wall clock limit is expressed in minutes
				if(((System.currentTimeMillis() - job.getStartTime())/1000) >= time.intValue()*60){
					jm.terminateJob(job.getId());
					job.setWallClockLimitReached();
					DBController.updateBoolean(job.getId(), "wallreached", job.isWallClockLimitReached());
					job.setJobErrorMsg("Job " + job.getJobName() + " wall clock time limit reached.");
					DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
					thread_live = false;
				}
			}catch(Exception e){
				// Any failure is printed and the loop keeps polling.
				e.printStackTrace();
			}
		}
	}
	
	public void stop_thread(){
	    this.thread_live = false;
	}
	
}
