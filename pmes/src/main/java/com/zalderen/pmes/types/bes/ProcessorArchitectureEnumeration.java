/*
 * Lists the JSDL processor architectures as enum constants, each paired with its XML token. JAXB
 * maps a token such as x86_64 to X_86_64 and back through the XmlEnumValue annotations.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL processor architectures; value() is the name written in the XML.
 */
@XmlType(name = "ProcessorArchitectureEnumeration", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
@XmlEnum
public enum ProcessorArchitectureEnumeration {

    @XmlEnumValue("sparc")
    SPARC("sparc"),
    @XmlEnumValue("powerpc")
    POWERPC("powerpc"),
    @XmlEnumValue("x86")
    X_86("x86"),
    @XmlEnumValue("x86_32")
    X_86_32("x86_32"),
    @XmlEnumValue("x86_64")
    X_86_64("x86_64"),
    @XmlEnumValue("parisc")
    PARISC("parisc"),
    @XmlEnumValue("mips")
    MIPS("mips"),
    @XmlEnumValue("ia64")
    IA_64("ia64"),
    @XmlEnumValue("arm")
    ARM("arm"),
    @XmlEnumValue("other")
    OTHER("other");

    private final String value;

    /**
     * The text passed here must match the XmlEnumValue on the same constant, e.g. X_86_32 with
     * x86_32, so that value() and JAXB give the same token.
     */
    ProcessorArchitectureEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
