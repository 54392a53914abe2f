/*
 * Wraps the one URI of a JSDL data staging source or target as plain text. The field uri is read
 * and written as the URI element, and nothing here parses or checks it.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL source or target of a data staging entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SourceTarget_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class SourceTargetType {

    @XmlElement(name = "URI")
    protected String uri;

    public String getURI() {
        return uri;
    }

    public void setURI(String value) {
        this.uri = value;
    }
}
