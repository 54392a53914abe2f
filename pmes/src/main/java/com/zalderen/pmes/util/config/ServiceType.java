package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A web service that COMPSs jobs may call as a worker: its WSDL, name, namespace, port and the
 * number of tasks it takes at once.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceType {

	@XmlElement(name = "WSDL")
	protected String wsdl;
	protected String name;
	protected String namespace;
	protected String port;
	protected int tasks;

	public String getWSDL() {
		return wsdl;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPort() {
		return port;
	}

	public int getTasks() {
		return tasks;
	}
}
