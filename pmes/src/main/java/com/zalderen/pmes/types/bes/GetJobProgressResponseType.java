/*
 * Reports the task progress of one job, keyed by its endpoint reference. The counts are boxed
 * Integers, so any count left unset is null and its element is dropped from the reply instead of
 * being written as zero.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Task counts of one COMPSs job: total, in progress and completed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetJobProgressResponseType")
public class GetJobProgressResponseType {

    @XmlElement(name = "ActivityIdentifier", required = true)
    protected W3CEndpointReference activityIdentifier;
    /**
     * Inprogress and Completed are set separately; nothing here checks that they fit within Total.
     */
    @XmlElement(name = "Total")
    protected Integer total;
    @XmlElement(name = "Inprogress")
    protected Integer inprogress;
    @XmlElement(name = "Completed")
    protected Integer completed;

    public void setActivityIdentifier(W3CEndpointReference value) {
        this.activityIdentifier = value;
    }

    public void setTotal(Integer value) {
        this.total = value;
    }

    public void setInprogress(Integer value) {
        this.inprogress = value;
    }

    public void setCompleted(Integer value) {
        this.completed = value;
    }
}
