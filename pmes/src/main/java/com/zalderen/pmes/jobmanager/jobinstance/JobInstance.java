package com.zalderen.pmes.jobmanager.jobinstance;

import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.JobDefinitionType;

import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.ogf.saga.job.JobDescription;

/**
 * A job known to the job manager: a single job (SingleJobInstance) or a COMPSs job
 * (COMPSsJobInstance), both built from a JSDL document.
 */
public interface JobInstance {

	/**
	 * Status of a job. It is stored in the database with Java serialization, which keeps the
	 * constant names, so renaming a constant makes stored jobs unreadable.
	 */
	enum Status {
		PENDING,
		RUNNING,
		RUNNING_STAGE_IN,
		RUNNING_EXECUTING,
		RUNNING_STAGE_OUT,
		FINISHED,
		FAILED,
		CANCELLING,
		CANCELLED
	}

	String getExecutable();

	void setJobStatus(Status jobStatus, boolean log_output);

	List<DataStagingType> getDataStaging();

	Status getJobStatus();

	void setHostName(String host);

	String getHostName();

	String getId();

	String getJobName();

	String getAppdescription();

	void setAppName(String appName);

	String getAppName();

	JobDescription getJobDescription();

	void setWorkingDir(String workingDir);

	String getWorkingDir();

	String getUserName();

	void setJsdl(JobDefinitionType jsdl);

	JobDefinitionType getJsdl();

	void setStartTime(long startTime);

	long getStartTime();

	void setFinishTime(long finishTime);

	long getFinishTime();

	void calcElapsedTime();

	long getElapsedTime();

	void setTmpShareDiskDir(String tmpShareDiskDir);

	String getTmpDir();

	Integer getMinNumOfVMs();

	Integer getMaxNumOfVMs();

	void setMinNumOfVMs(Integer numOfVMs);

	void setMaxNumOfVMs(Integer numOfVMs);

	Float getDiskSize();

	String getVMImage();

	void setJobErrorMsg(String jobErrorMsg);

	String getJobErrorMsg();

	void setWallClockLimitReached();

	void setWallClockLimitReached(boolean b);

	boolean isWallClockLimitReached();

	Integer getWallClockLimit();

	void setStartingDate(Date startingDate);

	Date getStartingDate();

	void setFinishDate(Date finishDate);

	Date getFinishDate();

	void setSubmitDate(Date submitDate);

	Date getSubmitDate();

	Float getVMMemory();

	Integer getVMCores();

	Logger getLogger();

	void disableAccounting();

	boolean isAccountingEnabled();

	String getVMArch();

	void setJobType(String type);

	String getJobType();

	JobNeeds getJobNeeds();

	void setJobNeeds(JobNeeds jobNeeds);

	JobNeeds computeJobNeeds() throws Exception;

	void cleanJobLogs() throws Exception;

	String getResources();

	String getProject();

	void setProject(String project);

	void setResources(String resources);

	COMPSsStateType getMonitor();

	void setMonitor(COMPSsStateType monitor);

	Float getPrice();

	void setPrice(Float price);
}
