/*
 * Returns the address of the new activity as a WS-Addressing endpoint reference; the class offers
 * only a setter, so it serves outgoing messages.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * BES CreateActivity response: the endpoint reference of the new activity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateActivityResponseType")
public class CreateActivityResponseType {

    /**
     * Marshalled as a full EndpointReference; status, document, termination and progress requests
     * take values of the same type.
     */
    @XmlElement(name = "ActivityIdentifier", required = true)
    protected W3CEndpointReference activityIdentifier;

    public void setActivityIdentifier(W3CEndpointReference value) {
        this.activityIdentifier = value;
    }
}
