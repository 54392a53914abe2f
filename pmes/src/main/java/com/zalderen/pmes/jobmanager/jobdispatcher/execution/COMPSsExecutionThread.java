/*
 * Runs one job on cloud VMs as its own thread: the constructor binds the job and the shared
 * managers, and run() drives processRequests, then tells the dispatcher the job ended.
 * processRequests first records the start and gets a master VM. It then prepares a remote temp
 * directory, stages input, runs the SAGA job over SSH while polling, and checks the COMPSs log
 * before producing outputs and staging them out. The cancelSignal flag set by cancel() is tested
 * between steps, and each test hands off to cancelExecution. All normal and failed paths end in
 * endExecution, which frees files and VMs, stamps times and price, and closes the session.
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

/**
 * Each instance carries the state of a single job run; the volatile fields are shared between the
 * caller of cancel(), this thread and the SAGA executor worker.
 */
public class COMPSsExecutionThread extends Thread implements ExecutionThread {
	/**
	 * Class-wide logger for failures outside the job's own log, such as in the constructor, where
	 * logger may not be set yet.
	 */
	private static final Logger JMlogger = Logger.getLogger("pmes.JobManager");

	/**
	 * True only when both the global ACCOUNTING switch and the job's own accounting flag are on;
	 * it guards every DBController.account call here and in the callbacks.
	 */
	private boolean accounting = false;
	private ConfigManager configManager = null;
	private JobDispatcher jobDispatcher = null;

	private Logger logger = null;
	private JobInstance job;
	/**
	 * Set by cancel(), possibly from another thread, and read at each checkpoint and in the
	 * polling loop; volatile so those reads see it.
	 */
	private volatile boolean cancelSignal = false;
	/**
	 * True when the master came from the static pool, so endExecution hands it back with
	 * releaseResource before terminating the job's VMs.
	 */
	private boolean staticMaster = false;
	/**
	 * Stays null until stage-in has finished, so a cancel before then only raises the flag and the
	 * next checkpoint acts on it.
	 */
	private volatile Job sagaJob = null;
	/**
	 * Starts true and is cleared only by the executor task, when the SAGA job returns or throws;
	 * the polling loop in processRequests waits on it.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Set by the executor task when run or waitFor throws one of the caught SAGA exceptions; read
	 * once the polling loop exits.
	 */
	private volatile boolean execError = false;
	/**
	 * Started only after the SAGA job is launched and stopped when it ends or is cancelled; also
	 * used afterwards for the final COMPSs monitor update.
	 */
	private FilesUpdaterThread filesUpdaterThread = null;

	private ResourceManager resManager = null;
	private ResourceBroker resBroker = null;
	private JobDataStager dataStager = null;

	/**
	 * Leaves job, the loggers and all collaborators unset.
	 */
	public COMPSsExecutionThread() {

	}

	/**
	 * Looks up the singleton managers and builds a data stager bound to the job's logger. Any
	 * exception is only logged, and since job is assigned last, a failure leaves it unassigned.
	 */
	public COMPSsExecutionThread(String name, JobInstance j) {

		super(name);
		try {
			logger = j.getLogger();

			configManager = ConfigManager.getConfigManager();
			accounting = configManager.ACCOUNTING && j.isAccountingEnabled();
			jobDispatcher = JobManager.getJobManager().getJobDispatcher();
			resManager = JobManager.getJobManager().getResourceManager();
			resBroker = resManager.getResourceBroker();
			dataStager = new JobDataStager(resBroker, logger);

			this.job = j;
		} catch (Exception e) {
			JMlogger.error(e);
		}
	}

	/**
	 * processRequests records its failures in the job status instead of throwing them, so the
	 * dispatcher is notified after it returns; only a dispatcher error is logged here.
	 */
	public void run() {
		processRequests(job);
		try {
			notifyEndJob(job.getId());
		} catch (Exception e) {
			JMlogger.error("Error notifying job " + job.getId() + " end.", e);
		}
	}

	/**
	 * Only raises the flag and, once the SAGA job exists, cancels it; cleanup and the CANCELLED
	 * status are done by the processing thread at its next check. Errors from the SAGA cancel are
	 * logged, not thrown.
	 */
	public void cancel() throws Exception {
		try {
			if (sagaJob != null) {
				logger.debug("Job " + job.getId() + " running, cancelling it.");
				cancelSignal = true;
				sagaJob.cancel();
			} else {
				cancelSignal = true;
			}
		} catch (Exception e) {
			JMlogger.error(e);
		}
	}

	// Assuming that the spawned VMs for the job do not terminate during
	// execution.
	// If a more dynamic approach want to be taken, enabling resources to be
	// destroyed
	// at middle of execution, please refactorize the computation of the price.
	public Float computeCurrentPrice(JobInstance job) throws ConnectorException {

		// Price is the master machine class's hourly rate times elapsed hours, plus the workers'
		// accumulated cost when a monitor exists, rounded to three decimals. Example: 5400 s at
		// 0.2 per hour gives 1.5 × 0.2 = 0.3; adding 0.1234 of worker cost gives 0.4234, stored as
		// 0.423.
		Float instancePrice = resManager.getVMPrice(configManager.CLOUD_PROVIDER_NAME,
				resManager.classifyMachine(job.getVMCores(), job.getVMMemory(), job.getDiskSize(), configManager.CLOUD_PROVIDER_NAME));
		Float price = (job.getElapsedTime() / 3600f) * instancePrice;

		if (job.getMonitor() != null) {
			Float workersCost = job.getMonitor().getResourceInfo().getAccumulatedCost();
			price = price + workersCost;
		}
		// Scaling by 1000, rounding with Math.round and dividing back keeps three decimals.
		return new Float(Math.round((double) price * 1000) / 1000.0);
	}

	private void notifyEndJob(String Id) throws Exception {
		jobDispatcher.notifyEndJob(Id);
	}

	/**
	 * Each cancel checkpoint returns early after cancelExecution. Any exception in the main try
	 * marks the job FAILED and falls through to the shared cleanup, so VMs are still released.
	 */
	private void processRequests(JobInstance job) {

		// Both helper threads are created for this run; the wall-clock thread starts once the
		// start time is recorded, and the files updater starts only once the SAGA job runs.
		WallClockThread wallClockThread = new WallClockThread("PMES COMPSs Job WallClockTime control thread.", job);
		filesUpdaterThread = new FilesUpdaterThread("PMES Job Files Updater thread.", job);
		Boolean tracing = false;

		// Any value of the Tracing attribute, even false, turns tracing on; only its absence
		// leaves it off.
		if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("Tracing")) != null) {
			tracing = true;
		}

		Session session = null;

		// A failure here is only logged, leaving session null for the steps below.
		try {
			session = SessionFactory.createSession(false);
			session.addContext(ContextFactory.createContext("ssh"));
		} catch (Exception e1) {
			JMlogger.error(e1);
		}

		// First checkpoint: no VM exists yet, so running=false makes endExecution skip VM teardown
		// and record only the finish time, without elapsed time or price.
		if (cancelSignal) {
			cancelExecution(job, wallClockThread, session, false);
			logger.info("============================================================================================================");
			return;
		}


		try {

			// The start time is persisted before anything remote happens, so elapsed time and
			// price include VM provisioning and staging.
			job.setStartTime(System.currentTimeMillis());
			DBController.updateLong(job.getId(),"starttime",job.getStartTime());

			Date startingDate = Calendar.getInstance().getTime();
			job.setStartingDate(startingDate);
			DBController.updateText(job.getId(),"startdate",startingDate.toString());

			if (accounting)
				DBController.accountJobStartDate(job);
			logger.info("Starting job: " + job.getJobName() + " at: " + startingDate);

			// cancelExecution later reports whether the job's wall-clock limit was reached.
			wallClockThread.start();

			// ***************************************************************************/
			// Step 3 - Spawn or retrieve master VM
			// ***************************************************************************/

			String masterIP = null;

			// A pool VM is used only when the pool is started and at least one free resource
			// exists for this job; otherwise a new master is created and staticMaster stays false.
			if (resManager.isPoolStarted() && resManager.getNumberOfFreeResourcesForJob(job) > 0) {

				logger.info("Retrieving a Master VM from " + resManager.getNumberOfFreeResourcesForJob(job) + " static VMs available for the job.");
				masterIP = resManager.getResource(session, job, logger);
				staticMaster = true;

			} else {

				logger.info("Creating Master VM with " + job.getDiskSize() + " GB of disk...");
				masterIP = resBroker.createMaster(session, "pmes" + job.getId(), job.getJobName(), job.getUserName(), job.getResources(), job.getProject(),
						job.getExecutable(), job.getAppName(), job.getJobNeeds().getMasterInstanceType(), job.getVMArch(), job.getVMImage(), logger);

			}

			// Every later SSH command and cleanup targets this host; endExecution cleans VM files
			// only when it has been set.
			job.setHostName(masterIP);
			DBController.updateText(job.getId(),"hostname",masterIP);
			// *****************************************************************************/
			// Step 4 - Create the job SAGA thread and run it
			// *****************************************************************************/

			if (cancelSignal) {
				// From here on a master exists, so running=true makes endExecution stop the wall
				// clock and terminate the VMs.
				cancelExecution(job, wallClockThread, session, true);
				logger.info("============================================================================================================");
				return;
			}

			// Jobs are submitted through the commandlinessh adaptor as the configured VM user on
			// the master.
			JobService js = JobFactory.createJobService(URLFactory.createURL("commandlinessh://" + configManager.CLOUD_VM_USER + "@" + job.getHostName()));
			JobDescription jd = job.getJobDescription();
			// Final copy of the id for the callbacks registered below.
			final String jobId = job.getId();

			logger.debug(" ");
			logger.debug("Starting COMPSs Job " + job.getJobName() + " on host " + job.getHostName());
			logger.debug(" ");

			// Creating Job && Creating tmp dir at VM && Stage-in
			Job jobS = js.createJob(jd);
			// The remote temp directory must exist with its permissions before stage-in writes
			// into it.
			createTmpSharedDir(job);

			job.setJobStatus(Status.RUNNING_STAGE_IN, true);
			DBController.updateObject(job.getId(),"status",Status.RUNNING_STAGE_IN);
			if (accounting)
				DBController.accountJobStatus(job.getId(), Status.RUNNING_STAGE_IN);
			dataStager.dataStage(session, job, "in", false);
			if (cancelSignal) {
				cancelExecution(job, wallClockThread, session, true);
				logger.info("============================================================================================================");
				return;
			}
			// Permissions are applied again so that files placed by stage-in get them too.
			changeTmpDirPerms(job);

			// Publishing the job only now means a cancel() before this point just sets the flag.
			sagaJob = jobS;

			// The callbacks move the stored job's status as SAGA reports state changes.
			jobS.addCallback("job.state", new CallBack(jobId));
			jobS.addCallback("job.state_detail", new CallBack(jobId));

			printExecCommand(job);

			// **********************************************************************/
			// Step 5 - Waiting for executor to finish
			// **********************************************************************/

			execError = false;
			// The blocking run and waitFor pair goes to a single worker, so this thread stays free
			// to poll cancelSignal.
			ExecutorService execService = Executors.newSingleThreadExecutor();
			execService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						sagaJob.run();
						// The files updater runs only between launch and completion of the SAGA
						// job.
						filesUpdaterThread.start();
						sagaJob.waitFor();
						filesUpdaterThread.stop_thread();

						isRunning = false;
					} catch (NotImplementedException e) {
						// Each catch sets execError before clearing isRunning, so when the loop
						// sees isRunning false, the error flag is already visible.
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
						logger.error(e);
					}
				}
			});
			// The submitted task still runs; the worker thread ends after it.
			execService.shutdown();

			// Checks every JOB_RUNNING_CHECK_PERIOD milliseconds. On a cancel it stops the
			// updater, interrupts the worker with shutdownNow and tears down with running=true.
			while (isRunning) {
				if (cancelSignal) {
					logger.debug("Cancel signal received, shutting down SAGA job execution thread.");
					filesUpdaterThread.stop_thread();
					execService.shutdownNow();
					cancelExecution(job, wallClockThread, session, true);
					logger.info("============================================================================================================");
					return;
				}
				Thread.sleep(configManager.JOB_RUNNING_CHECK_PERIOD);
			}

			// The exception sends the run to the FAILED handling below.
			if (execError) {
				logger.error("Error executing sagaJob");
				throw new Exception("Job " + job.getJobName() + " has execution errors.");

			}

			// **********************************************************************/
			// Step 6 - Checking the execution result
			// **********************************************************************/

			if (cancelSignal) {
				cancelExecution(job, wallClockThread, session, true);
				logger.info("============================================================================================================");
				return;
			}
			// Check COMPSs log for unknown exceptions
			boolean finishedOk = checkNonFailedJob(job);

			// A tag found in the COMPSs log fails the job through the catch below, even though the
			// SAGA job itself ended.
			if (!finishedOk) {
				logger.error("Error running application");
				throw new Exception("Job " + job.getJobName() + " finished with errors.");
			}

			logger.debug("Application execution successfully finished");

			// **********************************************************************/
			// Step 7 - Getting monitor file with resources information
			// **********************************************************************/
			filesUpdaterThread.update_COMPSsMonitor(job);

			// **********************************************************************/
			// Step 8 - Pack job related logs
			// **********************************************************************/
			packJobsLogs(job);

			// **********************************************************************/
			// Step 9 - Zip needed outputs
			// **********************************************************************/
			job = zipNeededOutputs(job);

			// **********************************************************************/
			// Step 10 - Paraver log
			// *********************************************************************/
			if (tracing) {
				// Runs only when the Tracing attribute is present; a failed move fails the job
				// like any other step.
				genParaverTrace();
			}

			// **********************************************************************/
			// Step 11 - Generate PDF from .dot graph generated at VM
			// **********************************************************************/
			convertDotGraphToPDF();
						
			// **********************************************************************/
			// Step 12 - Stage-Out
			// **********************************************************************/
			dataStager.dataStage(session, job, "out", false);

		} catch (Exception e) {
			// Any step's exception lands here: the job is marked FAILED with the message, and
			// control continues to the cleanup below.
			job.setJobStatus(Status.FAILED, true);
			DBController.updateObject(job.getId(),"status", Status.FAILED);
			if (accounting)
				DBController.accountJobStatus(job.getId(), Status.FAILED);
			job.setJobErrorMsg(e.getMessage());
			DBController.updateText(job.getId(),"errormsg",job.getJobErrorMsg());
			logger.error(e);
		}

		// **********************************************************************/
		// Step 13 - Cleaning job, freeing all resources
		// **********************************************************************/
		endExecution(job, wallClockThread, session, true);

		// **********************************************************************/
		// Job succesfully executed
		// **********************************************************************/
		Status jobStatus = job.getJobStatus();
		// A CANCELLED or FAILED status set by any earlier step, including cleanup, is kept; only
		// otherwise is the job marked FINISHED.
		if (jobStatus != Status.CANCELLED && jobStatus != Status.FAILED) {
			job.setJobStatus(Status.FINISHED, true);
			DBController.updateObject(job.getId(),"status", Status.FINISHED);
			if (accounting)
				DBController.accountJobStatus(job.getId(), Status.FINISHED);
		}

		if (job.getJobStatus() == Status.FINISHED) {
			Long elapsedTime = job.getElapsedTime();
			// Elapsed time is in seconds and shown as h:mm:ss; 3725 s prints 1:02:05.
			logger.info("Job: " + job.getJobName() + " successfully finished in " + String.format("%d:%02d:%02d", elapsedTime / 3600, elapsedTime % 3600 / 60, elapsedTime % 60)
					+ " at: " + Calendar.getInstance().getTime());
		}

		logger.info("============================================================================================================");
	}

	/**
	 * The finish time and date are always recorded. Elapsed time, price and the accounting of
	 * finish date, duration and price happen only when calculateElapsed is true, which callers
	 * pass as their running flag.
	 */
	private void calculateTimes(JobInstance job, boolean calculateElapsed) throws ConnectorException {

		job.setFinishTime(System.currentTimeMillis());
		DBController.updateLong(job.getId(),"finishtime",job.getFinishTime());

		job.setFinishDate(Calendar.getInstance().getTime());
		DBController.updateText(job.getId(),"finishdate",job.getFinishDate().toString());

		if (calculateElapsed){
			job.calcElapsedTime();
			DBController.updateLong(job.getId(),"elapsedtime",job.getElapsedTime());
			job.setPrice(computeCurrentPrice(job));
			if (accounting){
				DBController.accountJobFinishDate(job);
				DBController.accountJobDuration(job);
				DBController.accountJobPrice(job);
			}
		}
	}

	private void endExecution(JobInstance job, WallClockThread wallClockThread, Session session, boolean running) {

		// A failure staging the log or removing the job files is thrown only after the VMs are
		// stopped.
		Exception error = null;
		// Order matters: the log is staged and VM files are removed while the VMs still exist, and
		// only then are the VMs stopped.
		try {
			//**********************************************************************/
			//Step 10- Stage out JM_logs
			//**********************************************************************/
			try {
				// A failure is kept in error and rethrown only after the VMs are stopped.
				dataStager.dataStageJMLog(session, job);
			} catch (Exception e) {
				error = e;
			}

			//**********************************************************************/
			//Step 11 - Finishing job execution
			//**********************************************************************/
			logger.info(" ");
			logger.info("Cleaning up application files... ");

			// Skipped when no master host was ever set, as on a cancel before VM creation.
			if (job.getHostName() != null) {
				try {
					//cleaning job files at the VM
					cleanJobFiles(session, job);
				} catch (Exception e) {
					// If both the log staging and this step fail, this error replaces the earlier
					// one.
					error = new Exception("Failed on cleaning up job " + job.getJobName() + " files at VMs", e);
				}
			}
			// Unlike the two steps above, failures here, in cleanJobLog and in VM termination are
			// thrown at once, skipping the later steps, calculateTimes included.
			try {
				cleanUp(job);
			} catch (Exception e) {
				throw new Exception("Failed on cleaning up job " + job.getJobName() + " files.", e);
			}
			try {
				cleanJobLog(job);
			} catch (Exception e) {
				throw new Exception("Failed on cleaning up job " + job.getJobName() + " logs.", e);
			}

			//**********************************************************************/
			// -- Stop monitoring, VM destruction
			//**********************************************************************/
			if (running) {

				logger.info(" ");
				logger.info("Stoping VMs");
				// Only the running path stops the wall-clock thread and frees VMs.
				wallClockThread.stop_thread();

				if (staticMaster){
					// A pool master is handed back to the resource manager before terminateVMs
					// runs for the job.
					resManager.releaseResource(job.getHostName());
				}
				try {
					resBroker.terminateVMs(job);
				} catch (Exception e) {
					throw new Exception("Failed to terminate job VMs", e);
				}

			}
			// Times and price are stored before the deferred error is rethrown, so they survive a
			// failed log staging or VM cleaning.
			calculateTimes(job, running);
			if (error != null)
				throw error;

		} catch (Exception e) {

			// Any failure in the cleanup marks the job FAILED and records the message.
			job.setJobStatus(Status.FAILED, true);
			DBController.updateObject(job.getId(),"status", Status.FAILED);
			if (accounting)
				DBController.accountJobStatus(job.getId(), Status.FAILED);
			job.setJobErrorMsg(e.getMessage());
			DBController.updateText(job.getId(),"errormsg",job.getJobErrorMsg());
			logger.error(e);
		}

		// Closed after the catch, so a failed cleanup step still closes the session.
		session.close();

	}

	/**
	 * Runs the normal teardown, then sets CANCELLED, replacing a FAILED that endExecution may have
	 * set. running says whether a master VM may exist.
	 */
	private void cancelExecution(JobInstance job, WallClockThread wallClockThread, Session session, boolean running) {

		logger.info(" ");
		logger.info("Cancelling job " + job.getJobName() + " at: " + Calendar.getInstance().getTime());
		if (running) {
			logger.debug("Job " + job.getId() + " cancelled during execution.");
		} else {
			logger.debug("Job " + job.getId() + " cancelled before execution.");

		}
		if (job.isWallClockLimitReached()) {
			logger.info("Job " + job.getJobName() + " wall clock time limit of " + job.getWallClockLimit() + " minutes reached.");
		}

		endExecution(job, wallClockThread, session, running);
		job.setJobStatus(Status.CANCELLED, true);
		DBController.updateObject(job.getId(),"status", Status.CANCELLED);
		if (accounting)
			DBController.accountJobStatus(job.getId(), Status.CANCELLED);
		logger.info(" ");
		logger.info("Job cancelled");

	}

	/**
	 * Moves the trace files COMPSs wrote in the app's working directory into the VM user's home,
	 * named after the app. The name is the executable's last path part with .py removed; the cut
	 * keeps the leading separator, so /apps/wc.py gives /wc.
	 */
	private void genParaverTrace() throws Exception {

		String appName = job.getExecutable();
		if (appName.contains(File.separator))
			appName = appName.substring(appName.lastIndexOf(File.separator));
		if (appName.endsWith(".py"))
			appName = appName.replace(".py", "");
		// The *.prv glob sits outside the quotes so the remote shell expands it.
		String command_mv_prv = "mv " + configManager.COMPSs_WDIR + File.separator + shellQuote(appName) + File.separator + "*.prv " 
				+ File.separator + "home" + File.separator + configManager.CLOUD_VM_USER + File.separator + shellQuote(appName + ".prv");
		String command_mv_pcf = "mv " + configManager.COMPSs_WDIR + File.separator + shellQuote(appName) + File.separator + "*.pcf " 
				+ File.separator + "home" + File.separator + configManager.CLOUD_VM_USER + File.separator + shellQuote(appName + ".pcf");
		String command_mv_row = "mv " + configManager.COMPSs_WDIR + File.separator + shellQuote(appName) + File.separator + "*.row " 
				+ File.separator + "home" + File.separator + configManager.CLOUD_VM_USER + File.separator + shellQuote(appName + ".row");

		logger.debug("Renaming Paraver trace (prv) -> " + command_mv_prv);
		logger.debug("Renaming Paraver trace (pcf) -> " + command_mv_pcf);
		logger.debug("Renaming Paraver trace (row) -> " + command_mv_row);
		try {
			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command_mv_prv);
			executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command_mv_pcf);
			executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command_mv_row);
		} catch (Exception e) {
			throw new Exception("Failed on renaming trace files of " + job.getJobName() + ". Error: " + e.getMessage());
		}

	}

	/**
	 * Runs the configured graph-to-PDF command on the app's .dot file in the VM user's home.
	 * Unlike tracing, it runs on every successful run, and its failure fails the job.
	 */
	private void convertDotGraphToPDF() throws Exception {

		String appName = job.getExecutable();
		if (appName.contains(File.separator))
			appName = appName.substring(appName.lastIndexOf(File.separator));
		if (appName.endsWith(".py"))
			appName = appName.replace(".py", "");
		String command = configManager.COMPSs_GRAPHTOPDFCMD + " "  + File.separator + "home" + File.separator + configManager.CLOUD_VM_USER + File.separator + shellQuote(appName + ".dot");
		
		logger.debug("Generating graph DOT to PDF conversion -> " + command);
		try {
			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);

		} catch (Exception e) {
			logger.error("Failed on convert " + job.getJobName() + " application graph to PDF with error: " + e.getMessage());
			throw new Exception("Failed on convert " + job.getJobName() + " application graph to PDF with error: " + e.getMessage());
		}
	}

	/**
	 * Reopens permissions on the temp directory, then removes it recursively through a SAGA file
	 * URL as the VM user. Errors from the removal are dropped, so only a failed chmod reaches
	 * endExecution.
	 */
	private void cleanJobFiles(Session session, JobInstance job) throws Exception {

		changeTmpDirPerms(job);
		String URL = "file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + configManager.WORKINGDIR_PATH + File.separator + job.getTmpDir();
		logger.debug("Cleaning shared directory -> " + URL);
		try {
			Directory dir = FileFactory.createDirectory(session, URLFactory.createURL(URL), Flags.RECURSIVE.getValue());
			dir.remove(Flags.RECURSIVE.getValue());
			dir.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Deletes the monitor, project and resources XML files kept under TEMP_DIR for this job id;
	 * absent files are skipped and the delete results are not checked.
	 */
	private void cleanUp(JobInstance job) throws Exception {
		// monitor
		File mon = new File(configManager.TEMP_DIR + File.separator + "monitor_" + job.getId() + ".xml");
		// project
		File proj = new File(configManager.TEMP_DIR + File.separator + "project_" + job.getId() + ".xml");
		// resources
		File res = new File(configManager.TEMP_DIR + File.separator + "resources_" + job.getId() + ".xml");
		if (mon.exists()) {
			mon.delete();
		}
		if (proj.exists()) {
			proj.delete();
		}
		if (res.exists()) {
			res.delete();
		}
	}

	// No job log cleanup is done yet
	private void cleanJobLog(JobInstance job) throws Exception {

	}

	/**
	 * mkdir -p succeeds when the directory already exists. Permissions are set right after
	 * creation.
	 */
	private void createTmpSharedDir(JobInstance job) throws Exception {
		String command = "mkdir -p " + configManager.WORKINGDIR_PATH + File.separator + job.getTmpDir();

		try {

			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);
			changeTmpDirPerms(job);

		} catch (Exception e) {
			logger.error("Failed on creating a tmp dir of job " + job.getJobName() + " on shared disk: " + e.getMessage());
			throw new Exception("Failed on creating a tmp dir of job " + job.getJobName() + " on shared disk: " + e.getMessage());
		}

	}

	/**
	 * Recursive chmod with the configured permissions; called after creation, after stage-in and
	 * before removal.
	 */
	private void changeTmpDirPerms(JobInstance job) throws Exception {
		String command = "chmod -R " + configManager.WORKINGDIR_TMPDIR_PERMS + " " + configManager.WORKINGDIR_PATH + File.separator + job.getTmpDir();
		try {

			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);

		} catch (Exception e) {
			logger.error("Failed on changing permissions on a tmp dir of job " + job.getJobName() + " with error: " + e.getMessage());
			throw new Exception("Failed on changing permissions on a tmp dir of job " + job.getJobName() + " with error: " + e.getMessage());
		}
	}

	/**
	 * Returns false when the COMPSs log on the master mentions the configured exception tag; an
	 * SSH failure throws instead of returning.
	 */
	private boolean checkNonFailedJob(JobInstance job) throws Exception {

		String errorTag = configManager.COMPSs_EXEC_EXCEPTION_TAG;
		// grep prints matching lines. The result is only a failure if the returned text contains
		// the tag in any letter case, so empty output means success.
		String command = "grep -i \"" + errorTag + "\" " + configManager.COMPSs_LOG;
		try {
			SSHExecutor executor = new SSHExecutor();
			String message = executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);

			// The case-insensitive check matches the -i flag of grep.
			if (!message.toLowerCase().contains(errorTag.toLowerCase()))
				return true;
			else
				return false;

		} catch (Exception e) {
			throw new Exception("Errors on job: " + e.getMessage());
		}

	}

	/**
	 * Archives the jobs-log directory from the app's COMPSs working directory into
	 * COMPSs_JOBSLOG.tar.gz in the VM user's home; -C stores paths relative to the app directory.
	 */
	private void packJobsLogs(JobInstance job) throws Exception {

		String appName = job.getExecutable();
		if (appName.contains(File.separator))
			appName = appName.substring(appName.lastIndexOf(File.separator));
		if (appName.endsWith(".py"))
			appName = appName.replace(".py", "");
		String command = "tar czf " + File.separator + "home" + File.separator + configManager.CLOUD_VM_USER + File.separator + configManager.COMPSs_JOBSLOG + ".tar.gz" + " -C "
				+ configManager.COMPSs_WDIR + File.separator + shellQuote(appName) + File.separator + " " + configManager.COMPSs_JOBSLOG + File.separator;

		logger.debug("Packing jobs log -> " + command);
		try {
			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);
		} catch (Exception e) {
			logger.error("Failed on changing packing & compressing jobs logs of job " + job.getJobName() + " with error: " + e.getMessage());
			throw new Exception("Failed on changing packing & compressing jobs logs of job " + job.getJobName() + " with error: " + e.getMessage());
		}
	}

	/**
	 * For each staging entry marked Zipped with a target, renames file, source and target to
	 * .tar.gz and tars the original on the master, so the later stage-out moves the archive.
	 * Entries are edited in place in the job's JSDL, which is set back and returned.
	 */
	private JobInstance zipNeededOutputs(JobInstance job) throws Exception {

		JobDefinitionType jsdl = job.getJsdl();

		for (DataStagingType data : jsdl.getJobDescription().getDataStaging()) {
			String command = "";
			// Zipped must parse as true, ignoring case; entries without a target are left
			// unchanged.
			if (Boolean.parseBoolean(data.getOtherAttributes().get(new QName("Zipped"))) && data.getTarget() != null) {

				String fileName = data.getFileName();
				String oldFileName = fileName;
				String uri = data.getTarget().getURI();
				// A name ending in a separator is treated as a directory: its last character is
				// dropped and it is appended to the target URI. For example, out/ becomes
				// out.tar.gz.
				if (fileName.endsWith(File.separator)) {
					fileName = fileName.substring(0, fileName.length() - 1);
					uri = uri + fileName;
				}
				fileName = fileName + ".tar.gz";
				uri = uri + ".tar.gz";
				data.setFileName(fileName);
				SourceTargetType target = new SourceTargetType();
				target.setURI(uri);
				data.setTarget(target);

				// With a source, the archive is written beside the source path after diskPath maps
				// the disk token; without one, it goes into the app's COMPSs working directory.
				if (data.getSource() != null) {
					String source = data.getSource().getURI();
					// The trailing separator is dropped so the source matches the renamed file:
					// out/ at /data/out/ gives /data/out.tar.gz.
					if (oldFileName.endsWith(File.separator))
						source = source.substring(0, source.length() - 1);
					source = source + ".tar.gz";
					SourceTargetType src = new SourceTargetType();
					src.setURI(source);
					data.setSource(src);

					URI sourceURI = new URI(source);
					String srcPath = sourceURI.getPath();
					// The CWD_DISK or SHARED_DISK token is replaced, as the stage-out does.
					srcPath = configManager.diskPath(srcPath, job.getTmpDir());
					String archive = srcPath;
					// srcPath is the part of the path before the archive name and becomes tar's -C
					// directory. For example, /data/res.txt.tar.gz with res.txt.tar.gz gives /data/.
					srcPath = srcPath.substring(0, srcPath.lastIndexOf(fileName));

					command = "tar czf " + shellQuote(archive) + " -C " + shellQuote(srcPath) + " " + shellQuote(oldFileName);
				} else {
					String appName = job.getExecutable();
					if (appName.contains(File.separator))
						appName = appName.substring(appName.lastIndexOf(File.separator));
					if (appName.endsWith(".py"))
						appName = appName.replace(".py", "");
					// Archive and -C directory both sit under COMPSs_WDIR for the app; oldFileName
					// keeps any trailing separator so tar packs the whole directory.
					command = "tar czf " + configManager.COMPSs_WDIR + File.separator + shellQuote(appName + File.separator + fileName) + " -C " + configManager.COMPSs_WDIR + File.separator + shellQuote(appName)
							+ File.separator + " " + shellQuote(oldFileName);

				}

				logger.debug("command -> " + command);
				try {
					SSHExecutor executor = new SSHExecutor();
					executor.execCommand(job.getHostName(), configManager.CLOUD_VM_USER, command);

				} catch (Exception e) {
					logger.error("Failed zipping output data " + oldFileName + " of " + job.getId() + " with error: " + e.getMessage());
					throw new Exception("Failed zipping output data " + oldFileName + " of " + job.getId() + " with error: " + e.getMessage());
				}

			}
		}

		job.setJsdl(jsdl);
		return job;

	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally: it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Logs the Executable attribute followed by each argument, each with a trailing space; the job
	 * description itself is left unchanged.
	 */
	private void printExecCommand(JobInstance job) throws Exception {

		JobDescription jd = job.getJobDescription();

		String execCmd = jd.getAttribute("Executable") + " ";

		String[] arguments = jd.getVectorAttribute("Arguments");

		for (int i = 0; i < arguments.length; i++) {
			execCmd += arguments[i] + " ";
		}
		logger.info("Execution command: " + execCmd);
		logger.info("");

	}

	// class to manage the jobs states
	public class CallBack implements Callback {

		/**
		 * Id of the job in the JobManager store; the callback looks the job up there on each
		 * event.
		 */
		private String Id = "";

		public CallBack(String JobId) {
			this.Id = JobId;
		}

		/**
		 * Maps SAGA state values to job statuses and persists them, with accounting when enabled;
		 * other values are ignored, and errors are logged, not thrown.
		 */
		public boolean cb(Monitorable m, Metric metric, Context ctxt) {
			try {
				JobManager JM = JobManager.getJobManager();
				String state = metric.getAttribute("Value");

				// JavaGAT.PRE_STAGING is taken as the start of execution, DONE as the start of
				// stage-out.
				if (state.equals("JavaGAT.PRE_STAGING")) {
					JM.getJobStore().get(Id).setJobStatus(Status.RUNNING_EXECUTING, true);
					DBController.updateObject(Id,"status",Status.RUNNING_EXECUTING);
					if (accounting)
						DBController.accountJobStatus(Id, Status.RUNNING_EXECUTING);
				}
				if (state.equals("DONE")) {
					JM.getJobStore().get(Id).setJobStatus(Status.RUNNING_STAGE_OUT, true);
					DBController.updateObject(Id,"status",Status.RUNNING_STAGE_OUT);
					if (accounting)
						DBController.accountJobStatus(Id, Status.RUNNING_STAGE_OUT);
				}
				if (state.equals("FAILED")) {
					JobInstance.Status jobStatus = JM.getJobStore().get(Id).getJobStatus();
					// A SAGA FAILED never overwrites CANCELLED, and an existing FAILED is not
					// recorded again.
					if (jobStatus != Status.CANCELLED && jobStatus != Status.FAILED) {
						JM.getJobStore().get(Id).setJobStatus(Status.FAILED, true);
						DBController.updateObject(Id,"status",Status.FAILED);
						if (accounting)
							DBController.accountJobStatus(Id, Status.FAILED);

					}

				}

			} catch (Exception e) {
				logger.error("Callback Error -> " + e);
			}
			// Returning true keeps the callback registered for later events under SAGA's callback
			// rules.
			return true;
		}

	}
}
