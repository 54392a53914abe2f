// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Resources of a job: shared disks, clouds and services, in the order added.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceListType")
public class ResourceListType {

	@XmlElements({
		@XmlElement(name = "Disk", type = DiskType.class),
		@XmlElement(name = "Cloud", type = CloudType.class),
		@XmlElement(name = "Service", type = ServiceType.class)
	})
	protected List<Object> diskOrDataNodeOrResource;

	public List<Object> getDiskOrDataNodeOrResource() {
		if (diskOrDataNodeOrResource == null) {
			diskOrDataNodeOrResource = new ArrayList<Object>();
		}
		return diskOrDataNodeOrResource;
	}
}
