/*
 * Collects the per-activity document entries of a GetActivityDocuments reply, each written as a
 * Response element in list order.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BES GetActivityDocuments response: one entry per activity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetActivityDocumentsResponseType")
public class GetActivityDocumentsResponseType {

    @XmlElement(name = "Response")
    protected List<GetActivityDocumentResponseType> response;

    /**
     * Creates the list on first call, so callers fill it with add and never get null; there is no
     * setter.
     */
    public List<GetActivityDocumentResponseType> getResponse() {
        if (response == null) {
            response = new ArrayList<GetActivityDocumentResponseType>();
        }
        return this.response;
    }
}
