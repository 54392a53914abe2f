package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault information of UnsupportedFeatureFault: the features the request asked for that are not
 * supported.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnsupportedFeatureFaultType")
public class UnsupportedFeatureFaultType {

    @XmlElement(name = "Feature")
    protected List<String> feature;

    public List<String> getFeature() {
        if (feature == null) {
            feature = new ArrayList<String>();
        }
        return this.feature;
    }
}
