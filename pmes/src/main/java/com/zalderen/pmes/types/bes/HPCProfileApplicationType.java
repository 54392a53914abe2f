/*
 * Carries an HPC Profile Application as plain text: the executable, its arguments in order, and
 * the output and error file names. It has no root-element annotation, so it is written as the
 * JAXBElement built by ObjectFactory.createHPCProfileApplication.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * HPC Profile Application: executable, arguments and the names of the output and error files,
 * kept as plain strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HPCProfileApplication_Type", namespace = "http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa")
public class HPCProfileApplicationType {

    @XmlElement(name = "Executable")
    protected String executable;
    @XmlElement(name = "Argument")
    protected List<String> argument;
    @XmlElement(name = "Output")
    protected String output;
    @XmlElement(name = "Error")
    protected String error;

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String value) {
        this.executable = value;
    }

    /**
     * Creates an empty list on the first call and returns that same list after, so arguments are
     * added through it. There is no setter, and list order is the order of the Argument elements.
     */
    public List<String> getArgument() {
        if (argument == null) {
            argument = new ArrayList<String>();
        }
        return this.argument;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String value) {
        this.output = value;
    }

    public String getError() {
        return error;
    }

    public void setError(String value) {
        this.error = value;
    }
}
