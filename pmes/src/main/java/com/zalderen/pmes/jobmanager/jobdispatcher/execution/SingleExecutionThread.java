/*
 * Runs one job from start to finish on its own thread. It gets a host, either a free static VM
 * from the resource manager's pool or a newly created VM. It then creates the job's working
 * directory there, stages input in, submits the job through SAGA over ssh and polls until the job
 * ends or is cancelled. After that it stages output out, archiving outputs marked as zipped,
 * records status, times and price through DBController, and releases or terminates the VM.
 * cancel() runs on another thread and sets the shared cancelSignal flag, which processRequests
 * checks at four points. SAGA callbacks update the job status as remote states arrive, and run()
 * notifies the dispatcher once processing returns.
 */
package com.zalderen.pmes.jobmanager.jobdispatcher.execution;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.WallClockThread;
import com.zalderen.pmes.jobmanager.datastager.JobDataStager;
import com.zalderen.pmes.jobmanager.jobdispatcher.FilesUpdaterThread;
import com.zalderen.pmes.jobmanager.jobdispatcher.JobDispatcher;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.SourceTargetType;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.file.Directory;
import org.ogf.saga.file.FileFactory;
import org.ogf.saga.job.Job;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.job.JobFactory;
import org.ogf.saga.job.JobService;
import org.ogf.saga.monitoring.Callback;
import org.ogf.saga.monitoring.Metric;
import org.ogf.saga.monitoring.Monitorable;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URLFactory;

public class SingleExecutionThread extends Thread implements ExecutionThread {
	
	/**
	 * Set from this thread's job at construction.
	 */
	private boolean accounting = false;
	
	private ConfigManager configManager = null;
	private JobDispatcher jobDispatcher = null;
	
	private Logger logger = null;
	
	private JobInstance job;
	/**
	 * Volatile because cancel() writes it from another thread, while processRequests reads it at
	 * each checkpoint and in the poll loop.
	 */
	private volatile boolean cancelSignal = false;
	/**
	 * True when the host came from the static pool; on each exit path it selects releaseResource
	 * over VM termination.
	 */
	private boolean staticVM = false;
	/**
	 * Stays null until just before the job is started, so a cancel() that arrives earlier only
	 * sets the flag and leaves the next checkpoint to do the cleanup.
	 */
	private volatile Job sagaJob = null;
	/**
	 * Cleared by the worker task once waitFor returns or a SAGA exception is caught; this ends the
	 * poll loop in processRequests.
	 */
	private volatile boolean isRunning = true; 
	/**
	 * Set by the worker task before it clears isRunning, so once the poll loop exits the error is
	 * visible and turns into a thrown exception that takes the FAILED path.
	 */
	private volatile boolean execError = false;
	
	/**
	 * Created in processRequests, started only after the SAGA job has started, and stopped either
	 * after waitFor or when a cancel is seen in the poll loop.
	 */
	private FilesUpdaterThread filesUpdaterThread = null;
	
	private ResourceManager resManager = null;
	private ResourceBroker resBroker = null;
	private JobDataStager dataStager = null;
	
	public SingleExecutionThread(){}
	
	/**
	 * Any exception raised while collecting the managers is printed and swallowed, so the fields
	 * not yet assigned at that point stay null; job itself is assigned last.
	 */
	public SingleExecutionThread(String name, JobInstance j ){						
		super(name);
		
		try {
			logger = j.getLogger();
			configManager = ConfigManager.getConfigManager();
			accounting =  configManager.ACCOUNTING && j.isAccountingEnabled();
			jobDispatcher = JobManager.getJobManager().getJobDispatcher();
			resManager = JobManager.getJobManager().getResourceManager();
			resBroker = resManager.getResourceBroker();
			dataStager = new JobDataStager(resBroker,logger);
			job = j;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	   
    /**
     * processRequests records every outcome itself, whether finished, cancelled or failed; the
     * dispatcher is notified of the end after it returns, and a failure to notify is only logged.
     */
    public void run(){
       
    	processRequests(job);
    	
    	try {
			notifyEndJob(job.getId());
		} catch (Exception e) {
			logger.error("Error notifying job " + job.getId() + " end.");
			e.printStackTrace();
		}
		
    }

	@Override
	public void cancel() throws Exception {
		
		try{
			if (sagaJob!=null){
				logger.debug("Job " + job.getId() + " running, cancelling it.");
				cancelSignal = true;
				sagaJob.cancel();
			
			}
			else
				cancelSignal = true;
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void notifyEndJob(String Id) throws Exception {
		jobDispatcher.notifyEndJob(Id);
	}

	/**
	 * Steps run in this order: open the session, check for cancel, record the start, get the host,
	 * check for cancel, create the directory and SAGA job, stage in, check for cancel, run and
	 * poll, then check for cancel or finish. Any exception thrown inside the main try goes to the
	 * single failure handler, which marks the job FAILED.
	 */
	private void processRequests(JobInstance job) {
		
		WallClockThread wallClockThread = new WallClockThread("PMES Single Job WallClockTime control thread.", job);
		filesUpdaterThread = new FilesUpdaterThread("PMES Job Files Updater thread.", job);
		String masterIP = null;
		Session session = null;
		
		
		/* Create session to manage context */
		try {
			// With false the session starts without default contexts; the ssh context added next
			// is the one the resource, staging and file calls below use.
			session = SessionFactory.createSession(false);
			Context sshContext = ContextFactory.createContext("ssh"); // context for ssh
			session.addContext(sshContext);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Cancelled before any host was obtained, so only the status and finish time are recorded;
		// no start time exists yet, so no elapsed time is computed.
		if (cancelSignal){
			logger.info("Cancelling job " + job.getJobName() + " at: " + Calendar.getInstance().getTime());
			job.setJobStatus(Status.CANCELLED, true);
			DBController.updateObject(job.getId(), "status", Status.CANCELLED);
			try{
				if (accounting){
					DBController.accountJobStatus(job.getId(), Status.CANCELLED);
				}
				job.setFinishTime(System.currentTimeMillis());
				DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
				job.setFinishDate(Calendar.getInstance().getTime());
				DBController.updateText(job.getId(), "finishdate", job.getFinishDate().toString());
				cleanJobLog(job);
				logger.debug("Job " + job.getId() + " cancelled before execution.");
			} catch (Exception e) {
				logger.error("Failed on cleaning up job " + job.getJobName() + " logs.");
				logger.error(e);
				e.printStackTrace();
			}
			session.close();
			return;
		}
		
		// execute the requests  of Single Jobs.
		
		try {
			
			// set the start time of job
			job.setStartTime(System.currentTimeMillis());  
			DBController.updateLong(job.getId(), "starttime", job.getStartTime());
			Date startingDate = Calendar.getInstance().getTime();
			job.setStartingDate(startingDate);
			DBController.updateText(job.getId(), "startdate", startingDate.toString());
			
			if (accounting){
				DBController.accountJobStartDate(job);
			}
			logger.info("Starting job: "+job.getJobName()+" at: "+startingDate);
			
			// start walltime control thread
			wallClockThread.start();
			
			//Start VMs
			
			if (resManager.isPoolStarted() && resManager.getNumberOfFreeResourcesForJob(job) > 0){
				logger.info("Retrieving a VM from " + resManager.getNumberOfFreeResourcesForJob(job) + " static VMs available for the job.");
				masterIP = resManager.getResource(session, job, logger);
				staticVM = true;
			}
			else{
				logger.info("Creating VM with " + job.getDiskSize() + " GB of disk...");
				masterIP = resBroker.createVM(session, "pmes"+job.getId(), job.getJobName(),
												job.getUserName(), job.getExecutable(), job.getAppName(), 
												job.getJobNeeds().getMasterInstanceType(), job.getVMArch(), job.getVMImage(), logger);	
			}
			// Set the Job's Host Name
			
			job.setHostName(masterIP);
			// The host name is stored before the next checkpoint because every release, terminate
			// and cleanup step below locates the VM through job.getHostName().
			DBController.updateText(job.getId(), "hostname", masterIP);
			
			// Cancelled after the host was obtained but before any files exist, so the VM is
			// released or terminated without removing the remote directory.
			if (cancelSignal){  
			
				logger.info("Cancelling job "+job.getJobName()+" at: "+Calendar.getInstance().getTime());
				// Update Job Status
				job.setJobStatus(Status.CANCELLED, true);
				DBController.updateObject(job.getId(), "status", Status.CANCELLED);
				if (accounting){
					DBController.accountJobStatus(job.getId(), Status.CANCELLED);
				}
				// check if cancelled due to Walltime limit reached
				if (job.isWallClockLimitReached())
					logger.info("Job " + job.getJobName() + " wall clock time limit of " + job.getWallClockLimit() + " minutes reached.");
				
				logger.info("Cancelling job " + job.getId() + " VM creation.");
				
				
				//Stop wallClockThread
				wallClockThread.stop_thread();
				
				// Release the VM/Destroy it
				
				if(staticVM)
					resManager.releaseResource(job.getHostName());
				else 
					resBroker.terminateVM(job.getHostName());
				
				// Update Job Finish Time
				job.setFinishTime(System.currentTimeMillis());
				DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
				job.setFinishDate(Calendar.getInstance().getTime());
				DBController.updateText(job.getId(), "finishdate", job.getFinishDate().toString());
				
				// Calculate Job Elapsed Time
				job.calcElapsedTime();
				DBController.updateLong(job.getId(), "elapsedtime", job.getElapsedTime());
				
				//clean up
				cleanUp(job);
				
				cleanJobLog(job);
				//close session
				session.close();
				
				return;
				
			}
			
			/* Submit Job */
			// Prepare Job descriptions
			// SAGA Job Service
			JobService js = JobFactory.createJobService(URLFactory.createURL("commandlinessh://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()));	
			// SAGA Job Description
			JobDescription jd = job.getJobDescription();
			
			//Set working dir
			createTmpSharedDir(job);
			// The directory is created on the host first, so the working directory set here
			// already exists when the job runs; a creation failure throws into the FAILED path.
			jd.setAttribute(JobDescription.WORKINGDIRECTORY,configManager.WORKINGDIR_PATH+File.separator+job.getTmpDir());
			
			//Set Job Id
			String jobId = job.getId();
			
			logger.debug(" ");
			logger.debug("Starting Single Job "+ job.getJobName()+" on host "+job.getHostName());
			logger.debug(" ");
			
			// Create the SAGA Job
			Job jobS = js.createJob(jd);
			
			// Update Job Status
			job.setJobStatus(Status.RUNNING_STAGE_IN, true);
			// Status is stored both in memory and in the database with the same value, as in every
			// status change in this method.
			DBController.updateObject(job.getId(), "status", Status.RUNNING_STAGE_IN);
			if (accounting){
				DBController.accountJobStatus(job.getId(), Status.RUNNING_STAGE_IN);
			}
			
			/*
			 * Data Stage-In
			 */
			dataStager.dataStage(session, job, "in", false);
			
			
			// Cancelled after stage-in: the staged files are removed and the VM is freed, but
			// nothing is staged out because the job never ran.
			if (cancelSignal){
				
				logger.info("CANCEL");
				logger.info("Cancelling job "+job.getJobName()+" at: "+Calendar.getInstance().getTime());
				// Update Job Status
				job.setJobStatus(Status.CANCELLED,true);
				DBController.updateObject(job.getId(), "status", Status.CANCELLED);
				if (accounting){
					DBController.accountJobStatus(job.getId(), Status.CANCELLED);
				}
				// check if cancelled due to Walltime limit reached
				if (job.isWallClockLimitReached())
					logger.info("Job " + job.getJobName() + " wall clock time limit of " + job.getWallClockLimit() + " minutes reached.");
				
				
				if (staticVM)
					logger.info("Releasing job " + job.getId() + " VM");
				else
					logger.info("Shutting down job " + job.getId() + " VM");
				
				
				//Stop wallClockThread
				wallClockThread.stop_thread();
				
				// Update Job Finish Time
				job.setFinishTime(System.currentTimeMillis());
				DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
				job.setFinishDate(Calendar.getInstance().getTime());
				DBController.updateText(job.getId(), "finishdate", job.getFinishDate().toString());
				
				// Calculate Job Elapsed Time
				job.calcElapsedTime();
				DBController.updateLong(job.getId(), "elapsedtime", job.getElapsedTime());
				
				
				// Clean Job Files
				logger.info(" ");
				logger.info("Cleaning up application files... ");
				logger.info(" ");
				
				cleanJobFiles(session, job);
				
				cleanJobLog(job);
				cleanUp(job);
				
				
				//Release resources
				if(staticVM)
					resManager.releaseResource(job.getHostName());
				else 
					resBroker.terminateVM(job.getHostName());
				
				session.close();
				
				return;
			}
			
			//Change tmp dir permissions used by Application to be accessible by JobManager
			changeTmpDirPerms(job);
			
			// Assigned only after the last pre-run checkpoint; from this point on, cancel() also
			// cancels the remote job.
			sagaJob = jobS;
			
			// Set Callbacks
			jobS.addCallback("job.state", new CallBack(jobId));
			// Each state change on the SAGA job reaches a CallBack keyed by this job's id, which
			// moves the stored status forward.
			jobS.addCallback("job.state_detail", new CallBack(jobId));
			
			printExecCommand(job);
			
						
			//Run job, wait for finish
			
			final ExecutorService execService = Executors.newSingleThreadExecutor();
			
			// run() and waitFor() block, so they run on a separate thread while this thread polls
			// cancelSignal. isRunning is cleared when waitFor returns or either call throws, which
			// sets execError first.
			execService.execute(new Runnable() {
							
				@Override
				public void run() {
					
					
					try {
										
						// Execute Job	
						sagaJob.run();
						// The files updater starts only if run() returned without throwing; if it
						// threw, control goes straight to the matching catch.
						filesUpdaterThread.start();
						
						
						// Wait until job finishes
						sagaJob.waitFor();
						//stop filesUpdaterThread
						filesUpdaterThread.stop_thread();
						
						isRunning = false;
						
					} catch (NotImplementedException e) {
						execError = true;
						isRunning = false;
						logger.error(e);
						
					} catch (IncorrectStateException e) {
						execError = true;
						isRunning = false;
						logger.error(e);
					} catch (TimeoutException e) {
						execError = true;
						isRunning = false;
						logger.error(e);
					} catch (NoSuccessException e) {
						execError = true;
						isRunning = false;
						logger.error(e.getMessage(),e);
					}
					
					
				}
			});
			// The submitted task still runs; the worker thread ends after it.
			execService.shutdown();
			
			
			
			// Checks the flags every JOB_RUNNING_CHECK_PERIOD milliseconds. On cancel it stops the
			// updater, interrupts the worker with shutdownNow and leaves the loop without waiting
			// for the worker to finish.
			while(isRunning){
				if (cancelSignal){
					filesUpdaterThread.stop_thread();
					execService.shutdownNow();
					break;
				}
				Thread.sleep(configManager.JOB_RUNNING_CHECK_PERIOD);
			}
			
			
			
			
			// Cancelled while running or after it: unlike the earlier checkpoints, outputs are
			// archived and staged out so that partial results are kept.
			if (cancelSignal){
				logger.info("Cancelling job " + job.getJobName() + " at: " + Calendar.getInstance().getTime());
				// Update Job Status
				job.setJobStatus(Status.CANCELLED,true);
				DBController.updateObject(job.getId(), "status", Status.CANCELLED);
				if (accounting){
					DBController.accountJobStatus(job.getId(), Status.CANCELLED);
				}
				// check if cancelled due to Walltime limit reached
				if (job.isWallClockLimitReached())
					logger.info("Job " + job.getJobName() + " wall clock time limit of " + 
							job.getWallClockLimit() + " minutes reached. ");

				// stop wallClockThread
				wallClockThread.stop_thread();
				
				/*
				 * Data Stage-Out
				 */
				
				job = zipNeededOutputs(job);
				// zipNeededOutputs has already rewritten zipped entries to their .tar.gz names, so
				// stage-out copies the archives and not the raw directories.
				dataStager.dataStage(session, job, "out", false);
				
				// Clean Job Files
				
				logger.info(" ");
				logger.info("Cleaning up application files... ");
				cleanUp(job);
				cleanJobFiles(session, job);
				
				cleanJobLog(job);
				
				if(staticVM){
					logger.info(" ");
					logger.info("Releasing job " + job.getId() + " VM");
					resManager.releaseResource(job.getHostName());
				}
				else{
					logger.info(" ");
					logger.info("Shutting down job " + job.getId() + " VM");
					// Terminate job VMs
					resBroker.terminateVMs(job);	
				}
						
				// Update Job Finish Time
				job.setFinishTime(System.currentTimeMillis());
				DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
				job.setFinishDate(Calendar.getInstance().getTime());
				DBController.updateText(job.getId(), "finishdate", job.getFinishDate().toString());
				
				// Calculate Job Elapsed Time
				job.calcElapsedTime();
				DBController.updateLong(job.getId(), "elapsedtime", job.getElapsedTime());
				session.close();
				return;
				
			}
						
			// Execution errors are turned into an exception so the failure handler records FAILED
			// and the error message.
			if (execError)
				throw new Exception("Job " + job.getJobName() + " has execution errors.");
			
			/*
			 * Data Stage-Out
			 */
			job = zipNeededOutputs(job);
			dataStager.dataStage(session, job, "out", false);
						
			JobInstance.Status jobStatus = job.getJobStatus();
			// A callback may already have set FAILED or CANCELLED, and FINISHED must not overwrite
			// either of them.
			if(jobStatus != Status.CANCELLED && jobStatus != Status.FAILED) {
				// Update Job Status
				job.setJobStatus(Status.FINISHED, true);
				DBController.updateObject(job.getId(), "status", Status.FINISHED);
				if (accounting){
					DBController.accountJobStatus(job.getId(), Status.FINISHED);
				}
			}
			
			//Stop walltclocktime thread
			wallClockThread.stop_thread();
			
			// Update Job Finish Time
			job.setFinishTime(System.currentTimeMillis());
			DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
			job.setFinishDate(Calendar.getInstance().getTime());
			DBController.updateText(job.getId(), "finishdate", job.getFinishDate().toString());
			
			// Calculate Job Elapsed Time
			job.calcElapsedTime();
			DBController.updateLong(job.getId(), "elapsedtime", job.getElapsedTime());
			
			// Price depends on elapsed time, so it is computed only after calcElapsedTime.
			job.setPrice(computeCurrentPrice(job));
			
			if (accounting){
				DBController.accountJobFinishDate(job);
				DBController.accountJobDuration(job);
				DBController.accountJobPrice(job);
			}
			// Clean Job Files
			logger.info(" ");
			logger.info("Cleaning up application files... ");
			logger.info(" ");
			
			cleanUp(job);
			cleanJobFiles(session, job);
			
			// De/Provision VMs
			if(staticVM){
				logger.info("Releasing job " + job.getId() + " VM");
				resManager.releaseResource(job.getHostName());
			}
			else{
				logger.info("Shutting down job " + job.getId() + " VM");
				// Terminate VM of Single Job
				resBroker.terminateVMs(job);
				
			}
						
			
			// Formatted as seconds: 3725 becomes 1:02:05, since 3725/3600 is 1, 3725%3600 is 125
			// and 125/60 is 2, and 3725%60 is 5.
			Long elapsedTime = job.getElapsedTime();

			// Print Summary
			logger.info("Job: "+job.getJobName()+" finished in " + String.format("%d:%02d:%02d", elapsedTime/3600, elapsedTime%3600/60, elapsedTime%60) + " at: "+Calendar.getInstance().getTime());
		   
		} catch (Exception e) {
			
			// Stop Walltime Control Thread
			wallClockThread.stop_thread();
			// Reached from any failure after the first checkpoint. The status, message and times
			// are recorded first, then each remote cleanup step runs in its own try so that one
			// failure does not skip the rest.
			String errorMsg = e.getMessage();
			
			// Update Job status and append error message
			job.setJobStatus(Status.FAILED, true);
			DBController.updateObject(job.getId(), "status", Status.FAILED);
			if (accounting){
				DBController.accountJobStatus(job.getId(), Status.FAILED);
			}
			job.setJobErrorMsg(errorMsg);
			DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
			
			e.printStackTrace();
			logger.error("Error Message: " + errorMsg, e);
			
			// Clean Job Files
			logger.info(" ");
			logger.info("Cleaning up application files... ");
			logger.info(" ");
			// Update Job Finish Time
			job.setFinishTime(System.currentTimeMillis());
			DBController.updateLong(job.getId(), "finishtime", job.getFinishTime());
			job.setFinishDate(Calendar.getInstance().getTime());
			DBController.updateText(job.getId(), "finishdate", job.getFinishDate().toString());
			job.calcElapsedTime();
			DBController.updateLong(job.getId(), "elapsedtime", job.getElapsedTime());
			
			
			// A null host means the failure happened before a VM was obtained, so there is no
			// remote directory or VM to free.
			if (job.getHostName() != null){
				
				try{
					cleanJobFiles(session,job);
				}catch (Exception e1) {
					logger.error(e1.getMessage());
				}
				
				try {
					if(staticVM){
						logger.info("Releasing job " + job.getId() + " Master VM");
						resManager.releaseResource(job.getHostName());
						resBroker.terminateVMs(job);
					}
					else{
						logger.info("Shutting down job " + job.getId() + " Master VM");
						//Terminate Main VM
						resBroker.terminateVMs(job);
						}
				} catch (Exception e1) {
					logger.error("Error on stopping Master VM of job " + job.getJobName() + " with message " + e1.getMessage());
				}
				
				
			}
			
			try {
				// The job manager log is staged out on the failure path as well, before the
				// session is closed.
				dataStager.dataStageJMLog(session, job);
				cleanUp(job);
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			
			
			session.close();
			
			return;
			
			
		}
		
		// Reached only on normal completion, because the cancel and failure paths return earlier.
		logger.info("============================================================================================================");
		try {
			dataStager.dataStageJMLog(session, job);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//close session
		session.close();
		
		
	}	
	
	
	private void cleanJobFiles(final Session session, final JobInstance job) throws Exception{
		
		//Change tmp dir permissions to enable JobManager deletion
		changeTmpDirPerms(job);

		
		String URL = "file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + configManager.WORKINGDIR_PATH + "/" +job.getTmpDir();
		
		logger.debug("Cleaning shared directory -> "+URL);
		
		try{
			//Remove remote working directory recursively; failures are ignored
			final Directory dir = FileFactory.createDirectory(session, URLFactory.createURL(URL),Flags.RECURSIVE.getValue());
			dir.remove(Flags.RECURSIVE.getValue());
			dir.close();
		}catch (Exception e) {
		}
		
	}
	
	
	
	private void cleanUp(JobInstance job) throws Exception{
		
		
		return;
				
	}
	
	
	private void cleanJobLog(JobInstance job) throws Exception{
		
		return;
	}
	
	private void createTmpSharedDir(JobInstance job) throws Exception{
		
		// mkdir -p creates any missing parents and does not fail if the directory already exists,
		// so running it again is harmless.
		String command = "mkdir -p "+configManager.WORKINGDIR_PATH+File.separator+job.getTmpDir();
		
		try {
			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(
					job.getHostName(),
					configManager.CLOUD_VM_USER,
					command
			);
			changeTmpDirPerms(job);
		
		}catch(Exception e){
			logger.error("Failed on creating a tmp dir of job "+job.getJobName()+" on shared disk: ",e);
			throw new Exception("Failed on creating a tmp dir of job "+job.getJobName()+" on shared disk: "+e.getMessage());
		  
		}
	}
	
	
	private void changeTmpDirPerms(JobInstance job) throws Exception {
		
		// Applies the configured WORKINGDIR_TMPDIR_PERMS recursively to the job's tmp dir over
		// ssh; any failure is rethrown with the job name in the message.
		String command = "chmod -R "+configManager.WORKINGDIR_TMPDIR_PERMS+" "+configManager.WORKINGDIR_PATH+File.separator+job.getTmpDir();
		
		try {
			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(
					job.getHostName(),
					configManager.CLOUD_VM_USER,
					command
			);
			
		}catch(Exception e){
			logger.error("Failed on changing permissions on a tmp dir of job "+job.getJobName()+" with error: "+ e.getMessage());
			throw new Exception("Failed on changing permissions on a tmp dir of job "+job.getJobName()+" with error: "+ e.getMessage());
		  
		} 
		
	}
	
	
	/**
	 * Only staging entries whose "Zipped" attribute parses as true and that have a target are
	 * changed: each is archived with tar on the job host, and its file name, target and any source
	 * are rewritten to the .tar.gz names. Other entries are left as they are, and the first tar
	 * failure throws.
	 */
	private JobInstance zipNeededOutputs(JobInstance job) throws Exception {
		
		
		JobDefinitionType jsdl = job.getJsdl();
		for (DataStagingType data:jsdl.getJobDescription().getDataStaging()) {
			
			String command ="";
			
			if (Boolean.parseBoolean(data.getOtherAttributes().get(new QName("Zipped")))  && data.getTarget()!=null) {
		
				String fileName = data.getFileName();
				String oldFileName = fileName;
				String uri = data.getTarget().getURI();
				
				// With "/" as separator and target T, the name "out/" becomes "out", the URI
				// becomes "Tout", and then both get ".tar.gz"; a plain name such as "res.txt"
				// becomes "res.txt.tar.gz" with URI "T.tar.gz".
				if(fileName.endsWith(File.separator)){
					//remove trailing File.separator
					fileName = fileName.substring(0,fileName.length()-1);
					uri = uri+fileName;
				}
				fileName += ".tar.gz";
				uri += ".tar.gz";
				data.setFileName(fileName);
				SourceTargetType target = new SourceTargetType();
				target.setURI(uri);
				data.setTarget(target);
				// With a source, the archive is written at the source path after disk token
				// replacement. For srcPath /w/d/out.tar.gz the -C directory is /w/d/, giving tar
				// czf '/w/d/out.tar.gz' -C '/w/d/' 'out/'.
				if(data.getSource()!=null){
					String source = data.getSource().getURI();
					//Remove trailing separator
					if(oldFileName.endsWith(File.separator))
						source = source.substring(0,source.length()-1);
					
					source +=".tar.gz";
					
					//fix source target URI
					SourceTargetType src = new SourceTargetType();
					src.setURI(source);
					data.setSource(src);
					
					URI sourceURI = new URI(source);
					String srcPath = sourceURI.getPath();
					// Replace the CWD_DISK or SHARED_DISK token, as the stage-out does
					srcPath = configManager.diskPath(srcPath, job.getTmpDir());
					String archive = srcPath;
					//remove the archive name
					srcPath = srcPath.substring(0,srcPath.lastIndexOf(fileName));
					command = "tar czf "+shellQuote(archive)+" -C "+shellQuote(srcPath)+" "+shellQuote(oldFileName);	
				}
				else{
					// Without a source, the archive is created inside the job's tmp dir and tar
					// runs from that directory.
					command = "tar czf "+configManager.WORKINGDIR_PATH+File.separator+job.getTmpDir()+File.separator+shellQuote(fileName)+" -C "+configManager.WORKINGDIR_PATH+File.separator+job.getTmpDir()+File.separator+" "+shellQuote(oldFileName);
				}
				
				try{
					SSHExecutor executor = new SSHExecutor(); 
					executor.execCommand(
							job.getHostName(), 
							configManager.CLOUD_VM_USER,
							command
					);
				
				}catch(Exception e) {
					logger.error("Failed zipping output data " + oldFileName + " of " + job.getId() + " with error: "+ e.getMessage());
					throw new Exception("Failed zipping output data " + oldFileName + " of " + job.getId() + " with error: "+ e.getMessage());
					
				}				
				
			}
		}
		
		job.setJsdl(jsdl);
		return job;
		
	}
	
	
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'', which closes
		// the quote, adds an escaped quote and reopens it; a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	
	private void printExecCommand(JobInstance job) throws Exception{
		
		JobDescription jd = job.getJobDescription();
		// Builds the executable followed by each argument, each one with a trailing space, for the
		// log only; the job description is not changed.
		String execCmd = jd.getAttribute("Executable") + " ", arguments[];
		arguments = jd.getVectorAttribute("Arguments");
		
		for (int i=0; i<arguments.length; i++){
			execCmd += arguments[i] + " ";
		}
			
		logger.info("Execution command: " + execCmd);
		
		
		
	}
	

	/**
	 * Treats the instance price as a per-hour rate: elapsed seconds / 3600 times that price,
	 * rounded to three decimals. 5400 s at 0.1 gives 0.15, and a raw 0.12345 rounds to 0.123. The
	 * rate comes from classifying the job's cores, memory and disk for the configured provider.
	 */
	public Float computeCurrentPrice(JobInstance job) throws ConnectorException{
		
		
		Float price = 0f, instancePrice = resManager.getVMPrice(configManager.CLOUD_PROVIDER_NAME, resManager.classifyMachine(job.getVMCores(), job.getVMMemory(), job.getDiskSize(), configManager.CLOUD_PROVIDER_NAME));
		
		price = job.getElapsedTime()/3600f * instancePrice;
		
		return  new Float(Math.round(price*1000.0)/1000.0);
		
		
	}
	
	
	//SAGA-Callback Class
	public class CallBack implements Callback {

		private String Id;
		public CallBack( String JobId ) {
			Id = JobId;
		}

		/**
		 * Maps SAGA state values to job states: "JavaGAT.PRE_STAGING" gives RUNNING_EXECUTING,
		 * "DONE" gives RUNNING_STAGE_OUT, and "FAILED" gives FAILED unless the job is already
		 * CANCELLED or FAILED. Errors are only logged, and returning true keeps the callback
		 * registered.
		 */
		public boolean cb ( Monitorable mt, Metric m, Context ctx ) 
		{
			
			try {
				JobManager JM = JobManager.getJobManager();
				String state = m.getAttribute("Value");
				
				
				if ( state.equals("JavaGAT.PRE_STAGING")){
					JM.getJobStore().get(Id).setJobStatus(JobInstance.Status.RUNNING_EXECUTING, true);
					DBController.updateObject(job.getId(), "status", Status.RUNNING_EXECUTING);
					if (accounting){
						DBController.accountJobStatus(Id, Status.RUNNING_EXECUTING);
					}
					
				}
				if (state.equals("DONE")){
					JM.getJobStore().get(Id).setJobStatus(JobInstance.Status.RUNNING_STAGE_OUT, true);
					DBController.updateObject(job.getId(), "status", Status.RUNNING_STAGE_OUT);
					if (accounting){
						DBController.accountJobStatus(Id, Status.RUNNING_STAGE_OUT);
					}
				}	
				if (state.equals("FAILED")){
					JobInstance.Status jobStatus = JM.getJobStore().get(Id).getJobStatus();
					if (jobStatus != JobInstance.Status.CANCELLED && jobStatus != JobInstance.Status.FAILED){
						JM.getJobStore().get(Id).setJobStatus(JobInstance.Status.FAILED, true);
						DBController.updateObject(job.getId(), "status", Status.FAILED);
						if (accounting){
							DBController.accountJobStatus(Id, Status.FAILED);
						}
					}
				}	
			}
			catch ( Exception e ) {
				logger.error("Callback Error -> "+e);
			}
			
			return true;
		}
	}
	
	
}
