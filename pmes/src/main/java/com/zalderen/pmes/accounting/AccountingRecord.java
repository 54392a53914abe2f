package com.zalderen.pmes.accounting;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;

/**
 * One row of the accounting table: what a job asked for and used. Dates are kept as the stored
 * text ("N/A" when missing), the duration in seconds.
 */
public class AccountingRecord {

	private String jobId;
	private String userName;
	private String application;
	private String type;
	private JobInstance.Status status;
	private JobNeeds requirements;
	private Integer numInputs;
	private Integer numOutputs;
	private Integer dataIn;
	private Integer dataOut;
	private Float price;
	private String submitDate;
	private String startDate;
	private String finishDate;
	private Long duration;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JobInstance.Status getStatus() {
		return status;
	}

	public void setStatus(JobInstance.Status status) {
		this.status = status;
	}

	public JobNeeds getRequirements() {
		return requirements;
	}

	public void setRequirements(JobNeeds requirements) {
		this.requirements = requirements;
	}

	public Integer getNumInputs() {
		return numInputs;
	}

	public void setNumInputs(int numInputs) {
		this.numInputs = numInputs;
	}

	public Integer getNumOutputs() {
		return numOutputs;
	}

	public void setNumOutputs(int numOutputs) {
		this.numOutputs = numOutputs;
	}

	public Integer getDataIn() {
		return dataIn;
	}

	public void setDataIn(int dataIn) {
		this.dataIn = dataIn;
	}

	public Integer getDataOut() {
		return dataOut;
	}

	public void setDataOut(int dataOut) {
		this.dataOut = dataOut;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(String finishDate) {
		this.finishDate = finishDate;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
