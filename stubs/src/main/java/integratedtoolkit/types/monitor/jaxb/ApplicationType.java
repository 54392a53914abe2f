// Replaces here the runtime's monitor XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, read with JAXB.
package integratedtoolkit.types.monitor.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Task counts of one application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationType")
public class ApplicationType {

	@XmlElement(name = "TotalCount")
	protected int totalCount;
	@XmlElement(name = "InProgress")
	protected int inProgress;
	@XmlElement(name = "Completed")
	protected int completed;

	public int getTotalCount() {
		return totalCount;
	}

	public int getInProgress() {
		return inProgress;
	}

	public int getCompleted() {
		return completed;
	}
}
