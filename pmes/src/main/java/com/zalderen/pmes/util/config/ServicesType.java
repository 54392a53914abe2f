package com.zalderen.pmes.util.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The web services of the settings, one "service" element each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServicesType {

	protected List<ServiceType> service;

	public List<ServiceType> getService() {
		if (service == null) {
			service = new ArrayList<ServiceType>();
		}
		return this.service;
	}
}
