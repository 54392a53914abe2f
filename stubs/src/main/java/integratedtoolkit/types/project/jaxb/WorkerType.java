// Replaces here the runtime's project XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.project.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Service worker: its WSDL location and task limit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerType")
public class WorkerType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "LimitOfTasks")
	protected Integer limitOfTasks;

	public void setName(String value) {
		this.name = value;
	}

	public void setLimitOfTasks(Integer value) {
		this.limitOfTasks = value;
	}
}
