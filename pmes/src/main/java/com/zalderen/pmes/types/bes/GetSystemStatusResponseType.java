/*
 * Holds the figures a GetSystemStatus reply carries: total and used cores as Integer, and total
 * memory, used memory and both in-use percentages as Float. There are only setters, because JAXB
 * reads the fields directly under field access. Each value is written as the element named in its
 * annotation. Every field is boxed, so one left null is left out of the XML rather than written as
 * zero.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * GetSystemStatus response (an extension of BES): cores and memory of the cloud, used and in use
 * as a percentage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetSystemStatusResponseType")
public class GetSystemStatusResponseType {

    @XmlElement(name = "Totalcores")
    protected Integer totalcores;
    @XmlElement(name = "Usedcores")
    protected Integer usedcores;
    /**
     * The percentage is stored as given and is not derived from the two core counts, so a caller
     * sets all three, e.g. 3 of 12 cores gives 25.
     */
    @XmlElement(name = "Percentagecoresinuse")
    protected Float percentagecoresinuse;
    @XmlElement(name = "Totalmemory")
    protected Float totalmemory;
    @XmlElement(name = "Usedmemory")
    protected Float usedmemory;
    @XmlElement(name = "Percentagememoryinuse")
    protected Float percentagememoryinuse;

    public void setTotalcores(Integer value) {
        this.totalcores = value;
    }

    public void setUsedcores(Integer value) {
        this.usedcores = value;
    }

    public void setPercentagecoresinuse(Float value) {
        this.percentagecoresinuse = value;
    }

    public void setTotalmemory(Float value) {
        this.totalmemory = value;
    }

    public void setUsedmemory(Float value) {
        this.usedmemory = value;
    }

    public void setPercentagememoryinuse(Float value) {
        this.percentagememoryinuse = value;
    }
}
