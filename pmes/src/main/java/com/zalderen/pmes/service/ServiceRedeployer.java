/*
 * Hooks the web application's lifecycle: on start it readies the job manager and reloads jobs from
 * the database, and on shutdown it cleans up the configuration and job managers and closes shared
 * HTTP connections.
 */
package com.zalderen.pmes.service;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.util.ConfigManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class ServiceRedeployer implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
		System.out.println("Cleaning PMES service structures ...\n");
		ConfigManager configManager = ConfigManager.getConfigManager();
		configManager.cleanup();
		JobManager jobManager = JobManager.getJobManager();
		jobManager.cleanup();
		// Closes every MultiThreadedHttpConnectionManager in the process, so HTTP clients made
		// from them stop working after this point.
		MultiThreadedHttpConnectionManager.shutdownAll();
	}

	public void contextInitialized(ServletContextEvent event) {
		System.out.println("Initializing PMES service components...\n");
		JobManager jobManager = JobManager.getJobManager();
		// Leftover static VMs are cleared only when a static pool is configured, and this happens
		// before stored jobs are loaded.
		if(ConfigManager.getConfigManager().CLOUD_STATIC_POOL != null) jobManager.getResourceManager().getResourcesPool().clearGhostStaticVMs();
		jobManager.loadJobsFromDB();
	}
}
