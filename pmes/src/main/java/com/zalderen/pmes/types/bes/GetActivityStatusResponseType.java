/*
 * Couples an activity's endpoint reference with its status inside a GetActivityStatuses reply;
 * only setters exist, so the object is filled and then marshalled.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Status of one activity in a GetActivityStatuses response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetActivityStatusResponseType")
public class GetActivityStatusResponseType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected W3CEndpointReference activityIdentifier;
    /**
     * Optional, so an entry may carry only the identifier; a null status leaves the element out.
     */
    @XmlElement(name = "ActivityStatus")
    protected ActivityStatusType activityStatus;

    public void setActivityIdentifier(W3CEndpointReference value) {
        this.activityIdentifier = value;
    }

    public void setActivityStatus(ActivityStatusType value) {
        this.activityStatus = value;
    }
}
