/*
 * Holds a JSDL range value as two lists, one of exact values and one of ranges, either of which
 * may be empty. Both getters create their list on the first call and return that same list. Values
 * are added through them, since there are no setters.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL range value: exact values and ranges.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RangeValue_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class RangeValueType {

    @XmlElement(name = "Exact")
    protected List<ExactType> exact;
    @XmlElement(name = "Range")
    protected List<RangeType> range;

    public List<ExactType> getExact() {
        if (exact == null) {
            exact = new ArrayList<ExactType>();
        }
        return this.exact;
    }

    public List<RangeType> getRange() {
        if (range == null) {
            range = new ArrayList<RangeType>();
        }
        return this.range;
    }
}
