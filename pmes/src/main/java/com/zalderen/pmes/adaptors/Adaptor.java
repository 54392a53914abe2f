package com.zalderen.pmes.adaptors;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.db.StorageElement;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Storage back-end contract for staging a job's files. In every staging method, index selects one
 * entry of the job's data staging list. In CDMIAdaptor, updating = true suppresses the per-file
 * log lines and ignores transfer failures instead of recording them. The COMPSs and single-job
 * variants may share one implementation.
 */
public interface Adaptor {

	/**
	 * Format the endpoint string for the specific adaptor case
	 * @param ref
	 * @return
	 * @throws MalformedURLException
	 */
	List<String> parseReference(String ref) throws MalformedURLException;

	/**
	 * Check if provided storage credentials are valid
	 * @param storageEl
	 * @param logger
	 * @return
	 * @throws Exception
	 */
	boolean checkStorageCredentials(StorageElement storageEl, Logger logger) throws Exception;

	/**
	 * Performs COMPSs job data staging-in adaptor information
	 * @param job
	 * @param index
	 * @param updating
	 * @param logger
	 * @throws Exception
	 */
	void dataStageInCOMPSsJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception;

	/**
	 * Performs single job data staging-in adaptor information
	 * @param job
	 * @param index
	 * @param updating
	 * @param logger
	 * @throws Exception
	 */
	void dataStageInSingleJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception;

	/**
	 * Performs COMPSs job data staging-out adaptor information
	 * @param job
	 * @param index
	 * @param updating
	 * @param logger
	 * @throws Exception
	 */
	void dataStageOutCOMPSsJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception;

	/**
	 * Performs single job data staging-out adaptor information
	 * @param job
	 * @param index
	 * @param updating
	 * @param logger
	 * @throws Exception
	 */
	void dataStageOutSingleJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception;

	/**
	 * Performs Job Manager log data staging-out adaptor information
	 * @param job
	 * @param index
	 * @param logger
	 * @throws Exception
	 */
	void dataStageJMLog(JobInstance job, int index, Logger logger) throws Exception;

	/**
	 * Deploy application package to the cloud virtual machine job
	 * @param IP
	 * @param job
	 * @param index
	 * @param logger
	 * @throws Exception
	 */
	void deployAppPackage(String IP, JobInstance job, int index, Logger logger) throws Exception;
}
