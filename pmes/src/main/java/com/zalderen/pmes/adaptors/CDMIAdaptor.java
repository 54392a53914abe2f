/*
 * Moves job data between cloud hosts and a remote storage service, and also checks storage
 * credentials and deploys application packages. Most transfers build a command line for a client
 * jar and run it over SSH on the job's host, where output containing the word "sucessfully" counts
 * as success. Log uploads instead call the ZalvaNex library in this JVM and check its numeric
 * response code. Every entry point first splits a reference URI into server URL, path, user and
 * password through parseReference plus the same tokenizing loop. The accounting field is set at
 * the start of each staging call and read by that call's failure handling.
 */
package com.zalderen.pmes.adaptors;

import zalvanex.ZalvaNex;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceBroker;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class CDMIAdaptor implements Adaptor {

	/**
	 * Shared singleton settings, read when the class loads; clientInstallPath, built from it,
	 * points at the client jar used in every SSH command line.
	 */
	private static ConfigManager configManager = ConfigManager.getConfigManager();
	private static String clientInstallPath = configManager.ADAPTORS_CLIENTS_INSTPATH + "/CDMI/ZalvaNex.jar";

	/**
	 * Recomputed at the start of each stage-in and stage-out call as the global ACCOUNTING flag
	 * AND the job's own flag, then read only if that call's transfer fails.
	 */
	private boolean accounting = false;

	/**
	 * Used by executeTransfer and checkStorageCredentials; deployAppPackage makes its own executor
	 * instead.
	 */
	private SSHExecutor executor;

	public CDMIAdaptor(ResourceBroker cloudBroker) {
		executor = new SSHExecutor();
	}

	public List<String> parseReference(String ref) throws MalformedURLException {
		URL source = new URL(ref);
		// The URI must carry user info, because a null getUserInfo() makes the substring calls
		// below throw NullPointerException.
		String uri = ref.replace(source.getUserInfo() + "@", "");
		String username = source.getUserInfo().substring(0, source.getUserInfo().indexOf(":"));
		// The user name stops at the first colon and the password is everything after it, so
		// "usr:p:w" gives the password "p:w". With no colon, indexOf returns -1 and substring
		// throws.
		String password = source.getUserInfo().substring(source.getUserInfo().indexOf(":") + 1);

		List<String> cdmiRef = new ArrayList<String>(3);
		cdmiRef.add(0, uri);
		cdmiRef.add(1, username);
		cdmiRef.add(2, password);

		return cdmiRef;
	}

	/**
	 * Tests the stored endpoint and user/password by running an upload ("-u") of a freshly created
	 * empty temp file on the configured host, and returns false on any failure rather than
	 * throwing.
	 */
	public boolean checkStorageCredentials(StorageElement target, Logger logger) {
		logger.info(" ");
		logger.info("Checking storage credentials...");
		String username = target.getUser();
		String password = target.getPassword();
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("checkStorage", ".tmp");
		} catch (Exception e) {
			logger.warn("WARNING: Cannot create tmpFile", e);
			logger.info(" ");
			return false;
		}
		String sourcePath = tmpFile.getAbsolutePath();
		String targetPath = "";
		String targetURI = target.getEndpoint();
		String flag = "-u";

		StringTokenizer st = new StringTokenizer(targetURI.substring(6), "/");
		String serverURL = "http://" + st.nextToken();
		while (st.hasMoreElements()) {
			targetPath = targetPath + "/" + st.nextToken();
		}
		logger.info("Source -> " + sourcePath);
		logger.info("Target -> " + targetPath);
		// Each argument goes through shellQuote, so spaces or quotes in a password or path stay a
		// single shell word.
		String command = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(serverURL) + " " + shellQuote(username) + " "
				+ shellQuote(password) + " " + shellQuote(sourcePath) + " " + shellQuote(targetPath);
		String line = "";
		try {
			line = executor.execCommand(configManager.BES_HOST, configManager.BES_USER, command);
			// Success is judged only by this word appearing in the command output, not by an exit
			// status.
			if (!line.contains("sucessfully")) {
				tmpFile.delete();
				logger.warn("WARNING: Invalid storage credentials");
				logger.info("");
				return false;
			}
		} catch (Exception e) {
			tmpFile.delete();
			logger.warn("WARNING: Invalid storage credentials", e);
			logger.info("");
			return false;
		}
		// The temp file is deleted on every return path after it was created: both failure
		// branches and this success path.
		tmpFile.delete();
		logger.info("Storage credentials.... OK");
		logger.info(" ");
		return true;
	}

	/**
	 * COMPSs and single jobs stage in the same way.
	 */
	public void dataStageInCOMPSsJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception {
		genericStageIn(job, index, updating, logger);
	}

	public void dataStageInSingleJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception {
		genericStageIn(job, index, updating, logger);
	}

	public void dataStageOutCOMPSsJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception {
		// Stage-out works in two ways. An entry tagged "Compsslog" uploads the bare file name,
		// relative to the job host, straight to the target. Any other entry goes through
		// genericStageOut.
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();

		// A "Direction" attribute of "in", or a missing target when the attribute is present,
		// makes this entry a no-op for stage-out.
		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null) {
			String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if ((job.getDataStaging().get(index).getTarget() == null) || dataStageDirection.equals("in")) return;
		}

		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Compsslog")) != null) {

			String fileName = job.getDataStaging().get(index).getFileName();
			String sourcePath = fileName;
			String targetPath = "";

			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
			String cdmiUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);
			// The scheme is stripped and the rest is tokenized in the same way as in
			// checkStorageCredentials.
			String targetURI = cdmiUri.substring(6, cdmiUri.length());
			StringTokenizer st = new StringTokenizer(targetURI, "/");
			String serverURL = "http://" + st.nextToken();
			while (st.hasMoreElements()) {
				targetPath = targetPath + "/" + st.nextToken();
			}
			String flag = "-u";
			if (!updating) {
				logger.info(" ");
				logger.info("File: " + fileName);
				logger.info("Source -> file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + sourcePath);
				logger.info("Target -> " + cdmiUri);
			}
			try {
				executeTransfer(sourcePath, targetPath, fileName, job.getHostName(), serverURL, flag, username, password);
			} catch (Exception e) {
				// Failures are reported only outside update runs and for jobs not already
				// cancelled. The job is then marked FAILED in memory and in the database, and the
				// error is not rethrown.
				if (!updating) {
					String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
					if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
						if (this.accounting) DBController.accountJobStatus(job.getId(), JobInstance.Status.FAILED);
						job.setJobErrorMsg(errorMsg);
						DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
						job.setJobStatus(JobInstance.Status.FAILED, true);
						DBController.updateObject(job.getId(), "status", JobInstance.Status.FAILED);
					}
				}
			}
		} else {
			genericStageOut(job, index, updating, logger);
		}
	}

	public void dataStageOutSingleJob(JobInstance job, int index, boolean updating, Logger logger) throws Exception {
		genericStageOut(job, index, updating, logger);
	}

	public void dataStageJMLog(JobInstance job, int index, Logger logger) throws Exception {
		String fileName = job.getDataStaging().get(index).getFileName();
		// The extension is taken as the last four characters: "jm.log" for job 42 becomes
		// "jm_42.log", read from TEMP_DIR. Names shorter than four characters throw.
		String fileExten = fileName.substring(fileName.length() - 4);
		fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
		String sourcePath = configManager.TEMP_DIR + "/" + fileName;

		List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
		String cdmiUri = ref.get(0);
		String username = ref.get(1);
		String password = ref.get(2);
		String targetURI = cdmiUri.substring(6, cdmiUri.length());
		StringTokenizer st = new StringTokenizer(targetURI, "/");
		String serverURL = "http://" + st.nextToken();
		String targetPath = "";
		while (st.hasMoreElements()) {
			targetPath = targetPath + "/" + st.nextToken();
		}
		logger.info("Source -> file://" + configManager.BES_USER + "@" + configManager.BES_HOST + sourcePath);
		logger.info("Target -> " + cdmiUri);
		// Uploads directly from this process rather than over SSH. The response code is the only
		// signal of success.
		ZalvaNex zalvaNex = new ZalvaNex(serverURL, username, password, false);
		int responseCode = zalvaNex.upload(sourcePath, targetPath);
		String code = String.valueOf(responseCode);
		String codeType = code.substring(0, 1);
		// Only response codes whose first digit is 4, 5 or 0 count as failure.
		if (codeType.equals("4") || codeType.equals("5") || codeType.equals("0")) {
			throw new Exception("Failed staging out job manager log " + fileName + " from job: " + job.getJobName());
		}
	}

	public void deployAppPackage(String IP, JobInstance job, int index, Logger logger) throws Exception {
		// Credentials and URI come from the entry's source reference, and the package is unpacked
		// under APP_DEPLOY_PATH on the given IP.
		List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
		String cdmiUri = ref.get(0);
		String username = ref.get(1);
		String password = ref.get(2);

		deployAppPackage(IP, username, password, cdmiUri, configManager.APP_DEPLOY_PATH, logger);
	}

	/**
	 * Downloads ("-g") one entry onto the job host. It returns early when the entry is marked
	 * "out" or has no source, and it deploys and unpacks the package instead when the file name
	 * equals the job's application name.
	 */
	private void genericStageIn(JobInstance job, int index, boolean updating, Logger logger) throws Exception {
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();

		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null) {
			String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if ((job.getDataStaging().get(index).getSource() == null) || dataStageDirection.equals("out")) return;
		}
		// Also covers entries with no "Direction" attribute, which the check above skips.
		if (job.getDataStaging().get(index).getSource() == null) return;

		String flag = "-g";
		String fileName = job.getDataStaging().get(index).getFileName();
		String dirName = job.getDataStaging().get(index).getFileName();
		List<String> ref = parseReference(job.getDataStaging().get(index).getSource().getURI());
		String cdmiUri = ref.get(0);
		String username = ref.get(1);
		String password = ref.get(2);
		if (job.getAppName().equals(dirName)) {
			deployAppPackage(job.getHostName(), username, password, cdmiUri, configManager.APP_DEPLOY_PATH, logger);
		} else {
			String sourceURI = cdmiUri.substring(6, cdmiUri.length());
			StringTokenizer st = new StringTokenizer(sourceURI, "/");
			String serverURL = "http://" + st.nextToken();
			String sourcePath = "";
			while (st.hasMoreElements()) {
				sourcePath = sourcePath + "/" + st.nextToken();
			}
			// A "/" anywhere in the file name marks a directory, and a trailing slash is then
			// added to the remote source path.
			if (job.getDataStaging().get(index).getFileName().contains("/")) {
				sourcePath = sourcePath + "/";
			}
			String targetPath = dirName;

			boolean isDir = job.getDataStaging().get(index).getFileName().contains("/");
			if (!updating) {
				if (isDir) {
					logger.info(" ");
					logger.info("Directory: " + dirName);
					logger.debug("Creation Flag: RECURSIVE");
				} else {
					logger.info(" ");
					logger.info("File: " + fileName);
				}
				logger.info("Source -> " + cdmiUri);
				logger.info("Target -> file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + targetPath);
			}
			try {
				executeTransfer(sourcePath, targetPath, fileName, job.getHostName(), serverURL, flag, username, password);
			} catch (Exception e) {
				// Unlike stage-out, a failure here is rethrown so the caller sees it, and
				// accounting records CANCELLED rather than FAILED. If the run is updating or the
				// job is already cancelled, the error is dropped.
				if (!updating) {
					String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
					if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
						if (this.accounting) DBController.accountJobStatus(job.getId(), JobInstance.Status.CANCELLED);
						job.setJobErrorMsg(errorMsg);
						DBController.updateText(job.getId(), "errormsg", job.getJobErrorMsg());
						throw new Exception(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Uploads ("-u") one entry from the job host or from local TEMP_DIR. An entry with the
	 * "Syslog" attribute is renamed with the job id and uploaded in-process; any other entry is
	 * copied from the job host over SSH.
	 */
	private void genericStageOut(JobInstance job, int index, boolean updating, Logger logger) throws Exception {
		accounting = configManager.ACCOUNTING && job.isAccountingEnabled();

		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction")) != null) {
			String dataStageDirection = job.getDataStaging().get(index).getOtherAttributes().get(new QName("Direction"));
			if ((job.getDataStaging().get(index).getTarget() == null) || dataStageDirection.equals("in")) return;
		}

		String flag = "-u";
		String fileName = job.getDataStaging().get(index).getFileName();
		if (job.getDataStaging().get(index).getOtherAttributes().get(new QName("Syslog")) != null) {
			String fileExten = fileName.substring(fileName.length() - 4);
			fileName = fileName.substring(0, fileName.length() - 4) + "_" + job.getId() + fileExten;
			String sourcePath = configManager.TEMP_DIR + "/" + fileName;
			String targetPath = "";

			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
			String cdmiUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);
			String targetURI = cdmiUri.substring(6, cdmiUri.length());
			StringTokenizer st = new StringTokenizer(targetURI, "/");
			String serverURL = "http://" + st.nextToken();
			while (st.hasMoreElements()) {
				targetPath = targetPath + "/" + st.nextToken();
			}
			// The source is the renamed file under TEMP_DIR, as in dataStageJMLog.
			ZalvaNex zalvaNex = new ZalvaNex(serverURL, username, password, false);
			int responseCode = zalvaNex.upload(sourcePath, targetPath);

			String code = String.valueOf(responseCode);
			String codeType = code.substring(0, 1);
			// For example, a code of 201 passes and a code of 404 throws. This failure propagates
			// instead of marking the job FAILED.
			if (codeType.equals("4") || codeType.equals("5") || codeType.equals("0")) {
				throw new Exception("Failed staging " + fileName + " from job: " + job.getJobName());
			}
		} else {
			// Needed because the earlier null-target check runs only when a "Direction" attribute
			// exists.
			if (job.getDataStaging().get(index).getTarget() == null) return;
			fileName = job.getDataStaging().get(index).getFileName();
			String dirName = job.getDataStaging().get(index).getFileName();
			String sourcePath = dirName;
			String targetPath = "";

			List<String> ref = parseReference(job.getDataStaging().get(index).getTarget().getURI());
			String cdmiUri = ref.get(0);
			String username = ref.get(1);
			String password = ref.get(2);
			String targetURI = cdmiUri.substring(6, cdmiUri.length());
			StringTokenizer st = new StringTokenizer(targetURI, "/");
			String serverURL = "http://" + st.nextToken();
			while (st.hasMoreElements()) {
				targetPath = targetPath + "/" + st.nextToken();
			}
			// For a directory entry the remote target gets a trailing slash, which mirrors the
			// source-side slash in genericStageIn.
			if (job.getDataStaging().get(index).getFileName().contains("/")) {
				targetPath = targetPath + "/";
			}
			boolean isDir = job.getDataStaging().get(index).getFileName().contains("/");
			if (!updating) {
				if (isDir) {
					logger.info(" ");
					logger.info("Directory: " + dirName);
					logger.debug("Creation Flag: RECURSIVE");
				} else {
					logger.info(" ");
					logger.info("File: " + fileName);
				}
				logger.info("Source -> file://" + configManager.CLOUD_VM_USER + "@" + job.getHostName() + sourcePath);
				logger.info("Target -> " + cdmiUri);
			}
			try {
				executeTransfer(sourcePath, targetPath, fileName, job.getHostName(), serverURL, flag, username, password);
			} catch (Exception e) {
				if (!updating) {
					String errorMsg = "Failed staging " + fileName + " of job: " + job.getJobName();
					if (job.getJobStatus() != JobInstance.Status.CANCELLED) {
						if (this.accounting) DBController.accountJobStatus(job.getId(), JobInstance.Status.FAILED);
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
	 * Downloads the package at appPackage to home/<last path segment> on the IP as CLOUD_VM_USER,
	 * then unpacks it with tar into APP_DEPLOY_PATH. Any failure, including the missing success
	 * word, is rethrown with the IP and package name in the message.
	 */
	private void deployAppPackage(String IP, String username, String password, String appPackage, String home, Logger logger) throws Exception {
		boolean debug = logger.isDebugEnabled();

		String flag = "-g";
		String serverURL = null;
		String sourcePath = "";
		String appName = null;
		String sourceURI = appPackage.substring(6, appPackage.length());
		StringTokenizer st = new StringTokenizer(sourceURI, "/");
		serverURL = "http://" + st.nextToken();
		while (st.hasMoreElements()) {
			String t = st.nextToken();
			sourcePath = sourcePath + "/" + t;
			appName = t;
		}
		String targetPath = home + "/" + appName;
		logger.info("Deploying Application Package " + appName + " to " + IP + " machine.");
		if (debug) {
			logger.debug("Source URI -> " + appPackage);
			logger.debug("Target URI -> file://" + configManager.CLOUD_VM_USER + "@" + IP + targetPath);
		}
		try {
			String command = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(serverURL) + " " + shellQuote(username) + " "
					+ shellQuote(password) + " " + shellQuote(sourcePath) + " " + shellQuote(targetPath);
			SSHExecutor executor = new SSHExecutor();
			String line = executor.execCommand(IP, configManager.CLOUD_VM_USER, command);
			if (!line.contains("sucessfully")) throw new Exception("Error deploying application package " + appName + " to "
					+ IP + " machine");
			// Unzip package
			command = "tar xzf " + shellQuote(configManager.APP_DEPLOY_PATH + "/" + appName) + " -C " + configManager.APP_DEPLOY_PATH + "/";
			// The tar output is not checked, so only an exception from the executor fails this
			// step.
			line = executor.execCommand(IP, configManager.CLOUD_VM_USER, command);

		} catch (Exception e) {
			throw new Exception("Error deploying application package " + appName + " to " + IP
					+ " machine with error: " + e.getMessage());
		}
	}

	/**
	 * Runs the client jar on the given host as CLOUD_VM_USER. The flag sets the direction: "-u"
	 * sends sourcePath to targetPath on the server and "-g" fetches it.
	 */
	private void executeTransfer(String sourcePath, String targetPath, String fileName, String hostname, String serverURL, String flag,
			String username, String password) throws Exception {
		String command = "java -jar " + clientInstallPath + " " + flag + " " + shellQuote(serverURL) + " " + shellQuote(username) + " "
				+ shellQuote(password) + " " + shellQuote(sourcePath) + " " + shellQuote(targetPath);
		String line = "";

		line = executor.execCommand(hostname, configManager.CLOUD_VM_USER, command);
		// The client output is put into the exception message, so callers' logs show why the
		// transfer failed.
		if (!line.contains("sucessfully")) throw new Exception("Failed staging " + fileName + " | Error: " + line);
	}

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
	 * rebuilds it: it's becomes 'it'\''s'. A null argument becomes the literal word null.
	 */
	private static String shellQuote(String arg) {
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

}
