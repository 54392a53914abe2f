// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Instance type: capabilities, hourly price and shared disks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceType")
public class ResourceType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "Capabilities")
	protected CapabilitiesType capabilities;
	@XmlElement(name = "Price")
	protected Float price;
	@XmlElement(name = "Disks")
	protected SharedDiskListType disks;

	public void setName(String value) {
		this.name = value;
	}

	public void setCapabilities(CapabilitiesType value) {
		this.capabilities = value;
	}

	public void setPrice(Float value) {
		this.price = value;
	}

	public void setDisks(SharedDiskListType value) {
		this.disks = value;
	}
}
