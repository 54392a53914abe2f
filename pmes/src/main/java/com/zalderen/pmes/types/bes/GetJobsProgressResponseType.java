/*
 * Holds one progress entry per requested job, marshalled as repeated Response elements in list
 * order.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * GetJobsProgress response: one entry per job.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetJobsProgressResponseType")
public class GetJobsProgressResponseType {

    @XmlElement(name = "Response")
    protected List<GetJobProgressResponseType> response;

    /**
     * Created on first call and returned live, so entries are added directly and the list is never
     * null.
     */
    public List<GetJobProgressResponseType> getResponse() {
        if (response == null) {
            response = new ArrayList<GetJobProgressResponseType>();
        }
        return this.response;
    }
}
