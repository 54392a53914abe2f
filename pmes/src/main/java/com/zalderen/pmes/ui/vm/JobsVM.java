/*
 * View model for the job list page. It keeps the signed-in user's visible jobs, the selected job
 * and a per-job cache of log file entries, and it turns page commands into JobManager calls,
 * dialogs or modal windows. init caches the username and fills the job list. Each command that
 * changes the job store repopulates that list, and the page, told by @NotifyChange("jobs"),
 * re-reads it through getJobs. Selecting a job makes getLogs build and cache three log entries for
 * it and select the first one. Many other commands only open a ZUL page as a modal child of the
 * current view with a preset size and title.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.ui.Log;
import com.zalderen.pmes.ui.auth.AuthenticationService;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

public class JobsVM {

	// Jobs
	private List<JobInstance> jobs;
	private JobInstance selectedJob;
	/**
	 * Cached once in init and used both to filter jobs and to scope the clear operations.
	 */
	private String username;

	// Logs
	private Map<String, List<Log>> logs;
	/**
	 * Reset to null on job selection, then set to the job's first log entry whenever getLogs runs.
	 */
	private Log selectedLog;

	@Init
	public void init() {
		// Get the user
		this.username = AuthenticationService.getUserCredential().getUsername();

		// Cache of log entries keyed by job id. loadLogs fills it lazily and nothing here empties
		// it, so each job's entries are built once per view model.
		this.logs = new HashMap<String, List<Log>>();

		// Must follow the username assignment, because non-admin filtering compares against that
		// field.
		this.populateJobs();
	}

	public List<JobInstance> getJobs() {
		return new ListModelList<JobInstance>(this.jobs);
	}

	/**
	 * Builds the job's entries on first use and returns them in the order job log, stdout, stderr.
	 * With no job selected it returns an empty model. Each call also re-selects the job log entry,
	 * so after setSelectedJob notifies logs the page shows the job log first.
	 */
	public List<Log> getLogs() {
		if (this.selectedJob != null) {
			this.loadLogs();
			// Index 0 is the job log entry, which loadLogs adds first.
			this.selectedLog = this.logs.get(this.selectedJob.getId()).get(0);
			return new ListModelList<Log>(this.logs.get(this.selectedJob.getId()));
		} else
			return new ListModelList<Log>();
	}

	public Log getSelectedLog() {
		return this.selectedLog;
	}

	public JobInstance getSelectedJob() {
		return this.selectedJob;
	}

	/**
	 * Treats REFRESH_UI_TIME as seconds and returns milliseconds, so "30" gives 30000. A
	 * non-numeric value throws NumberFormatException.
	 */
	public int getRefreshTime() {
		return (Integer.valueOf(ConfigManager.getConfigManager().REFRESH_UI_TIME) * 1000);
	}

	public void setSelectedLog(Log log) {
		this.selectedLog = log;
	}

	/**
	 * Clearing selectedLog drops the previous job's log. The notified logs property then fills it
	 * again for the new job through getLogs.
	 */
	@NotifyChange({"logs", "selectedJob", "selectedLog"})
	public void setSelectedJob(JobInstance job) {
		this.selectedJob = job;
		this.selectedLog = null;
	}

	@Command
	@NotifyChange("selectedLog")
	public void updateLog() {

	}

	@Command
	@NotifyChange("jobs")
	public void reloadJobs() {
		this.populateJobs();
	}

	@Command
	@NotifyChange("jobs")
	public void clearJobs() {
		this.removeJobs(this.username);
	}

	@Command
	@NotifyChange("jobs")
	public void clearJob(@BindingParam("job") JobInstance job) {
		this.removeJob(this.username, job);
	}

	/**
	 * Opens the same submission page as newJob, but also passes the job id and always sets the
	 * compss flag to true.
	 */
	@Command
	public void resubmitJob(@BindingParam("job") JobInstance job, @ContextParam(ContextType.VIEW) Component view) {
		// Show submission window prefilled with the job
		final Map<String, Object> args = new HashMap<String, Object>();
		args.put("jobid", job.getId());
		args.put("compss", true);

		// The window becomes a child of the current view, and doModal keeps the rest of the page
		// inactive until the window is closed.
		Window modal = (Window) Executions.createComponents("/zul/submission.zul", view, args);
		modal.setHeight("80%");
		modal.setWidth("80%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("New Job");
		modal.doModal();
	}

	@Command
	@NotifyChange("jobs")
	public void monitorJob(@BindingParam("job") JobInstance job, @ContextParam(ContextType.VIEW) Component view) {
		// Jobs already being cancelled get no monitor window. Otherwise the job object itself goes
		// to monitoring.zul as the "job" argument.
		if (job.getJobStatus() != JobInstance.Status.CANCELLING) {
			// Show monitor window
			final Map<String, Object> args = new HashMap<String, Object>();
			args.put("job", job);

			Window modal = (Window) Executions.createComponents("/zul/monitoring.zul", view, args);
			modal.setClosable(true);
			modal.setSizable(true);
			modal.setBorder("normal");
			modal.doModal();
		}
	}

	@Command
	public void updateJob(@BindingParam("job") JobInstance job, @ContextParam(ContextType.VIEW) Component view) {
		// Show scale up/down window
		final Map<String, Object> args = new HashMap<String, Object>();
		args.put("job", job);

		Window modal = (Window) Executions.createComponents("/zul/scaleupdown.zul", view, args);
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.doModal();
	}

	/**
	 * Does nothing for a job already in CANCELLING state. Otherwise it asks the user to confirm,
	 * and terminateJob runs only inside the listener when the dialog event is onOK; choosing
	 * Cancel changes nothing.
	 */
	@Command
	@NotifyChange("jobs")
	public void cancelJob(@BindingParam("job") JobInstance job) {
		if (job.getJobStatus() != JobInstance.Status.CANCELLING) {
			// Copied to a final local so the anonymous listener can capture it.
			final String jobId = job.getId();
			Messagebox.show("Do you really want to cancel job " + jobId + "?", "Warning", 
		            Messagebox.OK + Messagebox.CANCEL, Messagebox.EXCLAMATION, 
		            new EventListener<Event>() {
		                public void onEvent(Event e){
		                    if ("onOK".equals(e.getName())) {
		                    	JobManager jm = JobManager.getJobManager();
		        	    		try {
									jm.terminateJob(jobId);
								} catch (Exception ex) {
									throw new RuntimeException(ex);
								}
		                    } 
		                }
		            }
			);
		}
	}

	/**
	 * Passes the compss flag from the page through to submission.zul. Unlike resubmitJob, it gives
	 * no job id.
	 */
	@Command
	public void newJob(@BindingParam("compss") boolean compss, @ContextParam(ContextType.VIEW) Component view ) {
		final Map<String, Object> args = new HashMap<String, Object>();
		args.put("compss", compss);
		
		Window modal = (Window) Executions.createComponents("/zul/submission.zul", view, args);
		modal.setHeight("80%");
		modal.setWidth("80%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("New Job");
		modal.doModal();
	}

	@Command
	public void showAccounting(@ContextParam(ContextType.VIEW) Component view) {
		Window modal = (Window) Executions.createComponents("/zul/accounting.zul", view, null);
		modal.setHeight("95%");
		modal.setWidth("88%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("Jobs Accounting");
		modal.doModal();
	}

	@Command
	public void showSysInfo(@ContextParam(ContextType.VIEW) Component view) {
		Window modal = (Window) Executions.createComponents("/zul/sysinfo.zul", view, null);
		modal.setHeight("60%");
		modal.setWidth("50%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("System Information");
		modal.doModal();
	}

	/**
	 * Reads the JobManager's accepting flag and the job store size when clicked; the dialog does
	 * not update afterwards.
	 */
	@Command
	public void showMgmtInfo(@ContextParam(ContextType.VIEW) Component view) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nAccepting new activities: " + JobManager.getJobManager().isAcceptingNewActivities() + "\n");
		sb.append("Total number of activities: " + JobManager.getJobManager().getJobStore().size() + "\n\n");

		Messagebox.show(sb.toString(), "Management Information", Messagebox.OK, Messagebox.INFORMATION);
	}

	@Command
	public void showAbout(@ContextParam(ContextType.VIEW) Component view) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nProgramming Model Enactment Service\n\n");
		sb.append("   Version: " + ConfigManager.getConfigManager().PMES_VERSION + "\n");
		sb.append("   Build: " + ConfigManager.getConfigManager().PMES_BUILDNUMBER + "\n\n");

		Messagebox.show(sb.toString(), "About", Messagebox.OK, Messagebox.INFORMATION);
	}

	@Command
	public void manageStorage(@ContextParam(ContextType.VIEW) Component view) {
		Window modal = (Window) Executions.createComponents("/zul/storage.zul", view, null);
		modal.setHeight("60%");
		modal.setWidth("40%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("Storage Management");
		modal.doModal();
	}

	@Command
	public void manageApplications(@ContextParam(ContextType.VIEW) Component view) {
		Window modal = (Window) Executions.createComponents("/zul/applications.zul", view, null);
		modal.setHeight("50%");
		modal.setWidth("70%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("Application Management");
		modal.doModal();
	}

	@Command
	public void manageUsers(@ContextParam(ContextType.VIEW) Component view) {
		Window modal = (Window) Executions.createComponents("/zul/users.zul", view, null);
		modal.setHeight("70%");
		modal.setWidth("40%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("User Management");
		modal.doModal();
	}

	@Command
	public void settings(@ContextParam(ContextType.VIEW) Component view) {
		Window modal = (Window) Executions.createComponents("/zul/settings.zul", view, null);
		modal.setHeight("30%");
		modal.setWidth("40%");
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.doModal();
	}

	/**
	 * Periodic command that reloads the job list and also notifies selectedLog, so the page
	 * re-reads the selected log entry.
	 */
	@Command
	@NotifyChange({"jobs", "selectedLog"})
	public void automaticRefresh() {
		this.reloadJobs();
		this.updateLog();
	}

	/**
	 * Admin status is re-read from the credential on each call, while the filtering username is
	 * the one cached in init.
	 */
	private void populateJobs() {
		Collection<JobInstance> list = JobManager.getJobManager().getJobStore().values();

		if (AuthenticationService.getUserCredential().isAdmin())
			this.jobs = new LinkedList<JobInstance>(list);
		else {
			this.jobs = new LinkedList<JobInstance>();

			for (JobInstance job : list) {
				// Exact, case-sensitive match on the job's user name.
				if (job.getUserName().equals(this.username))
					this.jobs.add(job);
			}
		}
	}

	/**
	 * Requires selectedJob to be non-null. Paths combine TEMP_DIR and the job name: TEMP_DIR
	 * "/tmp" and job "sim1" give /tmp/sim1.log, /tmp/sim1.out and /tmp/sim1.err. The cache key is
	 * the job id, not the name.
	 */
	private void loadLogs() {
		if (!this.logs.containsKey(this.selectedJob.getId())) {
			List<Log> logs = new LinkedList<Log>();

			String tmpDir = ConfigManager.getConfigManager().TEMP_DIR;

			String logPath = tmpDir + "/" + this.selectedJob.getJobName();

			Log jobLog = new Log("Job log");
			Log out = new Log("Output (stdout)");
			Log err = new Log("Error (stderr)");

			jobLog.setFile(new File(logPath + ".log"));
			out.setFile(new File(logPath + ".out"));
			err.setFile(new File(logPath + ".err"));

			logs.add(jobLog);
			logs.add(out);
			logs.add(err);

			this.logs.put(this.selectedJob.getId(), logs);
		}
	}

	/**
	 * Clears the user's jobs in the JobManager and wraps any failure as unchecked, so the command
	 * stops before the list is rebuilt. On success it repopulates the list for the jobs
	 * notification.
	 */
	private void removeJobs(String username) {
		try {
			JobManager.getJobManager().clearJobs(username);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		this.populateJobs();
	}

	/**
	 * Same pattern as removeJobs, applied to a single job.
	 */
	private void removeJob(final String username, final JobInstance job) {
		try {
			JobManager.getJobManager().clearJob(username, job);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		this.populateJobs();
	}

}
