/*
 * Wraps one JSDL OperatingSystem element whose only content here is a Description string. The
 * getter and setter pass it through unchanged, and a null description is left out.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL operating system; its description names the VM image.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperatingSystem_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class OperatingSystemType {

    @XmlElement(name = "Description")
    protected String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }
}
