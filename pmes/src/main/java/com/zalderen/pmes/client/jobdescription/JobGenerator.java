package com.zalderen.pmes.client.jobdescription;

import java.net.URL;

import javax.xml.namespace.QName;

import com.zalderen.pmes.types.bes.ApplicationType;
import com.zalderen.pmes.types.bes.CPUArchitectureType;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.ExactType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.JobDescriptionType;
import com.zalderen.pmes.types.bes.JobIdentificationType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.bes.OperatingSystemType;
import com.zalderen.pmes.types.bes.ProcessorArchitectureEnumeration;
import com.zalderen.pmes.types.bes.RangeValueType;
import com.zalderen.pmes.types.bes.ResourcesType;
import com.zalderen.pmes.types.bes.SourceTargetType;

/**
 * Builds the JSDL job definition of a submission, common part of the COMPSs and single job
 * generators. The job type tag goes in JobProject[0]. Storage credentials travel as the user
 * information of the URIs ("ftp://user:password@host/path"), and every data staging entry carries
 * its Direction ("in" or "out") and its Protocol (the URI scheme, which picks the data stager).
 */
abstract class JobGenerator {

	protected final JobIdentificationType jobIdentification = new JobIdentificationType();
	protected final ApplicationType application = new ApplicationType();
	protected final HPCProfileApplicationType hpcApplication = new HPCProfileApplicationType();
	protected final ResourcesType resources = new ResourcesType();
	private final JobDescriptionType jobDescription = new JobDescriptionType();
	private final JobDefinitionType jobDefinition = new JobDefinitionType();

	private URL logs;
	private String logsUser;
	private String logsPassword;

	protected JobGenerator(String jobTag) {
		jobIdentification.getJobProject().add(jobTag);
		CPUArchitectureType arch = new CPUArchitectureType();
		arch.setCPUArchitectureName(ProcessorArchitectureEnumeration.X_86_64);
		resources.setCPUArchitecture(arch);
	}

	/**
	 * The application package is staged in from a storage: its file name is the application name.
	 */
	public void createApplication(String fullPath, String user, String password) {
		String name = fullPath.substring(fullPath.lastIndexOf('/') + 1);
		application.setApplicationName(name);
		DataStagingType data = createDataStaging(name, "in", fullPath.substring(0, fullPath.indexOf(':')));
		data.setSource(uri(withCredentials(fullPath, user, password)));
	}

	/**
	 * The application is already on the VM image.
	 */
	public void createApplication(String name) {
		application.setApplicationName(name);
	}

	public void createJobIdentification(String jobName, String description) {
		jobIdentification.setJobName(jobName);
		jobIdentification.setDescription(description);
	}

	public void setExecutable(String executable) {
		hpcApplication.setExecutable(executable);
	}

	/**
	 * The VM image goes in the operating system description; the disk size is per VM.
	 */
	public void setVMInfo(String image, float diskSize) {
		OperatingSystemType os = new OperatingSystemType();
		os.setDescription(image);
		resources.setOperatingSystem(os);
		resources.setIndividualDiskSpace(exact(diskSize));
	}

	public void setVMCores(int cores) {
		resources.setIndividualCPUCount(exact(cores));
	}

	public void setVMMemory(float memory) {
		resources.setIndividualPhysicalMemory(exact(memory));
	}

	/**
	 * The wall-clock limit, in minutes, is the individual CPU time.
	 */
	public void setWallClockTime(int minutes) {
		resources.setIndividualCPUTime(exact(minutes));
	}

	public void createStageIn(String fileName, URL source, String target, String user, String password) {
		DataStagingType data = createDataStaging(fileName, "in", source.getProtocol());
		data.setSource(uri(withCredentials(source.toString(), user, password)));
		data.setTarget(uri(target));
	}

	/**
	 * An output to upload when the job ends; with update it is also uploaded while the job runs.
	 */
	public void createStageOut(String fileName, String source, URL target, String user, String password, boolean update) {
		stageOut(fileName, source, target, user, password, update);
	}

	/**
	 * An output packed as a .tar.gz before its upload.
	 */
	public void createZippedStageOut(String fileName, String source, URL target, String user, String password, boolean update) {
		stageOut(fileName, source, target, user, password, update).getOtherAttributes().put(new QName("Zipped"), "true");
	}

	public void createArgument(String argument) {
		hpcApplication.getArgument().add(argument);
	}

	/**
	 * The logs of the job are uploaded to this folder when the job ends.
	 */
	public void createLogs(URL logs, String user, String password) {
		this.logs = logs;
		this.logsUser = user;
		this.logsPassword = password;
	}

	/**
	 * Puts the parts together. The job's output and error files take the job name, and with a logs
	 * folder the job's log, output and error files are staged out to it.
	 */
	public void generateJobDescription() {
		hpcApplication.setOutput(jobIdentification.getJobName());
		hpcApplication.setError(jobIdentification.getJobName());
		application.getAny().add(new ObjectFactory().createHPCProfileApplication(hpcApplication));
		if (logs != null) {
			createLogStaging(jobIdentification.getJobName() + ".log", "Syslog");
			createLogStaging(jobIdentification.getJobName() + ".out", "Syslog");
			createLogStaging(jobIdentification.getJobName() + ".err", "Syslog");
			createOtherLogs();
		}
		jobDescription.setJobIdentification(jobIdentification);
		jobDescription.setApplication(application);
		jobDescription.setResources(resources);
		jobDefinition.setJobDescription(jobDescription);
	}

	public JobDefinitionType getJobDefinition() {
		return jobDefinition;
	}

	/**
	 * Staging entries of further log files, added after the job's own logs.
	 */
	protected void createOtherLogs() {
	}

	/**
	 * A log file staged out to the logs folder, marked with the given attribute (Syslog for the
	 * files in the service's temporary folder, Compsslog for those in the VM user's home).
	 */
	protected void createLogStaging(String fileName, String kind) {
		DataStagingType data = createDataStaging(fileName, "out", logs.getProtocol());
		data.setSource(uri(fileName));
		data.setTarget(uri(withCredentials(logs.toString(), logsUser, logsPassword)));
		data.getOtherAttributes().put(new QName(kind), "true");
	}

	private DataStagingType stageOut(String fileName, String source, URL target, String user, String password, boolean update) {
		DataStagingType data = createDataStaging(fileName, "out", target.getProtocol());
		data.setSource(uri(source));
		data.setTarget(uri(withCredentials(target.toString(), user, password)));
		data.getOtherAttributes().put(new QName("Update"), String.valueOf(update));
		return data;
	}

	private DataStagingType createDataStaging(String fileName, String direction, String protocol) {
		DataStagingType data = new DataStagingType();
		data.setFileName(fileName);
		data.getOtherAttributes().put(new QName("Direction"), direction);
		data.getOtherAttributes().put(new QName("Protocol"), protocol);
		jobDescription.getDataStaging().add(data);
		return data;
	}

	private static String withCredentials(String url, String user, String password) {
		if (user == null || user.isEmpty()) {
			return url;
		}
		int host = url.indexOf("://") + 3;
		return url.substring(0, host) + user + ":" + password + "@" + url.substring(host);
	}

	private static SourceTargetType uri(String uri) {
		SourceTargetType st = new SourceTargetType();
		st.setURI(uri);
		return st;
	}

	private static RangeValueType exact(double value) {
		ExactType exact = new ExactType();
		exact.setValue(value);
		RangeValueType range = new RangeValueType();
		range.getExact().add(exact);
		return range;
	}
}
