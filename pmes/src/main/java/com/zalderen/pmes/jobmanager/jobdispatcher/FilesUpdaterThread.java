package com.zalderen.pmes.jobmanager.jobdispatcher;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.datastager.JobDataStager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.util.ConfigManager;

import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;
import integratedtoolkit.types.monitor.jaxb.ObjectFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.file.File;
import org.ogf.saga.file.FileFactory;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URLFactory;

/**
 * Files updater thread - Thread implementation for updating job files
 * (Periodical updating of job monitor and job log)
 */
public class FilesUpdaterThread extends Thread {

	// Configuration Manager
	private ConfigManager configManager = null;

	// Current job
	private JobInstance job;

	// False if the thread is not executing (finish thread)
	volatile boolean thread_live = true;

	/**
	 * Session with an SSH context, created once in the constructor and closed when run ends.
	 */
	private Session session = null;

	private JobDataStager dataStager = null;

	/**
	 * FilesUpdaterThread constructor - Initializes FilesUpdaterThread
	 * 
	 * @param name
	 *            - name of file updater thread
	 * @param jobInstance
	 *            - job accessed by this thread
	 */
	public FilesUpdaterThread(String name, JobInstance jobInstance) {
		super(name);
		
		// Failures here are only printed, which can leave the session or data stager null.
		try {
			// Obtain instance of configuration manager
			configManager = ConfigManager.getConfigManager();

			// Initialize job data stager
			dataStager = new JobDataStager();
		
			// Set job to monitor and update files
			job = jobInstance;
			
			// Obtain SAGA Session and create SSH context
			session = SessionFactory.createSession(false);
			Context sshContext = ContextFactory.createContext("ssh");
			session.addContext(sshContext);
			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Run FileUpdaterThread
	 * 
	 */
	public void run()
	{
		// Always true, so dataStage stages only entries marked Update and logs no banners.
		boolean updating = true;
		
		// Get job logger
		Logger logger = job.getLogger();

		// While the thread is working
		while (this.thread_live) {

			try {
				// Wait for next refresh time (minutes -> milliseconds)
				Thread.sleep(Integer.parseInt(configManager.REFRESHLOGS_TIME) * 60000);

				// Checked again after the sleep, so a stop requested during the wait skips the
				// update. Stopping can take up to one refresh period.
				if (this.thread_live) {
					logger.debug("");
					logger.debug("Updating " + job.getJobName() + " job files.");

					// Refresh job files (stage out files marked for update)
					dataStager.dataStage(session, job, "out", updating);

					// If it's a COMPSs job, update COMPSs monitor
					if (job instanceof COMPSsJobInstance)
						update_COMPSsMonitor(job);
				}

			} 
			catch (Exception e) {
				// Errors are only printed, and the loop carries on at the next refresh.
				e.printStackTrace();
			}
		}			
				
		session.close();
	}

	/**
	 * Stop job file updater
	 */
	public void stop_thread() {
		// run leaves its loop after the current sleep and then closes the session.
		this.thread_live = false;
	}

	/**
	 * Update COMPSs monitor
	 * 
	 * @param job
	 *            - job which monitor will be updated
	 * @throws Exception
	 */
	public void update_COMPSsMonitor(JobInstance job) throws Exception {

		File file;
		
		// Copies the monitor log from the VM user's home on the job host to
		// TEMP_DIR/monitor_<id>.xml on the BES host (id 42 gives monitor_42.xml). The file is then
		// read locally, so that host must be this machine.
		String sourceURI = "file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + "/home/"
				+ configManager.CLOUD_VM_USER + "/" + configManager.COMPSs_MONITORLOG;
		String targetURI = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + configManager.TEMP_DIR
				+ "/" + "monitor_" + job.getId() + ".xml";

		// Get job logger
		Logger logger = job.getLogger();

		logger.debug(" ");
		logger.debug("Updating " + job.getJobName() + " COMPSs monitor.");

		try {
			// Create SAGA File instance
			file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), Flags.OVERWRITE.getValue());

			// Perform file stage-in
			try {
				file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
			} finally {
				file.close();
			}

			// Get staged-in COMPSs monitor and parse it
			java.io.File mon_file = new java.io.File(
					configManager.TEMP_DIR + "/" + "monitor_" + job.getId() + ".xml");

			// If no file arrived, the job monitor and the database keep their previous values.
			if (mon_file.exists()) {

				JAXBContext jbc = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
				Unmarshaller m = jbc.createUnmarshaller();

				java.io.File f = new java.io.File(
						configManager.TEMP_DIR + "/" + "monitor_" + job.getId() + ".xml");

				JAXBElement element = (JAXBElement) m.unmarshal(f);

				COMPSsStateType monitor = (COMPSsStateType) element.getValue();

				// Update job monitor and monitor information to DataBase
				job.setMonitor(monitor);
				DBController.updateText(job.getId(), "monitor", DBController.monitorToXMLString(monitor));
			}

		} catch (Exception e) {
			// Every failure is wrapped here, and run only prints it.
			throw new Exception("Error updating COMPSs monitor: " + e);
		}
	}
}
