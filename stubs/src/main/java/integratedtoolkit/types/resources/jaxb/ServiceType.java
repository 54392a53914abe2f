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
 * Service worker: WSDL location, name, namespace and ports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceType")
public class ServiceType {

	@XmlElement(name = "Wsdl")
	protected String wsdl;
	@XmlElement(name = "Name")
	protected String name;
	@XmlElement(name = "Namespace")
	protected String namespace;
	@XmlElement(name = "Port")
	protected List<String> port;

	public void setWsdl(String value) {
		this.wsdl = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setNamespace(String value) {
		this.namespace = value;
	}

	public List<String> getPort() {
		if (port == null) {
			port = new ArrayList<String>();
		}
		return port;
	}
}
