/*
 * Copies job data to and from a gcubestorage store by running a storage client jar (`java -jar ...
 * -cp source target`), either over SSH on a remote host or as a local process. Stage-in and
 * stage-out for both job kinds go through genericStageIn and genericStageOut, which read the job's
 * data-staging entry at the given index. That entry's Direction, Compsslog and Syslog attributes
 * pick whether a transfer runs and which path it takes. Remote copies go through executeTransfer
 * and the one shared SSHExecutor, while log files kept under TEMP_DIR go through
 * executeLocalTransfer. On a failed transfer, some paths record the error and status on the job
 * and in the database, and others throw.
 */
package com.zalderen.pmes.adaptors;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.util.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class GStorageAdaptor implements Adaptor  {
	
     private static ConfigManager configManager = ConfigManager.getConfigManager();
     /**
      * Fixed once, when the class loads, from the configured clients install path; every copy
      * command in this class runs this jar.
      */
     private static String clientInstallPath = configManager.ADAPTORS_CLIENTS_INSTPATH+"/GCUBE/storageclient.jar";
     /**
      * Shared by all calls on this instance: each stage method first recomputes it from the global
      * ACCOUNTING flag and the job's own setting, and later reads it only in its own failure
      * branch.
      */
     private boolean accounting = false;
     /**
      * Used for every remote transfer made through executeTransfer and for the credential check;
      * deployAppPackage uses its own executor instead.
      */
     private SSHExecutor executor;
    
    public GStorageAdaptor(ResourceBroker cloudBroker) {
		executor = new SSHExecutor();
    }

    /** References are not parsed for the gcubestorage protocol.
     *
     * @param url 
     * @return  An empty list.
     * @throws java.net.MalformedURLException
     */
    @Override
    public List<String> parseReference(String url) throws MalformedURLException {
        // Always empty; the capacity of 3 has no effect on the result.
        return new ArrayList<String>(3);
    }
    

	/**
	 * Checks if the file can be created into specified storage system. 
	 */
    @Override
    public boolean checkStorageCredentials(StorageElement target, Logger logger) {

    	logger.info(" ");
    	logger.info("Checking storage credentials...");
    	// Stays null until createTempFile succeeds; the first catch returns before any use, so
    	// later code can rely on it.
    	File tmpFile = null;
    	
        try {
        	// Create a local temp file
			tmpFile = File.createTempFile("checkStorage", ".tmp");
		} catch (Exception e) {
			logger.warn("WARNING: Cannot create tmpFile", e);
			logger.info(" ");
			return false;
		}
		
		// Get path and URI of source and target
    	String sourceURI = tmpFile.getAbsolutePath();
    	// The endpoint is passed to the client unchanged as the copy target, so a successful copy
    	// of the empty temp file counts as valid credentials.
    	String targetURI = target.getEndpoint();
    	
    	logger.info("Source -> " + sourceURI);
    	logger.info("Target -> " + targetURI);
    	
    	try {
			// Try copying the file to the target storage
    		String flag = "-cp"; // copy
	    	// Both paths are single-quoted, so spaces or quotes in them reach the client as one
	    	// argument each.
	    	String command = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(sourceURI) + " " + shellQuote(targetURI);
            // Any exception from the SSH command, such as a non-zero client exit surfaced by the
            // executor, sends control to the catch and makes the check fail.
            executor.execCommand(configManager.BES_HOST, configManager.CLOUD_VM_USER, command);
		} catch (Exception e) {
			// The temp file is removed on both the failure and the success path, so no check
			// leaves a local file behind.
			tmpFile.delete();
			logger.warn("WARNING: Invalid storage credentials", e);
	    	logger.info("");
			return false;
		}
    	
    	tmpFile.delete();
    	
    	logger.info("Storage credentials.... OK");
    	logger.info(" ");
    	return true;
    }
    
    @Override
    	public void dataStageInCOMPSsJob (JobInstance job, int index, boolean internal, Logger logger) throws Exception {

	    // COMPSs and single jobs share one stage-in path; the two methods differ only in which
	    // interface method the caller uses.
	    genericStageIn(job, index, internal, logger);
	}
    
    @Override
    public void dataStageInSingleJob (JobInstance job, int index, boolean internal, Logger logger) throws Exception {

	    genericStageIn(job, index, internal, logger);
	}

    @Override
    public void dataStageOutCOMPSsJob(JobInstance job, int index, boolean internal, Logger logger) throws Exception {
    	
        // Check if the job accounting is enabled
        accounting = (configManager.ACCOUNTING && job.isAccountingEnabled());
		
    	// A Direction of "in", or a missing target, means this entry has nothing to stage out.
    	// Without a Direction attribute the checks below still run.
    	if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null) {
			String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if (job.getDataStaging().get(index).getTarget() == null || dataStageDirection.equals("in")) {
				return;
			}
    	}
		
    	// Entries marked Compsslog are copied from the job host without calling genericStageOut.
    	// Unlike the generic path, this branch has no separate null-target check and no directory
    	// logging.
    	if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Compsslog")) != null) {
        	// Get path and URI of source and target
        	String fileName = job.getDataStaging().get(index).getFileName();
           	// The source is the bare file name, so it is resolved on the job host relative to the
           	// directory the SSH command runs in.
           	String sourceURI = fileName;
           	String targetURI = job.getDataStaging().get(index).getTarget().getURI();
        	
        	if (!internal){
    	    	logger.info(" ");
    	    	logger.info("File: " + fileName);
    	    	logger.info("Source -> " + sourceURI);
				logger.info("Target -> " + targetURI);
			}
        	
        	// A failure here is never rethrown. When internal is true it is ignored entirely;
        	// otherwise the job is marked failed below, unless it was already cancelled.
        	try {
				// Transfer file through command line
	        	executeTransfer(sourceURI, targetURI, (job.getHostName()));
			} catch (Exception e) {
				if (!internal){
				String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
				// If the job was explicitly cancelled, do not set to FAILED
	            if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
	            	// Account the job as failed
	                if (accounting)
			    		DBController.accountJobStatus(job.getId(), JobInstance.Status.FAILED);
	        		// The error text is kept on the job object and also written to the job's
	        		// "errormsg" column, so both views agree.
	        		job.setJobErrorMsg(errorMsg);
	        		DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
		            // Status is updated in memory first and then persisted. Accounting, when
		            // enabled, records FAILED just before.
		            job.setJobStatus(JobInstance.Status.FAILED, true);
		            DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
	            }
				}
          	}

    	} else {
        	// Every other entry, including one with no Direction attribute, takes the generic
        	// stage-out path.
        	genericStageOut (job, index, internal, logger);
		}	
    }

    @Override
    public void dataStageOutSingleJob(JobInstance job, int index, boolean internal, Logger logger) throws Exception {
    	
    	// Single jobs skip the Compsslog check and always use the generic path.
    	genericStageOut (job, index, internal, logger);
    }
    
    @Override
    public void dataStageJMLog(JobInstance job, int index, Logger logger) throws Exception {
    	
    	// Get path of source and URI of target
       	String fileName = job.getDataStaging().get(index).getFileName();
       	// Takes the last four characters as the extension, so the name must be at least four
       	// characters long; a shorter name throws StringIndexOutOfBoundsException.
       	String fileExten = fileName.substring((fileName.length()-4));
       	// Example: "log.txt" for job 42 gives ".txt" and "log", so the name becomes "log_42.txt".
       	fileName = fileName.substring(0 , (fileName.length()-4)) + "_" + job.getId() + fileExten;
       	// Reads from this service's own temp directory, not from the job host, which is why the
       	// local transfer is used below.
       	String sourceURI = configManager.TEMP_DIR+"/"+fileName;
       	String targetURI = job.getDataStaging().get(index).getTarget().getURI();
    	
    	logger.info("Source -> file://"+configManager.BES_USER+"@"+configManager.BES_HOST+sourceURI);
    	logger.info("Target -> " + targetURI);
    	
    	try {
			// Transfer file through command line
    	    executeLocalTransfer(sourceURI, targetURI);
		} catch (Exception e) {
			// The client's last error line is folded into the message, and the exception is always
			// rethrown to the caller.
			throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName()+" | Error: " + e.getMessage());	
    	}
    }
    
	@Override
	public void deployAppPackage(String IP, JobInstance job, int index, Logger logger) throws Exception {
    	boolean debug = logger.isDebugEnabled();
		String appName = null;
		String flag = "-cp";
		String command_transfer = "";
		String command_tar = "";
		String sourceURI = job.getDataStaging().get(index).getSource().getURI();
		String targetURI = "";
		// Keeps the last non-empty path segment as the package name. Example:
		// ".../apps/app.tar.gz" gives "app.tar.gz". A URI with no segment between slashes leaves
		// appName null.
		StringTokenizer st = new StringTokenizer(sourceURI, "/");
		while(st.hasMoreElements()) {
			appName = st.nextToken();
		}
		// Used only in the debug log; the commands below rebuild the same path themselves.
		targetURI += configManager.APP_DEPLOY_PATH+"/"+appName;
		logger.info("Deploying Application Package "+appName+" to "+IP+" machine.");
		if (debug) logger.debug("Source URI -> "+sourceURI);
		if (debug) logger.debug("Target URI -> file://"+configManager.CLOUD_VM_USER+"@"+IP+targetURI);
		// The copy must finish before tar runs, because tar unpacks the file the copy placed under
		// APP_DEPLOY_PATH. The "z" flag expects a gzip-compressed tar.
		try{
			// Transfer Application Package
			command_transfer = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(sourceURI) + " " + configManager.APP_DEPLOY_PATH + "/" + shellQuote(appName);
			// Unpack folder
			command_tar = "tar xzf " + configManager.APP_DEPLOY_PATH +"/"+shellQuote(appName) + " -C " + configManager.APP_DEPLOY_PATH+"/";
			// A fresh executor, separate from the shared field, runs both commands on the given
			// IP.
			SSHExecutor executor = new SSHExecutor();
			executor.execCommand(IP, configManager.CLOUD_VM_USER, command_transfer);
			executor.execCommand(IP, configManager.CLOUD_VM_USER, command_tar);
		}
		catch (Exception e){
			// Any failure of either step is rethrown with the package name and host, so the caller
			// cannot tell the copy and the unpack apart.
			throw new Exception("Error deploying application package "+appName+" to "+IP+" machine with error: "+e.getMessage());
		}
  
	}

	/**
	 * Shared by both stage-in entry points; it either deploys the job's application package or
	 * copies one input onto the job host.
	 */
	private void genericStageIn(JobInstance job, int index, boolean internal, Logger logger) throws Exception {

	    // Check if the job accounting is enabled
	    accounting = (configManager.ACCOUNTING && job.isAccountingEnabled());
		
       	// A Direction of "out", or a missing source, skips the entry.
       	if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null) {
    		String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if (job.getDataStaging().get(index).getSource() == null || dataStageDirection.equals("out")) {
				return;
			}
		}
		// Covers entries without a Direction attribute, which the check above does not reach.
		if (job.getDataStaging().get(index).getSource() == null) {
			return;
		}
    	
		// Get path of source and URI of target
		String fileName = job.getDataStaging().get(index).getFileName();
		// Holds the same value as fileName; it serves as both the log label and the remote target
		// path.
		String dirName = job.getDataStaging().get(index).getFileName();
    	String sourceURI = job.getDataStaging().get(index).getSource().getURI();
    	String targetURI = dirName;

    	// An entry whose file name equals the job's application name is treated as the package to
    	// deploy and unpack, not as plain input.
    	if (job.getAppName().equals(dirName)) {
    		deployAppPackage(job.getHostName(), job, index, logger);
    	}
    	else {
	    	// Any "/" in the name marks it as a directory; this changes only what is logged, not
	    	// the copy command.
	    	boolean isDir = (((job.getDataStaging().get(index).getFileName().contains("/"))) ? true : false);
	    	
	    	if (!internal){
		    	if (isDir){
		    	    	logger.info(" ");
		    			logger.info("Directory: " + dirName);
		    			logger.debug("Creation Flag: RECURSIVE");
		    	}
		    	else{
		    	    	logger.info(" ");
		    			logger.info("File: " + fileName);
		    	}
	    		logger.info("Source -> " + sourceURI);
				logger.info("Target -> " + targetURI);
			}

	    	try {
				// Transfer file through command line
	    		executeTransfer(sourceURI, targetURI, (job.getHostName()));
			} catch (Exception e) {
				// Failures are swallowed when internal is true or the job is already cancelled,
				// and the method then returns normally.
				if (!internal){
	    		String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
				// If the job was explicitly cancelled, do not report the failure
			    if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
			    	// Account the job as cancelled
				    if (accounting)
				    	DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);
	        		job.setJobErrorMsg(errorMsg);
	        		DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
		            // Unlike stage-out, this path does not set the status itself; it throws so the
		            // caller decides what happens to the job.
		            throw new Exception(errorMsg);
			    }
				}
          	}
    	}
    }

	/**
	 * Shared stage-out path, for single jobs and for COMPSs entries not marked Compsslog.
	 */
	private void genericStageOut (JobInstance job, int index, boolean internal, Logger logger) throws Exception{
    	
        // Check if the job accounting is enabled
        accounting = (configManager.ACCOUNTING && job.isAccountingEnabled());
	
    	if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null) {
    		String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if (job.getDataStaging().get(index).getTarget() == null || dataStageDirection.equals("in")) {
				return;
			}
    	}
    					
    	String fileName = job.getDataStaging().get(index).getFileName();
    	// Syslog entries are copied from the local TEMP_DIR with the job id added to the name, as
    	// in dataStageJMLog.
    	if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Syslog")) != null) {
    		String fileExten = fileName.substring((fileName.length()-4));
           	fileName = fileName.substring(0 , (fileName.length()-4)) + "_" + job.getId() + fileExten;
           	String sourceURI = configManager.TEMP_DIR+"/"+fileName;
           	String targetURI = job.getDataStaging().get(index).getTarget().getURI();
	    	try {
				// Transfer file through command line
	    		executeLocalTransfer (sourceURI, targetURI);
			} catch (Exception e) {
				// On this path a failure is always rethrown, whatever the value of internal.
				throw new Exception("Failed staging " + fileName + " of job: " + job.getJobName()+" | Error: " + e.getMessage());	
	    	}
    	}else {    		
        	// Check if the stage info are defined before ask for target
    		if (job.getDataStaging().get(index).getTarget() == null) {
    			// Needed because entries without a Direction attribute skip the target check
    			// above.
    			return;
    		}

        	// Get path and URI of source and target
    		String dirName = job.getDataStaging().get(index).getFileName();
        	// A relative path on the job host; the log line below shows it as a file URI on that
        	// host.
        	String sourceURI = dirName;
        	String targetURI = job.getDataStaging().get(index).getTarget().getURI();
	    	boolean isDir = (((job.getDataStaging().get(index).getFileName().contains("/"))) ? true : false);
        	
	    	if (!internal){
		    	if (isDir){
		    	    	logger.info(" ");
		    			logger.info("Directory: " + dirName);
		    			logger.debug("Creation Flag: RECURSIVE");

		    	}
		    	else{
		    	    	logger.info(" ");
		    			logger.info("File: " + fileName);
		    	}
	    	
	    		logger.info("Source -> file://"+configManager.CLOUD_VM_USER+"@"+job.getHostName()+sourceURI);
	    		logger.info("Target -> " + targetURI);
	    	}
	    	
	    	try {
				// Transfer file through command line
	    		executeTransfer(sourceURI, targetURI, (job.getHostName()));
			} catch (Exception e) {
				// As in the Compsslog branch, failures are never rethrown: they are ignored when
				// internal is true, and otherwise mark a non-cancelled job FAILED in memory and in
				// the database.
				if (!internal){
		    		String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
		    		// If the job was explicitly cancelled, do not set to FAILED
		            if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
		            	// Account the job as failed
		                if (accounting)
				    		DBController.accountJobStatus(job.getId(), JobInstance.Status.FAILED);
		        		job.setJobErrorMsg(errorMsg);
		        		DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
			            job.setJobStatus(JobInstance.Status.FAILED, true);
			            DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
		            }
				}
	      	}
    	}
    }
    
	/**
	 * Runs the client on the given host over SSH as the cloud VM user, so the source path is
	 * resolved on that host.
	 */
	private void executeTransfer(String sourceURI, String targetURI, String hostname) throws Exception {
		
		String flag = "-cp";
    	
	    // Transfer file through command line
    	String command = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(sourceURI) + " " + shellQuote(targetURI);
        executor.execCommand(hostname, configManager.CLOUD_VM_USER, command);
    }

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so a POSIX shell
	 * reads it back unchanged. Example: it's becomes 'it'\''s'. A null value becomes 'null'.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	private void executeLocalTransfer(String sourceURI, String targetURI) throws Exception {
		
		// Runs the client on this machine; the command string is split on single spaces, so a URI
		// that contains a space is passed as separate arguments.
		Process proc;
		String flag = "-cp";
		
	    String command = "java -jar " + clientInstallPath + " " + flag + " " + sourceURI + " " + targetURI;
		
		// The output is discarded and the errors read while the client runs, so that no pipe fills up
		proc = new ProcessBuilder(command.split(" ")).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Standard output is discarded and stderr is read through to the end before waitFor, so a
		// full pipe cannot block the client.
		InputStream err = proc.getErrorStream();
        BufferedReader stderr = new BufferedReader (new InputStreamReader(err));
        String line;
        String lastLine = null;
        // Each error line is echoed to standard output, and only the last one is kept for the
        // exception message.
        while ( (line = stderr.readLine()) != null){
            System.out.println(line);
            lastLine = line;
        }
        stderr.close();
		// The process has closed stderr by now; waitFor returns its exit code.
		int exit = proc.waitFor();
		if (exit != 0){
			// On a non-zero exit with no stderr output, the exception message is null.
			throw new Exception(lastLine);
		}
	}

}
