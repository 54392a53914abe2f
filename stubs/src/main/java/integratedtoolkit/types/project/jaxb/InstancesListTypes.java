// Replaces here the runtime's project XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.project.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Instance types a provider may use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstancesListTypes")
public class InstancesListTypes {

	@XmlElement(name = "Resource")
	protected List<ResourceType> resource;

	public List<ResourceType> getResource() {
		if (resource == null) {
			resource = new ArrayList<ResourceType>();
		}
		return resource;
	}
}
