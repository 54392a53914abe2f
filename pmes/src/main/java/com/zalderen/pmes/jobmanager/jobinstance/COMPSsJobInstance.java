/*
 * Represents one COMPSs job built from a JSDL job definition. The constructor validates file
 * names, reads the resource request, builds a SAGA job description that launches runcompssext, and
 * asks the ResourceManager to pick instance types. It then writes the COMPSs project and resources
 * XML files into TEMP_DIR and logs a summary to both the shared JobManager logger and a per-job
 * logger. The order of these steps matters: the per-job logger must exist before the first status
 * change, and computeJobNeeds must run before genProjectFile, which reads the chosen worker
 * instance type. After construction, most members are accessors for state that other components
 * update while the job runs: status, dates, timings, monitor data, price and error text.
 */
package com.zalderen.pmes.jobmanager.jobinstance;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.loggers.JobLogger;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.ExactType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.RangeType;
import com.zalderen.pmes.types.connectors.InstanceType;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.PropertyType;
import com.zalderen.pmes.util.config.ProviderType;
import com.zalderen.pmes.util.config.ServiceType;

import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;
import integratedtoolkit.types.project.jaxb.CloudProviderType;
import integratedtoolkit.types.project.jaxb.CloudType;
import integratedtoolkit.types.project.jaxb.ImageListType;
import integratedtoolkit.types.project.jaxb.ImageType;
import integratedtoolkit.types.project.jaxb.InstancesListTypes;
import integratedtoolkit.types.project.jaxb.ObjectFactory;
import integratedtoolkit.types.project.jaxb.PackageType;
import integratedtoolkit.types.project.jaxb.ProjectType;
import integratedtoolkit.types.project.jaxb.ResourceType;
import integratedtoolkit.types.project.jaxb.WorkerType;
import integratedtoolkit.types.resources.jaxb.CapabilitiesType;
import integratedtoolkit.types.resources.jaxb.DiskType;
import integratedtoolkit.types.resources.jaxb.InstanceTypesList;
import integratedtoolkit.types.resources.jaxb.MemoryType;
import integratedtoolkit.types.resources.jaxb.ProcessorType;
import integratedtoolkit.types.resources.jaxb.ResourceListType;
import integratedtoolkit.types.resources.jaxb.SharedDiskListType;
import integratedtoolkit.types.resources.jaxb.StorageElementType;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.job.JobFactory;

/**
 * Holds everything about one submitted job, from the parsed JSDL to the generated COMPSs
 * configuration paths. Most fields are set once in the constructor, and the rest are set by
 * callers through the setters.
 */
public class COMPSsJobInstance implements JobInstance {

	// Logger
	private static final Logger JMlogger = Logger
			.getLogger("pmes.JobManager");

	/**
	 * Singleton source of every directory, cloud and limit setting read by this class.
	 */
	private ConfigManager configManager = ConfigManager.getConfigManager();
	/**
	 * Stays null until the constructor creates the JobLogger. setJobStatus writes to it, so no
	 * status change may happen before that point.
	 */
	private Logger logger = null;

	/**
	 * JSDL job name plus "_" and the id. For example, "sim" with id "42" gives "sim_42".
	 * cleanJobLogs uses this name for the log file names.
	 */
	private String jobName;
	private String jobType;
	private String appDescription;
	private String appName;
	private JobDescription jobDescription;
	private Status jobStatus;
	private COMPSsStateType monitor = null;
	/**
	 * Empty rather than null, so callers can concatenate or print it before any error is recorded.
	 */
	private String jobErrorMsg = "";
	private String hostName = null;
	private String Id;
	private List<DataStagingType> dataStaging = null;
	private String executable;
	private String workingDir;
	private String userName;
	private String project;
	private String resources;
	/**
	 * Per-job folder name "tmp<Id>/", the same "tmp" + Id pattern that prepareJob substitutes into
	 * SHAREDPOINT arguments.
	 */
	private String tmpShareDiskDir;
	private JobDefinitionType jsdl;
	/**
	 * Raw timestamps set by callers. calcElapsedTime turns their difference into elapsedTime by
	 * dividing by 1000.
	 */
	private long startTime = 0l;
	private Date submitDate = null;
	private Date startingDate = null;
	private Date finishDate = null;
	private long finishTime = 0l;
	private long elapsedTime = 0l;
	/**
	 * Taken from the lower and upper bound of the JSDL TotalCPUCount range, which this class
	 * treats as a VM count.
	 */
	private Integer minNumOfVMs = 0;
	private Integer maxNumOfVMs = 0;
	/**
	 * Disk, memory, cores and image start as the JSDL request. computeJobNeeds then overwrites
	 * disk, memory and cores with the specs of the instance type actually chosen.
	 */
	private Float diskSize;
	private Float VMMemory;
	private Integer VMCores;
	private String VMCPUArch;
	private String VMImage;
	/**
	 * Instance types for master and workers, plus aggregate cores and memory. computeJobNeeds
	 * fills it, and it is null before that.
	 */
	private JobNeeds jobNeeds;
	private Float price = 0f;

	/**
	 * Default wallclock limit in minutes, read from configuration. parseInt throws
	 * NumberFormatException during construction if the setting is not an integer.
	 */
	private Integer wallClockLimit = Integer
			.parseInt(configManager.JOB_MAXWALLCLOCKLIMIT);
	/**
	 * Flag raised by callers when the job runs past wallClockLimit.
	 */
	private boolean wallClockLimitReached = false;
	/**
	 * Accounting is on by default. Only disableAccounting turns it off, and nothing turns it back
	 * on.
	 */
	private boolean accounting = true;

	
	/**
	 * Builds the job in a fixed order: validate names, copy JSDL values, create the job logger,
	 * prepare the SAGA description, set PENDING, compute needs, then write the COMPSs files. A
	 * failure in description preparation or needs computation becomes an IllegalArgumentException,
	 * so a half-built instance is never returned.
	 */
	public COMPSsJobInstance(String ID, String user, JobDefinitionType jsdl) {	
		
		// The first application extension element must be a JAXBElement wrapping an
		// HPCProfileApplicationType. Anything else fails here with a ClassCastException.
		HPCProfileApplicationType appProfile = (HPCProfileApplicationType) ((JAXBElement) jsdl.getJobDescription().getApplication().getAny().get(0)).getValue();
		// Rejects job and application names that escape upward with "..", because both later
		// become parts of file paths.
		checkRelativeName(jsdl.getJobDescription().getJobIdentification().getJobName());
		checkRelativeName(jsdl.getJobDescription().getApplication().getApplicationName());
		this.Id = ID;
		setSubmitDate(Calendar.getInstance().getTime());
		setJsdl(jsdl);		
		this.jobName = jsdl.getJobDescription().getJobIdentification().getJobName() + "_" + this.Id;
		// Only the first JobProject entry is used as the job type. An empty list fails with
		// IndexOutOfBoundsException.
		this.jobType = jsdl.getJobDescription().getJobIdentification().getJobProject().get(0);
		this.appDescription = jsdl.getJobDescription().getJobIdentification().getDescription();
		this.appName =  jsdl.getJobDescription().getApplication().getApplicationName();
		this.dataStaging = jsdl.getJobDescription().getDataStaging();
		this.executable = appProfile.getExecutable();
		this.workingDir = configManager.COMPSs_WDIR;
		this.userName = user;
		this.tmpShareDiskDir = "tmp" + this.Id + "/";	
		// JSDL bounds are doubles, and the int cast truncates them. For example, a range of 1.0 to
		// 4.9 yields min 1 and max 4.
		this.minNumOfVMs = new Integer((int) jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getLowerBound().getValue());
		this.maxNumOfVMs = new Integer((int) jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getUpperBound().getValue());
		// Only the first Exact value of each individual resource element is read. Further values
		// are ignored.
		this.setVMCores(new Integer((int) jsdl.getJobDescription().getResources().getIndividualCPUCount().getExact().get(0).getValue()));
		this.setVMCPUArch(jsdl.getJobDescription().getResources().getCPUArchitecture().getCPUArchitectureName().value());
		this.setVMMemory(new Float(jsdl.getJobDescription().getResources().getIndividualPhysicalMemory().getExact().get(0).getValue()));
		this.diskSize = new Float(jsdl.getJobDescription().getResources().getIndividualDiskSpace().getExact().get(0).getValue());
		this.VMImage = jsdl.getJobDescription().getResources().getOperatingSystem().getDescription();
		
		// A requested CPU time replaces the default only when it does not exceed the configured
		// maximum. With a maximum of 120, a request of 60 gives 60, while a request of 300 keeps
		// 120.
		if (jsdl.getJobDescription().getResources().getIndividualCPUTime() != null && 
				jsdl.getJobDescription().getResources().getIndividualCPUTime().getExact().get(0).getValue() <= Integer.parseInt(configManager.JOB_MAXWALLCLOCKLIMIT)) {
			this.wallClockLimit = (int)jsdl.getJobDescription().getResources().getIndividualCPUTime().getExact().get(0).getValue();
		}

		// The per-job log file lives in TEMP_DIR under the job name and uses the JobDispatcher
		// logger's level.
		JobLogger jobLogger = new JobLogger(
				getJobName(), configManager.TEMP_DIR + "/",
				Logger.getLogger("pmes.JobManager.JobDispatcher").getLevel().toString());
		logger = jobLogger.getJobLogger();

		// Preparing job description
		try {
			// prepareJob returns a list but always builds exactly one description, so element 0 is
			// the job.
			jobDescription = prepareJob(Id, jsdl).get(0);
		} catch (Exception e) {
			JMlogger.error("Got exception preparing job " + e, e);
			logger.error("Got exception preparing job " + e);
			throw new IllegalArgumentException("Cannot prepare job " + this.jobName + ": " + e, e);
		}

		JMlogger.info("======================== COMPSs JOB DESCRIPTION =================================");
		JMlogger.info(" ");
		logger.info(" ");
		logger.info("======================== COMPSs JOB DESCRIPTION =================================");
		logger.info(" ");

		// Placed after the logger is created because setJobStatus logs through it.
		setJobStatus(Status.PENDING, true);

		try {
			// Must precede genProjectFile, which reads jobNeeds.getWorkersInstanceType(). It also
			// replaces the VM cores, memory and disk with the specs of the chosen instance type.
			jobNeeds = computeJobNeeds();
		} catch (Exception e) {
			JMlogger.error("Got exception computing job needs " + e, e);
			logger.error("Got exception computing job needs " + e, e);
			throw new IllegalArgumentException("Cannot compute the needs of job " + this.jobName + ": " + e, e);
		}
		// Unlike the steps above, a failure here is only logged. Construction still completes, and
		// project and resources keep their previous values.
		try {
			String project = genProjectFile();
			String resources = genResourcesFile();
			this.setProject(project);
			this.setResources(resources);

			JMlogger.debug("Project File: " + project);
			JMlogger.debug("Resources File: " + resources);
		} catch (Exception e) {
			JMlogger.error("Got exception generating COMPSs project & resources files " + e, e);
			logger.error("Got exception generating COMPSs project & resources files " + e);
		}

		// From here on, the VM values reflect the classified instance type rather than the raw
		// JSDL request, because computeJobNeeds has already run.
		logger.info("Description: " + this.getAppdescription());
		logger.info("Job Type: " + this.jobType);
		if (this.getAppName() != null) logger.info("Application Name: " + this.getAppName());
		logger.debug("User: " + this.getUserName());
		logger.debug("Master Working Directory: " + this.getWorkingDir());
		logger.info("# of Min Virtual Machines: " + this.getMinNumOfVMs());
		logger.info("# of Max Virtual Machines: " + this.getMaxNumOfVMs());
		logger.info("Virtual Machines Image: " + this.getVMImage());
		logger.info("VMs template: " + this.getJobNeeds().getWorkersInstanceType());
		logger.info("VMs #Cores: " + this.getVMCores());
		logger.info("VMs Arch: " + this.getVMArch());
		logger.info("VMs Memory: " + this.getVMMemory() + " GB");
		logger.info("VMs Disk Space: " + this.getDiskSize() + " GB");
		logger.info("Max Wallclock Time: " + this.getWallClockLimit() + " min.");
		logger.debug("Shared Disk Tmp Dir: " + this.getTmpDir());
		logger.debug("Submitting " + this.getJobName() + "...");
		logger.info(" ");
		
		JMlogger.info("Description: " + this.getAppdescription());
		JMlogger.info("Job Type: " + this.jobType);
		if (this.getAppName() != null) JMlogger.info("Application Name: " + this.getAppName());
		JMlogger.debug("User: " + this.getUserName());
		JMlogger.debug("Master Working Directory: " + this.getWorkingDir());
		JMlogger.info("# of Min Virtual Machines: " + this.getMinNumOfVMs());
		JMlogger.info("# of Max Virtual Machines: " + this.getMaxNumOfVMs());
		JMlogger.info("Virtual Machines Image: " + this.getVMImage());
		JMlogger.info("VMs template: " + this.getJobNeeds().getWorkersInstanceType());
		JMlogger.info("VMs #Cores: " + this.getVMCores());
		JMlogger.info("VMs Arch: " + this.getVMArch());
		JMlogger.info("VMs Memory: " + this.getVMMemory() + " GB");
		JMlogger.info("VMs Disk Space: " + this.getDiskSize() + " GB");
		JMlogger.info("Max Wallclock Time: " + this.getWallClockLimit() + " min.");		
		JMlogger.debug("Shared Disk Tmp Dir: " + this.getTmpDir());
		JMlogger.debug("Submitting " + this.getJobName() + "...");
		JMlogger.info(" ");
	}

	public void setExecutable(String exec) {
		this.executable = exec;
	}
	
	@Override
	public String getExecutable() {
		return this.executable;
	}
	
	/**
	 * Stores the new status. When log_output is true, the three RUNNING sub-states are logged with
	 * readable labels and any other status with its own string form, to both loggers.
	 */
	public void setJobStatus(Status jobStatus, boolean log_output) {
		this.jobStatus = jobStatus;

		// The status change is only logged when the caller asks for it.

		if (jobStatus == Status.RUNNING_STAGE_IN) {
			if (log_output) {
				logger.info("Job " + this.jobName + " | Status: RUNNING (STAGE-IN)");
				JMlogger.info("Job " + this.jobName + " | Status: RUNNING (STAGE-IN)");
			}
		}
		else if (jobStatus == Status.RUNNING_EXECUTING) {
			if (log_output) {
				logger.info("Job " + this.jobName + " | Status: RUNNING (EXECUTING)");
				JMlogger.info("Job " + this.jobName + " | Status: RUNNING (EXECUTING)");
			}
		}
		else if (jobStatus == Status.RUNNING_STAGE_OUT) {
			if (log_output) {
				logger.info("Job " + this.jobName + " | Status: RUNNING (STAGE-OUT)");
				JMlogger.info("Job " + this.jobName + " | Status: RUNNING (STAGE-OUT)");
			}
		}
		else {
			if (log_output) {
				logger.info("Job " + this.jobName + " | Status: " + jobStatus);
				JMlogger.info("Job " + this.jobName + " | Status: " + jobStatus);
			}	
		}
	}
	
	public List<DataStagingType> getDataStaging(){
		return this.dataStaging;
	}
	
	public Status getJobStatus() {
		return this.jobStatus;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return this.hostName;
	}
	
	public void setId(String id){
		this.Id = id;
	}

	public  String getId() {
		return this.Id;
	}
	
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobName() {
		return this.jobName;
	}
	
	public void setAppdescription(String appdescription) {
		this.appDescription = appdescription;
	}
	
	public String getAppdescription(){
		return this.appDescription;
	}
	
	@Override
	public void setAppName(String appName) {		
		this.appName = appName;		
	}
	
	@Override
	public String getAppName(){
		return this.appName;
	}

	public void setJobDescription(JobDescription jobDescription) {
		this.jobDescription = jobDescription;
	}

	public JobDescription getJobDescription() {
		return this.jobDescription;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public String getWorkingDir() {
		return this.workingDir;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setJsdl(JobDefinitionType jsdl) {
		this.jsdl = jsdl;
	}

	public JobDefinitionType getJsdl() {
		return this.jsdl;
	}
	
	public void setStartTime(long startTime){
		this.startTime = startTime;
	}
	
	public long getStartTime(){
		return startTime;
	}

	public void setFinishTime(long finishTime){
		this.finishTime = finishTime;
	}
	
	public long getFinishTime(){
		return this.finishTime;
	}

	/**
	 * Call only after both timestamps are set. With a start of 1000 and a finish of 61000,
	 * elapsedTime becomes 60. The long division truncates toward zero.
	 */
	public void calcElapsedTime(){
		this.elapsedTime = (this.finishTime - this.startTime)/ 1000L;
	}
	
	public long getElapsedTime(){
		return this.elapsedTime;
	}
	
	public void setTmpShareDiskDir(String tmpShareDiskDir) {
		this.tmpShareDiskDir = tmpShareDiskDir;
	}

	public String getTmpDir() {
		return this.tmpShareDiskDir;
	}

	public Integer getMinNumOfVMs() {
		return this.minNumOfVMs;
	}

	public Integer getMaxNumOfVMs() {
		return this.maxNumOfVMs;
	}
	
	public void setMinNumOfVMs(Integer numOfVMs) {
		this.minNumOfVMs = numOfVMs;
	}
	
	public void setMaxNumOfVMs(Integer numOfVMs) {
		this.maxNumOfVMs = numOfVMs;
	}

	public Float getDiskSize() {
		return this.diskSize;
	}
	
	public void setDiskSize(Float diskSize) {
		this.diskSize = diskSize;
	}
	
	public String getVMImage() {
		return this.VMImage;
	}
	
	public void setVMImage(String vMImage) {
		this.VMImage = vMImage;
	}
	
	public void setProject(String project) {
		this.project = project;
	}

	public String getProject() {
		return this.project;
	}
	
	public void setResources(String resources) {
		this.resources = resources;
	}

	public String getResources() {
		return this.resources;
	}

	public void setJobErrorMsg(String jobErrorMsg) {
		this.jobErrorMsg = jobErrorMsg;
	}
	
	public String getJobErrorMsg() {
		return this.jobErrorMsg;
	}
	
	/**
	 * The no-argument form only ever sets the flag. The boolean overload can also clear it.
	 */
	public void setWallClockLimitReached() {
		this.wallClockLimitReached  = true;
	}
	
	public void setWallClockLimitReached(boolean b) {
		this.wallClockLimitReached  = b;
	}
	
	public boolean isWallClockLimitReached(){
		return this.wallClockLimitReached;
	}
	
	public void setWallClockLimit(Integer wallClockLimit) {
		this.wallClockLimit = wallClockLimit;
	}
	
	public Integer getWallClockLimit() {
		return this.wallClockLimit;
	}
	
	public void setMonitor(COMPSsStateType monitor) {
		this.monitor = monitor;
	}
	
	public COMPSsStateType getMonitor() {
		return this.monitor;
	}

	public void setStartingDate(Date startingDate) {
		this.startingDate = startingDate;
	}	
	
	public Date getStartingDate() {
		return this.startingDate;
	}	
	
	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}	
	
	public Date getFinishDate() {
		return this.finishDate;
	}	
	
	public void setSubmitDate(Date submitDate) {
		this.submitDate = submitDate;
	}	
	
	public Date getSubmitDate() {
		return this.submitDate;
	}	
	
	public void setVMMemory(Float vMMemory) {
		this.VMMemory = vMMemory;
	}
	
	public Float getVMMemory(){
		return this.VMMemory;
	}
	
	public void setVMCores(Integer vMCores) {
		this.VMCores = vMCores;
	}
	
	public Integer getVMCores(){
		return this.VMCores;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public void disableAccounting() {
		this.accounting = false;
	}
	
	public boolean isAccountingEnabled() {
		return this.accounting;
	}
	
	public void setVMCPUArch(String vMCPUArch) {
		this.VMCPUArch = vMCPUArch;
	}
	
	public String getVMArch() {
		return this.VMCPUArch;
	}
	
	@Override
	public void setJobType(String type) {
		this.jobType = type;
	}
	
	@Override
	public String getJobType(){
		return this.jobType;
	}
	
	@Override
	public JobNeeds getJobNeeds(){
		return this.jobNeeds;
	}
	
	@Override
	public void setJobNeeds(JobNeeds jobNeeds){
		this.jobNeeds = jobNeeds;
	}
	
	@Override
	public Float getPrice() {
		return this.price;
	}
	
	@Override
	public void setPrice(Float price) {
		this.price = price;
	}
	
	/**
	 * Turns the JSDL into one SAGA description that runs runcompssext with COMPSs options as
	 * arguments. As a side effect, it rewrites the argument list stored inside the JSDL with the
	 * substituted paths.
	 */
	private List<JobDescription> prepareJob(String Id, JobDefinitionType jsdl) throws Exception{

		// Get COMPSs jobs from JSDL
		List<JobDescription> result = new ArrayList<JobDescription>();

		HPCProfileApplicationType appProfile = (HPCProfileApplicationType) ((JAXBElement) jsdl.getJobDescription().getApplication().getAny().get(0)).getValue();
		checkRelativeName(jsdl.getJobDescription().getJobIdentification().getJobName());
		// Output and error names become file names in TEMP_DIR, so they get the same upward-path
		// check.
		checkRelativeName(appProfile.getOutput());
		checkRelativeName(appProfile.getError());

		String executable = appProfile.getExecutable();
		// One slot for each extra application attribute plus four more. The first three are filled
		// unconditionally below.
		String[] arguments = new String[jsdl.getJobDescription()
										.getApplication().getOtherAttributes().size() + 4];
		// Default stdout and stderr names are derived from the JSDL job name and id, for example
		// "sim_42.out". They are used when the profile gives no explicit name.
		String output = jsdl.getJobDescription().getJobIdentification()
				.getJobName()
				+ "_" + Id + ".out";
		String error = jsdl.getJobDescription().getJobIdentification()
				.getJobName()
				+ "_" + Id + ".err";		
		
		arguments[0] = "--app=" + executable;
		arguments[1] = "--graph=" + configManager.COMPSs_GENGRAPH;
		// The configured monitoring frequency is multiplied by 1000 before being passed on. For
		// example, 5 becomes "--monitoring=5000".
		arguments[2] = "--monitoring=" + (configManager.COMPSs_MONITORFREQ*1000);
		// Index of the next free argument slot.
		Integer j = 3;
		
		// Only the presence of a Tracing attribute matters. Its value is not read, and the flag is
		// always "true".
		if(jsdl.getJobDescription().getApplication().getOtherAttributes().get(new QName("Tracing")) !=null){
			arguments[j] = "--tracing=true";
			j++;
		}
		
		// Every attribute except Tracing is passed through as "--key=value". The order follows the
		// map's iteration order.
		for (Map.Entry<QName, String> e : jsdl.getJobDescription().getApplication().getOtherAttributes().entrySet()){
			if(!e.getKey().toString().equals("Tracing")){
				arguments[j] = "--" + e.getKey() + "="+e.getValue();
				j++;
			}
		}
		if(jsdl.getJobDescription().getApplication().getOtherAttributes().get(new QName("classpath")) !=null){
			arguments[j] = "--classpath="+jsdl.getJobDescription().getApplication().getOtherAttributes().get(new QName("classpath"));
		}
				
		// All application arguments are packed into one option string. For example, args "a" and
		// "b" give "--cline_args= a b ".
		if(appProfile.getArgument() != null){
			arguments[j]= "--cline_args= ";
			
			List<String> JSDLReplacedArgs = new ArrayList<String>(appProfile.getArgument().size());		

			for(int i=0; i<appProfile.getArgument().size();i++){
				String arg = appProfile.getArgument().get(i);
				// If some parameters are referencing inputs, we need to modify them to use the correct pathname for the execution host.
				if(arg.contains("SHAREDPOINT")){
					arg = arg.replace("SHAREDPOINT", configManager.WORKINGDIR_PATH + "/" + "tmp" + Id);	
				}
				if(arg.contains("DEPLOYPATH")){
					arg = arg.replace("DEPLOYPATH", configManager.APP_DEPLOY_PATH);
				}
				if(arg.contains("WORKINGDIR")){
					arg = arg.replace("WORKINGDIR", configManager.COMPSs_WDIR);
				}
				// The config manager gets a final rewriting pass with the same "tmp<Id>" folder
				// name.
				arg = configManager.diskPath(arg, "tmp" + Id);
				JSDLReplacedArgs.add(arg);
				arguments[j] = arguments[j] + arg + " ";
			}
			
			// The original arguments are replaced in place, so anyone reading the stored JSDL
			// later sees the substituted values.
			appProfile.getArgument().clear();			
			for(String s : JSDLReplacedArgs){
				appProfile.getArgument().add(s);	
			}			
		}	
		
		// The SAGA job always runs the runcompssext launcher as a single process, with the COMPSs
		// application passed through --app.
		org.ogf.saga.job.JobDescription jd = JobFactory.createJobDescription();
		jd.setAttribute("Executable", "runcompssext");
		jd.setAttribute("NumberOfProcesses", "1");
		jd.setVectorAttribute(org.ogf.saga.job.JobDescription.ARGUMENTS, arguments);			

		// Four cases follow: output only, error only, both, or neither. Each sets the matching
		// SAGA attributes and lists files to transfer in the form "TEMP_DIR/name < name", which
		// uses the SAGA "<" direction to copy a job-side file into TEMP_DIR.
		String[] transferFiles = null;

		// With only an output name given, the file becomes "<output>_<Id>.out". No Error attribute
		// is set, and only stdout is transferred.
		if (appProfile.getOutput() != null && appProfile.getError() == null){
			output = appProfile.getOutput() + "_" + Id + ".out";
			jd.setAttribute("Output", output);
			//Transfer output
			transferFiles = new String[1];
			transferFiles[0] = configManager.TEMP_DIR + "/" + output+" < "+output;
			jd.setVectorAttribute(org.ogf.saga.job.JobDescription.FILETRANSFER, transferFiles);
		}
		else if (appProfile.getError() != null && appProfile.getOutput() == null){
			error = appProfile.getError() + "_" + Id + ".err";
			jd.setAttribute("Error", error);
			//Transfer output
			transferFiles = new String[1];
			transferFiles[0] = configManager.TEMP_DIR + "/" +error +" < "+error;
			jd.setVectorAttribute(org.ogf.saga.job.JobDescription.FILETRANSFER, transferFiles);
		}
		else if (appProfile.getError() != null && appProfile.getOutput() != null){
			output = appProfile.getOutput() + "_" + Id + ".out";
			error = appProfile.getError() + "_" + Id + ".err";
			jd.setAttribute("Output", output);
			jd.setAttribute("Error", error);
			//Transfer output
			transferFiles = new String[2];
			transferFiles[0] = configManager.TEMP_DIR + "/" + output+" < "+output;
			transferFiles[1] = configManager.TEMP_DIR + "/" +error +" < "+error;
			jd.setVectorAttribute(org.ogf.saga.job.JobDescription.FILETRANSFER, transferFiles);
		}
		else{
			jd.setAttribute("Output", output);
			jd.setAttribute("Error", error);
			//Transfer output
			transferFiles = new String[2];
			transferFiles[0] = configManager.TEMP_DIR + "/" + output+" < "+output;
			transferFiles[1] = configManager.TEMP_DIR + "/" +error +" < "+error;
			jd.setVectorAttribute(org.ogf.saga.job.JobDescription.FILETRANSFER, transferFiles);
		}

		JMlogger.debug("Executable: " + executable);
		JMlogger.debug("Output File: " + output);
		JMlogger.debug("Error File: " + error);

		result.add(jd);		
		return result;
	}

	/**
	 * Writes TEMP_DIR/project_<Id>.xml describing the main cloud provider, any extra providers and
	 * services, then returns that path. It is synchronized, so concurrent calls on one instance do
	 * not interleave. It requires jobNeeds to be set.
	 */
	public synchronized String genProjectFile() throws Exception { 

		// Jaxb elements		
		ImageListType imageList = new ImageListType();
		ImageType image = new ImageType(); 
		ProjectType project = new ProjectType();
		CloudType cloud = new CloudType();
		CloudProviderType provider = new CloudProviderType();
		PackageType p = new PackageType();
		InstancesListTypes instance = new InstancesListTypes();
		ResourceType resource = new ResourceType();

		// Local variables
		String projTemp = configManager.TEMP_DIR + File.separator + "project_" + Id + ".xml";
		// Min and max VM counts are re-read from the JSDL rather than from the fields, so values
		// changed through setMinNumOfVMs or setMaxNumOfVMs do not reach the file.
		Integer minNumOfVMs = (int) jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getLowerBound().getValue();
		Integer maxNumOfVMs = (int) jsdl.getJobDescription().getResources().getTotalCPUCount().getRange().get(0).getUpperBound().getValue();
		Integer totalMaxNumOfVMs = maxNumOfVMs;
		String VMImage = jsdl.getJobDescription().getResources().getOperatingSystem().getDescription();
		// The package path is the deploy directory plus the application name, checked against
		// upward traversal.
		String appPackage = configManager.APP_DEPLOY_PATH + File.separator + checkRelativeName(jsdl.getJobDescription().getApplication().getApplicationName());

		// Setting cloud properties
		for (PropertyType prop : configManager.CLOUD_CONNECTOR_PROPS){
			// The "templates" property is deliberately left out of the provider properties. Every
			// other connector property is copied.
			if (!prop.getName().equals("templates")){
				integratedtoolkit.types.project.jaxb.PropertyType property = new integratedtoolkit.types.project.jaxb.PropertyType();
				property.setName(prop.getName());

				// For properties with a deploy location, only the last "/" segment of the value is
				// kept and appended to the deploy prefix. For example, value "/etc/k/c.pem" with
				// deploy "/home/u/" gives "/home/u/c.pem".
				if (prop.getDeploy() != null) {
					StringTokenizer st = new StringTokenizer(prop.getValue(), "/");
					String name = null;
					while (st.hasMoreElements()) name = st.nextToken();
					property.setValue(prop.getDeploy() + name);
				} 
				else property.setValue(prop.getValue());
				provider.getProperty().add(property);	
			}
		}

		// Setting additional cloud properties
		integratedtoolkit.types.project.jaxb.PropertyType property = new integratedtoolkit.types.project.jaxb.PropertyType();
		property.setName("owner");
		property.setValue(this.userName);
		provider.getProperty().add(property);
		property = new integratedtoolkit.types.project.jaxb.PropertyType();
		property.setName("jobname");
		property.setValue(this.jobName);
		provider.getProperty().add(property);
		property = new integratedtoolkit.types.project.jaxb.PropertyType();
		property.setName("max-vm-creation-time");
		property.setValue(configManager.CLOUD_MAX_VM_CREATION_TIME);
		provider.getProperty().add(property);
		property = new integratedtoolkit.types.project.jaxb.PropertyType();
		property.setName("max-connection-errors");
		property.setValue(String.valueOf(configManager.CLOUD_MAX_ALLOWED_FAILURES));
		provider.getProperty().add(property);
		property = new integratedtoolkit.types.project.jaxb.PropertyType();
		property.setName("vm-user");
		property.setValue(configManager.CLOUD_VM_USER);
		provider.getProperty().add(property);

		// Setting application package and environment variables
		image.setName(VMImage);
		image.setInstallDir(configManager.COMPSs_IDIR);
		image.setWorkingDir(configManager.COMPSs_WDIR+"/");
		image.setUser(configManager.CLOUD_VM_USER);
		// The application is shipped as a package only when its path ends with "tar.gz". Otherwise
		// the image carries no package.
		if (appPackage.endsWith("tar.gz")) {
			p.setSource(appPackage);
			p.setTarget(configManager.APP_DEPLOY_PATH);
			image.getPackage().add(p);
		}

		imageList.getImage().add(image);

		// Setting instance types
		resource.setName(this.jobNeeds.getWorkersInstanceType());
		instance.getResource().add(resource);
		provider.setInstanceTypes(instance);

		// Setting cloud provider
		provider.setName(configManager.CLOUD_PROVIDER_NAME);	

		// Setting limit of VMs for the cloud provider
		int valueLimitVMs = maxNumOfVMs;
		if (configManager.CLOUD_LIMIT_VMS != null && configManager.CLOUD_LIMIT_VMS != 0) {
			valueLimitVMs = Math.min(configManager.CLOUD_LIMIT_VMS, maxNumOfVMs);
		}
		provider.setLimitOfVMs(valueLimitVMs);
		totalMaxNumOfVMs = valueLimitVMs;

		// Setting cloud provider image list
		provider.setImageList(imageList);

		// Setting cloud
		cloud.getProvider().add(provider);

		// Setting cross-cloud providers & calculate max number of cloud VMs
		if (configManager.CLOUD_EXTRA_PROVIDERS != null) {
			List<CloudProviderType> xCloudProviders = genProjectXCloudProviders(configManager.CLOUD_EXTRA_PROVIDERS);
			for (CloudProviderType xCloudProvider: xCloudProviders) {
				cloud.getProvider().add(xCloudProvider);
				totalMaxNumOfVMs += xCloudProvider.getLimitOfVMs();
			}
		}

		// The job starts with its minimum VM count and may never drop below it.
		cloud.setInitialVMs(minNumOfVMs);
		cloud.setMinVMCount(minNumOfVMs);
		cloud.setMaxVMCount(totalMaxNumOfVMs);		

		// Appending cloud element
		project.getDataNodeOrWorkerOrCloud().add(cloud);

		// Setting services
		if (configManager.SERVICES != null) {
			for (ServiceType service : configManager.SERVICES.getService()) {
				WorkerType worker = new WorkerType();
				worker.setLimitOfTasks(service.getTasks());
				worker.setName(service.getWSDL());
				project.getDataNodeOrWorkerOrCloud().add(worker);
			}
		}

		// The JAXB tree is marshalled with indentation. try-with-resources closes the writer even
		// if marshalling fails, and any failure propagates to the caller.
		JAXBContext jbc = JAXBContext.newInstance(ProjectType.class);
		Marshaller m = jbc.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

		ObjectFactory objFact = new ObjectFactory();
		try (FileWriter writer = new FileWriter(projTemp)) {
			m.marshal(objFact.createProject(project), writer);
		}

		return projTemp;
	}

	/**
	 * Writes TEMP_DIR/resources_<Id>.xml and returns that path. It contains one resource entry per
	 * instance template in the main provider's VM plan, shared disk declarations when the working
	 * directory is shared, the extra clouds, and the services.
	 */
	public synchronized String genResourcesFile() throws Exception {		

		ResourceManager resManager = JobManager.getJobManager().getResourceManager();

		// Jaxb elements
		integratedtoolkit.types.resources.jaxb.ImageListType imageList = new integratedtoolkit.types.resources.jaxb.ImageListType();
		integratedtoolkit.types.resources.jaxb.ImageType image = new integratedtoolkit.types.resources.jaxb.ImageType();
		ResourceListType resources = new ResourceListType();
		InstanceTypesList instance = new InstanceTypesList();
		integratedtoolkit.types.resources.jaxb.CloudType cloud = new integratedtoolkit.types.resources.jaxb.CloudType();		

		String resourTemp = configManager.TEMP_DIR + "/" + "resources_" + Id + ".xml";
		String VMImage = jsdl.getJobDescription().getResources().getOperatingSystem().getDescription();

		// Setting image
		image.setName(VMImage);
		imageList.getImage().add(image);

		// Setting instance type list
		for (InstanceType template: resManager.getCloudVMPlan(configManager.CLOUD_PROVIDER_NAME).getInstance()) {
			ProcessorType proc = new ProcessorType();
			StorageElementType storage = new StorageElementType();
			MemoryType memory = new MemoryType();
			CapabilitiesType capabilities = new CapabilitiesType();
			integratedtoolkit.types.resources.jaxb.ResourceType resource = new integratedtoolkit.types.resources.jaxb.ResourceType();

			// Setting processor capabilities
			proc.setArchitecture(jsdl.getJobDescription().getResources().getCPUArchitecture().getCPUArchitectureName().value());
			proc.setCoreCount(template.getCPU());
			// Setting storage capabilities
			storage.setSize(template.getDisk()/1024);
			// Setting memory capabilities
			memory.setPhysicalSize(template.getMemory()/1024.0f);
			// Setting resource capabilities
			capabilities.setProcessor(proc);
			capabilities.setStorageElement(storage);
			capabilities.setMemory(memory);				
			// Setting resource
			resource.setName(template.getType());
			resource.setCapabilities(capabilities);
			resource.setPrice(template.getPrice());
			
			// Setting shared disk capabilities
			if (configManager.WORKINGDIR_ISSHARED) {
				SharedDiskListType sharedDisks = new SharedDiskListType();
				DiskType disk = new DiskType();				
				disk.setName("sharedDisk");
				disk.setMountPoint(configManager.WORKINGDIR_PATH);				
				sharedDisks.getDisk().add(disk);
				resource.setDisks(sharedDisks);
			}
			
			instance.getResource().add(resource);	
		}

		// Setting shared disk capabilities
		if (configManager.WORKINGDIR_ISSHARED) {
			DiskType disk = new DiskType();				
			disk.setName("sharedDisk");
			disk.setMountPoint(configManager.WORKINGDIR_PATH);				
			resources.getDiskOrDataNodeOrResource().add(disk);
		}

		// Setting cloud provider
		cloud.setName(configManager.CLOUD_PROVIDER_NAME);
		cloud.setConnector(configManager.COMPSs_CONNECTOR);
		cloud.setServer(configManager.CLOUD_SERVER);
		// Setting cloud image list
		cloud.setImageList(imageList);	
		// Setting cloud vm creation time
		cloud.setCreationTime(resManager.getCloudVMPlan(configManager.CLOUD_PROVIDER_NAME).getEstimatedCreationTime());
		// Setting cloud instance type list
		cloud.setInstanceTypes(instance);
		// Appending cloud element
		resources.getDiskOrDataNodeOrResource().add(cloud);

		// Setting cross-cloud providers
		if (configManager.CLOUD_EXTRA_PROVIDERS != null) {
			List<integratedtoolkit.types.resources.jaxb.CloudType> xClouds = genResourcesXCloudProviders(configManager.CLOUD_EXTRA_PROVIDERS);
			for (integratedtoolkit.types.resources.jaxb.CloudType xCloud: xClouds) {
				resources.getDiskOrDataNodeOrResource().add(xCloud);
			}
		}

		// Setting services
		if (configManager.SERVICES != null) {
			for (ServiceType service : configManager.SERVICES.getService()){
				integratedtoolkit.types.resources.jaxb.ServiceType compssService = new integratedtoolkit.types.resources.jaxb.ServiceType();
				compssService.setWsdl(service.getWSDL());
				compssService.setName(service.getName());
				compssService.setNamespace(service.getNamespace());
				compssService.getPort().add(service.getPort());
				resources.getDiskOrDataNodeOrResource().add(compssService);
			}
		}		

		JAXBContext jbc = JAXBContext.newInstance(ResourceListType.class);
		Marshaller m = jbc.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

		integratedtoolkit.types.resources.jaxb.ObjectFactory objFact = new integratedtoolkit.types.resources.jaxb.ObjectFactory();
		try (FileWriter writer = new FileWriter(resourTemp)) {
			m.marshal(objFact.createResourceList(resources), writer);
		}

		return resourTemp;
	}
	
	/**
	 * Chooses instance types through the ResourceManager and totals cores and memory for master
	 * plus workers. With a separate master of 4 cores and workers of 2 cores at max 3, cores are 4
	 * + 2*3 = 10. Without one, master and workers share a type, so 2 cores at max 3 gives 2*(3+1)
	 * = 8.
	 */
	public JobNeeds computeJobNeeds() throws Exception {
		
		JobNeeds jobNeeds = new JobNeeds();
		ResourceManager resManager = JobManager.getJobManager().getResourceManager();
		VM worker = null;
		
		if (configManager.COMPSs_MASTER_DEFINED) {			
			Integer masterVMCores = Integer.parseInt(configManager.MASTER_CPU_COUNT);
			Float masterVMMemory = Float.parseFloat(configManager.MASTER_MEMORY_SIZE); 
			// Even a configured master is classified with the job's disk size, since configuration
			// supplies only its cores and memory.
			Float masterDisk = getDiskSize();

			jobNeeds.setMasterInstanceType(resManager.classifyMachine(masterVMCores, masterVMMemory, masterDisk, configManager.CLOUD_PROVIDER_NAME));
			jobNeeds.setWorkersInstanceType(resManager.classifyMachine(getVMCores(), getVMMemory(), getDiskSize(), configManager.CLOUD_PROVIDER_NAME));
			
			VM master = resManager.getSpecs(configManager.CLOUD_PROVIDER_NAME, jobNeeds.getMasterInstanceType());
			worker = resManager.getSpecs(configManager.CLOUD_PROVIDER_NAME, jobNeeds.getWorkersInstanceType());
			
			jobNeeds.setCores(master.getCores() + (worker.getCores() * this.getMaxNumOfVMs()));
			jobNeeds.setMem(master.getMemory() + (worker.getMemory() * this.getMaxNumOfVMs()));			
		} else {			
			String instance = resManager.classifyMachine(getVMCores(), getVMMemory(), getDiskSize(), configManager.CLOUD_PROVIDER_NAME);
			jobNeeds.setMasterInstanceType(instance);
			jobNeeds.setWorkersInstanceType(instance);
			
			worker = resManager.getSpecs(configManager.CLOUD_PROVIDER_NAME, instance);

			jobNeeds.setCores(worker.getCores() * (this.getMaxNumOfVMs() + 1));
			jobNeeds.setMem(worker.getMemory() * (this.getMaxNumOfVMs() + 1));		
		}

		// The VM fields take the worker's real specs. Later logging, extra-provider classification
		// and accounting therefore use the instance size actually obtained, not the raw request.
		this.setVMCores(worker.getCores());
		this.setVMMemory(worker.getMemory());
		this.diskSize = worker.getDisk(); 
		
		return jobNeeds;
	}

	@Override
	public void cleanJobLogs() throws Exception {
		checkRelativeName(getJobName());
		try{
			// Job output files
			File err = new File(configManager.TEMP_DIR + "/" + getJobName()
					+ ".err");
			File out = new File(configManager.TEMP_DIR + "/" + getJobName()
					+ ".out");
			File log = new File(configManager.TEMP_DIR + "/" + getJobName()
					+ ".log");
			
			err.delete();
			out.delete();
			log.delete();
		} catch (Exception e) {
			logger.error("Failed on cleaning up files of job: " + getJobName());
			throw new Exception("Failed on cleaning up files of job: " + getJobName());
		}
	}

	/**
	 * Builds one project entry per extra provider. Each gets all of its configured properties, the
	 * five job-specific properties, its own image and VM limit, and an instance type classified
	 * for that provider from the current VM cores, memory and disk.
	 */
	private List<CloudProviderType> genProjectXCloudProviders(List<ProviderType> xProviders) throws Exception {

		List<CloudProviderType> xCloudProviders = new ArrayList<CloudProviderType>();
		ResourceManager resManager = JobManager.getJobManager().getResourceManager();
		String appPackage = configManager.APP_DEPLOY_PATH + File.separator + checkRelativeName(jsdl.getJobDescription().getApplication().getApplicationName());

		for (ProviderType xProvider : xProviders) {
			// Jaxb elements
			CloudProviderType provider = new CloudProviderType();
			PackageType p = new PackageType();
			InstancesListTypes instance = new InstancesListTypes();
			ResourceType resource = new ResourceType();
			ImageListType imageList = new ImageListType();
			ImageType image = new ImageType();

			// Unlike the main provider, no property name is filtered out here.
			for (PropertyType prop: xProvider.getProperties().getProperty()) {
				integratedtoolkit.types.project.jaxb.PropertyType property = new integratedtoolkit.types.project.jaxb.PropertyType();
				property.setName(prop.getName());

				if (prop.getDeploy() != null) {
					StringTokenizer st = new StringTokenizer(prop.getValue(), "/");
					String name = null;
					while (st.hasMoreElements()) name = st.nextToken();
					property.setValue(prop.getDeploy() + name);
				} else property.setValue(prop.getValue());

				provider.getProperty().add(property);
			}

			// Setting additional cloud provider properties
			integratedtoolkit.types.project.jaxb.PropertyType property = new integratedtoolkit.types.project.jaxb.PropertyType();
			property.setName("owner");
			property.setValue(this.userName);
			provider.getProperty().add(property);
			property = new integratedtoolkit.types.project.jaxb.PropertyType();
			property.setName("jobname");
			property.setValue(this.jobName);
			provider.getProperty().add(property);
			property = new integratedtoolkit.types.project.jaxb.PropertyType();
			property.setName("max-vm-creation-time");
			property.setValue(configManager.CLOUD_MAX_VM_CREATION_TIME);
			provider.getProperty().add(property);
			property = new integratedtoolkit.types.project.jaxb.PropertyType();
			property.setName("max-connection-errors");
			property.setValue(String.valueOf(configManager.CLOUD_MAX_ALLOWED_FAILURES));
			provider.getProperty().add(property);
			property = new integratedtoolkit.types.project.jaxb.PropertyType();
			property.setName("vm-user");
			property.setValue(configManager.CLOUD_VM_USER);
			provider.getProperty().add(property);

			// Setting cloud provider image with its attributes
			image.setName(xProvider.getImage());
			image.setInstallDir(configManager.COMPSs_IDIR);
			image.setWorkingDir(configManager.COMPSs_WDIR + "/");
			image.setUser(configManager.CLOUD_VM_USER);
			// Setting cloud provider image package
			if (appPackage.endsWith("tar.gz")) {
				p.setSource(appPackage);
				p.setTarget(configManager.APP_DEPLOY_PATH);
				image.getPackage().add(p);
			}
			// Adding cloud provider image
			imageList.getImage().add(image);

			// Adding instance type to the provider
			resource.setName(
					resManager.classifyMachine(getVMCores(), getVMMemory(), getDiskSize(), xProvider.getName()));
			instance.getResource().add(resource);
			provider.setInstanceTypes(instance);

			// Setting cloud provider name
			provider.setName(xProvider.getName());

			// Setting cloud provider limit of VMs
			provider.setLimitOfVMs(xProvider.getLimitOfVMs());

			// Adding cloud provider image list
			provider.setImageList(imageList);

			// Adding cloud provider to the list
			xCloudProviders.add(provider);
		}

		return xCloudProviders;
	}

	/**
	 * Normalizes the path and rejects it if it then starts with "..". For example, "a/../../x"
	 * becomes "../x" and is rejected, while "a/../b" becomes "b" and passes. Null passes through.
	 * The name is returned unchanged so calls can be used inline.
	 */
	private static String checkRelativeName(String name) {
		if (name != null && Paths.get(name).normalize().startsWith("..")) {
			throw new IllegalArgumentException("Invalid file name: " + name);
		}
		return name;
	}

	/**
	 * Mirrors genResourcesFile for each extra provider. It lists every template in that provider's
	 * VM plan, adds the shared disk when configured, and uses the provider's own server and image.
	 */
	private List<integratedtoolkit.types.resources.jaxb.CloudType> genResourcesXCloudProviders(List<ProviderType> xProviders) throws Exception {

		List<integratedtoolkit.types.resources.jaxb.CloudType> xClouds = new ArrayList<integratedtoolkit.types.resources.jaxb.CloudType>();
		ResourceManager resManager = JobManager.getJobManager().getResourceManager();

		for (ProviderType xProvider : xProviders) {
			integratedtoolkit.types.resources.jaxb.CloudType xCloud = new integratedtoolkit.types.resources.jaxb.CloudType();
			InstanceTypesList instance = new InstanceTypesList();

			// VM templates of the provider's creation plan
			for (InstanceType template: resManager.getCloudVMPlan(xProvider.getName()).getInstance()) {

				ProcessorType proc = new ProcessorType();
				StorageElementType storage = new StorageElementType();
				MemoryType memory = new MemoryType();
				CapabilitiesType capabilities = new CapabilitiesType();
				integratedtoolkit.types.resources.jaxb.ResourceType resource = new integratedtoolkit.types.resources.jaxb.ResourceType();

				// Setting processor capabilities
				proc.setArchitecture(jsdl.getJobDescription().getResources().getCPUArchitecture().getCPUArchitectureName().value());
				proc.setCoreCount(template.getCPU());
				// Setting storage capabilities
				storage.setSize(template.getDisk() / 1024);
				// Setting memory capabilities
				memory.setPhysicalSize(template.getMemory() / 1024.0f);
				// Setting resource capabilities
				capabilities.setProcessor(proc);
				capabilities.setStorageElement(storage);
				capabilities.setMemory(memory);			
				// Setting resource
				resource.setName(template.getType());
				resource.setCapabilities(capabilities);

				// Setting shared disk capabilities
				if (configManager.WORKINGDIR_ISSHARED) {
					SharedDiskListType sharedDisks = new SharedDiskListType();
					DiskType disk = new DiskType();				
					disk.setName("sharedDisk");
					disk.setMountPoint(configManager.WORKINGDIR_PATH);				
					sharedDisks.getDisk().add(disk);
					resource.setDisks(sharedDisks);
				}

				instance.getResource().add(resource);	
			}

			// Setting image
			integratedtoolkit.types.resources.jaxb.ImageType image = new integratedtoolkit.types.resources.jaxb.ImageType();
			integratedtoolkit.types.resources.jaxb.ImageListType imageList = new integratedtoolkit.types.resources.jaxb.ImageListType();
			image.setName(xProvider.getImage());
			imageList.getImage().add(image);

			// Setting cloud provider name
			xCloud.setName(xProvider.getName());
			// Setting cloud provider connector
			xCloud.setConnector(configManager.COMPSs_CONNECTOR);
			// Setting cloud provider server
			xCloud.setServer(xProvider.getServer());
			// Setting cloud image list
			xCloud.setImageList(imageList);			
			// Setting cloud instance type list
			xCloud.setInstanceTypes(instance);

			// Adding cloud to the list
			xClouds.add(xCloud);
		}

		return xClouds;
	}
}
