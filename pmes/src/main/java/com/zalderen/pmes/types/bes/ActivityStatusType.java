/*
 * Carries one activity's state as an XML attribute and lets further job details travel as extra
 * attributes on the same element; only the state setter and the attribute map are exposed.
 */
package com.zalderen.pmes.types.bes;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * BES activity status: the state, with the job details as other attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityStatusType")
public class ActivityStatusType {

    @XmlAttribute(name = "state")
    protected ActivityStateEnumeration state;
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    public void setState(ActivityStateEnumeration value) {
        this.state = value;
    }

    /**
     * Returns the live map, so callers add details by putting QName keys into it; each entry is
     * written as an attribute of the element.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
