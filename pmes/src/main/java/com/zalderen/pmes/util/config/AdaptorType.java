package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One data-stager adaptor of the settings: the protocol it serves ("ftp", "http", ...) and the
 * name of the class that implements it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AdaptorType {

	protected String protocol;
	protected String implementation;

	public String getProtocol() {
		return protocol;
	}

	public String getImplementation() {
		return implementation;
	}
}
