/*
 * Pairs an activity's endpoint reference with its JSDL job definition in a GetActivityDocuments
 * reply, and lets job details be added as attributes. Java code can only set its fields and fill
 * the attribute map.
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
 * Job definition of one activity, with the job details as other attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetActivityDocumentResponseType")
public class GetActivityDocumentResponseType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected W3CEndpointReference activityIdentifier;
    /**
     * Not required, so an entry can carry only the reference and its details; a null definition
     * leaves the element out.
     */
    @XmlElement(name = "JobDefinition", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
    protected JobDefinitionType jobDefinition;
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public void setActivityIdentifier(W3CEndpointReference value) {
        this.activityIdentifier = value;
    }

    public void setJobDefinition(JobDefinitionType value) {
        this.jobDefinition = value;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
