package com.zalderen.pmes.client.types;

/**
 * The cores and memory (GB) a job uses against the totals of the cloud, with the percentages in
 * use.
 */
public class SystemStatus {

	private Integer usedCores;
	private Integer totalCores;
	private float percentageCoresInUse;
	private Float usedMemory;
	private Float totalMemory;
	private float percentageMemoryInUse;

	public Integer getUsedCores() {
		return usedCores;
	}

	public void setUsedCores(Integer usedCores) {
		this.usedCores = usedCores;
	}

	public Integer getTotalCores() {
		return totalCores;
	}

	public void setTotalCores(Integer totalCores) {
		this.totalCores = totalCores;
	}

	public float getPercentageCoresInUse() {
		return percentageCoresInUse;
	}

	public void setPercentageCoresInUse(float percentageCoresInUse) {
		this.percentageCoresInUse = percentageCoresInUse;
	}

	public Float getUsedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(Float usedMemory) {
		this.usedMemory = usedMemory;
	}

	public Float getTotalMemory() {
		return totalMemory;
	}

	public void setTotalMemory(Float totalMemory) {
		this.totalMemory = totalMemory;
	}

	public float getPercentageMemoryInUse() {
		return percentageMemoryInUse;
	}

	public void setPercentageMemoryInUse(float percentageMemoryInUse) {
		this.percentageMemoryInUse = percentageMemoryInUse;
	}
}
