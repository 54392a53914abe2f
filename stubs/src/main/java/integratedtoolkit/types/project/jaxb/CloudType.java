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
 * Cloud section: the providers and the VM counts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloudType")
public class CloudType {

	@XmlElement(name = "Provider")
	protected List<CloudProviderType> provider;
	@XmlElement(name = "InitialVMs")
	protected Integer initialVMs;
	@XmlElement(name = "MinVMCount")
	protected Integer minVMCount;
	@XmlElement(name = "MaxVMCount")
	protected Integer maxVMCount;

	public List<CloudProviderType> getProvider() {
		if (provider == null) {
			provider = new ArrayList<CloudProviderType>();
		}
		return provider;
	}

	public void setInitialVMs(Integer value) {
		this.initialVMs = value;
	}

	public void setMinVMCount(Integer value) {
		this.minVMCount = value;
	}

	public void setMaxVMCount(Integer value) {
		this.maxVMCount = value;
	}
}
