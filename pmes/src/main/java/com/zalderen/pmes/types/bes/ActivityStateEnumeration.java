/*
 * Maps the five BES activity states to their XML spellings; the @XmlEnumValue strings, not the
 * Java constant names, are what appear in messages.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * BES activity states.
 */
@XmlType(name = "ActivityStateEnumeration")
@XmlEnum
public enum ActivityStateEnumeration {

    @XmlEnumValue("Pending")
    PENDING,
    @XmlEnumValue("Running")
    RUNNING,
    @XmlEnumValue("Cancelled")
    CANCELLED,
    @XmlEnumValue("Failed")
    FAILED,
    @XmlEnumValue("Finished")
    FINISHED;
}
