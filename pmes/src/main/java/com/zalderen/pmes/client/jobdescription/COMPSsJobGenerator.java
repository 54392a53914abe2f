package com.zalderen.pmes.client.jobdescription;

import javax.xml.namespace.QName;

import com.zalderen.pmes.types.bes.BoundaryType;
import com.zalderen.pmes.types.bes.RangeType;
import com.zalderen.pmes.types.bes.RangeValueType;
import com.zalderen.pmes.util.ConfigManager;

/**
 * Builds the job definition of a COMPSs job (project tag "COMPSs"). Besides the common part it
 * holds the range of VMs as the total CPU count, and the COMPSs options as attributes of the
 * application: Tracing, classpath and lang (the language in lower case), which the service passes
 * on to the COMPSs runtime.
 */
public class COMPSsJobGenerator extends JobGenerator {

	public enum Language {
		JAVA, C, PYTHON
	}

	private final RangeType vms = new RangeType();

	public COMPSsJobGenerator() {
		super("COMPSs");
		RangeValueType total = new RangeValueType();
		total.getRange().add(vms);
		resources.setTotalCPUCount(total);
	}

	public void setMinVMs(int minVMs) {
		vms.setLowerBound(boundary(minVMs));
	}

	public void setMaxVMs(int maxVMs) {
		vms.setUpperBound(boundary(maxVMs));
	}

	public void setTracing() {
		application.getOtherAttributes().put(new QName("Tracing"), "true");
	}

	public void setClasspath(String classpath) {
		application.getOtherAttributes().put(new QName("classpath"), classpath);
	}

	public void setLanguage(Language language) {
		application.getOtherAttributes().put(new QName("lang"), language.toString().toLowerCase());
	}

	/**
	 * The COMPSs logs left in the VM user's home: the packed jobs logs and, with tracing, the
	 * Paraver trace files named after the application (the executable's file name without ".py").
	 */
	@Override
	protected void createOtherLogs() {
		createLogStaging(ConfigManager.getConfigManager().COMPSs_JOBSLOG + ".tar.gz", "Compsslog");
		if (application.getOtherAttributes().get(new QName("Tracing")) != null) {
			String appName = hpcApplication.getExecutable().substring(hpcApplication.getExecutable().lastIndexOf('/') + 1);
			if (appName.endsWith(".py")) {
				appName = appName.replace(".py", "");
			}
			createLogStaging(appName + ".prv", "Compsslog");
			createLogStaging(appName + ".pcf", "Compsslog");
			createLogStaging(appName + ".row", "Compsslog");
		}
	}

	private static BoundaryType boundary(int value) {
		BoundaryType b = new BoundaryType();
		b.setValue(value);
		return b;
	}
}
