// Replaces here the runtime's resources XML type of this name (the runtime that runs the
// service's multi-VM jobs can't be had): the members the service calls, written with JAXB.
package integratedtoolkit.types.resources.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One cloud: its connector, server, images, VM creation time and instance types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloudType")
public class CloudType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "Connector")
	protected String connector;
	@XmlElement(name = "Server")
	protected String server;
	@XmlElement(name = "CreationTime")
	protected Integer creationTime;
	@XmlElement(name = "ImageList")
	protected ImageListType imageList;
	@XmlElement(name = "InstanceTypes")
	protected InstanceTypesList instanceTypes;

	public void setName(String value) {
		this.name = value;
	}

	public void setConnector(String value) {
		this.connector = value;
	}

	public void setServer(String value) {
		this.server = value;
	}

	public void setCreationTime(Integer value) {
		this.creationTime = value;
	}

	public void setImageList(ImageListType value) {
		this.imageList = value;
	}

	public void setInstanceTypes(InstanceTypesList value) {
		this.instanceTypes = value;
	}
}
