package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ExecutionArgParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zul.Messagebox;

/**
 * View model for the scale up/down page: the minimum and maximum VMs of the job passed in.
 */
public class ScaleUpDownVM {

	private JobInstance job;

	@Init
	public void init(@ExecutionArgParam("job") JobInstance job) {
		this.job = job;
	}

	public JobInstance getJob() {
		return job;
	}

	/**
	 * The job manager may lower the requested bounds to what is allowed and free, so the page
	 * shows the job's bounds read back.
	 */
	@Command
	@NotifyChange("job")
	public void updateInstances(@BindingParam("min") Integer minVMs, @BindingParam("max") Integer maxVMs) {
		// Update Instances only works for COMPSsJobs
		if (!(job instanceof COMPSsJobInstance)) {
			Messagebox.show("Scale up/down only works for COMPSs jobs", "Error", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		JobManager.getJobManager().updateInstances(job.getId(), minVMs, maxVMs);
	}
}
