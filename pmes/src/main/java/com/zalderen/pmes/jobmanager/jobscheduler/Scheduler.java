package com.zalderen.pmes.jobmanager.jobscheduler;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;

/**
 * Contract for a queue of waiting jobs: JobScheduler adds, updates and removes them by id and
 * starts the one getNextJobId names.
 */
public interface Scheduler
{
	public void resched(boolean applyAging);
	
	public void addJob(JobInstance job);
	public void updateJob(JobInstance job);
	public boolean removeJob(String Id);
	
	public String getNextJobId();
	public int getNumJobs();

	public boolean isInQueue(String id);

	public void printSchedState();
}
