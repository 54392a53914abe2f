/*
 * Detail of an InvalidRequestMessageFault, holding one Message element of text. It has only a
 * setter, because JAXB reads the field directly; a null message is left out.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault information of InvalidRequestMessageFault: what was wrong with the request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidRequestMessageFaultType")
public class InvalidRequestMessageFaultType {

    @XmlElement(name = "Message")
    protected String message;

    public void setMessage(String value) {
        this.message = value;
    }
}
