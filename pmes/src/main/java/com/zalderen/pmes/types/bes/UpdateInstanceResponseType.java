/*
 * Reports for one job whether its VM counts were changed, holding the job's endpoint reference and
 * an Updated flag. The flag is a primitive, so it is always written and reads false unless set.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Result of changing the VM counts of one job.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateInstanceResponseType")
public class UpdateInstanceResponseType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected W3CEndpointReference activityIdentifier;
    @XmlElement(name = "Updated")
    protected boolean updated;

    public void setActivityIdentifier(W3CEndpointReference value) {
        this.activityIdentifier = value;
    }

    public void setUpdated(boolean value) {
        this.updated = value;
    }
}
