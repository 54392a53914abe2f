// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Processor architecture and core count.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessorType")
public class ProcessorType {

	@XmlElement(name = "Architecture")
	protected String architecture;
	@XmlElement(name = "CoreCount")
	protected Integer coreCount;

	public void setArchitecture(String value) {
		this.architecture = value;
	}

	public void setCoreCount(Integer value) {
		this.coreCount = value;
	}
}
