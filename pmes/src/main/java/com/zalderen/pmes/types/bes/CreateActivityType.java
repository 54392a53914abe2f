/*
 * Incoming CreateActivity body: the activity document, which holds the job definition and is read
 * through the getter.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BES CreateActivity request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateActivityType")
public class CreateActivityType {

    /**
     * Null when the element is missing, since JAXB does not enforce required when reading.
     */
    @XmlElement(name = "ActivityDocument", required = true)
    protected ActivityDocumentType activityDocument;

    public ActivityDocumentType getActivityDocument() {
        return activityDocument;
    }
}
