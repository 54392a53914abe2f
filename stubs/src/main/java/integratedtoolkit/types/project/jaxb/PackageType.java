// Replaces here the runtime's project XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.project.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Application package copied to the VMs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackageType")
public class PackageType {

	@XmlElement(name = "Source")
	protected String source;
	@XmlElement(name = "Target")
	protected String target;

	public void setSource(String value) {
		this.source = value;
	}

	public void setTarget(String value) {
		this.target = value;
	}
}
