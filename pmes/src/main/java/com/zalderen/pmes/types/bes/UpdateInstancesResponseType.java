/*
 * Collects one UpdateInstanceResponseType per job in the reply, each written as a Response
 * element. The list is created on the first call to getResponse and returned live, so entries are
 * added through it.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * UpdateInstances response: one entry per job.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateInstancesResponseType")
public class UpdateInstancesResponseType {

    @XmlElement(name = "Response")
    protected List<UpdateInstanceResponseType> response;

    public List<UpdateInstanceResponseType> getResponse() {
        if (response == null) {
            response = new ArrayList<UpdateInstanceResponseType>();
        }
        return this.response;
    }
}
