package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.TemplatesType;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.ogf.saga.session.Session;

/**
 * Keeps the account of cores and memory against the configured totals. It is also the entry point
 * to the broker and to the pool of ready VMs.
 */
public class ResourceManager {
    /**
     * Log4j logger for this class
     */
    private static final Logger logger = Logger.getLogger("pmes.ResourceManager");

    /**
     * Configuration manager
     */
    private ConfigManager configManager = null;

    /**
     * Resource Broker to interact with the Cloud providers
     */
    private ResourceBroker resBroker = null;

    /**
     * Local pool of resources
     */
    private ResourcesPool resPool = null;

    /**
     * Number of cores still available
     */
    private Integer availCores = 0;

    /**
     * Memory still available
     */
    private Float availMemory = new Float(0.0f);

    /**
     * total cores
     */
    private Integer totalCores = 0;

    /**
     * total memory
     */
    private Float totalMemory = new Float(0.0f);

    /**
     * The broker is built first because the pool is created with it.
     */
    public ResourceManager() {
        // Resource Manager properties
        try {
            logger.info("* Loading ResourceManager");

            configManager = ConfigManager.getConfigManager();

            // Initializing ResourceBroker
            resBroker = new ResourceBroker();

            // Instantiating ResourcePool
            resPool = new ResourcesPool(resBroker);

            // Getting total resources
            totalCores = availCores = Integer.parseInt(configManager.CLOUD_RESOURCES_CORES);
            // Totals and available amounts start equal. If a parse fails, the error is only logged
            // and any value not yet assigned stays 0, so every positive request for it is refused.
            totalMemory = availMemory = Float.parseFloat(configManager.CLOUD_RESOURCES_MEMORY);

        } catch (Exception e) {
            logger.error("Error loading ResourceManager: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Reserves resources if available
     * 
     * @param cores
     *            - Number of cores requested for the VM
     * @param mem
     *            - Amount of memory requested for the VM
     */
    public synchronized boolean reserveResources(Integer cores, Float mem) {
        // The request is all-or-nothing: both cores and memory must fit, or nothing changes. An
        // exact fit down to 0 is allowed. With 8 cores and 16.0 free, a request of 4 and 8.0
        // leaves 4 and 8.0, while a request of 10 cores is refused. The values before the change
        // are kept only for the log table.
        int currentCores = availCores;
        Float currentMemory = availMemory;

        // Checking if there are enough resources to execute the operation
        if (availCores - cores < 0 || availMemory - mem < 0) {
            // Not enough resources available for the operation
            logger.info("* There isn't enough resources to execute the job.");
            logger.info(" ");
            logger.info("+-----------+---------+-------------+");
            logger.info("| Resources | Current |  Required   |");
            logger.info("+-----------+---------+-------------+");
            logger.info("  #Cores:       " + currentCores + "          " + cores);
            logger.info("  Mem (GB):     " + currentMemory + "        " + mem);
            logger.info("+-----------+---------+-------------+");
            logger.info(" ");

            return false;

        } else {
            // Enough resources available for the operation
            availCores -= cores;
            availMemory -= mem;

            logger.info("+-----------+---------+-------------+------------------------+");
            logger.info("| Resources | Current |  Reserved   |     New Available      |");
            logger.info("+-----------+---------+-------------+------------------------+");
            logger.info("  #Cores:       " + currentCores + "          " + cores + "                 " + availCores
                    + "             ");
            logger.info("  Mem (GB):     " + currentMemory + "        " + mem + "               " + availMemory
                    + "\t      ");
            logger.info("+-----------+---------+-------------+------------------------+");
            logger.info(" ");

            return true;
        }
    }

    /**
     * Frees resources reserved for the VM
     * 
     * @param cores
     *            - Number of cores requested for the VM
     * @param mem
     *            - Amount of memory requested for the VM
     */
    public synchronized void freeResources(Integer cores, Float mem) {
        // Updating available resources
        int currentCores = availCores;
        Float currentMemory = availMemory;
        // Callers must free exactly what they reserved, since nothing here caps the sum at the
        // totals.
        availCores += cores;
        availMemory += mem;

        logger.info(" ");
        logger.info("+-----------+---------+-------------+------------------------+");
        logger.info("| Resources | Current |   Freeing   |     New Available      |");
        logger.info("+-----------+---------+-------------+------------------------+");
        logger.info("  #Cores:       " + currentCores + "          " + cores + "                 " + availCores
                + "             ");
        logger.info("  Mem (GB):     " + currentMemory + "        " + mem + "               " + availMemory + "\t      ");
        logger.info("+-----------+---------+-------------+------------------------+");
        logger.info(" ");
    }

    /**
     * Returns how many VMs of the given size fit in the available resources
     * 
     * @param cores
     *            - Number of cores requested for the VM
     * @param mem
     *            - Amount of memory requested for the VM
     */
    public synchronized Integer getNumOfFreeVMs(Integer cores, Float mem) {
        // Both divisions round down and the scarcer resource decides. For example, 10 cores and
        // 7.5 free with a request of 4 cores and 2.0 gives min(2, 3) = 2. cores must be non-zero,
        // or the division throws ArithmeticException.
        Integer maxCores = availCores / cores;
        Integer maxMem = (int) (availMemory / mem);

        return Math.min(maxCores, maxMem);
    }

    public Integer getAvailCores() {
        return availCores;
    }

    /**
     * Overwrites the counter directly, outside the synchronized reservation methods.
     */
    public void setAvailCores(Integer availCores) {
        this.availCores = availCores;
    }

    public Float getAvailMemory() {
        return availMemory;
    }

    public void setAvailMemory(Float availMemory) {
        this.availMemory = availMemory;
    }

    public Integer getTotalCores() {
        return totalCores;
    }

    public Float getTotalMemory() {
        return totalMemory;
    }

    /**
     * Counts pool VMs, which is separate from the core and memory accounting above.
     */
    public Integer getNumberOfFreeResources() {
        return resPool.getNumberOfFreeResources();
    }

    public Integer getNumberOfFreeResourcesForJob(JobInstance job) {
        return resPool.getNumberOfFreeResourcesForJob(job);
    }

    /**
     * get resource from pool
     * 
     * @param session
     * @param job
     * @param logger
     * @return
     */
    public String getResource(Session session, JobInstance job, Logger logger) {
        return resPool.getResource(session, job, logger);
    }

    /**
     * release resource
     * 
     * @param IP
     */
    public void releaseResource(String IP) {
        resPool.releaseResource(IP);
    }

    /**
     * pool is started
     */
    public boolean isPoolStarted() {
        return resPool.isPoolStarted();
    }

    /**
     * create master
     * 
     * @param session
     * @param masterName
     * @param jobName
     * @param userName
     * @param resources
     * @param project
     * @param execName
     * @param appName
     * @param instanceCode
     * @param Arch
     * @param VMImage
     * @param logger
     * @return
     * @throws Exception
     */
    public String createMaster(Session session, String masterName, String jobName, String userName, String resources,
            String project, String execName, String appName, String instanceCode, String Arch, String VMImage,
            Logger logger) throws Exception {
        return resBroker.createMaster(session, masterName, jobName, userName, resources, project, execName, appName,
                instanceCode, Arch, VMImage, logger);
    }

    public String createStaticVM(Session session, String masterName, String instanceCode, String Arch,
            String VMImage, Logger logger) throws Exception {
        return resBroker.createStaticVM(session, masterName, instanceCode, Arch, VMImage, logger);
    }

    /**
     * create VM
     * 
     * @param session
     * @param masterName
     * @param jobName
     * @param userName
     * @param execName
     * @param appName
     * @param instanceCode
     * @param Arch
     * @param VMImage
     * @param logger
     * @return
     * @throws Exception
     */
    public String createVM(Session session, String masterName, String jobName, String userName, String execName,
            String appName, String instanceCode, String Arch, String VMImage, Logger logger) throws Exception {
        return resBroker.createVM(session, masterName, jobName, userName, execName, appName, instanceCode, Arch,
                VMImage, logger);
    }

    /**
     * Machine Classification
     * 
     * @param CPU
     *            - CPUs of the machine
     * @param memory
     *            - RAM GBytes of the machine
     * @param disk
     *            - Storage Gbytes of the machine
     * @throws ConnectorException
     */
    public String classifyMachine(int CPU, float memory, float disk, String providerName) throws ConnectorException {
        return resBroker.classifyMachine(CPU, memory, disk, providerName);
    }

    /**
     * getter cloud VM plan
     * 
     * @return
     */
    public TemplatesType getCloudVMPlan(String providerName) {
        return resBroker.getCloudVMPlan(providerName);
    }

    /**
     * specs per machine
     * 
     * @param providerName
     * @param instance
     * @return
     */
    public VM getSpecs(String providerName, String instance) {
        // Get VM Specs
        return resBroker.getSpecs(providerName, instance);
    }

    /**
     * Get VM price according to name
     * 
     * @param providerName
     * @param instance
     * @return
     */
    public Float getVMPrice(String providerName, String instance) {
        return resBroker.getPrice(providerName, instance);
    }

    /**
     * Generic task execution
     * 
     * @param vmId
     * @param user
     * @param command
     * @throws ConnectorException
     */
    public void executeTask(String vmId, String user, String command) throws ConnectorException {
        // Executes command in the VM
        resBroker.executeTask(vmId, user, command);
    }

    /**
     * Terminate the given VM
     * 
     * @param IP
     * @throws Exception
     */
    public void terminateVM(String IP) throws Exception {
        resBroker.terminateVM(IP);
    }

    /**
     * TERMINATES ALL VMs created for the Job
     * 
     * @param job
     * @throws Exception
     */
    public void terminateVMs(JobInstance job) throws Exception {
        resBroker.terminateVMs(job);
    }

    /**
     * COPIES the project and resources configuration files
     * 
     * @param session
     * @param IP
     * @param project
     * @param resources
     * @param username
     * @throws Exception
     */
    public void deployCOMPSsConfigFiles(Session session, String IP, String project, String resources, String username,
            String location, Logger logger) throws Exception {
        resBroker.deployCOMPSsConfigFiles(session, IP, project, resources, username, location, logger);
    }

    /**
     * get images
     * 
     * @return
     */
    public List<String> getImages() {
        return resBroker.getImages();
    }

    /**
     * get VMs
     * 
     * @param job
     * @return
     * @throws Exception
     */
    public List<VM> getVMs(JobInstance job) throws Exception {
        return resBroker.getVMs(job);
    }

    public List<VM> getVMs(String name) throws Exception {
        return resBroker.getVMs(name);
    }

    /**
     * getter for resource broker
     * 
     * @return
     */
    public ResourceBroker getResourceBroker() {
        return resBroker;
    }

    /**
     * getter for resource pool
     * 
     * @return
     */
    public ResourcesPool getResourcesPool() {
        return resPool;
    }

    /**
     * Clears the broker's property map first, then the pool.
     */
    public void cleanup() {
        resBroker.cleanup();
        resPool.cleanup();
    }
}
