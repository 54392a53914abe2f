/*
 * Pairs a lower and an upper BoundaryType to form a JSDL Range. Both elements are marked required,
 * so the schema expects both, though the setters accept null. The order of the two bounds is left
 * to whoever fills them.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL range between a lower and an upper bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Range_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class RangeType {

    @XmlElement(name = "LowerBound", required = true)
    protected BoundaryType lowerBound;
    @XmlElement(name = "UpperBound", required = true)
    protected BoundaryType upperBound;

    public BoundaryType getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(BoundaryType value) {
        this.lowerBound = value;
    }

    public BoundaryType getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(BoundaryType value) {
        this.upperBound = value;
    }
}
