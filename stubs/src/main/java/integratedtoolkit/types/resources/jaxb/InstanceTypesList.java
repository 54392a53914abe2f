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
 * Instance types of a cloud.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstanceTypesList")
public class InstanceTypesList {

	@XmlElement(name = "Resource")
	protected List<ResourceType> resource;

	public List<ResourceType> getResource() {
		if (resource == null) {
			resource = new ArrayList<ResourceType>();
		}
		return resource;
	}
}
