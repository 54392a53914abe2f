/*
 * Carries the jobs to change, as endpoint references, together with one MinVMs value and one
 * MaxVMs value that apply to all of them in the request.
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
 * UpdateInstances request (an extension of BES): the COMPSs jobs and their new minimum and
 * maximum VM counts, as text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateInstancesType")
public class UpdateInstancesType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected List<W3CEndpointReference> activityIdentifier;
    @XmlElement(name = "MinVMs")
    protected String minVMs;
    @XmlElement(name = "MaxVMs")
    protected String maxVMs;

    public List<W3CEndpointReference> getActivityIdentifier() {
        if (activityIdentifier == null) {
            activityIdentifier = new ArrayList<W3CEndpointReference>();
        }
        return this.activityIdentifier;
    }

    /**
     * Returned as raw text with no parsing. It is null when the element is absent, so a caller
     * converting it to a number handles both that case and non-numeric text.
     */
    public String getMinVMs() {
        return minVMs;
    }

    public String getMaxVMs() {
        return maxVMs;
    }
}
