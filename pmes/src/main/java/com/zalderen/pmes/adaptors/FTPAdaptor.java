package com.zalderen.pmes.adaptors;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.util.ConfigManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.file.Directory;
import org.ogf.saga.file.FileFactory;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URLFactory;

/**
 * Class managing the FTP protocol, using SAGA API.
 */
public class FTPAdaptor implements Adaptor {
		
	// CONFIGURATION MANAGER
	private static ConfigManager configManager = ConfigManager.getConfigManager();
	
	private boolean accounting = false;
		
	// SESSION
	private Session session = null;
	
	// RESOURCE BROKER
	private ResourceBroker resBroker = null;
	
	/**
	 * Constructor
	 *
	 * @param session: session parameters.
	 * @param cloudBroker: resource broker
	 */
	public FTPAdaptor(Session session, ResourceBroker cloudBroker) {
		this.session = session;
		this.resBroker = cloudBroker;
	}

	/**
	 * Parses an FTP URL obtaining its URI, username and password 
	 * 
	 * @param
	 * 		- ref: reference
	 * 
	 * @return
	 * 		- ftpRef: ftp URI, username and password
	 */
	@Override
	public List<String> parseReference(String ref) throws MalformedURLException {	
		URL source = new URL(ref);
		String uri = ref.replace(source.getUserInfo() + "@", "");		
		String username = source.getUserInfo().substring(0, source.getUserInfo().indexOf(":"));
		String password = source.getUserInfo().substring(source.getUserInfo().indexOf(":") + 1);		
		List<String> ftpRef = new ArrayList<String>(3);
		ftpRef.add(0, uri);
		ftpRef.add(1, username);
		ftpRef.add(2, password);				
		return ftpRef;
	}

	@Override
	public boolean checkStorageCredentials(StorageElement target, Logger logger) {		
		logger.info(" ");
		logger.info("Checking storage credentials...");
		
		
		String username = target.getUser();
		String password = target.getPassword();
		
		Context ftpContext;
		File tmpFile;
		BufferedWriter bw;
		
		try {
			ftpContext = ContextFactory.createContext("ftp");
			ftpContext.setAttribute("UserID", username);
			ftpContext.setAttribute("UserPass", password);
			session.addContext(ftpContext);			
			tmpFile = null;
			bw = null;
		} catch (Exception e) {
			logger.warn("WARNING: Cannot create FTP session context", e);
			logger.info(" ");
			return false;
		}
		
		try {								
			tmpFile = File.createTempFile("checkStorage", ".tmp");				
			bw = new BufferedWriter(new FileWriter(tmpFile));
			bw.write("Checking Storage File");			
		} catch (Exception e) {
			logger.warn("WARNING: Cannot create tmpFile", e);
			logger.info(" ");
			try {
				session.removeContext(ftpContext);
			} catch (Exception e2) {
				logger.warn("WARNING: Cannot remove session context", e2);
				logger.info("");
			}
			return false;
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
					logger.warn("Cannot close tmpFile", e);
				}
			}
		}
		
		
		
		// Create source and target URI.
		String sourceURI = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + tmpFile.getAbsolutePath();
		String targetURI = target.getEndpoint();
		
	    logger.debug("Source -> " + sourceURI);
	    logger.debug("Target -> " + targetURI);

		
		// Storage File Transfer		
		try {									
			org.ogf.saga.file.File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), 
					Flags.OVERWRITE.getValue());													
			file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
			file.close();			
		} catch (Exception e) {
			logger.warn("WARNING: Invalid storage credentials", e);
			logger.info(" ");			
			tmpFile.delete();
			try {
				session.removeContext(ftpContext);
			} catch (Exception e2) {
				logger.warn("WARNING: Cannot remove session context", e2);
				logger.info("");
			}
			return false;
		}
		
		// Deleting temporary files
		try {
			org.ogf.saga.file.File file = FileFactory.createFile(session, URLFactory.createURL(targetURI 
					+ java.io.File.separator + tmpFile.getName()), Flags.OVERWRITE.getValue());
			file.remove();
			file.close();
		} catch (Exception e) {
			logger.warn("WARNING: Cannot delete temporary files", e);
			logger.info(" ");
		}
		tmpFile.delete();
		
		// Remove FTP context
		try {
			session.removeContext(ftpContext);
		} catch (Exception e) {
			logger.warn("WARNING: Cannot remove session context", e);
			logger.info("");
		}
		logger.info("Storage credentials.... OK");
		
		logger.info(" ");
		return true;
	}
	
	
	@Override
	public void dataStageInCOMPSsJob(JobInstance job, int index, boolean updating, 
			Logger logger) throws Exception {		
		genericStageIn(job, index, updating, logger);
	}
	
	@Override
	public void dataStageInSingleJob(JobInstance job, int index, boolean updating, 
			Logger logger) throws Exception {
		genericStageIn(job, index, updating, logger);
	}
	
	      
	@Override
	public void dataStageOutCOMPSsJob(JobInstance job, int index, boolean updating,
			Logger logger) throws Exception {
		
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		
		// Avoid staging data out if the data staging element is labeled as
		// staging IN, and not have a target to do it.
		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null){
			String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
		
			if (job.getDataStaging().get(index).getTarget() == null || dataStageDirection.equals("in"))
				return;
		}
		
		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Compsslog")) != null) {
			// Retrieve the data staging information
			String fileName = job.getDataStaging().get(index).getFileName();			
			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
			String ftpUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);
			
			// Create FTP session context.
			Context ftpContext = ContextFactory.createContext("ftp");
			ftpContext.setAttribute("UserID", username);
			ftpContext.setAttribute("UserPass", password);
			session.addContext(ftpContext);
			
	        // Create source and target URI.
	        String sourceURI = "file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + java.io.File.separator +
	        					"home" + java.io.File.separator + configManager.CLOUD_VM_USER + 
	        					java.io.File.separator + fileName;
	        
	        String targetURI = ftpUri;			
			
			// Data staging.
			try {
				
				if (!updating){
					logger.info(" ");
					logger.info("File: " + fileName);
					logger.info("Source -> " + sourceURI);
					logger.info("Target -> " + targetURI);
				}				
				
				try{
					long size = executeTransfer(sourceURI, targetURI,fileName, 
							false, job.getHostName(), logger);
					
					// Increment the size of data transfer in job accounting.
					if(accounting && (size > 0))
						DBController.incrementDataOut(job, size);
				}catch (Exception e){
					if(!updating){
						String errorMsg = "Failed staging "+fileName+" of job: " + job.getJobName();
						if (job.getJobStatus()!=JobInstance.Status.CANCELLED){
							if(accounting)
								DBController.accountJobStatus(job.getId(), JobInstance.Status.FAILED);
						    job.setJobErrorMsg(errorMsg);
						    DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
						    job.setJobStatus(JobInstance.Status.FAILED, true);
						    DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
						}
					}
				}				
						
			} catch (Exception e) {
				throw e;				
			} finally {
				session.removeContext(ftpContext);
			}			
		} else {
			// Genereic data staging out.
			genericStageOut(job, index, updating, logger);
		}		
	}
	
	@Override
	public void dataStageOutSingleJob(JobInstance job, int index, boolean updating,
			Logger logger) throws Exception {
		genericStageOut(job, index, updating, logger);
	}
	
	@Override
	public void dataStageJMLog(JobInstance job, int index, Logger logger) 
			throws Exception{
		
		// Retrieve the data staging information
		String fileName = job.getDataStaging().get(index).getFileName();
		String fileExten = fileName.substring(fileName.length() - 4);
		fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
						
		List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
		String ftpUri = ref.get(0);
		String username = ref.get(1);
		String password = ref.get(2);
		
		// Create FTP session context.
		Context ftpContext = ContextFactory.createContext("ftp");
		ftpContext.setAttribute("UserID", username);
		ftpContext.setAttribute("UserPass", password);
		session.addContext(ftpContext);
		
		// Data staging.
		try {

            // Create source and target URI.
            String sourceURI = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + configManager.TEMP_DIR +
            					java.io.File.separator + fileName;
            String targetURI = ftpUri;			
			
		    logger.info("Source -> " + sourceURI);
		    logger.info("Target -> " + targetURI);
		    
		    
		    org.ogf.saga.file.File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), 
				Flags.OVERWRITE.getValue());		    
		    
		    if (accounting)
		    	// Store the size of the log file in MB.
		    	DBController.incrementDataOut(job, (file.getSize() / 1048576));	
			
		    // Copying file.
			file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
			file.close();				
			
		} catch (Exception e) {
			throw e;				
		} finally {
			session.removeContext(ftpContext);
		}			
	}	
	
	@Override
	public void deployAppPackage(String IP, JobInstance job, int index, Logger logger) throws Exception {
		// Retrieve the data staging information		
		List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
		String ftpUri = ref.get(0);
		String username = ref.get(1);
		String password = ref.get(2);
		
		// Create FTP session context.
		Context ftpContext = ContextFactory.createContext("ftp");
		ftpContext.setAttribute("UserID", username);
		ftpContext.setAttribute("UserPass", password);
		session.addContext(ftpContext);
		
		try {
			// Create the uris and deploy the application package
			deployAppPackage(IP, configManager.APP_DEPLOY_PATH, ftpUri, username, password, logger);
			
		} catch (Exception e) {
			throw e;			
		} finally {
			session.removeContext(ftpContext);
		}	
	}
	
	/**
	 * Implementation of the data staging in for COMPSs and Single Jobs.
	 * 
	 * @param
	 * 		- job: job instance
	 * 		- index: index of the list of data staging elements of the job
	 * 		- updating: updating process flag.
	 * 		- logger: log file manager
	 *
	 * @throws Exception: Generic staging in error.			 
	 */
	private void genericStageIn(JobInstance job, int index, boolean updating, 
			Logger logger) throws Exception {
				
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		
		// Avoid staging data in if the data staging element is labeled as
		// staging OUT, and not have a source to do it.
		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null){
			String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if (dataStageDirection.equals("out"))
				return;
		}
		
		if (job.getDataStaging().get(index).getSource() == null)
			return;
		
		// Retrieve the data staging information
		String fileName = job.getDataStaging().get(index).getFileName();
		String dirName = job.getDataStaging().get(index).getFileName();		
		List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
		String ftpUri = ref.get(0);
		String username = ref.get(1);
		String password = ref.get(2);
		
		// Create FTP session context.
		Context ftpContext = ContextFactory.createContext("ftp");
		ftpContext.setAttribute("UserID", username);
		ftpContext.setAttribute("UserPass", password);
		session.addContext(ftpContext);
		
		// Data staging.
		try {
			
			if (job.getAppName().equals(dirName)){
				// Case: Deployment of App-package 
				deployAppPackage(job.getHostName(), configManager.APP_DEPLOY_PATH, ftpUri, username, 
						password, logger);
				
			}else{
				
                String sourceURI = ftpUri;
                
                String target_path = "";
                if (job.getDataStaging().get(index).getTarget() == null){
                	// Case: No target specified, then the data is placed by default into the working directory.
                	target_path = configManager.WORKINGDIR_PATH + java.io.File.separator + job.getTmpDir() + fileName;
                }else{
                	// Case: Something is specified in the Target. 
                	target_path = new URI(job.getDataStaging().get(index).getTarget().getURI()).getPath();
                }
                
                

                // Replace the SCD_DISK or SHARED_DISK in case use it.
                target_path = configManager.diskPath(target_path, job.getTmpDir());
                
                // Creation of the target URI				
                String targetURI = "file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + 
                		target_path;
                
				boolean isDir = (fileName.endsWith("/")) ? true : false;
				
				if (!updating){
					if (isDir){
						// Case: Dir to be transferred
						logger.info(" "); 
						logger.info("Directory: " + dirName);
					    logger.debug("Creation Flag: RECURSIVE");
					}else{
						// Case:  file to be transferred
						logger.info(" ");
						logger.info("File: " + fileName);
					}	
					logger.info("Source -> " + sourceURI);
					logger.info("Target -> " + targetURI);		
				}
				
				try{
					long size = executeTransfer(sourceURI, targetURI,fileName, 
							isDir, job.getHostName(), logger);
					// Increment the size of data transfer in job accounting.
					if(accounting && (size > 0))
						DBController.incrementDataIn(job, size);
				}catch (Exception e){
					if(!updating){
						String errorMsg = "Failed staging "+fileName+" of job: " + job.getJobName();
						if (job.getJobStatus()!=JobInstance.Status.CANCELLED){
							if(accounting)
								DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);
						    job.setJobErrorMsg(errorMsg);
						    DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
						    throw new Exception(errorMsg, e);
						}
					}
				}				
			}			
		} catch (Exception e) {
			throw e;			
		} finally {
			session.removeContext(ftpContext);
		}	
	}	
	
	/**
	 * Implementation of the data staging out for COMPSs and Single Jobs.
	 * 
	 * @param
	 * 		- job: job instance
	 * 		- index: index of the list of data staging elements of the job.
	 * 		- updating: updating process flag.
	 * 		- logger: log file manager.
	 *
	 * @throws Exception: Generic staging out error.			 
	 */
	private void genericStageOut(JobInstance job, int index, boolean updating, 
			Logger logger) throws Exception {
		
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();
		
		// Avoid staging data out if the data staging element is labeled as
		// staging IN, and not have a target to do it.
		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null){
			String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if (dataStageDirection.equals("in"))
				return;
		}
		
		if (job.getDataStaging().get(index).getTarget() == null)
			return;
		
		String fileName = "";
		String dirName = "";
		
		// Create FTP session context.
		Context ftpContext = ContextFactory.createContext("ftp");
		String sourceURI = "";
		String targetURI = "";
		
		if(job.getDataStaging().get(index).getOtherAttributes().get(new QName("Syslog")) != null){
			// Retrieve the data staging information for the logs
			fileName = job.getDataStaging().get(index).getFileName();
			String fileExten = fileName.substring(fileName.length() - 4);
			fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
			String ftpUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);
			
			ftpContext.setAttribute("UserID", username);
			ftpContext.setAttribute("UserPass", password);
			session.addContext(ftpContext);
			
			// Log of the job will be in a temp dir.
	        sourceURI = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + configManager.TEMP_DIR +
	        				java.io.File.separator + fileName;
	        targetURI = ftpUri;		
	        
		}else{	

			if (job.getDataStaging().get(index).getTarget() == null)
				return;
			
			// Retrieve the data staging information for the expected files/directories.
			fileName = job.getDataStaging().get(index).getFileName();
			dirName = job.getDataStaging().get(index).getFileName();
			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
			String ftpUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);
			
			ftpContext.setAttribute("UserID", username);
			ftpContext.setAttribute("UserPass", password);
			session.addContext(ftpContext);
			
			String path = "";
			if (job.getDataStaging().get(index).getSource() != null){
				path = new URI(job.getDataStaging().get(index).getSource().getURI()).getPath();
				
				// Replace the SCD_DISK or SHARED_DISK in case use it
	            path = configManager.diskPath(path, job.getTmpDir());
			}else{
		        // Case: No source specified.
				path = configManager.WORKINGDIR_PATH + java.io.File.separator + 
						job.getTmpDir() + java.io.File.separator + fileName;
			}						
		
			// Creation of the Source and Target URI			
	        sourceURI = "file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + path;			        	         				
		    targetURI = ftpUri;	
		    
		    // Strip the last path segment from the target URI if it does not end with /.
		    if (!targetURI.endsWith("/"))
		    	targetURI = targetURI.substring(0, targetURI.lastIndexOf("/"));
		}		
		
		// Data staging.
		try {
			boolean isDir = (fileName.endsWith(java.io.File.separator)) ? true : false;
			
			if (!updating){
				if (isDir){
					// Case: Directory
					logger.info(" ");
					logger.info("Directory: " + dirName);
				    logger.debug("Creation Flag: RECURSIVE");
				}else{
					// Case: single file
					logger.info(" ");
					logger.info("File: " + fileName);
				}	
				logger.info("Source -> " + sourceURI);
				logger.info("Target -> " + targetURI);
			}
			
			try{
				long size = executeTransfer(sourceURI, targetURI,fileName, 
						isDir, job.getHostName(), logger);
				
				// Increment the size of data transfer in job accounting.
				if(accounting && (size > 0))
					DBController.incrementDataOut(job, size);
			}catch (Exception e){
				if(!updating){
					String errorMsg = "Failed staging "+fileName+" of job: " + job.getJobName();
					logger.debug(errorMsg, e);
					if (job.getJobStatus()!=JobInstance.Status.CANCELLED){
						if(accounting)
							DBController.accountJobStatus(job.getId(), JobInstance.Status.FAILED);
						job.setJobErrorMsg(errorMsg);
					    DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
					    job.setJobStatus(JobInstance.Status.FAILED, true);
					    DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
					}
				}
			
				
			}							
			
		} catch (Exception e) {
			throw e;			
		} finally {
			session.removeContext(ftpContext);
		}		
	}
	
	/**
	 * Deploys application package previously retrieved from its FTP repository
	 * to cloud VM, and decompress it.
	 *
	 * @param
	 * 		- IP: IP of the cloud VM.
	 * 		- home: path of the IaaS user home folder where the application package
	 * will be deployed
	 * 		- appPackage: is the URI of the application package in its repository.
	 * 		- username: username of the FTP repository.
	 * 		- password: password of the FTP repository.
	 * 		- logger: Log file manager.
	 * 
	 * @throws Exception: Error deploying application package
	 * 
	 */
	private void deployAppPackage(String IP, String home, String appPackage, String username, 
			String password, Logger logger) throws Exception {
					
		// Create source and target URI.
        String sourceURI = appPackage;
        String appName = null;
        
        StringTokenizer st = new StringTokenizer(sourceURI, java.io.File.separator);
		while (st.hasMoreElements()) {
			appName = st.nextToken();
        }

        String targetURI = "file://" + configManager.CLOUD_VM_USER + "@" + IP + home + 
        		java.io.File.separator + appName;
        
        logger.info("Deploying Application Package "+appName+" to "+IP+" machine.");
	    logger.info("Source URI -> " + sourceURI);
	    logger.info("Target URI -> " + targetURI);
		
		try {
			
			org.ogf.saga.file.File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), 
					Flags.OVERWRITE.getValue());
			
			file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
			
			file.close();			

			// Extract the package in the configuration APP_DEPLOY_PATH
			String command = "tar xzf " + shellQuote(configManager.APP_DEPLOY_PATH + 
					java.io.File.separator + appName) + " -C " +
					shellQuote(configManager.APP_DEPLOY_PATH + java.io.File.separator);			
			
			// Execute the command in the machine
			resBroker.executeTask(IP, configManager.CLOUD_VM_USER, command);

		} catch (Exception e) {
			logger.error(e);
			throw new Exception("Error deploying application package " + appName + 
					" to "+IP+" machine | Error -> " + e);
		}		
	}	
	
	/**
	 * Executes the file or directory transfer, and provides it size if
	 * accounting is active.
	 * 
	 * @param
	 * 		- sourceURI
	 * 		- targetURI
	 * 		- fileName
	 * 		- isDir flg
	 * 		- hostname: remote hostname where the files to be staged are located.
	 * 		- logger
	 * 
	 * @return
	 * 		- transferSize
	 * 
	 * @throws Exception: Error executing the file transfer.
	 */
	private long executeTransfer(String sourceURI, String targetURI, String fileName,
			boolean isDir, String hostname, Logger logger) throws Exception{
		long transferSize = -1;
		
		if (isDir) {	
			
			Directory dir = FileFactory.createDirectory(session, 
					URLFactory.createURL(sourceURI), 
					Flags.RECURSIVE.getValue());									
			
			try {
				// Target URI without trailing separators.
				String tURI = targetURI;
				while(tURI.endsWith(java.io.File.separator)) {
					tURI = tURI.substring(0, tURI.length() - 1);
				}			
			
				if (dir.exists(URLFactory.createURL(tURI + java.io.File.separator + fileName))) {
					logger.debug("Note: Directory exists on target, removing it.");
					Directory dir2 = FileFactory.createDirectory(session, 
							URLFactory.createURL(tURI + java.io.File.separator + fileName), 
							Flags.RECURSIVE.getValue());
					dir2.remove(Flags.RECURSIVE.getValue());
					dir2.close();
				
				}				
				//Recursive directory copy.
				dir.copy(URLFactory.createURL(tURI), Flags.RECURSIVE.getValue());			
			
				if (accounting){
					try{
						transferSize = (retrieveDirSize(hostname, 
							URLFactory.createURL(sourceURI).getPath())) / 1048576;
					}catch (Exception e){
						try{
							// The transfer is comming from other disk. Try to obtain the size of the dir 
							// in the target elements.
							transferSize = (retrieveDirSize(hostname, 
									URLFactory.createURL(tURI).getPath())) / 1048576;
						}catch (Exception e2){
							logger.warn("Cannot retrieve dir size, automatically set to 0");
							transferSize = 0;
						}
					}
				} else
					transferSize = 0;			
			
			} finally {
				dir.close();
			}
			
		} else {			
			org.ogf.saga.file.File file = FileFactory.createFile(session, URLFactory.createURL(sourceURI), 
					Flags.OVERWRITE.getValue());
							
			try {
				// Copying file.
				file.copy(URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
			
				if (accounting) 
					transferSize = file.getSize() / 1048576;
				else
					transferSize = 0;
			
			} finally {
				file.close();
			}
		}		
		return transferSize;
	}
	
	/**
	 * Retrieves the expected size of a directory.
	 * 
	 * @param
	 * 		- IP: host where the directory is located.
	 * 		- path: absolute path of the directory to obtain its size.
	 *  
	 * @return
	 * 		- long with the size of the directory in bytes.
	 * 
	 * @throws Exception
	 */
	private long retrieveDirSize(String IP, String path) throws Exception{
		
		long size = 0;
		// Connect with the host
		
		try{
			
			String command = "du -sb "+shellQuote(path)+" | awk '{print $1}'" ;
			SSHExecutor executor = new SSHExecutor();
			String line = executor.execCommand(IP,configManager.CLOUD_VM_USER, command);
			
			size = Long.parseLong(line);
		}catch (Exception e){
			size = 0;
			throw new Exception("Failed getting directory size. Error: " +
					e.getMessage());
		}	
		return size;
	}
	
	/**
	 * Quotes a value so that the remote shell takes it as a single literal argument.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
