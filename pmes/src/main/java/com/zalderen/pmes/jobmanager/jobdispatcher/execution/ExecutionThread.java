/*
 * Lets the job dispatcher start, track by job id, and cancel execution threads.
 */
package com.zalderen.pmes.jobmanager.jobdispatcher.execution;

public interface ExecutionThread {
	void run();
	void cancel() throws Exception;
	void start();
}
