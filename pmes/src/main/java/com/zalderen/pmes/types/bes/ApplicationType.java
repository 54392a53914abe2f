/*
 * Holds a JSDL application: its name, any unknown child elements and any unknown attributes.
 * Extension data is found in the any list and the attribute map rather than in typed fields.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * JSDL application. Its first any element is the HPC Profile Application (a JAXBElement once
 * read back); the other attributes carry the COMPSs options (Tracing, classpath, lang).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Application_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class ApplicationType {

    @XmlElement(name = "ApplicationName")
    protected String applicationName;
    /**
     * lax = true makes JAXB turn a child it knows as a root element into that type and keep other
     * children as DOM elements, so readers must check the type of each entry.
     */
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String value) {
        this.applicationName = value;
    }

    /**
     * Creates the list on first use, so it never returns null and additions stay in the object.
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
