/*
 * Answers the factory attributes query with two values: the accepting flag and the activity count.
 * Both are primitives, so fields left unset are still written, as false and 0.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BES factory resource attributes: whether the factory accepts new activities and how many it
 * holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FactoryResourceAttributesDocumentType")
public class FactoryResourceAttributesDocumentType {

    @XmlElement(name = "IsAcceptingNewActivities")
    protected boolean isAcceptingNewActivities;
    @XmlElement(name = "TotalNumberOfActivities")
    protected long totalNumberOfActivities;

    public void setIsAcceptingNewActivities(boolean value) {
        this.isAcceptingNewActivities = value;
    }

    public void setTotalNumberOfActivities(long value) {
        this.totalNumberOfActivities = value;
    }
}
