package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL job definition. It has no root-element annotation: it is written and read through
 * ObjectFactory.createJobDefinition, so unmarshalling gives a JAXBElement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobDefinition_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class JobDefinitionType {

    @XmlElement(name = "JobDescription", required = true)
    protected JobDescriptionType jobDescription;

    public JobDescriptionType getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(JobDescriptionType value) {
        this.jobDescription = value;
    }
}
