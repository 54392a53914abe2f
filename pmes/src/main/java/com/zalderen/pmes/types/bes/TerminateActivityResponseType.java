/*
 * Records the outcome for one activity: its endpoint reference and whether it was terminated.
 * There are only setters, because JAXB reads the fields. Terminated is a primitive boolean, so it
 * is always written and is false unless set.
 */
package com.zalderen.pmes.types.bes;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Result of terminating one activity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TerminateActivityResponseType")
public class TerminateActivityResponseType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected W3CEndpointReference activityIdentifier;
    @XmlElement(name = "Terminated")
    protected boolean terminated;
    /**
     * Holds any extra XML attributes on the element, keyed by qualified name. The map starts
     * empty, so it is not null unless replaced.
     */
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public void setActivityIdentifier(W3CEndpointReference value) {
        this.activityIdentifier = value;
    }

    public void setTerminated(boolean value) {
        this.terminated = value;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
