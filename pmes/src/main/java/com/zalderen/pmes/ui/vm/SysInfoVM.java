/*
 * Reads the resource manager's cores and memory once at init and derives used amounts and
 * percentages, so the page shows a snapshot taken when the view model was built.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.client.types.SystemStatus;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;

import org.zkoss.bind.annotation.Init;

/**
 * View model for the system information page: cores and memory of the cloud, total and in use,
 * as getSystemStatus reports them.
 */
public class SysInfoVM {

	private SystemStatus status;

	@Init
	public void init() {
		ResourceManager resManager = JobManager.getJobManager().getResourceManager();
		Integer availCores = resManager.getAvailCores();
		Integer totalCores = resManager.getTotalCores();
		Float availMemory = resManager.getAvailMemory();
		Float totalMemory = resManager.getTotalMemory();

		status = new SystemStatus();
		status.setTotalCores(totalCores);
		status.setUsedCores(totalCores - availCores);
		// Converting to Float avoids integer division: 16 total and 4 free give 100 * (12 / 16) =
		// 75.0. A zero total gives NaN or an infinity, not an exception.
		status.setPercentageCoresInUse(100 * ((new Float(totalCores) - new Float(availCores)) / totalCores));
		status.setTotalMemory(totalMemory);
		status.setUsedMemory(totalMemory - availMemory);
		status.setPercentageMemoryInUse(100 * ((totalMemory - availMemory) / totalMemory));
	}

	public SystemStatus getStatus() {
		return status;
	}
}
