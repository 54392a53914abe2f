package com.zalderen.pmes.jobmanager.jobinstance;

import java.io.Serializable;

/**
 * What a job takes from the cloud: the instance types of its master and workers, and its total
 * cores and memory (GB). It is stored in the database with Java serialization.
 */
public class JobNeeds implements Serializable {

	private static final long serialVersionUID = 1L;

	private String masterInstanceType;
	private String workersInstanceType;
	private Integer cores;
	private Float mem;

	public String getMasterInstanceType() {
		return masterInstanceType;
	}

	public void setMasterInstanceType(String masterInstanceType) {
		this.masterInstanceType = masterInstanceType;
	}

	public String getWorkersInstanceType() {
		return workersInstanceType;
	}

	public void setWorkersInstanceType(String workersInstanceType) {
		this.workersInstanceType = workersInstanceType;
	}

	public Integer getCores() {
		return cores;
	}

	public void setCores(Integer cores) {
		this.cores = cores;
	}

	public Float getMem() {
		return mem;
	}

	public void setMem(Float mem) {
		this.mem = mem;
	}
}
