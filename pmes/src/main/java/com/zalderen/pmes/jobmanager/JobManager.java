package com.zalderen.pmes.jobmanager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobdispatcher.JobDispatcher;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.jobmanager.jobscheduler.JobScheduler;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.types.bes.BoundaryType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.util.ConfigManager;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;

/**
 * Singleton class which implements the JobManager entity.
 */
public class JobManager {

	private static final Logger JMlogger = Logger.getLogger("pmes.JobManager");
    
	/**
	 * Read once when the class is loaded, so later configuration changes are not seen.
	 */
	private static boolean accounting = ConfigManager.getConfigManager().ACCOUNTING;
	private static JobManager ref = null;
	private Map<String, JobInstance> jobStore = null;
	private JobScheduler jobScheduler = null;
	private JobDispatcher jobDispatcher = null;
	private ResourceManager resourceManager = null;
	private CleanUpThread jobCleaner = null;
	private ConfigManager configManager = null;
	/**
	 * Whether the BES factory takes new activities; the BES management endpoint switches it.
	 */
	private volatile boolean acceptingNewActivities = true;
    
	public JobManager(){
		super();
		// Failures are logged, not thrown, so components after the failing step stay null.
		try{
			JMlogger.info("* Loading JobManager");
			this.jobStore = new ConcurrentHashMap<String, JobInstance>();
			this.configManager = ConfigManager.getConfigManager();
			this.resourceManager = new ResourceManager();
			this.jobDispatcher = new JobDispatcher();
			this.jobScheduler = new JobScheduler(this.resourceManager,this.jobDispatcher);
			this.jobCleaner = new CleanUpThread("PMES job cleaner thread");
			this.jobCleaner.start();
		}catch(Exception e){
			JMlogger.error("Error loading JobManager: " + e,e);
			JMlogger.error(" ");
		}
    }
	
	/*
	 * SINGLETON PATTERN
	 */
    public static synchronized JobManager getJobManager() {
        // The first call builds the instance, which also starts the cleaner thread.
        if(ref == null){
        	ref = new JobManager();
        }     
        return ref;
    }
    
    /**
	 * This method loads the Jobs records kept in the database. 
	 */
	public void loadJobsFromDB(){
        Map<String, JobInstance> jobs = new ConcurrentHashMap<String, JobInstance>();
        JobInstance job = null;
        try{
        	jobs = DBController.getJobs();
        	JMlogger.info("* Loading " + jobs.size() + " jobs from database:");
        	Iterator<Map.Entry<String, JobInstance>> it = jobs.entrySet().iterator();
        	while (it.hasNext()) {
        		Map.Entry<String, JobInstance> pairs = it.next();
        		job = pairs.getValue();
        		JMlogger.info("");
        		JMlogger.info("     * Job " + job.getId() + ":");
        		this.resubmitJob(job);
        		// Removes the entry from the map returned by getJobs. The job store is filled only
        		// through resubmitJob.
        		it.remove(); // removes processed entry.
        	}
        	JMlogger.info("");
        }catch(Exception e){
        	JMlogger.error("Error loading jobs from DB: " + e.getMessage(), e);
        }
    }
	
	/**
	 * This method encloses the mechanisms to create a new job, add it to the database, map it to a scheduler request 
	 * and submit it to the JobManager. The generated job ID is returned.
	 * 
	 * @param user The user ID which has requested the job creation.
	 * @param jsdl The JSDL parameters embedded in the object.
	 */
	public String startJob(String user, JobDefinitionType jsdl){
		// The SAGA job service adaptor name is set as a system property before any job instance is
		// created.
		System.setProperty("JobService.adaptor.name", configManager.SAGA_ADAPTOR);
		JobInstance job = null;
		// A new random id per call, kept in this call so that concurrent calls do not share it.
		String Id = UUID.randomUUID().toString();
        try{
        	// Check for VMs configuration.
			jsdl = checkVMConfigLimit(jsdl);
			// job creation.
			if(jsdl.getJobDescription().getJobIdentification().getJobProject().get(0).equals(configManager.COMPSs_JOB_TAG)){
				job = new COMPSsJobInstance(Id, user, jsdl);
			}
			if(jsdl.getJobDescription().getJobIdentification().getJobProject().get(0).equals(configManager.SINGLE_JOB_TAG)){
				job = new SingleJobInstance(Id, user, jsdl);
			}
			// insert job in data base.
			jobStore.put(Id, job);
	    	DBController.insertJob(job);
	    	// generate accounting tuple
			if(accounting){
				DBController.accountJob(job);
			}
	    	// submit job to the scheduler
			jobScheduler.submitJob(job);
		}catch(Exception e){
			// Job cannot be started
			JMlogger.error("Got exception ",e);
			JobInstance failedJob = jobStore.get(Id);
			if(failedJob != null){
				failedJob.disableAccounting();
			}else{
				// No job was created, so there is no id to return.
				throw new RuntimeException("Job cannot be started: " + e, e);
			}
		}
		// return Job Id
		return Id;
	}
	
	/**
	 * This method encloses the mechanisms to terminate the job with the given id. If the job is already marked 
	 * FINISHED, FAILED or CANCELLED then this method does nothing.
	 * 
	 * @param id The id assigned to the job
	 */
	public void terminateJob(String id) throws Exception{
		// id must be in the job store, or a NullPointerException is thrown. Jobs already
		// cancelled, failed or finished are left alone.
		if((jobStore.get(id).getJobStatus()!=JobInstance.Status.CANCELLED)
		&&(jobStore.get(id).getJobStatus()!=JobInstance.Status.FAILED)
		&&(jobStore.get(id).getJobStatus()!=JobInstance.Status.FINISHED)){
			jobScheduler.cancelJob(id);
		}
	}
	
	/**
	 * This method removes from the database all jobs of user <username> which have their status set to FINISHED, CANCELLED or FAILED.
	 * 
	 * @param username The user name
	 */
	public void clearJobs(String username) throws Exception{
		//searches in all the jobs and removes the jobs with same username as the one that calls the function
		Iterator<Map.Entry<String, JobInstance>> it = getJobStore().entrySet().iterator();
		JMlogger.info("");
		JMlogger.info("User " + username + " is cleaning all jobs manually: ");
		// Only the caller's jobs in a final status are removed. The iterator removes from the job
		// store itself.
		while (it.hasNext()){
		   Map.Entry<String, JobInstance> e = it.next();
	       if(e.getValue().getUserName().equals(username)){
	    	   if(e.getValue().getJobStatus() == JobInstance.Status.FINISHED || e.getValue().getJobStatus() == JobInstance.Status.CANCELLED || e.getValue().getJobStatus() == JobInstance.Status.FAILED){
	    		   try {
					DBController.removeJob(e.getValue());
					e.getValue().cleanJobLogs();
	    		   } catch (Exception e1) {
					e1.printStackTrace();
	    		   }
		    	   // The store entry is removed even if the database removal or log cleanup threw.
		    	   it.remove();
		    	   JMlogger.info("  - " + e.getValue().getId());
	    	   }
	       }
	    }		
	}

	/**
	 * This method removes the job passed as an argument from the database if the status is FINISHED, CANCELLED or FAILED. 
	 * If the status is not one of the listed then it does nothing.
	 * 
	 * @param username The user name
	 * @param job The JobInstance which is going to be removed.
	 */
	public void clearJob(String username, JobInstance job) throws Exception{
		JMlogger.info("");
		JMlogger.info("User " + username + " is cleaning job with ID " + job.getId() + " manually");
		Iterator<Map.Entry<String, JobInstance>> it = getJobStore().entrySet().iterator();
		boolean found = false;
		// Stops at the first entry matching both user and id. A job owned by another user is left
		// untouched.
		while (it.hasNext() && !found){
		   Map.Entry<String, JobInstance> e = it.next();
	       if(e.getValue().getUserName().equals(username) && e.getValue().getId().equals(job.getId())){
	    	   found = true;
	    	   if(e.getValue().getJobStatus() == JobInstance.Status.FINISHED || e.getValue().getJobStatus() == JobInstance.Status.CANCELLED || e.getValue().getJobStatus() == JobInstance.Status.FAILED){
	    		   try {
					DBController.removeJob(e.getValue());
					e.getValue().cleanJobLogs();
	    		   } catch (Exception e1) {
					e1.printStackTrace();
	    		   }
		    	   it.remove();
		    	   JMlogger.info("  - " + e.getValue().getId());
	    	   }
	       }
	   }
	}
	
	/**
	 * this methos updates the instances specified in a job after its creation.
	 * @param jobId
	 * @param minVMs
	 * @param maxVMs
	 */
	public void updateInstances(String jobId, Integer minVMs, Integer maxVMs){
		Session session = null;
		// jobId must be in the job store, or the calls below throw.
		JobInstance job = this.getJobStore().get(jobId);
		ResourceManager resManager = JobManager.getJobManager().getResourceManager();
		boolean isInQueue = JobManager.getJobManager().getJobScheduler().isInQueue(job.getId());
		boolean updated = false;
		try {
			session = SessionFactory.createSession(false);
			Context sshContext = ContextFactory.createContext("ssh");
			session.addContext(sshContext);
		} catch (Exception e) {
			JMlogger.error(e.getMessage(), e);
		}
		if(job.getJobStatus().equals(JobInstance.Status.RUNNING_EXECUTING) || 
		   job.getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_IN) || 
		   job.getJobStatus().equals(JobInstance.Status.PENDING)){
			// MAX NUMBER OF VIRTUAL MACHINES 
			if(maxVMs != null && maxVMs.intValue() > 0){
				// Check its ok to change VM number
				Integer newMaxVMs = this.checkAllowedVMs(job.getJsdl(),maxVMs);
				// A queued job holds no reserved resources yet, so only the JSDL and the scheduler
				// entry change. Outside the queue, resources are reserved or freed by the
				// difference.
				if(isInQueue){
					JMlogger.debug("User " + job.getUserName() + " is updating job " + 
								   job.getJobName() + " maximum VMs size from: " + 
				                   job.getMaxNumOfVMs() + " to " + newMaxVMs + "\n");
					job.getJsdl().getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getUpperBound().setValue(newMaxVMs.intValue());
					job.setMaxNumOfVMs(newMaxVMs);
					JMlogger.debug("Job " + job.getId() + " in queue, updating scheduler.");
					try{
						this.getJobScheduler().updateJob(job);
					}catch(Exception e){
						JMlogger.error("Error updating maximum VM instances on scheduled job.",e);
					}
				}else{
					if(job.getMaxNumOfVMs() < newMaxVMs){
						// reserve VMs if available
						Integer maxAvailVMs = resManager.getNumOfFreeVMs(job.getVMCores(), job.getVMMemory());
						Integer toReserve = 0;
						// Growth is capped by the VMs free now. Example: max 2, request 6, 3 free:
						// 6 >= 5, so max becomes 5 and 3 VMs are reserved. A request of 4 would
						// reserve 2.
						if(newMaxVMs >= (job.getMaxNumOfVMs()+maxAvailVMs)){
							newMaxVMs = job.getMaxNumOfVMs()+maxAvailVMs;
							toReserve = maxAvailVMs;
						}else{
							toReserve = newMaxVMs - job.getMaxNumOfVMs();
						}
						resManager.reserveResources(toReserve*job.getVMCores(), toReserve*job.getVMMemory());
					}else{
						// free resources not required anymore.
						Integer numResToRelease = job.getMaxNumOfVMs() - newMaxVMs;
						resManager.freeResources(numResToRelease*job.getVMCores(), numResToRelease*job.getVMMemory());
					}
					JMlogger.debug("User " + job.getUserName() + " is updating job " + 
				               job.getJobName() + " maximum VMs size from: " + 
				               job.getMaxNumOfVMs() + " to " + newMaxVMs + "\n");
					job.getJsdl().getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getUpperBound().setValue(newMaxVMs.intValue());
					job.setMaxNumOfVMs(newMaxVMs);
				}
				updated = true;
			}
			// MINIMUM NUMBER OF VIRTUAL MACHINES
			if(minVMs != null && minVMs.intValue() >= 0){
				// Check its ok to change VM number and if exceeded then set its value to its maximum.
				Integer newMinVMs = this.checkAllowedVMs(job.getJsdl(),minVMs);
				// The minimum is capped at the current maximum, which was already updated above
				// when maxVMs was given.
				if(newMinVMs.intValue()>job.getMaxNumOfVMs()){
					newMinVMs = job.getMaxNumOfVMs();
				}
				JMlogger.debug("User " + job.getUserName() + " is updating job " + 
							   job.getJobName() + " minimum VMs size from: " + 
				               job.getMinNumOfVMs() + " to " + newMinVMs + "\n");
				job.getJsdl().getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getLowerBound().setValue(newMinVMs.intValue());
				job.setMinNumOfVMs(newMinVMs);
				updated = true;
			}

		}
		// update .proj file
		try{
			// The project file is regenerated for any updated active job, but copied to the job's
			// host only while it is running.
			if(updated && (job.getJobStatus().equals(JobInstance.Status.PENDING)||
    				       job.getJobStatus().equals(JobInstance.Status.RUNNING_EXECUTING)||
    				       job.getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_IN))){
	    		((COMPSsJobInstance)job).genProjectFile();
		   		//Copy the project file if job is running.
	    		if(job.getJobStatus().equals(JobInstance.Status.RUNNING_EXECUTING)||
    				job.getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_IN)){				
					resManager.deployCOMPSsConfigFiles(session,
							job.getHostName(),
							job.getProject(),
							null,
							configManager.CLOUD_VM_USER,
							configManager.COMPSs_LOCATION,
							job.getLogger());
	    		}
	    	}
		}catch(Exception e){
			JMlogger.error(e.getMessage(), e);
		}
		if(session != null){
			session.close();
		}
	}
	
	/*
	 * GETTERS
	 */
	public Map<String, JobInstance> getJobStore(){
		return this.jobStore;
	}
	
	public boolean isAcceptingNewActivities(){
		return this.acceptingNewActivities;
	}
	
	/*
	 * SETTERS
	 */
	public void setJobStore(Map<String, JobInstance> store){
		this.jobStore = store;
	}
	
	public void setAcceptingNewActivities(boolean accepting){
		this.acceptingNewActivities = accepting;
	}
	
	public Logger getLogger(){
        return JMlogger;
    }

	public JobScheduler getJobScheduler() {
		return this.jobScheduler;
	}
	
	public JobDispatcher getJobDispatcher() {
		return this.jobDispatcher;
	}
	
	public ResourceManager getResourceManager() {
		return this.resourceManager;
	}
	
	/**
     * Stops the cleaner thread and cleans up the job store and all the
     * managed components.
     */
    public void cleanup(){
    	// The cleaner thread is stopped before the store is cleared.
    	this.jobCleaner.stop_thread();
    	this.jobStore.clear();
    	this.resourceManager.cleanup();
    	this.jobDispatcher.cleanup();
    	this.jobScheduler.cleanup();
    }
	
	/**
	 * This function checks VMs maximum number consistency with the VMs characteristics to avoid errors with the Resource Manager
	 * @param jsdl
	 * @param retrievedVMsNum
	 * @return update VMs number
	 */
	private int checkAllowedVMs(JobDefinitionType jsdl, int retrievedVMsNum){
		int allowedCPUVMsNum = 0;
		int allowedMEMVMsNum = 0;
		// Get from JSDL VMs cores, memory, and total VMs.
		int allowedVMsNum = 0;
		Integer coresPerVM = (int)jsdl.getJobDescription().getResources().getIndividualCPUCount().getExact().get(0).getValue();
		Float memPerVM = (float)jsdl.getJobDescription().getResources().getIndividualPhysicalMemory().getExact().get(0).getValue();
		// Master VM resources
		Integer masterVMCores = 0;
		// Without a configured master, the master is costed as one more worker VM.
		Float masterVMMemory = (float)0.0;
		if(this.configManager.COMPSs_MASTER_DEFINED){
			masterVMCores = Integer.parseInt(configManager.MASTER_CPU_COUNT);
			masterVMMemory = Float.parseFloat(configManager.MASTER_MEMORY_SIZE);
		}else{
			masterVMCores = coresPerVM;
			masterVMMemory = memPerVM;
		}
		// CHECK CONSISTENCY
		if(((retrievedVMsNum*coresPerVM)+masterVMCores)>Integer.parseInt(configManager.CLOUD_RESOURCES_CORES)){
			// Counts upward until the next VM no longer fits, then steps back one. Example: 16
			// cores, 4 per VM, master 4, request 5: 5*4+4=24 exceeds 16; k=0..3 fit (3*4+4=16),
			// k=4 fails, so 3 VMs are allowed.
			while(((allowedCPUVMsNum*coresPerVM)+masterVMCores)<=Integer.parseInt(configManager.CLOUD_RESOURCES_CORES)){
				allowedCPUVMsNum++;
			}
			allowedCPUVMsNum = allowedCPUVMsNum - 1;
		}else{
			allowedCPUVMsNum = retrievedVMsNum;
		}
		if(((retrievedVMsNum*memPerVM)+masterVMMemory)>Float.parseFloat(configManager.CLOUD_RESOURCES_MEMORY)){
			while(((allowedMEMVMsNum*memPerVM)+masterVMMemory)<=Float.parseFloat(configManager.CLOUD_RESOURCES_MEMORY)){
				allowedMEMVMsNum++;
			}
			allowedMEMVMsNum = allowedMEMVMsNum - 1;
		}else{
			allowedMEMVMsNum = retrievedVMsNum;
		}
		// The stricter of the core and memory limits wins. A request that already fits both is
		// returned unchanged.
		allowedVMsNum = Math.min(allowedCPUVMsNum, allowedMEMVMsNum);
		return allowedVMsNum;
	}
	
	/**
	 * This function checks and update the VMs maximum number definition in function of individual VM specifications and 
	 * VMs available limits
	 * @param jsdl
	 * @return jsdl updated
	 */
	private JobDefinitionType checkVMConfigLimit(JobDefinitionType jsdl){
		JobDefinitionType jsdlOut = null;
		// If the project tag matches neither job type, null is returned.
		if(jsdl.getJobDescription().getJobIdentification().getJobProject().get(0).equals(configManager.COMPSs_JOB_TAG)){
			// COMPSs Job
			jsdlOut = this.checkCOMPSsJobVMConfigLimit(jsdl);
		}
		// For single jobs only per-VM cores and memory are capped. The VM count is not checked.
		if(jsdl.getJobDescription().getJobIdentification().getJobProject().get(0).equals(configManager.SINGLE_JOB_TAG)){
			// Single Job
			jsdlOut = this.checkSingleJobVMConfigLimit(jsdl);
		}
		return jsdlOut;
	}
	
	/**
	 * This function method checks the COMPSs Job VMs configuration and update it if required.
	 * The required scenario for a COMPSs job VM configuration is (COMPs master also requires resources):
	 *  (jobMaxVMs*coresPerVM)+masterVMCores<=coresLimit and (jobMaxVMs*memPerVM)+masterVMMemory<=memoryLimit
	 * @param jsdl
	 * @return updatedJsdl
	 */
	private JobDefinitionType checkCOMPSsJobVMConfigLimit(JobDefinitionType jsdl){
		int maxVMsCores = 0;
		int maxVMsMEM = 0;
		// Get from JSDL VMs cores, memory, and total VMs.
		int maxVMs = 0;
		Integer coresPerVM = (int)jsdl.getJobDescription().getResources().getIndividualCPUCount().getExact().get(0).getValue();
		Float memPerVM = (float)jsdl.getJobDescription().getResources().getIndividualPhysicalMemory().getExact().get(0).getValue();
		Integer jobMaxVMs = (int)jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getUpperBound().getValue();
		// Master VM resources
		Integer masterVMCores = 0;
		Float masterVMMemory = (float)0.0;
		if(this.configManager.COMPSs_MASTER_DEFINED){
			masterVMCores = Integer.parseInt(configManager.MASTER_CPU_COUNT);
			masterVMMemory = Float.parseFloat(configManager.MASTER_MEMORY_SIZE);
		}else{
			masterVMCores = coresPerVM;
			masterVMMemory = memPerVM;
		}
		//CHECK CORES CONSISTENCY
		if((jobMaxVMs*coresPerVM+masterVMCores)>Integer.parseInt(configManager.CLOUD_RESOURCES_CORES)){
			// Same step-back search as in checkAllowedVMs: the largest count whose cores plus
			// master cores stay within the cloud core limit.
			while(((maxVMsCores*coresPerVM)+masterVMCores)<=Integer.parseInt(configManager.CLOUD_RESOURCES_CORES)){
				maxVMsCores++;
			}
			maxVMsCores = maxVMsCores - 1;
			
		}else{
			maxVMsCores = jobMaxVMs;
		}
		//CHECK MEMORY CONSISTENCY
		if((jobMaxVMs*memPerVM+masterVMMemory)>Float.parseFloat(configManager.CLOUD_RESOURCES_MEMORY)){
			while(((maxVMsMEM*memPerVM)+masterVMMemory)<=Float.parseFloat(configManager.CLOUD_RESOURCES_MEMORY)){
				maxVMsMEM++;
			}
			maxVMsMEM = maxVMsMEM - 1;
		}else{
			maxVMsMEM = jobMaxVMs;
		}
		if(maxVMsCores>maxVMsMEM){
			maxVMs = maxVMsMEM;
		}else{
			maxVMs = maxVMsCores;
		}
		// Both ends of the range are clamped to maxVMs, lower bound first. The JSDL is changed in
		// place and the same object is returned.
		if(jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getLowerBound().getValue()>maxVMs){
			BoundaryType b = new BoundaryType();
			b.setValue(Double.parseDouble(String.valueOf(maxVMs)));
			jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).setLowerBound(b);
		}
		if(jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getUpperBound().getValue()>maxVMs){
			BoundaryType b = new BoundaryType();
			b.setValue(Double.parseDouble(String.valueOf(maxVMs)));
			jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).setUpperBound(b);
		}
		return jsdl;
	}
	
	/**
	 * This function method checks the Single Job VMs configuration and update it if required.
	 * The required scenario for a Single job vm configuration is
	 * VMcores<=coresLimit and VMmemory<=memoryLimit
	 * @param jsdl
	 * @return jsdl
	 */
	private JobDefinitionType checkSingleJobVMConfigLimit(JobDefinitionType jsdl){
		// Get from JSDL VMs cores and memory.
		Integer coresVM = (int)jsdl.getJobDescription().getResources().getIndividualCPUCount().getExact().get(0).getValue();
		Float memVM = (float)jsdl.getJobDescription().getResources().getIndividualPhysicalMemory().getExact().get(0).getValue();
		//CHECK CORES CONSISTENCY
		if(coresVM>Integer.parseInt(this.configManager.CLOUD_RESOURCES_CORES)){
			coresVM = Integer.parseInt(this.configManager.CLOUD_RESOURCES_CORES);
			jsdl.getJobDescription().getResources().getIndividualCPUCount().getExact().get(0).setValue(coresVM);
		}
		//CHECK MEMORY CONSISTENCY
		if(memVM>Float.parseFloat(this.configManager.CLOUD_RESOURCES_MEMORY)){
			memVM = Float.parseFloat(this.configManager.CLOUD_RESOURCES_MEMORY);
			jsdl.getJobDescription().getResources().getIndividualPhysicalMemory().getExact().get(0).setValue(memVM);
		}
		return jsdl;
	}
	
	/**
	 * Auxiliary method to properly reload a job
	 * @param job The job to be reloaded.
	 */
	private void resubmitJob(JobInstance job){
		// initialize resources.
		try{
			JMlogger.info("           - Terminating job virtual appliances.");
			// Every loaded job has its VMs terminated first, whatever its status.
			this.resourceManager.getResourceBroker().terminateVMs(job);
		}catch(Exception e){
			JMlogger.error(e.getMessage(), e);
		}
		// CANCELLED,CANCELLING,FAILED or FINISHED
		if(job.getJobStatus()==JobInstance.Status.CANCELLED||
		   job.getJobStatus()==JobInstance.Status.CANCELLING||
		   job.getJobStatus()==JobInstance.Status.FAILED||
		   job.getJobStatus()==JobInstance.Status.FINISHED ){
			JMlogger.info("           - Loading " + job.getJobStatus() + " job.");
			JMlogger.info("           - Adding to job store.");
			jobStore.put(job.getId(), job);
		}else{
			// Jobs that were running are reset to PENDING, in memory and in the database, and
			// their accounting row is dropped before resubmission re-adds it.
			if(job.getJobStatus()==JobInstance.Status.RUNNING||
			   job.getJobStatus()==JobInstance.Status.RUNNING_STAGE_IN||
			   job.getJobStatus()==JobInstance.Status.RUNNING_STAGE_OUT||
			   job.getJobStatus()==JobInstance.Status.RUNNING_EXECUTING){
				JMlogger.info("           - Changing status from " + job.getJobStatus() + " to " + JobInstance.Status.PENDING);
				DBController.resetJobValues(job.getId());
				// rewrite the concerning variables
				job.setJobStatus(JobInstance.Status.PENDING, false);
				job.setMonitor(null);
				job.setStartingDate(null);
				job.setFinishDate(null);
				job.setStartTime(0);
				job.setFinishTime(0);
				job.calcElapsedTime();
				job.setJobErrorMsg("");
				job.setHostName(null);
				job.setWallClockLimitReached(false);
				JMlogger.info("           - Removing from accounting table.");
				DBController.removeAccountJob(job.getId());
				// resubmit job as pending.
				try {
					JMlogger.info("           - Adding to job store.");
					jobStore.put(job.getId(), job);
					JMlogger.info("           - Resubmitting to scheduler.");
					jobScheduler.submitJob(job);
					if(accounting){
						JMlogger.info("           - Registering to accounting table.");
						DBController.accountJob(job);
					}
				}catch(Exception e){
					// Job cannot be started
					JMlogger.error("Got exception ",e);
					job.disableAccounting();
				}
			}else if(job.getJobStatus()==JobInstance.Status.PENDING){
				// resubmit job if pending.
				JMlogger.info("           - Loading " + JobInstance.Status.PENDING + " job.");
				try {
					JMlogger.info("           - Adding to job store.");
					jobStore.put(job.getId(), job);
					JMlogger.info("           - Resubmitting to scheduler.");
					jobScheduler.submitJob(job);
				}catch(Exception e){
					// Job cannot be started
					JMlogger.error("Got exception ",e);
					job.disableAccounting();
				}
			}
		}
	}
}
