/*
 * Keeps a pool of cloud VMs keyed by IP, built at construction from the configured static pool
 * entries, and lends the cheapest IDLE VM that fits a job. The constructor hands one readiness
 * poll and one creation task per instance to a thread pool. Each creation adds an IDLE VM to the
 * shared map, or lowers the expected count when it fails. The poll marks the pool started when the
 * IDLE count equals that count, then starts the alive checker. Jobs take VMs through getResource
 * (RESERVED) and give them back through releaseResource (cleaned, IDLE); cleanup stops the
 * checker, terminates every VM and clears the state.
 */
package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;

public class ResourcesPool {

    private static ConfigManager configManager = ConfigManager.getConfigManager();
    private static final Logger logger = Logger.getLogger("pmes.ResourceManager.ResourcesPool");
    private final static boolean debug = logger.isDebugEnabled();
    /**
     * VMs keyed by IP address. Null unless the constructor found a non-empty static pool. Entries
     * are added by createVM and removed only by checkPoolAlive and cleanup.
     */
    private Map<String, VM> IPtoVM = null;
    private ResourceBroker resBroker = null;
    private CheckPoolAliveThread checkPoolAliveThread = null;
    /**
     * Set to true once by the readiness poll, and back to false only by cleanup.
     */
    private boolean poolStarted = false;
    /**
     * Expected number of IDLE VMs for readiness. It grows by each entry's instance count and
     * shrinks by one for each failed createVM, in both cases under the IPtoVM lock.
     */
    private Integer maxStaticResources = 0;

    /**
     * With a null or empty static pool nothing is assigned, so the broker and the map stay null.
     * Otherwise the constructor returns as soon as the tasks are queued, and the VMs appear in the
     * map later from the pool threads.
     */
    public ResourcesPool(final ResourceBroker resBroker) {
        if (ConfigManager.getConfigManager().CLOUD_STATIC_POOL != null) {
            if (ConfigManager.getConfigManager().CLOUD_STATIC_POOL.size() > 0) {
                ExecutorService execService = null;
                try {
                    logger.info("* Loading ResourcesPool");
                    logger.info("");
                    this.resBroker = resBroker;
                    this.IPtoVM = new ConcurrentHashMap<String, VM>();

                    // This task occupies one pool thread until the pool is ready, so the pool gets
                    // one thread more than THREADS, and THREADS creations run at once.
                    execService = Executors.newFixedThreadPool(ConfigManager.getConfigManager().CLOUD_STATIC_POOL_THREADS + 1);
                    execService.execute(new Runnable() {

                        public void run() {
                            checkPoolReady();
                        }
                    });

                    // Deploy VMs inside the pool
                    for (final ResourceType res : configManager.CLOUD_STATIC_POOL) {
                        // Readiness target is the total instance count over all types, less the
                        // creations that fail. For example, entries with 2 and 3 instances give 5,
                        // and the pool counts as started only when 5 VMs are IDLE at the same time.
                        synchronized (IPtoVM) {
                            maxStaticResources = maxStaticResources + res.getInstances();
                        }
                        for (int i = 0; i < res.getInstances(); i++) {
                            final String image = res.getImage();
                            final Integer cpu = res.getCPU();
                            final Float mem = res.getMEM();
                            final Float disk = res.getDisk();
                            final String arch = res.getArch();
                            // The instance code is worked out on the constructor thread before the
                            // task is queued, so each task captures only final values.
                            final String instanceCode = resBroker.classifyMachine(cpu, mem, disk, ConfigManager.getConfigManager().CLOUD_PROVIDER_NAME);
                            execService.execute(new Runnable() {

                                public void run() {
                                    createVM(instanceCode, arch, image);
                                }
                            });
                        }
                    }
                    // Queued creations and the poll still run, but no new tasks are accepted. The
                    // call does not wait for them.
                    execService.shutdown();

                } catch (Exception e) {
                    logger.error("Error creating static VMs pool: ", e);
                    // Interrupting ends the readiness poll, which waits for VMs never requested.
                    if (execService != null) execService.shutdownNow();
                }
            }
        }
    }

    /**
     * Synchronized so two callers cannot both pick and reserve the same IDLE VM. A VM fits when
     * image and architecture match exactly and its cores, memory and disk are at least what the
     * job asks for.
     */
    public synchronized String getResource(Session session, JobInstance job, Logger logger) {

        String IP = null;
        List<String> availVMs = new ArrayList<String>();
        try {

            for (Map.Entry<String, VM> e : IPtoVM.entrySet()) {
                // Check whether the resource is ready or not and that has enough resources
                if (e.getValue().getStatus() == VM.VMStatus.IDLE
                        && e.getValue().getImage().equals(job.getVMImage())
                        && e.getValue().getArch().equals(job.getVMArch())
                        && e.getValue().getCores() >= job.getVMCores()
                        && e.getValue().getMemory() >= job.getVMMemory()
                        && e.getValue().getDisk() >= job.getDiskSize()) {
                    availVMs.add(e.getKey());
                }
            }

            // Select the cheapest one among the available ones
            if (availVMs.size() > 0) {
                // The comparison is strict, so on a tie the first VM met in map order stays
                // chosen. For example, fitting VMs priced 0.10 and 0.05 give the 0.05 one.
                IP = availVMs.get(0);
                Float minPrice = IPtoVM.get(IP).getPrice();
                for (String IPaddr : availVMs) {
                    Float price = IPtoVM.get(IPaddr).getPrice();
                    if (price < minPrice) {
                        minPrice = price;
                        IP = IPaddr;
                    }
                }

                // The VM is marked RESERVED before the config files are deployed. If deployment
                // throws, the VM is IDLE again and null is returned.
                IPtoVM.get(IP).setStatus(VM.VMStatus.RESERVED);
                // Only COMPSs jobs get configuration files deployed; any other job just gets the
                // VM reserved.
                if (job instanceof COMPSsJobInstance) {
                    resBroker.deployCOMPSsConfigFiles(session, IP, job.getProject(), job.getResources(), ConfigManager.getConfigManager().CLOUD_VM_USER, ConfigManager.getConfigManager().COMPSs_LOCATION, logger);
                }
            }

        } catch (Exception e) {
            logger.error("Error getting static resource " + IP + ": " + e, e);
            if (IP != null) IPtoVM.get(IP).setStatus(VM.VMStatus.IDLE);
            IP = null;
        }

        // Null when no IDLE VM fits the job, or when the search or the deployment failed.
        return IP;
    }

    /**
     * Not synchronized with getResource. cleanVM logs its own failures instead of throwing, so the
     * VM goes back to IDLE even when cleaning failed.
     */
    public void releaseResource(String IP) {
        try {
            // Unknown IPs are ignored. The VM becomes IDLE after its directories are cleaned.
            if (IPtoVM.get(IP) != null) {
                cleanVM(IP);
                IPtoVM.get(IP).setStatus(VM.VMStatus.IDLE);
            }
        } catch (Exception e) {
            logger.error("Error releasing static resource " + IP + ": " + e, e);
        }
    }

    /**
     * Counts every IDLE VM whatever its size, so RESERVED VMs are left out. The readiness poll
     * compares this count with maxStaticResources. If iteration throws, the count so far is
     * returned.
     */
    public Integer getNumberOfFreeResources() {
        Integer free = 0;
        try {
            for (Map.Entry<String, VM> e : IPtoVM.entrySet()) {

                // Check whether the resource is ready or not.
                if (e.getValue().getStatus() == VM.VMStatus.IDLE) {
                    free++;
                }
            }
        } catch (Exception e) {
            logger.error("Error getting number of free resources: " + e, e);
        }

        return free;
    }

    /**
     * Uses the same fit test as getResource but reserves nothing, so the count can be stale by the
     * time a VM is requested.
     */
    public Integer getNumberOfFreeResourcesForJob(JobInstance job) {
        Integer free = 0;
        try {
            for (Map.Entry<String, VM> e : IPtoVM.entrySet()) {

                // Check whether the resource is ready and has enough resources for this job
                if (e.getValue().getStatus() == VM.VMStatus.IDLE
                        && e.getValue().getImage().equals(job.getVMImage())
                        && e.getValue().getArch().equals(job.getVMArch())
                        && e.getValue().getCores() >= job.getVMCores()
                        && e.getValue().getMemory() >= job.getVMMemory()
                        && e.getValue().getDisk() >= job.getDiskSize()) {
                    free++;
                }
            }
        } catch (Exception e) {
            logger.error("Error getting number of free resources: " + e, e);
        }

        return free;
    }

    /**
     * Works from the broker's listing of VMs named with the configured owner and name, not from
     * IPtoVM, so it also reaches VMs that this pool never recorded. Terminations run in parallel.
     */
    public void clearGhostStaticVMs() {
        try {
            ExecutorService execService = Executors.newFixedThreadPool(ConfigManager.getConfigManager().CLOUD_STATIC_POOL_THREADS);
            List<VM> vms = resBroker.getVMs(ConfigManager.getConfigManager().CLOUD_STATIC_POOL_OWNER + "-" + ConfigManager.getConfigManager().CLOUD_STATIC_POOL_VMS_NAME);
            if (!vms.isEmpty()) {
                logger.info("");
            }
            logger.info("* Cleaning alive static pool resources: ");
            for (final VM vm : vms) {
                logger.info("   - Destroying static VM " + vm.getIP());
                execService.execute(new Runnable() {

                    public void run() {
                        try {
                            resBroker.terminateVMs(vm.getId());
                        } catch (Exception e) {
                            // A failed termination is logged and does not stop the others.
                            logger.error(e);
                        }
                    }
                });
            }
            // Returns without waiting for the terminations to finish.
            execService.shutdown();
        } catch (Exception e) {
            logger.error("Error stopping static resources: " + e.getMessage(), e);
        }
    }

    /**
     * Running hostname over SSH is the liveness probe, and any exception marks the VM as dead.
     * Dead IPs are gathered first and removed after the loop, so the map is not changed while it
     * is being walked. Every stored job whose host name equals a dead IP is terminated.
     */
    public void checkPoolAlive() {
        List<String> deadVMs = new ArrayList<String>();
        SSHExecutor executor = new SSHExecutor();
        for (Map.Entry<String, VM> e : IPtoVM.entrySet()) {
            try {

                executor.execCommand(e.getKey(), ConfigManager.getConfigManager().CLOUD_VM_USER, "hostname");

            } catch (Exception ex) {
                //Mark Dead VM as detected and check if it has been running a job 
                deadVMs.add(e.getKey());
                Map<String, JobInstance> jobStore = JobManager.getJobManager().getJobStore();
                for (Map.Entry<String, JobInstance> j : jobStore.entrySet()) {
                    JobInstance job = j.getValue();
                    if (job.getHostName() != null) {
                        if (job.getHostName().equals(e.getKey())) {

                            try {
                                // Terminate job
                                JobManager.getJobManager().terminateJob(j.getKey());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // Clean dead VMs and replace them
        for (String IP : deadVMs) {
            VM vm = null;
            logger.info(" ");
            logger.info("Detecting unresponsive VM (" + IP + ") on static pool:");
            // The VM is terminated with the provider before its entry leaves the map.
            stopVM(IP);
            synchronized (IPtoVM) {
                logger.info("   - Removing " + IP + " VM from static pool");
                vm = IPtoVM.remove(IP);
            }
            
            try {
                // The replacement is classified from the stored VM's specs, which came from the
                // provider's specs for its instance code. It keeps the old image and architecture,
                // and createVM adds it under its new IP.
                String instanceCode = resBroker.classifyMachine(vm.getCores(), vm.getMemory(), vm.getDisk(), ConfigManager.getConfigManager().CLOUD_PROVIDER_NAME);
                logger.info("   - Requesting a new "+ instanceCode + " virtual machine");
                logger.info("");
                String newIP = createVM(instanceCode, vm.getArch(), vm.getImage());
                logger.info("   - New "+instanceCode+" VM with "+newIP+" address attached successfully to static pool");
            } catch (Exception e) {
                logger.error("Error creating static VM: " + e, e);
            }

        }


    }

    public boolean isPoolStarted() {
        return this.poolStarted;
    }

    public void cleanup() {
        // The alive checker stops first, so it cannot recreate VMs while the pool is being torn
        // down.
        // (The thread, the map and the broker are null without a static pool, the thread also
        // while the pool has not filled.)
        if (this.checkPoolAliveThread != null) this.checkPoolAliveThread.stop_thread();
        this.stopStaticVMs();
        if (this.IPtoVM != null) this.IPtoVM.clear();
        if (this.resBroker != null) this.resBroker.cleanup();
        // From here isPoolStarted reports false until a new pool signals readiness.
        this.poolStarted = false;
    }

    /**
     * The test is equality, so readiness needs every expected VM to be IDLE at once. For example,
     * with a target of 5 and one failed creation, the target drops to 4 and four IDLE VMs are
     * enough. The check rate is in seconds and is multiplied by 1000 for sleep.
     */
    private void checkPoolReady() {
        // Polls every CLOUD_STATIC_POOL_CHECKRATE seconds, and also sleeps once after the pool is
        // marked started. An interrupt ends polling.
        while (!poolStarted) {
            try {
                // The Integers are compared through intValue because == on Integer objects
                // compares references outside the small cached range.
                if (this.getNumberOfFreeResources().intValue() == this.maxStaticResources.intValue()) {
                    poolStarted = true;
                    checkPoolAliveThread = new CheckPoolAliveThread("PMES static pool alive checker");
                    checkPoolAliveThread.start();
                    logger.info("Static pool ready");
                }
                Thread.sleep(ConfigManager.getConfigManager().CLOUD_STATIC_POOL_CHECKRATE * 1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Each VM is terminated on its own pool thread through stopVM. The entries are not removed
     * here; cleanup clears the map afterwards, and the method does not wait for the terminations.
     */
    private void stopStaticVMs() {
        try {
            ExecutorService execService = Executors.newFixedThreadPool(ConfigManager.getConfigManager().CLOUD_STATIC_POOL_THREADS);
            if (IPtoVM != null) {
                logger.info("Shutting down static pool, destroying " + IPtoVM.size() + " static VMs: ");
                for (final Map.Entry<String, VM> e : IPtoVM.entrySet()) {
                    logger.info(" - Destroying static VM " + e.getKey());
                    execService.execute(new Runnable() {

                        public void run() {
                            stopVM(e.getKey());
                        }
                    });
                }
                execService.shutdown();
            }
        } catch (Exception e) {
            logger.error("Error stopping static resources: " + e, e);
        }
    }

    /**
     * Failures are logged and not thrown, so checkPoolAlive and stopStaticVMs go on with the next
     * step.
     */
    private void stopVM(String IP) {
        try {
            resBroker.terminateVM(IP);
        } catch (Exception e) {
            logger.error("Error stopping static resource: " + e, e);
        }
    }

    /**
     * If the SSH session cannot be set up, the error is logged and a null session is passed on to
     * createStaticVM. The random UUID makes each VM name unique. Cores, memory and disk come from
     * the provider's specs for the instance code, not from the configured request. On any failure
     * the target is lowered by one, so the readiness poll can still reach equality, and null is
     * returned.
     */
    private String createVM(String instanceCode, String Arch, String VMImage) {
        String IP = null;
        try {
            Session session = null;
            try {
                session = SessionFactory.createSession(false);
                Context sshContext = ContextFactory.createContext("ssh");
                session.addContext(sshContext);
            } catch (Exception e) {
                logger.error(e);
            }
            String masterName = "pmesstatic" + UUID.randomUUID();
            IP = resBroker.createStaticVM(session, masterName, instanceCode, Arch, VMImage, logger);
            Float price = resBroker.getPrice(ConfigManager.getConfigManager().CLOUD_PROVIDER_NAME, instanceCode);
            VM specs = resBroker.getSpecs(ConfigManager.getConfigManager().CLOUD_PROVIDER_NAME, instanceCode);
            VM vm = new VM(specs.getCores(), specs.getMemory(), specs.getDisk(), Arch, VMImage, price);
            // Shares the lock that guards the readiness counter and the removals in
            // checkPoolAlive.
            synchronized (IPtoVM) {
                IPtoVM.put(IP, vm);
            }
            // The VM is counted as free and becomes available to getResource only once this status
            // is set.
            IPtoVM.get(IP).setStatus(VM.VMStatus.IDLE);

            if (debug) {
                logger.debug("Created " + instanceCode + " static VM (" + IP + ") with " + VMImage + " image at " + price + " eur");
            } else {
                logger.info("Created " + instanceCode + " static VM (" + IP + ") with " + VMImage + " image");
            }
        } catch (Exception e) {
            logger.error("Error creating static VM: " + e, e);
            synchronized (IPtoVM) {
                maxStaticResources--;
            }
        }
        return IP;
    }

    /**
     * Three SSH commands run in order: empty the application deploy path, empty the COMPSs working
     * directory, then remove entries whose names contain a dot from the login directory. The first
     * failure is rewrapped and skips the rest. All failures are logged here and never reach the
     * caller.
     */
    private void cleanVM(String IP) {
        String command = "rm -rf " + ConfigManager.getConfigManager().APP_DEPLOY_PATH + "/*";
        String command2 = "rm -rf " + ConfigManager.getConfigManager().COMPSs_WDIR + "/" + "*";
        String command3 = "ls -d -1 $PWD/*.* | xargs rm";
        logger.debug("Cleaning VM applications -> " + command + " on " + IP);
        try {
            try {
                SSHExecutor executor = new SSHExecutor();
                executor.execCommand(IP, ConfigManager.getConfigManager().CLOUD_VM_USER, command);
            } catch (Exception e) {
                throw new Exception("Failed cleaning VM applications on " + IP + " Error: " + e.getMessage());
            }
            logger.debug("Cleaning VM working directory -> " + command2 + " on " + IP);
            try {
                SSHExecutor executor = new SSHExecutor();
                executor.execCommand(IP, ConfigManager.getConfigManager().CLOUD_VM_USER, command2);
            } catch (Exception e) {
                throw new Exception("Failed clean VM working directory on " + IP + " Error: " + e.getMessage());
            }
            logger.debug("Cleaning VM home directory -> " + command3 + " on " + IP);
            try {
                SSHExecutor executor = new SSHExecutor();
                executor.execCommand(IP, ConfigManager.getConfigManager().CLOUD_VM_USER, command3);
            } catch (Exception e) {
                throw new Exception("Failed clean VM home directory on " + IP + " Error: " + e.getMessage());
            }

        } catch (Exception e) {
            logger.error("Failed clean VM " + IP + " Error: " + e.getMessage(), e);
        }
    }

    /**
     * Null when no static pool was configured, because the constructor then never stores the
     * broker.
     */
    public ResourceBroker getResBroker() {
        return this.resBroker;
    }
}
