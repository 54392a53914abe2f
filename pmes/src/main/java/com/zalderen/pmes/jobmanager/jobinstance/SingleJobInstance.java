package com.zalderen.pmes.jobmanager.jobinstance;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.loggers.JobLogger;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;

import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.log4j.Logger;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.job.JobFactory;

/**
 * A job defined by one JSDL document and run as a single application. The constructor derives the
 * job name, the resource request, the SAGA job description and the VM instance type from the JSDL.
 */
public class SingleJobInstance implements JobInstance {
    // data members
	/* The logger  */
	private static final Logger JMlogger = Logger.getLogger("pmes.JobManager");
	/* The configuration manager */
	private ConfigManager configManager = ConfigManager.getConfigManager();
	/* The job logger */
	private Logger logger = null;
	/* Name of the job */
	private String jobName;
	/* The job type */
	private String jobType;
	/* Description of the job */
	private String appDescription;
	/* Name of the job's application (if applicable) */
	private String appName;
	/* OGF SAGA JobDescription object */
	private JobDescription jobDescription;
	/* Status of the job */
	private Status jobStatus;
	/* The job error message */
	private String jobErrorMsg = "";
	/* Name of the host of the job */
	private String hostName = null;
	/* ID of the job in the job manager  */
	private String Id;
	/* The data staging equals the DataStagingType in JSDL */
	private List<DataStagingType> dataStaging = null;
	/* The job's executable */
	private String executable;
	/* The master working directory */
	private String workingDir;
	/* The username for the job */
	private String userName;
	/* The shared disk tmp directory for the job */
	private String tmpShareDiskDir;
	/* The JobDefinitionType object (JSDL) of the job */
	private JobDefinitionType jsdl;
	/* The job's starting time in msecs */
	private long startTime = 0;
	/* Submit date of the job */
	private Date submitDate = null;
	/* Starting date of the job */
	private Date startingDate = null;
	/* Finish date of the job */
	private Date finishDate = null;
	/* The job's finish time in msecs */
	private long finishTime = 0;
	/* The job's elapsed time in secs */
	private long elapsedTime = 0;
	/* Minimum number of VMs */
	private Integer minNumOfVMs = 0;
	/* Maximum number of VMs */
	private Integer maxNumOfVMs = 0;
	/* The disk size of the vms (in GB) the job asks for */
	private Float diskSize;
	/* The amount of VM's memory (GBs) the job asks for */
	private Float VMMemory;
	/* The number of cores for VM the job asks for */
	private Integer VMCores;
	/**
	 * The CPU architecture name taken from the JSDL, reported by getVMArch().
	 */
	private String VMCPUArch;
	/* The VM image name the job needs */
	private String VMImage;
	/* Job's computed needs */
	private JobNeeds jobNeeds;
	/* The jobs precomputed price */
	private Float price = 0f;
	/* The job's max wall clock limit */
	private Integer wallClockLimit = Integer.parseInt(configManager.JOB_MAXWALLCLOCKLIMIT);
	/* If the wall-clock time of the job has been exceeded */
	private boolean wallClockLimitReached = false;
	/* If the time spent by this job should be accounted */
	private boolean accounting = true;

	/**
	 * Constructs a new Job.
	 */
	public SingleJobInstance(String ID, String user, JobDefinitionType jsdl) {
		// This expects the first element of the Application's any-list to be a JAXBElement
		// wrapping an HPCProfileApplicationType. Any other content fails the cast.
		HPCProfileApplicationType appProfile = (HPCProfileApplicationType) ((JAXBElement) jsdl.getJobDescription().getApplication().getAny().get(0)).getValue();
		
		Id = ID;
		setSubmitDate(Calendar.getInstance().getTime());
		setJsdl(jsdl);
		// The Id suffix keeps names distinct between submissions of the same JSDL, for example
		// "wordcount" with Id "42" gives "wordcount_42". The log, out and err file names all
		// derive from it.
		jobName = 	jsdl.getJobDescription().getJobIdentification().getJobName() + "_" + this.Id;
		try {
			fileInDir(configManager.TEMP_DIR, jobName + ".log");
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid job name: " + jobName, e);
		}
		jobType = 	jsdl.getJobDescription().getJobIdentification().getJobProject().get(0);
		appDescription = jsdl.getJobDescription().getJobIdentification().getDescription();
		appName = 	jsdl.getJobDescription().getApplication().getApplicationName();
		dataStaging = jsdl.getJobDescription().getDataStaging();
		executable = appProfile.getExecutable();
		workingDir = configManager.COMPSs_WDIR;
		userName = user;
		// This is relative and ends with "/", so Id "42" gives "tmp42/".
		tmpShareDiskDir = "tmp" + this.Id + "/";
		
		// Only the first Exact value of each resource range is used. The core count is truncated
		// to int, so a request of 2.9 becomes 2.
		setVMCores(new Integer((int) jsdl.getJobDescription().getResources().getIndividualCPUCount().getExact().get(0).getValue()));
		setVMCPUArch(jsdl.getJobDescription().getResources().getCPUArchitecture().getCPUArchitectureName().value());
		setVMMemory(new Float((float) jsdl.getJobDescription().getResources().getIndividualPhysicalMemory().getExact().get(0).getValue()));
		diskSize = new Float((float) jsdl.getJobDescription().getResources().getIndividualDiskSpace().getExact().get(0).getValue());
		VMImage = 	jsdl.getJobDescription().getResources().getOperatingSystem().getDescription();
	    
		// The JSDL CPU time replaces the configured maximum only when it is present and not above
		// that maximum. With a maximum of 120, a request of 90 gives 90 and a request of 200 keeps
		// 120. The cast truncates any fraction, and the value is reported as minutes below.
		if(jsdl.getJobDescription().getResources().getIndividualCPUTime()!=null && jsdl.getJobDescription().getResources().getIndividualCPUTime().getExact().get(0).getValue()<=Integer.parseInt(configManager.JOB_MAXWALLCLOCKLIMIT))
			wallClockLimit = (int) jsdl.getJobDescription().getResources().getIndividualCPUTime().getExact().get(0).getValue();
		
		// The job log level is copied from the "pmes.JobManager.JobDispatcher" logger, so that
		// logger needs an explicitly set level. The logger must exist before prepareJob and
		// setJobStatus below, because both log through it.
		JobLogger jobLogger = new JobLogger(this.getJobName(), configManager.TEMP_DIR+"/", Logger.getLogger("pmes.JobManager.JobDispatcher").getLevel().toString());
	    logger = jobLogger.getJobLogger();
	
	    // create the job's description
	    // A failure while preparing the job is logged and fails the construction.
	    try {
	    	jobDescription = prepareJob(this.Id, jsdl).get(0);
	    } catch (Exception e) {
	    	logger.error("Got exception preparing job " + e);
	    	throw new IllegalArgumentException("Cannot prepare job " + jobName + ": " + e, e);
	    }
	
	    JMlogger.info("======================== JOB DESCRIPTION =================================");
	    JMlogger.info(" "); logger.info(" ");
	    logger.info("======================== JOB DESCRIPTION =================================");
	    logger.info(" ");
	    setJobStatus(Status.PENDING,true);
	    // compute the job's needs
	    try {
	    	// This replaces VMCores, VMMemory and diskSize with the classified instance's specs.
	    	// The log lines that follow therefore show the instance's figures, not the JSDL
	    	// request.
	    	jobNeeds = computeJobNeeds();
	    } catch (Exception e) {
	    	logger.error("Got exception computing job needs " + e);
	    	throw new IllegalArgumentException("Cannot compute the needs of job " + jobName + ": " + e, e);
	    }
	    logger.info("Description: " + getAppdescription());
	    logger.info("Job Type: " + jobType);
	    if(getAppName()!=null)
	    	logger.info("Application Name: " + getAppName());
	    logger.debug("User: " + getUserName());
	    logger.debug("Master Working Directory: " + getWorkingDir());
	    logger.info("Virtual Machines Image: " + getVMImage());
	    logger.info("VMs template: " + getJobNeeds().getWorkersInstanceType());
	    logger.info("VMs #Cores: " + getVMCores());
	    logger.info("VMs Arch: " + getVMArch());
	    logger.info("VMs Memory: " + getVMMemory() + " GB");
	    logger.info("VMs Disk Space: " + getDiskSize() + " GB");
	    logger.info("Max Wallclock Time: " + getWallClockLimit() + " min.");
	    logger.debug("Shared Disk Tmp Dir: " + getTmpDir());
	    logger.debug("Submitting " + getJobName() + "...");
	    logger.info(" ");
	    
	    JMlogger.info("Description: " + getAppdescription());
	    JMlogger.info("Job Type: " + jobType);
	    if(getAppName()!=null)
	    	JMlogger.info("Application Name: " + getAppName());
	    JMlogger.debug("User: " + getUserName());
	    JMlogger.debug("Master Working Directory: " + getWorkingDir());
	    JMlogger.info("Virtual Machines Image: " + getVMImage());
	    JMlogger.info("VMs template: " + getJobNeeds().getWorkersInstanceType());
	    JMlogger.info("VMs #Cores: " + getVMCores());
	    JMlogger.info("VMs Arch: " + getVMArch());
	    JMlogger.info("VMs Memory: " + getVMMemory() + " GB");
	    JMlogger.info("VMs Disk Space: " + getDiskSize() + " GB");
	    JMlogger.info("Max Wallclock Time: " + getWallClockLimit() + " min.");
	    JMlogger.debug("Shared Disk Tmp Dir: " + getTmpDir());
	    JMlogger.debug("Submitting " + getJobName() + "...");
	    JMlogger.info(" ");
	}

	/**
	 * Setter for <var>executable</var>
	 * @param exec
	 */
	public void setExecutable(String exec){
	    executable = exec;
	}
	
	/**
	 * Getter for <var>executable</var>
	 * @return executable
	 */
	@Override
	public String getExecutable(){
	    return executable;
	}
	
	/**
	 * Setter for <var>jobStatus</var>
	 * @param jobStatus
	 */
	@Override
	public void setJobStatus(Status jobStatus, boolean log_output){
	    // The status is always stored. log_output only decides whether the change is written to
	    // the job log and the manager log. The three running sub-states get a readable label, and
	    // every other status prints as its enum name.
	    this.jobStatus = jobStatus;
	    if(jobStatus==Status.RUNNING_STAGE_IN) {
	    	if(log_output) {
		    	logger.info("Job " + jobName + " | Status: RUNNING (STAGE-IN)");
		    	JMlogger.info("Job " + jobName + " | Status: RUNNING (STAGE-IN)");
	    	}
	    } else if(jobStatus==Status.RUNNING_EXECUTING) {
	    	if(log_output) {
		    	logger.info("Job " + jobName + " | Status: RUNNING (EXECUTING)");
		    	JMlogger.info("Job " + jobName + " | Status: RUNNING (EXECUTING)");
	    	}
	    } else if(jobStatus==Status.RUNNING_STAGE_OUT) {
	    	if(log_output) {
		    	logger.info("Job " + jobName + " | Status: RUNNING (STAGE-OUT)");
		    	JMlogger.info("Job " + jobName + " | Status: RUNNING (STAGE-OUT)");
	    	}
	    } else {
	    	if(log_output) {
		    	logger.info("Job " + jobName + " | Status: " + jobStatus);
		    	JMlogger.info("Job " + jobName + " | Status: " + jobStatus);
	    	}
	    }
	}
	
	@Override
	public List<DataStagingType> getDataStaging() {
		return dataStaging;
	}
	
	/**
	 * Getter for <var>jobStatus</var>
	 * @return jobStatus
	 */
	@Override
	public Status getJobStatus(){
	    return jobStatus;
	}
	  
	/**
	 * Setter for <var>hostname</var>
	 * @param host
	 */
	@Override
	public void setHostName(String host){
	    hostName = host;
	}
	
	/**
	 * Getter for <var>hostname</var>
	 * @return hostName
	 */
	@Override
	public String getHostName(){
	    return hostName;
	}
	
	/**
	 * Setter for <var>Id</var>
	 * @param id
	 */
	public void setId(String id){
	    this.Id = id;
	}
	
	/**
	 * Getter for <var>Id</var>
	 * @return Id
	 */
	@Override
	public String getId(){
	    return this.Id;
	}
	
	/**
	 * Setter for <var>jobName</var>
	 * @param jobName
	 */
	public void setJobName(String jobName){
	    this.jobName = jobName;
	}
	
	  /**
	   * Getter for <var>jobName</var>
	   * @return jobName
	   */
	  @Override
	  public String getJobName(){
	    return jobName;
	  }
	  
	//--------------------------------------------------------------------------
	// Methods returning job characteristics
	//--------------------------------------------------------------------------
	  /**
	   * Setter for <var>appdescription</var>
	   * @param appdescription
	   */
	  public void setAppdescription(String appdescription){
		  appDescription = appdescription;
	  }
	
	  /**
	   * Getter for <var>description</var>
	   * @return appdescription
	   */
	  @Override
	  public String getAppdescription(){
		  return appDescription;
	  }
	  
		/**
		 * Setter for <var>appName</var>
		 * @param appName
		 */
		@Override
		public void setAppName(String appName){
			this.appName = appName;
	  }
	
		/**
		 * Getter for <var>appName</var>
		 * @return appName
		 */
		@Override
		public String getAppName(){
			return appName;
		}
	  
	public void setJobDescription(JobDescription jobDescription){
		this.jobDescription = jobDescription;
	}
	
	@Override
	public JobDescription getJobDescription(){
		return jobDescription;
	}
	
	  /**
	   * Setter for <var>workingDir</var>
	   * @param workingDir
	   */
	  @Override
	  public void setWorkingDir(String workingDir){
	    this.workingDir = workingDir;
	  }
	
	  /**
	   * Getter for <var>workingDir</var>
	   * @return workingDir
	   */
	  @Override
	  public String getWorkingDir(){
	    return workingDir;
	  }
	  
	  /**
	   * Setter for <var>userName</var>
	   * @param userName
	   */
	  public void setUserName(String userName) {
		this.userName = userName;    
	  }
	
	  /**
	   * Getter for <var>userName</var>
	   * @return userName
	   */
	  @Override
	  public String getUserName() {
	    return userName;    
	  }
		  
	  /**
	   * Setter for <var>jsdl</var>
	   * @param jsdl
	   */
	  @Override
	  public void setJsdl(JobDefinitionType jsdl) {
		this.jsdl = jsdl;
	  }
	
	  /**
	   * Getter for <var>jsdl</var>
	   * @return JobDefinitionType
	   */
	  @Override
	  public JobDefinitionType getJsdl() {
	    return jsdl;    
	  }
	  
	  /**
	   * Setter for <var>startTime</var>
	   * @param startTime
	   */
	  @Override
	  public void setStartTime(long startTime) {
		this.startTime = startTime;    
	  }
	
	  /**
	   * Getter for <var>startTime</var>
	   * @return startTime
	   */
	  @Override
	  public long getStartTime() {
	    return startTime;    
	  }
	
	  /**
	   * Setter for <var>finishTime</var>
	   * @param finishTime
	   */
	  @Override
	  public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;    
	  }
	
	  /**
	   * Getter for <var>finishTime</var>
	   * @return finishTime
	   */
	  @Override
	  public long getFinishTime() {
	    return finishTime;    
	  }
	
	  /**
	   * Compute the <var>elapsedTime</var> in seconds
	   */
	  @Override
	  public void calcElapsedTime(){
		// Both times are expected in milliseconds, and integer division drops the remainder. Start
		// 1000 and finish 3999 give 2 seconds.
		this.elapsedTime = (finishTime - startTime)/1000;	
	  }
	  
	  /**
	   * Getter for <var>elapsedTime</var>
	   * @return elapsedTime
	   */
	  @Override
	  public long getElapsedTime() {
	    return elapsedTime;   
	  }
	  
	  /**
	   * Setter for <var>tmpShareDiskDir</var>
	   * @param tmpShareDiskDir
	   */
	  @Override
	  public void setTmpShareDiskDir(String tmpShareDiskDir){
		this.tmpShareDiskDir = tmpShareDiskDir;		
	  }
	
	  /**
	   * Getter for <var>tmpShareDiskDir</var>
	   * @return tmpShareDiskDir
	   */
	  @Override
	  public String getTmpDir(){
		return tmpShareDiskDir;		
	  }
	  
	  /**
	   * Getter for <var>minNumOfVMs</var>
	   * @return minNumOfVMs
	   */
	  @Override
	  public Integer getMinNumOfVMs() {
		return minNumOfVMs;  
	  }
	
	  /**
	   * Getter for <var>maxNumOfVMs</var>
	   * @return maxNumOfVMs
	   */
	  @Override
	  public Integer getMaxNumOfVMs() {
		return maxNumOfVMs;    
	  }
	  
	  /**
	   * Setter for <var>minNumOfVMs</var>
	   * @param numOfVMs
	   */
	  @Override
	  public void setMinNumOfVMs(Integer numOfVMs){
		this.minNumOfVMs = numOfVMs;  
	  }
	
	  /**
	   * Setter for <var>maxNumOfVMs</var>
	   * @param numOfVMs
	   */
	  @Override
	  public void setMaxNumOfVMs(Integer numOfVMs) {
		this.maxNumOfVMs = numOfVMs;   
	  }
	  
	  /**
	   * Getter for <var>diskSize</var>
	   * @return diskSize
	   */
	  @Override
	  public Float getDiskSize() {
		return diskSize;
	}

	/**
	   * Setter for <var>diskSize</var>
	   * @param diskSize
	   */
	public void setDiskSize(Float diskSize) {
		this.diskSize = diskSize;
	}

	/**
	 * Getter for <var>VMImage</var>
	 * @return VMImage
	 */
	@Override
	public String getVMImage() {
		return VMImage;
	}

	/**
	   * Setter for <var>VMImage</var>
	   * @param vMImage
	   */
	public void setVMImage(String vMImage) {
		this.VMImage = vMImage;
	}
	  
	/**
	   * Setter for <var>jobErrorMsg</var>. It is allowed to set <var>jobErrorMsg</var>
	   * only once.
	   * @param jobErrorMsg
	   */
	  @Override
	  public void setJobErrorMsg(String jobErrorMsg){
		  // Only the first non-empty message is kept, and later calls are ignored. Passing ""
		  // leaves the message still open for a later call.
		  if(this.jobErrorMsg.equals("")) {
			  this.jobErrorMsg = jobErrorMsg;
		  }
	  }
	
	  /**
	   * Getter for <var>jobErrorMsg</var>
	   * @return jobErrorMsg
	   */
	  @Override
	  public String getJobErrorMsg(){
		  return jobErrorMsg;
	  }
	  
	  /**
	   * Set that wall-clock time of the job has been exceeded
	   */
	  @Override
	  public void setWallClockLimitReached() {
		  wallClockLimitReached = true;
	  }
	
	  /**
	   * Set whether wall-clock time of the job has been exceeded
	   */
	  @Override
	  public void setWallClockLimitReached(boolean b) {
		  wallClockLimitReached = b;
	  }
	  
	  /**
	   * Check if wall-clock time of the job has been exceeded
	   * @return true / false 
	   */
	  @Override
	  public boolean isWallClockLimitReached() {
		  return wallClockLimitReached;
	  }
	  
	  /**
	   * Setter for <var>wallClockLimit</var>
	   * @param wallClockLimit
	   */
	  public void setWallClockLimit(Integer wallClockLimit) {
		  this.wallClockLimit = wallClockLimit;
	  }
	
	  /**
	   * Getter for <var>wallClockLimit</var>
	   * @return wallClockLimit
	   */
	  @Override
	  public Integer getWallClockLimit() {
		  return wallClockLimit;
	  }
	  
	  /**
		 * Setter for <var>startingDate</var>
		 * @param startingDate
		 */
	  @Override
	  public void setStartingDate(Date startingDate) {
		  this.startingDate = startingDate;
	  }
	  
	  /**
		 * Getter for <var>startingDate</var>
		 * @return startingDate
		 */
	  @Override
	  public Date getStartingDate() {
		  return this.startingDate;
	  }
	  
	  /**
		 * Setter for <var>finishDate</var>
		 * @param finishDate
		 */
	  @Override
	  public void setFinishDate(Date finishDate) {
		  this.finishDate = finishDate;
	  }
	  
	  /**
		 * Getter for <var>finishDate</var>
		 * @return finishDate
		 */
	  @Override
	  public Date getFinishDate() {
		  return this.finishDate;
	  }
	  
	  /**
		 * Setter for <var>submitDate</var>
		 * @param submitDate
		 */
	  @Override
	  public void setSubmitDate(Date submitDate) {
		  this.submitDate = submitDate;
	  }
	  
	  /**
		 * Getter for <var>submitDate</var>
		 * @return submitDate
		 */
	  @Override
	  public Date getSubmitDate() {
		  return this.submitDate;
	  }
	  
	  /**
	   * Setter for <var>VMMemory</var>
	   * @param vMMemory
	   */
	  public void setVMMemory(Float vMMemory) {
		  VMMemory = vMMemory;
	  }
	
	  /**
	   * Getter for <var>VMMemory</var>
	   * @return VMMemory
	   */
	  @Override
	  public Float getVMMemory() {
		  return VMMemory;
	  }
	  
	  /**
	   * Setter for <var>VMCores</var>
	   * @param vMCores
	   */
	  public void setVMCores(Integer vMCores) {
		  VMCores = vMCores;
	  }
	
	  /**
	   * Getter for <var>VMCores</var>
	   * @return VMCores
	   */
	  @Override
	  public Integer getVMCores() {
		  return VMCores;
	  }
	  
	  /**
	   * Getter for <var>logger</var>
	   * @return logger
	   */
	  @Override
	  public Logger getLogger() {
		  return this.logger;
	  }
	  
	  /**
	   * Setter for <var>logger</var>
	   * 
	   */
	  public void setLogger(Logger logger) {
		  this.logger = logger;
	  }
	  
	  /**
	   * Disable accounting for this job
	   */
	  @Override
	  public void disableAccounting() {
		  accounting = false;
	  }
	
	  /**
	   * Check if accounting for this job is enabled
	   */
	  @Override
	  public boolean isAccountingEnabled() {
		  return accounting;
	  }

	  public void setVMCPUArch(String vMCPUArch) {
	  	VMCPUArch = vMCPUArch;
	  }

	  @Override
	  public String getVMArch() {
	  	return VMCPUArch;
	  }

	@Override
	public void setJobType(String type) {
		this.jobType = type;
		
	}

	@Override
	public String getJobType() {
		return this.jobType;
	}

	@Override
	public JobNeeds getJobNeeds() {
		return this.jobNeeds;
	}
	

	  @Override
	  public void setJobNeeds(JobNeeds jobNeeds) {
		  this.jobNeeds = jobNeeds;
	  }

	  //--------------------------------------------------------------------------
	  /**
	   * private method called within the constructor
	   * @param Id
	   * @param jsdl
	   * @return List<JobDescription>
	   * @throws Exception
	   */
	  //--------------------------------------------------------------------------
	  private List<JobDescription> prepareJob(String Id, JobDefinitionType jsdl) throws Exception {
	    List<JobDescription> result = new ArrayList<JobDescription>();

		  HPCProfileApplicationType appProfile = (HPCProfileApplicationType) ((JAXBElement) jsdl.getJobDescription().getApplication().getAny().get(0)).getValue();
		  
	    String executable = appProfile.getExecutable();
	    // arguments[i] is filled in the same loop as the rewritten list, so the SAGA arguments and
	    // the profile's list hold the same values.
	    String[] arguments = new String[appProfile.getArgument().size()];
	    String output = jsdl.getJobDescription().getJobIdentification().getJobName() + "_" + Id + ".out";
	    String error= jsdl.getJobDescription().getJobIdentification().getJobName() + "_" + Id + ".err";
	    
	    if(appProfile.getArgument()!=null) {
	    	List<String> JSDLReplacedArgs = new ArrayList<String>(appProfile.getArgument().size());
	    	String arg;
	    	for(int i = 0; i<appProfile.getArgument().size();i++) {
	    		// Replacements run in this order on the result of the previous step, so a token
	    		// that appears inside an earlier substituted path is replaced as well. For
	    		// example, "SHAREDPOINT/in.txt" with WORKINGDIR_PATH "/work" and Id "42" becomes
	    		// "/work/tmp42/in.txt". The "tmp" + Id part matches tmpShareDiskDir.
	    		arg = appProfile.getArgument().get(i);
	    		if(arg.contains("SHAREDPOINT"))
	    			arg = arg.replace("SHAREDPOINT", configManager.WORKINGDIR_PATH + "/" + "tmp" + Id);
	    		if(arg.contains("DEPLOYPATH"))
	    			arg = arg.replace("DEPLOYPATH", configManager.APP_DEPLOY_PATH);
	    		arg = configManager.diskPath(arg, "tmp" + Id);
	    		JSDLReplacedArgs.add(arg);
	    		arguments[i]=arg;
	    	}
	    	// The profile's argument list is rewritten in place with the substituted values. Code
	    	// reading the JSDL's application arguments afterwards sees the substituted values, not
	    	// the placeholders.
	    	appProfile.getArgument().clear();
	    	for(String s : JSDLReplacedArgs)
	    		appProfile.getArgument().add(s);
	    }
	   
	    JobDescription jd = JobFactory.createJobDescription();
	    jd.setAttribute("Executable", executable);
	    // The description always asks for exactly one process.
	    jd.setAttribute("NumberOfProcesses", "1");
	    jd.setVectorAttribute("Arguments", arguments);
	   
		//TRANSFER THE ERROR AND OUTPUT FILES TO THE JOB MANAGER TMP FOLDER (configManager.TEMP_DIR)
	    String[] transferFiles = null;
		// A stream named in the profile becomes name + "_" + Id plus its extension, so "result"
		// with Id "42" gives "result_42.out". When only one stream is named, only that one is set
		// and transferred. When neither is named, both defaults built from the JSDL job name are
		// used.
		if(appProfile.getOutput()!=null && appProfile.getError()==null) {
			output = appProfile.getOutput()+"_"+Id+".out";
		    jd.setAttribute("Output", output);
			transferFiles = new String[1];
			// Each FileTransfer entry has the form "local < remote", which pulls the remote file
			// back into TEMP_DIR after the job.
			transferFiles[0] = configManager.TEMP_DIR + "/" + output + " < " + output;
			jd.setVectorAttribute("FileTransfer", transferFiles);
			} else if(appProfile.getError()!=null && appProfile.getOutput()==null) {
				error = appProfile.getError()+"_"+Id+".err";
			    jd.setAttribute("Error", error);
				transferFiles = new String[1];
				transferFiles[0] = configManager.TEMP_DIR + "/" + error + " < " + error;
				jd.setVectorAttribute("FileTransfer", transferFiles);
			} else if(appProfile.getError()!=null && appProfile.getOutput()!=null) {
				output = appProfile.getOutput()+"_"+Id+".out";
				error = appProfile.getError()+"_"+Id+".err";
				jd.setAttribute("Output", output);
			    jd.setAttribute("Error", error);
				transferFiles = new String[2];
				transferFiles[0] = configManager.TEMP_DIR + "/" + output + " < " + output;
				transferFiles[1] = configManager.TEMP_DIR + "/" + error + " < " + error;
				jd.setVectorAttribute("FileTransfer", transferFiles);
			} else {
			    jd.setAttribute("Output", output);
			    jd.setAttribute("Error", error);
				transferFiles = new String[2];
				transferFiles[0] = configManager.TEMP_DIR + "/" + output + " < " + output;
				transferFiles[1] = configManager.TEMP_DIR + "/" + error + " < " + error;
				jd.setVectorAttribute("FileTransfer", transferFiles);
		}
	    // Both stream names are checked against TEMP_DIR even when only one of them was set on the
	    // description. A failure here throws IOException, which the constructor logs and turns
	    // into an IllegalArgumentException.
	    fileInDir(configManager.TEMP_DIR, output);
	    fileInDir(configManager.TEMP_DIR, error);
	    
	    JMlogger.debug("Executable: " + executable);
	    JMlogger.debug("Output File: " + output);
	    JMlogger.debug("Error File: " + error);
	    result.add(jd);
	    return result;
	  }

	  //--------------------------------------------------------------------------
	  /**
	   * method computing the Job's needs (masterInstanceType and workerInstanceType)
	   * @throws Exception
	   */
	  //--------------------------------------------------------------------------
	@Override
	public JobNeeds computeJobNeeds() throws Exception {
		JobNeeds jobNeeds = new JobNeeds();
		ResourceManager resManager = JobManager.getJobManager().getResourceManager();
		// classify the job
		String instance = resManager.classifyMachine(getVMCores(),getVMMemory(),getDiskSize(),configManager.CLOUD_PROVIDER_NAME);
		// Master and workers always get the same instance type, the one classified from the
		// requested cores, memory and disk.
		jobNeeds.setMasterInstanceType(instance);
		jobNeeds.setWorkersInstanceType(instance);
		VM specs = resManager.getSpecs(configManager.CLOUD_PROVIDER_NAME, instance);
		jobNeeds.setCores(specs.getCores());
		jobNeeds.setMem(specs.getMemory());
		// From here on the JSDL request is lost. getVMCores(), getVMMemory() and getDiskSize()
		// report what the chosen instance type offers, taken from getSpecs for
		// CLOUD_PROVIDER_NAME.
		setVMCores(specs.getCores());// replace them with the machine's specs
		setVMMemory(specs.getMemory());// replace them with the machine's specs
		diskSize = specs.getDisk();
		
		return jobNeeds;
	}

	  
	  //--------------------------------------------------------------------------
	  /**
	   * method removing the job's output, error and log files
	   * @throws Exception
	   */
	  //--------------------------------------------------------------------------
	@Override
	public void cleanJobLogs() throws Exception {
		try {
    		// Only jobName + ".err/.out/.log" are removed. These match the default stream names
    		// because jobName is the JSDL name + "_" + Id, but streams renamed through the profile
    		// are left in place. The results of delete() are ignored, so missing files do not
    		// fail.
    		File err = fileInDir(configManager.TEMP_DIR, getJobName() + ".err");
        	File out = fileInDir(configManager.TEMP_DIR, getJobName() + ".out");
        	File log = fileInDir(configManager.TEMP_DIR, getJobName() + ".log");
    		err.delete();
        	out.delete();
        	log.delete();
		} catch(Exception e){
			logger.error("Failed on cleaning up files of job: " + getJobName());
			throw new Exception("Failed on cleaning up files of job: " + getJobName());
		}
	}
	

	/**
	 * Returns the file <var>name</var> inside <var>dir</var>, failing if it resolves outside of it
	 */
	private static File fileInDir(String dir, String name) throws IOException {
		// The check compares canonical paths, so ".." segments and symlinks are resolved first.
		// With dir "/tmp/pmes" and name "../x.log", the file resolves to "/tmp/x.log" and is
		// rejected. Path.startsWith compares whole name elements, so a sibling such as
		// "/tmp/pmesX" is also rejected. The returned File is the uncanonicalised one.
		File base = new File(dir + "/").getCanonicalFile();
		File file = new File(dir + "/" + name);
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("File " + name + " is outside of " + dir);
		}
		return file;
	}

	@Override
	public String getResources() {
		// Not used by single jobs
		return null;
	}

	@Override
	public String getProject() {
		// Not used by single jobs
		return null;
	}

	@Override
	public void setProject(String project) {
		// Not used by single jobs
	}

	@Override
	public void setResources(String resources) {
		// Not used by single jobs
	}
	
	@Override
	public COMPSsStateType getMonitor() {
		// Not used by single jobs
		return null;
	}
	
	@Override
	public void setMonitor(COMPSsStateType monitor) {
		// Not used by single jobs
	}
	
	  /**
	   * Getter for <var>price</var>
	   * @return price
	   */
	  @Override
	  public Float getPrice() {
		return price;
	}

	/**
	   * Setter for <var>price</var>
	   * @param price
	   */
	@Override
	public void setPrice(Float price) {
		this.price = price;
	}

}
