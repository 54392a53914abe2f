/*
 * Gathers the per-activity status entries of a GetActivityStatuses reply, marshalled as repeated
 * Response elements in list order.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BES GetActivityStatuses response: one entry per activity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetActivityStatusesResponseType")
public class GetActivityStatusesResponseType {

    @XmlElement(name = "Response")
    protected List<GetActivityStatusResponseType> response;

    /**
     * Lazy creation means an empty reply still yields a usable list; if no entries are added, no
     * Response element is written.
     */
    public List<GetActivityStatusResponseType> getResponse() {
        if (response == null) {
            response = new ArrayList<GetActivityStatusResponseType>();
        }
        return this.response;
    }
}
