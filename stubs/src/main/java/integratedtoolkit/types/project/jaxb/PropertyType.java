// Replaces here the runtime's project XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.project.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name and value of a provider property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyType")
public class PropertyType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "Value")
	protected String value;

	public void setName(String value) {
		this.name = value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
