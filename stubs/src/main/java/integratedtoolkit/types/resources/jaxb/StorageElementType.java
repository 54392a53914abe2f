// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Disk size in GB.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageElementType")
public class StorageElementType {

	@XmlElement(name = "Size")
	protected float size;

	public void setSize(float value) {
		this.size = value;
	}
}
