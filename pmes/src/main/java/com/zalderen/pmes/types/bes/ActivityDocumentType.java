/*
 * Wraps the JSDL job definition that a CreateActivity request carries; JAXB fills the field
 * directly, and Java code can only read it, since no setter exists.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BES activity document: the JSDL job definition of the activity to create.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityDocumentType")
public class ActivityDocumentType {

    /**
     * JAXB does not enforce required when reading, so the getter returns null if this element is
     * absent or comes in another namespace.
     */
    @XmlElement(name = "JobDefinition", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl", required = true)
    protected JobDefinitionType jobDefinition;

    public JobDefinitionType getJobDefinition() {
        return jobDefinition;
    }
}
