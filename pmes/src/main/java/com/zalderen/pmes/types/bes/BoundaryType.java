/*
 * Holds one limit of a JSDL range as the element's text; @XmlValue with field access binds the
 * double to that text, so the element has no child elements.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * JSDL bound of a range.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Boundary_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class BoundaryType {

    @XmlValue
    protected double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
