// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Shared disk and its mount point.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiskType")
public class DiskType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "MountPoint")
	protected String mountPoint;

	public void setName(String value) {
		this.name = value;
	}

	public void setMountPoint(String value) {
		this.mountPoint = value;
	}
}
