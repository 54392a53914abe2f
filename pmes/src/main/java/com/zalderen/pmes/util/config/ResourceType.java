package com.zalderen.pmes.util.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One entry of the static VM pool: how many instances of an image, with their cores, memory and
 * disk (GB) and CPU architecture.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceType {

	protected int instances;
	protected String image;
	@XmlElement(name = "CPU")
	protected int cpu;
	@XmlElement(name = "MEM")
	protected float mem;
	protected float disk;
	protected String arch;

	public int getInstances() {
		return instances;
	}

	public String getImage() {
		return image;
	}

	public int getCPU() {
		return cpu;
	}

	public float getMEM() {
		return mem;
	}

	public float getDisk() {
		return disk;
	}

	public String getArch() {
		return arch;
	}
}
