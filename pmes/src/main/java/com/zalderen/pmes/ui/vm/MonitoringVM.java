/*
 * View model for a monitoring window opened for one job. It shows the job's resource needs, its
 * VMs, a snapshot of COMPSs task progress per core method, and the job's share of total cores and
 * memory. init stores the job, refreshes needs and VMs, builds the first snapshot and labels, and
 * starts a Timer whose task runs the four refresh methods on its own thread. Fields written by
 * that thread are volatile and are replaced with new objects rather than modified. The page picks
 * them up on later reads, for example after automaticRefresh notifies every property.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.client.types.SystemStatus;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;

import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;
import integratedtoolkit.types.monitor.jaxb.CoreType;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.ExecutionArgParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.select.annotation.WireVariable;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.DesktopCleanup;
import org.zkoss.zul.ListModelList;

public class MonitoringVM {

	private class MonitoringTask extends TimerTask {
		private MonitoringVM vm;

		public MonitoringTask(MonitoringVM vm) {
			this.vm = vm;
		}

		@Override
		public void run() {
			this.vm.refreshJob();
			this.vm.refreshVMs();
			this.vm.refreshMonitor();
			this.vm.refreshJobConsumption();
		}
	}

	/**
	 * Snapshot of a COMPSs state report shaped for the page. The no-argument form is the
	 * placeholder used when the job has no monitor data: zero counts, a blank label and the
	 * monitor button disabled.
	 */
	public class COMPSsMonitor {

		private Integer totalTasks;
		private Integer inProgress;
		private Integer completed;
		private Float completion;
		private String completionLabel;

		private List<Method> methods;

		private URL url;

		private boolean monitorButtonDisabled;

		public COMPSsMonitor() {
			this.totalTasks = 0;
			this.inProgress = 0;
			this.completed = 0;
			this.completion = 0f;
			this.completionLabel = " ";

			this.methods = null;

			this.url = null;
			this.monitorButtonDisabled = true;
		}

		/**
		 * Reads only the first application in the tasks info. As an inner class it uses the
		 * enclosing view model's job, so that job must already be set, which init does first.
		 */
		public COMPSsMonitor(COMPSsStateType m) {
			this.totalTasks = 0;
			this.inProgress = 0;
			this.completed = 0;
			this.completion = 0f;
			this.completionLabel = " ";

			this.methods = null;

			this.url = null;
			this.monitorButtonDisabled = true;

			if (m.getTasksInfo() != null && m.getTasksInfo().getApplication() != null && !m.getTasksInfo().getApplication().isEmpty()) {
				this.totalTasks = m.getTasksInfo().getApplication().get(0).getTotalCount();
				this.inProgress = m.getTasksInfo().getApplication().get(0).getInProgress();
				this.completed = m.getTasksInfo().getApplication().get(0).getCompleted();
				// Percentage truncated to two decimals
				this.completion = (float) (Math.floor((float) this.completed / this.totalTasks * 100f * 100f) / 100.0);
				// The #.## pattern drops trailing zeros, so 50.0 becomes "50 %".
				this.completionLabel = new DecimalFormat("#.##").format(this.completion) + " %";
			}

			this.methods = new ArrayList<Method>();

			// One Method row per core entry, in report order.
			for (CoreType core : m.getCoresInfo().getCore())
				this.methods.add(new Method(core));

			// The monitor link uses a fixed port and path. The button is enabled only when a host
			// name exists and the URL parses.
			if (MonitoringVM.this.job.getHostName() != null) {
				try {
					this.url = new URL("http://" + MonitoringVM.this.job.getHostName() + ":8080/compss-monitor/");
					this.monitorButtonDisabled = false;
				} catch (MalformedURLException e) {
					MonitoringVM.logger.error(e);
				}
			}
		}

		@Override
		public String toString() {
			return "COMPSsMonitor [totalTasks=" + this.totalTasks + ", inProgress=" + this.inProgress + ", completed="
					+ this.completed + ", completion=" + this.completion + "]";
		}

		public Integer getTotalTasks() {
			return this.totalTasks;
		}

		public void setTotalTasks(Integer totalTasks) {
			this.totalTasks = totalTasks;
		}

		public Integer getInProgress() {
			return this.inProgress;
		}

		public void setInProgress(Integer inProgress) {
			this.inProgress = inProgress;
		}

		public Integer getCompleted() {
			return this.completed;
		}

		public void setCompleted(Integer completed) {
			this.completed = completed;
		}

		public Float getCompletion() {
			return this.completion;
		}

		public void setCompletion(Float completion) {
			this.completion = completion;
		}

		public List<Method> getMethods() {
			return this.methods;
		}

		public void setMethods(List<Method> methods) {
			this.methods = methods;
		}

		public String getCompletionLabel() {
			return this.completionLabel;
		}

		public void setCompletionLabel(String completionLabel) {
			this.completionLabel = completionLabel;
		}

		public URL getUrl() {
			return this.url;
		}

		public void setUrl(URL url) {
			this.url = url;
		}

		public boolean isMonitorButtonDisabled() {
			return this.monitorButtonDisabled;
		}

		/**
		 * Passing true disables the button.
		 */
		public void setMonitorButtonDisabled(boolean monitorButtonDisabled) {
			this.monitorButtonDisabled = monitorButtonDisabled;
		}

	}

	/**
	 * One row of per-method statistics built from a core entry of the state report.
	 */
	public class Method {
		private String methodName;
		private String params;
		private Integer count;
		private Float min;
		private Float max;
		private Float mean;

		public Method(CoreType method) {
			this.methodName = "";
			this.params = "";
			this.count = 0;
			this.min = 0f;
			this.max = 0f;
			this.mean = 0f;

			// Signature has the form name(params)
			StringTokenizer st = new StringTokenizer(method.getSignature(), "(");
			// For example, "foo(int,String)" gives the name "foo" and the params "int,String", and
			// "foo()" empty params. The name and the text after "(" must not be empty, or
			// NoSuchElementException is thrown.
			this.methodName = st.nextToken();
			String sign = st.nextToken();
			// Drops the closing parenthesis, so "int,String)" becomes "int,String". If only ")"
			// remains, no token is left and params keeps its empty default.
			st = new StringTokenizer(sign, ")");
			if (st.hasMoreTokens())
				this.params = st.nextToken();
			// Execution times are divided by 1000f, so 2500 becomes 2.5.
			this.min = method.getMinExecutionTime() / 1000f;
			this.max = method.getMaxExecutionTime() / 1000f;
			this.mean = method.getMeanExecutionTime() / 1000f;
			this.count = method.getExecutedCount();
		}

		public String getMethodName() {
			return this.methodName;
		}

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public String getParams() {
			return this.params;
		}

		public void setParams(String params) {
			this.params = params;
		}

		public Integer getCount() {
			return this.count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public Float getMin() {
			return this.min;
		}

		public void setMin(Float min) {
			this.min = min;
		}

		public Float getMax() {
			return this.max;
		}

		public void setMax(Float max) {
			this.max = max;
		}

		public Float getMean() {
			return this.mean;
		}

		public void setMean(Float mean) {
			this.mean = mean;
		}
	}

	private static final Logger logger = Logger.getLogger("pmes.UI");

	private ConfigManager configManager = ConfigManager.getConfigManager();

	@WireVariable
	private JobInstance job;
	/**
	 * Starts as an empty list, so getVMs works even if the first refresh fails.
	 */
	@WireVariable
	private volatile List<VM> vms = new ArrayList<VM>();

	@WireVariable
	private volatile COMPSsMonitor monitor;

	@WireVariable
	private volatile String coresLabel;

	@WireVariable
	private volatile String memLabel;

	@WireVariable
	private volatile SystemStatus status;

	private VM selectedVM;
	/**
	 * Created in init and cancelled by close or by the desktop cleanup listener; a second cancel
	 * has no further effect.
	 */
	private Timer timer;

	@Init
	public void init(@ExecutionArgParam("job") JobInstance job, @ContextParam(ContextType.DESKTOP) Desktop desktop) {
		this.job = job;

		// Job needs must be computed before getJobConsumption reads them below.
		refreshJob();

		refreshVMs();

		// Refresh period is configured in minutes
		timer = new Timer();
		// The first run comes one full period after init: "5" gives 300000 ms for both the delay
		// and the period. A non-numeric value throws NumberFormatException.
		timer.scheduleAtFixedRate(new MonitoringTask(this), Integer.parseInt(configManager.REFRESHLOGS_TIME) * 60000,
				Integer.parseInt(configManager.REFRESHLOGS_TIME) * 60000);
		// The tab closed or the session ended without the close command
		desktop.addListener(new DesktopCleanup() {
			public void cleanup(Desktop desktop) {
				timer.cancel();
			}
		});

		if (this.job.getMonitor() != null)
			this.setMonitor(new COMPSsMonitor(this.job.getMonitor()));
		else
			this.setMonitor(new COMPSsMonitor());

		// Labels use #.##, so 33.333 gives "33.33 %".
		this.status = getJobConsumption();
		this.coresLabel = new DecimalFormat("#.##").format(this.status.getPercentageCoresInUse()) + " %";
		this.memLabel = new DecimalFormat("#.##").format(this.status.getPercentageMemoryInUse()) + " %";
	}

	/**
	 * Same conversion as JobsVM.getRefreshTime: the configured seconds times 1000.
	 */
	public int getRefreshTime() {
		return (Integer.valueOf(ConfigManager.getConfigManager().REFRESH_UI_TIME) * 1000);
	}

	@Command
	@NotifyChange("*")
	public void automaticRefresh() {
		this.refreshJob();
		this.refreshVMs();
	}

	public VM getSelectedVM() {
		return this.selectedVM;
	}

	public void setSelectedVM(VM selectedVM) {
		this.selectedVM = selectedVM;
	}

	public JobInstance getJob() {
		return this.job;
	}

	public List<VM> getVMs() {
		return new ListModelList<VM>(this.vms);
	}

	public COMPSsMonitor getMonitor() {
		return this.monitor;
	}

	public void setMonitor(COMPSsMonitor monitor) {
		this.monitor = monitor;
	}

	public String getCoresLabel() {
		return this.coresLabel;
	}

	public void setCoresLabel(String coresLabel) {
		this.coresLabel = coresLabel;
	}

	public String getMemLabel() {
		return this.memLabel;
	}

	public void setMemLabel(String memLabel) {
		this.memLabel = memLabel;
	}

	public SystemStatus getStatus() {
		return this.status;
	}

	public void setStatus(SystemStatus status) {
		this.status = status;
	}

	@Command
	@NotifyChange("job")
	public void refreshJob() {
		try {
			// A failure is logged and the previous needs are kept.
			this.job.setJobNeeds(this.job.computeJobNeeds());
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@Command
	@NotifyChange("vms")
	public void refreshVMs() {
		try {
			// On failure the previous list stays in place.
			this.vms = JobManager.getJobManager().getResourceManager().getVMs(this.job);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@Command
	@NotifyChange("monitor")
	public void refreshMonitor() {
		try {
			// Rebuilt from the job's latest monitor state, or the placeholder when there is none.
			if (this.job.getMonitor() != null)
				this.setMonitor(new COMPSsMonitor(this.job.getMonitor()));
			else
				this.setMonitor(new COMPSsMonitor());
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@Command
	@NotifyChange({"status", "coresLabel", "memLabel"})
	public void refreshJobConsumption() {
		this.status = getJobConsumption();
		this.coresLabel = new DecimalFormat("#.##").format(this.status.getPercentageCoresInUse()) + " %";
		this.memLabel = new DecimalFormat("#.##").format(this.status.getPercentageMemoryInUse()) + " %";
	}

	@Command
	public void openURL() {
		// Calls a client-side openURL function, passing the monitor URL as a quoted string
		// argument.
		Clients.evalJavaScript("openURL('" + this.monitor.getUrl() + "')");
	}

	@Command
	public void close() {
		// The timer is also cancelled when the desktop is cleaned up. Until then, the periodic task
		// keeps refreshing this view model.
		timer.cancel();
	}

	/**
	 * Computes the job's share of total resources: 4 of 16 cores gives 25.0, and 2.0 of 8.0 memory
	 * gives 25.0. Both divisions are in float, so a zero total yields Infinity or NaN rather than
	 * an exception.
	 */
	private SystemStatus getJobConsumption() {
		SystemStatus status = new SystemStatus();

		Integer jobCores = this.job.getJobNeeds().getCores();
		Float jobMemory = this.job.getJobNeeds().getMem();

		Integer totalCores = JobManager.getJobManager().getResourceManager().getTotalCores();
		Float totalMemory = JobManager.getJobManager().getResourceManager().getTotalMemory();

		status.setUsedCores(jobCores);
		status.setTotalCores(totalCores);
		status.setPercentageCoresInUse((new Float(jobCores) / new Float(totalCores)) * 100f);

		status.setUsedMemory(jobMemory);
		status.setTotalMemory(totalMemory);
		status.setPercentageMemoryInUse(jobMemory / totalMemory * 100f);

		logger.debug("Job Status: " + jobMemory + " / " + totalMemory);

		return status;
	}

}
