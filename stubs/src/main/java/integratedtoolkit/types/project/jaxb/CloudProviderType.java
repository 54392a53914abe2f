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
 * One cloud provider: its properties, images, instance types and VM limit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloudProviderType")
public class CloudProviderType {

	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "LimitOfVMs")
	protected Integer limitOfVMs;
	@XmlElement(name = "ImageList")
	protected ImageListType imageList;
	@XmlElement(name = "InstanceTypes")
	protected InstancesListTypes instanceTypes;
	@XmlElement(name = "Property")
	protected List<PropertyType> property;

	public void setName(String value) {
		this.name = value;
	}

	public Integer getLimitOfVMs() {
		return limitOfVMs;
	}

	public void setLimitOfVMs(Integer value) {
		this.limitOfVMs = value;
	}

	public void setImageList(ImageListType value) {
		this.imageList = value;
	}

	public void setInstanceTypes(InstancesListTypes value) {
		this.instanceTypes = value;
	}

	public List<PropertyType> getProperty() {
		if (property == null) {
			property = new ArrayList<PropertyType>();
		}
		return property;
	}
}
