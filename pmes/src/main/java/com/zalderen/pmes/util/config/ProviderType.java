package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An extra cloud provider that COMPSs jobs may use besides the main one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProviderType {

	protected String name;
	protected String server;
	protected String image;
	protected int limitOfVMs;
	protected PropertiesType properties;

	public String getName() {
		return name;
	}

	public String getServer() {
		return server;
	}

	public String getImage() {
		return image;
	}

	public int getLimitOfVMs() {
		return limitOfVMs;
	}

	public PropertiesType getProperties() {
		return properties;
	}
}
