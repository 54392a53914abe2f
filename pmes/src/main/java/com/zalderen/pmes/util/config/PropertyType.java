package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A name/value property of a cloud connector. When deploy is set, the value is a file on the
 * service host that is copied to the deploy path on each VM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyType {

	protected String name;
	protected String value;
	protected String deploy;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDeploy() {
		return deploy;
	}
}
