/*
 * Background thread that periodically purges expired jobs from the job manager's in-memory store.
 * Each pass walks the store and picks out jobs that are CANCELLED, FINISHED or FAILED, have a
 * positive finish time, and are older than that status's configured expiration. It deletes each
 * such job from the database, cleans its logs and drops it from the map, then sleeps for the
 * configured check interval.
 */
package com.zalderen.pmes.jobmanager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.util.ConfigManager;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class CleanUpThread extends Thread {

	private ConfigManager configManager = null;
	boolean thread_live = true;

	public CleanUpThread(String name){
		super(name);
		try {
			configManager = ConfigManager.getConfigManager();
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run(){
		while(thread_live){
			try {
				cleanExpiredJobs();
				// Configured values are minutes, so "5" sleeps 5 * 60000 = 300000 ms.
				sleep(Integer.parseInt(configManager.EXPIRATION_CHECK_TIME) * 60000);
			}catch(InterruptedException e){
			}
		}		
	}
	
	public void cleanExpiredJobs(){
		Logger logger = Logger.getLogger("pmes.JobManager");
		logger.debug("Cleaning expired jobs:");
		logger.debug(" ");
		// Walking the entry iterator lets it.remove() delete entries mid-loop without this loop
		// raising ConcurrentModificationException.
		Iterator<Map.Entry<String,JobInstance>> it = JobManager.getJobManager().getJobStore().entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,JobInstance> e = it.next();
			if (e.getValue().getJobStatus() == JobInstance.Status.CANCELLED){
				long finishTime = e.getValue().getFinishTime();
				// A finish time of zero or less skips the job; with an expiration of "10", a job
				// cancelled at least 600000 ms ago is removed.
				if (finishTime > 0 && (System.currentTimeMillis() - finishTime) >= (Integer.parseInt(configManager.CANCELLED_EXPIRATION_TIME)*60000)){
					try {
						DBController.removeJob(e.getValue());
						e.getValue().cleanJobLogs();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// The map entry is removed even when the database or log cleanup above threw.
					it.remove();
					logger.debug("Removing Job "+e.getValue().getId());
				}				
			}
			else if (e.getValue().getJobStatus() == JobInstance.Status.FINISHED){
				long finishTime = e.getValue().getFinishTime();
				if (finishTime > 0 && (System.currentTimeMillis() - finishTime) >= (Integer.parseInt(configManager.FINISHED_EXPIRATION_TIME)*60000)){
					try {
						DBController.removeJob(e.getValue());
						e.getValue().cleanJobLogs();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					it.remove();
					logger.debug("Removing Job "+e.getValue().getId());
				}
			}
			else if (e.getValue().getJobStatus() == JobInstance.Status.FAILED){
				long finishTime = e.getValue().getFinishTime();
				if (finishTime > 0 && (System.currentTimeMillis() - finishTime) >= (Integer.parseInt(configManager.FAILED_EXPIRATION_TIME)*60000)){
					try {
						DBController.removeJob(e.getValue());
						e.getValue().cleanJobLogs();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					it.remove();
					logger.debug("Removing Job "+e.getValue().getId());
				}
			}
		}
		logger.debug(" ");
	}
	
	/**
	 * Interrupting ends a pending sleep, so the loop rechecks the cleared flag and exits.
	 */
	public void stop_thread(){
		thread_live = false;
		interrupt();
	}

}
