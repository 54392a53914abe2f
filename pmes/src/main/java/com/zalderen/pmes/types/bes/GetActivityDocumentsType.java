/*
 * Carries the endpoint references of the activities whose job definitions are requested, one
 * ActivityIdentifier element per reference.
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
 * BES GetActivityDocuments request: the endpoint references of the activities.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetActivityDocumentsType")
public class GetActivityDocumentsType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected List<W3CEndpointReference> activityIdentifier;

    /**
     * Never returns null: a missing list becomes an empty one, so a request with no identifiers
     * reads as zero activities rather than failing.
     */
    public List<W3CEndpointReference> getActivityIdentifier() {
        if (activityIdentifier == null) {
            activityIdentifier = new ArrayList<W3CEndpointReference>();
        }
        return this.activityIdentifier;
    }
}
