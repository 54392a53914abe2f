package com.zalderen.pmes.util;

import static org.junit.Assert.assertFalse;

import com.zalderen.pmes.jobmanager.jobscheduler.JobScheduler;

import org.junit.Test;

public class ConfigManagerTest {

	// JobScheduler loads the SCHEDULER class the shipped settings name; without it the queue
	// calls throw NullPointerException.
	@Test
	public void jobSchedulerLoadsTheSchedulerTheSettingsName() {
		assertFalse(new JobScheduler(null, null).isInQueue("none"));
	}
}
