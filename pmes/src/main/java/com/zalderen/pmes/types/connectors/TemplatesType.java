package com.zalderen.pmes.types.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The VM templates of a cloud provider (root element "templates" of the VM-templates XML): the
 * estimated VM creation time in seconds and the instance types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "templatesType", propOrder = { "estimatedCreationTime", "instance" })
public class TemplatesType {

    protected int estimatedCreationTime;
    protected List<InstanceType> instance;

    public int getEstimatedCreationTime() {
        return estimatedCreationTime;
    }

    public List<InstanceType> getInstance() {
        if (instance == null) {
            instance = new ArrayList<InstanceType>();
        }
        return this.instance;
    }
}
