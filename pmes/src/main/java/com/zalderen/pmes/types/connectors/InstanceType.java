/*
 * Holds one instance type from the VM templates as read by JAXB, with its elements in the order
 * type, CPU, memory, disk, price. Type, CPU and price have only getters, while memory and disk
 * also have setters, so their values can be replaced after loading.
 */
package com.zalderen.pmes.types.connectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One instance type of the VM templates: name, cores, memory and disk (GB in the file), and
 * price per hour.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "instanceType", propOrder = { "type", "cpu", "memory", "disk", "price" })
public class InstanceType {

    @XmlElement(required = true)
    protected String type;
    // The field cpu maps to the element CPU. The other fields use their own names as element
    // names.
    @XmlElement(name = "CPU")
    protected int cpu;
    protected float memory;
    protected int disk;
    protected float price;

    public String getType() {
        return type;
    }

    public int getCPU() {
        return cpu;
    }

    public float getMemory() {
        return memory;
    }

    public void setMemory(float memory) {
        this.memory = memory;
    }

    public int getDisk() {
        return disk;
    }

    public void setDisk(int disk) {
        this.disk = disk;
    }

    public float getPrice() {
        return price;
    }
}
