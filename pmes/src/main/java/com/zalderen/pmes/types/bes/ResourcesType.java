/*
 * Collects what a job asks of the cloud: the image through OperatingSystem, the CPU architecture,
 * and five RangeValueType limits. Every field is an optional nullable reference with a plain
 * getter and setter, and a null field is left out of the XML. Each range limit can hold exact
 * values, ranges, or both, and this class does not choose between them or check their units.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSDL resources of a job: the VM image (operating system description), the CPU architecture,
 * the wall-clock limit in minutes (individual CPU time), cores, memory and disk per VM, and the
 * range of VMs (total CPU count) of a COMPSs job.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resources_Type", namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl")
public class ResourcesType {

    @XmlElement(name = "OperatingSystem")
    protected OperatingSystemType operatingSystem;
    /**
     * The Java field is cpuArchitecture, but the element is CPUArchitecture and the accessors are
     * getCPUArchitecture and setCPUArchitecture.
     */
    @XmlElement(name = "CPUArchitecture")
    protected CPUArchitectureType cpuArchitecture;
    @XmlElement(name = "IndividualCPUTime")
    protected RangeValueType individualCPUTime;
    @XmlElement(name = "IndividualCPUCount")
    protected RangeValueType individualCPUCount;
    @XmlElement(name = "IndividualPhysicalMemory")
    protected RangeValueType individualPhysicalMemory;
    @XmlElement(name = "IndividualDiskSpace")
    protected RangeValueType individualDiskSpace;
    /**
     * A VM count can arrive as one Range with lower and upper bounds, for example 1 to 4, or as
     * Exact values. The getter returns the RangeValueType as stored and does not choose between
     * the two forms.
     */
    @XmlElement(name = "TotalCPUCount")
    protected RangeValueType totalCPUCount;

    public OperatingSystemType getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(OperatingSystemType value) {
        this.operatingSystem = value;
    }

    public CPUArchitectureType getCPUArchitecture() {
        return cpuArchitecture;
    }

    public void setCPUArchitecture(CPUArchitectureType value) {
        this.cpuArchitecture = value;
    }

    public RangeValueType getIndividualCPUTime() {
        return individualCPUTime;
    }

    public void setIndividualCPUTime(RangeValueType value) {
        this.individualCPUTime = value;
    }

    public RangeValueType getIndividualCPUCount() {
        return individualCPUCount;
    }

    public void setIndividualCPUCount(RangeValueType value) {
        this.individualCPUCount = value;
    }

    public RangeValueType getIndividualPhysicalMemory() {
        return individualPhysicalMemory;
    }

    public void setIndividualPhysicalMemory(RangeValueType value) {
        this.individualPhysicalMemory = value;
    }

    public RangeValueType getIndividualDiskSpace() {
        return individualDiskSpace;
    }

    public void setIndividualDiskSpace(RangeValueType value) {
        this.individualDiskSpace = value;
    }

    public RangeValueType getTotalCPUCount() {
        return totalCPUCount;
    }

    public void setTotalCPUCount(RangeValueType value) {
        this.totalCPUCount = value;
    }
}
