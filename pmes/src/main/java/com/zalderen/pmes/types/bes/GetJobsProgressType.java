/*
 * Lists the jobs whose task progress is requested, each as an ActivityIdentifier endpoint
 * reference.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * GetJobsProgress request (an extension of BES): the endpoint references of the COMPSs jobs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetJobsProgressType")
public class GetJobsProgressType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected List<W3CEndpointReference> activityIdentifier;

    /**
     * Lazy and never null; a request that names no jobs gives an empty list, and duplicates are
     * kept, so one job can appear twice.
     */
    public List<W3CEndpointReference> getActivityIdentifier() {
        if (activityIdentifier == null) {
            activityIdentifier = new ArrayList<W3CEndpointReference>();
        }
        return this.activityIdentifier;
    }
}
