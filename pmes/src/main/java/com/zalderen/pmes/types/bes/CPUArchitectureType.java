/*
 * Names the processor architecture requested, through one required child element whose text must
 * be a value of ProcessorArchitectureEnumeration.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL CPU architecture of the VMs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CPUArchitecture_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class CPUArchitectureType {

    /**
     * JAXB maps only the listed enum values, so an unknown architecture name reads as null here,
     * as does a missing element.
     */
    @XmlElement(name = "CPUArchitectureName", required = true)
    protected ProcessorArchitectureEnumeration cpuArchitectureName;

    public ProcessorArchitectureEnumeration getCPUArchitectureName() {
        return cpuArchitectureName;
    }

    public void setCPUArchitectureName(ProcessorArchitectureEnumeration value) {
        this.cpuArchitectureName = value;
    }
}
