/*
 * Groups the parts of a JSDL job description: identification, application, resources, and any
 * number of data staging entries. Each single part is a nullable reference with a plain getter and
 * setter and is left out of the XML when null. Data staging is a list built lazily by its getter.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL job description: identification, application, resources and data staging entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobDescription_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class JobDescriptionType {

    @XmlElement(name = "JobIdentification")
    protected JobIdentificationType jobIdentification;
    @XmlElement(name = "Application")
    protected ApplicationType application;
    @XmlElement(name = "Resources")
    protected ResourcesType resources;
    @XmlElement(name = "DataStaging")
    protected List<DataStagingType> dataStaging;

    public JobIdentificationType getJobIdentification() {
        return jobIdentification;
    }

    public void setJobIdentification(JobIdentificationType value) {
        this.jobIdentification = value;
    }

    public ApplicationType getApplication() {
        return application;
    }

    public void setApplication(ApplicationType value) {
        this.application = value;
    }

    public ResourcesType getResources() {
        return resources;
    }

    public void setResources(ResourcesType value) {
        this.resources = value;
    }

    /**
     * Creates the list on the first call and returns the same list after, so entries are added
     * through it. A description unmarshalled with no DataStaging elements gives an empty list
     * here, not null.
     */
    public List<DataStagingType> getDataStaging() {
        if (dataStaging == null) {
            dataStaging = new ArrayList<DataStagingType>();
        }
        return this.dataStaging;
    }
}
