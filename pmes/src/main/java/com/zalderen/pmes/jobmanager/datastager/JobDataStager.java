package com.zalderen.pmes.jobmanager.datastager;

import com.zalderen.pmes.adaptors.Adaptor;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.AdaptorType;

import java.lang.reflect.Constructor;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.session.Session;

/**
 * Stages each data staging entry of a job through the Adaptor whose configured protocol matches
 * the entry's "Protocol" attribute.
 */
public class JobDataStager {
	
	private static ConfigManager configManager = ConfigManager.getConfigManager();

	private Logger logger = Logger.getLogger("pmes.JobManager.JobDispatcher");
	
	private ResourceBroker cloudBroker = null;
	
	/**
	 * JobDataStager constructor with ResourceBroker and logger
	 */
	public JobDataStager(ResourceBroker cloudBroker, Logger jobLogger){
		this.logger = jobLogger;
		this.cloudBroker = cloudBroker;
	}
	
	/**
	 * Constructor of JobDataStager
	 */
	public JobDataStager(){
		
	}
	
	/**
	 * Get proper adaptor and data stage all job files
	 * @param session - SAGA Session needed to STF using SSH.
	 * @param job - Job to stage-in/stage-out
	 * @param direction - Stage direction: in/out
	 * @param updating - If it's for periodical updating (out STF)
	 * @throws Exception
	 */
	public void dataStage(Session session, JobInstance job, String direction, boolean updating) throws Exception {
		
		Adaptor dataStager = null;
		
		// Banners are logged only for a full stage-in or stage-out, so periodic updates do not
		// flood the job log.
		if(!updating)
		{
			logger.info(" ");
			if (direction.equals("in"))
				logger.info("**************************** STAGE-IN ***************************************");
			else
				logger.info("**************************** STAGE-OUT ***************************************");
			logger.info(" ");
		}
		for (int i = 0; i < job.getDataStaging().size(); i++) {
			// An entry without an "Update" attribute counts as false. parseBoolean is true only
			// for "true", in any case.
			Boolean update = false;
			// Get data staging transfer protocol for this file
			String protocol = job.getDataStaging().get(i)
					.getOtherAttributes().get(new QName("Protocol"));
			
			if (job.getDataStaging().get(i)
					.getOtherAttributes().get(new QName("Update")) != null)
				update = Boolean.parseBoolean(job
						.getDataStaging().get(i).getOtherAttributes()
						.get(new QName("Update")));
			
			// During periodic updating only entries marked Update=true are staged. A full staging
			// handles every entry.
			if (!updating || update) {
				// Obtain correspondent data stager Adaptor
				dataStager = getDataStager(protocol, session);

				// Stage-In
				if (direction.equals("in")) {
					// Job types other than COMPSs and single, and directions other than "in" and
					// "out", stage nothing.
					if (job instanceof COMPSsJobInstance)
						dataStager.dataStageInCOMPSsJob(job, i, updating, logger);
					else if (job instanceof SingleJobInstance)
						dataStager.dataStageInSingleJob(job, i, updating, logger);
					
				}
				// Stage-Out
				else if (direction.equals("out")) {
					if (job instanceof COMPSsJobInstance)
						dataStager.dataStageOutCOMPSsJob(job, i, updating, logger);
					else if (job instanceof SingleJobInstance)
						dataStager.dataStageOutSingleJob(job, i, updating, logger);
				}
			}
		}
		
		if(!updating)
		{
			logger.info(" ");
			logger.info("******************************************************************************");
			logger.info(" ");
		}
	}

	/**
	 * Get proper adaptor and data stage JobManager log file
	 * @param session - SAGA Session needed to STF using SSH.
	 * @param job - Job to stage-in/stage-out
	 * @throws Exception
	 */

	public void dataStageJMLog(Session session, JobInstance job) throws Exception {
		
		Adaptor dataStager = null;
		String fileName = null;
		
		// Only the first entry named "<jobName>.log" is staged (job "sim" gives "sim.log"). If no
		// entry matches, nothing is staged and no error is raised.
		for (int i = 0; i < job.getDataStaging().size(); i++) {
			// Get data staging file name
			fileName = job.getDataStaging().get(i).getFileName();
			
			// It's JM log file
			if(fileName.equals(job.getJsdl().getJobDescription().getJobIdentification().getJobName()+".log")) {
			
				// Get data staging transfer protocol for this file
				String protocol = job.getDataStaging().get(i).getOtherAttributes().get(new QName("Protocol")); 
				
				// Obtain correspondent data stager Adaptor
				dataStager = getDataStager(protocol, session);

				// Stage-Out
				dataStager.dataStageJMLog(job, i, logger);
				
				// Exit loop
				break;
			}
		}
	}
	
	/**
	 * Get correspondent Adaptor Class from configuration file and create it
	 * @param protocol - protocol needed to obtain correspondent adaptor class.
	 * @param session - SAGA Session needed to STF using SSH in Adaptor
	 * @exception Exception
	 */
	private Adaptor getDataStager(String protocol, Session session) throws Exception {
		
		Adaptor dataStager = null;
		
		// The first configured adaptor with an equal protocol wins. No match ends in the exception
		// below.
		for (AdaptorType adaptor : configManager.ADAPTORS_LIST) {
			if (adaptor.getProtocol().equals(protocol)) {
				try {
					// Obtain adaptor constructor
					Class<?> conClass = Class.forName(adaptor.getImplementation());
					// Takes the first declared constructor, so each adaptor class needs a single
					// constructor whose parameters fit the arguments passed below.
					Constructor<?> ctor = conClass.getDeclaredConstructors()[0];
					
					// Instantiate adaptor
					// Only "ftp" adaptors receive the SAGA session as well as the broker.
					if(protocol.equals("ftp"))
						dataStager = (Adaptor) ctor.newInstance(session,cloudBroker);
					else
						dataStager = (Adaptor) ctor.newInstance(cloudBroker);
					return dataStager;
					
				} catch (Exception e) {
					// Error - Throw exception
					String adaptorName = adaptor.getImplementation().substring(adaptor.getImplementation().lastIndexOf("."));
					logger.error("Error loading "+adaptorName+" data stager: "+e);
					throw new Exception(e);
				}
			}
		}
		// Error - Throw exception
		throw new Exception("Cannot load data stager adaptor");
	}
}
