package com.zalderen.pmes.util.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The properties of an extra cloud provider, one "property" element each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertiesType {

	protected List<PropertyType> property;

	public List<PropertyType> getProperty() {
		if (property == null) {
			property = new ArrayList<PropertyType>();
		}
		return this.property;
	}
}
