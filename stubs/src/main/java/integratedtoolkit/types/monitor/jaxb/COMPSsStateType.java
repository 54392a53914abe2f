// Replaces here the runtime's monitor XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, read with JAXB.
package integratedtoolkit.types.monitor.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Runtime state written by the runtime to its monitor file; the root element comes from
 * ObjectFactory.createCOMPSsState.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMPSsStateType")
public class COMPSsStateType {

	@XmlElement(name = "TasksInfo")
	protected TasksInfo tasksInfo;
	@XmlElement(name = "CoresInfo")
	protected CoresInfo coresInfo;
	@XmlElement(name = "ResourceInfo")
	protected ResourceInfo resourceInfo;

	public TasksInfo getTasksInfo() {
		return tasksInfo;
	}

	public CoresInfo getCoresInfo() {
		return coresInfo;
	}

	public ResourceInfo getResourceInfo() {
		return resourceInfo;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class TasksInfo {

		@XmlElement(name = "Application")
		protected List<ApplicationType> application;

		public List<ApplicationType> getApplication() {
			if (application == null) {
				application = new ArrayList<ApplicationType>();
			}
			return application;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CoresInfo {

		@XmlElement(name = "Core")
		protected List<CoreType> core;

		public List<CoreType> getCore() {
			if (core == null) {
				core = new ArrayList<CoreType>();
			}
			return core;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ResourceInfo {

		@XmlElement(name = "AccumulatedCost")
		protected float accumulatedCost;

		public float getAccumulatedCost() {
			return accumulatedCost;
		}
	}
}
