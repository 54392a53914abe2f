/*
 * Describes one file to stage for a job: its name, where to fetch it from and where to put it.
 * Typed fields cover the JSDL elements, and staging options arrive as free attributes in the map.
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

/**
 * JSDL data staging entry: a file name with its source and/or target. The other attributes carry
 * Direction, Protocol, Update, Zipped, Syslog and Compsslog.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataStaging_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class DataStagingType {

    @XmlElement(name = "FileName", required = true)
    protected String fileName;
    /**
     * Source and target are both optional, so either may be null when its element is absent; check
     * before reading.
     */
    @XmlElement(name = "Source")
    protected SourceTargetType source;
    @XmlElement(name = "Target")
    protected SourceTargetType target;
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public SourceTargetType getSource() {
        return source;
    }

    public void setSource(SourceTargetType value) {
        this.source = value;
    }

    public SourceTargetType getTarget() {
        return target;
    }

    public void setTarget(SourceTargetType value) {
        this.target = value;
    }

    /**
     * Returns the live map keyed by QName, so look values up with the attribute's full qualified
     * name; a key in a different namespace does not match.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
