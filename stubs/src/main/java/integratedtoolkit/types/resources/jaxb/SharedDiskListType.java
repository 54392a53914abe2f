// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Shared disks mounted on an instance type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SharedDiskListType")
public class SharedDiskListType {

	@XmlElement(name = "Disk")
	protected List<DiskType> disk;

	public List<DiskType> getDisk() {
		if (disk == null) {
			disk = new ArrayList<DiskType>();
		}
		return disk;
	}
}
