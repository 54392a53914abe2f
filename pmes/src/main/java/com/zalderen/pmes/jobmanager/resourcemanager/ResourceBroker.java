package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.Connector;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.InstanceType;
import com.zalderen.pmes.types.connectors.ObjectFactory;
import com.zalderen.pmes.types.connectors.TemplatesType;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.PropertyType;
import com.zalderen.pmes.util.config.ProviderType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;

/**
 * Wraps the one cloud connector named in the configuration. It creates VMs, deploys keys and files
 * to them, and passes terminate, query and pricing calls through to that connector.
 */
public class ResourceBroker {
    /**
     * Log4j logger for this class
     */
    private static final Logger logger = Logger.getLogger("pmes.ResourceManager.ResourceBroker");

    /**
     * Configuration manager
     */
    private ConfigManager configManager = null;

    /**
     * Cloud Connector Interface
     */
    private Connector connector = null;

    /*
     * local property list
     */
    private Map<String, String> properties = null;

    public ResourceBroker() {
        // Resource Manager properties
        try {
            logger.info("* Loading ResourceBroker");

            configManager = ConfigManager.getConfigManager();

            // build the local property map
            properties = new HashMap<String, String>();
            // The connector's constructor gets these name/value pairs; a repeated property name
            // keeps the last value.
            for (PropertyType prop : configManager.CLOUD_CONNECTOR_PROPS) {
                properties.put(prop.getName(), prop.getValue());
            }

            // The class is loaded by name, and its first declared constructor is called with the
            // property map as its only argument. So the connector class must declare a constructor
            // that accepts that map.
            Class<?> conClass = Class.forName(configManager.CLOUD_CONNECTOR);

            Constructor<?> ctor = conClass.getDeclaredConstructors()[0];
            connector = (Connector) ctor.newInstance(properties);

        } catch (Exception e) {
            // Any failure is only logged, so the broker still exists with connector left null.
            logger.error(e.getMessage(), e);
        }
    }

    /*
     * STATIC INSTANCE
     */
    public String createStaticVM(Session session, String masterName, String instanceCode, String Arch,
            String VMImage, Logger logger) throws Exception {

        // Boots a static-pool VM, using the pool's VM name and owner and an empty context map. It
        // then installs the key and connector files and returns the VM's IP.
        String IP = null;
        String vmId = "";

        // Creating the new VM
        try {
            // Powering on the VM
            vmId = connector.powerOn(masterName, configManager.CLOUD_STATIC_POOL_VMS_NAME, configManager.CLOUD_STATIC_POOL_OWNER, instanceCode, Arch, VMImage, new HashMap<String, String>());
            // Waiting for its creation
            connector.waitCreation(vmId);

        } catch (Exception e) {
            // A VM that was powered on is terminated by its id.
            if (!vmId.isEmpty()) terminateVMs(vmId);
            throw new Exception("ERROR Creating Master VM: ", e);
        }

        // Deploying the necessary files
        try {
            // Reading the public key
            BufferedReader input = new BufferedReader(new FileReader(configManager.BES_HOST_PUBLICKEY));
            // Only the first line of the key file is used.
            String MY_PUBLIC_KEY = input.readLine();
            input.close();

            // Creating command to add public key
            String command = null;
            // The key is appended, so keys already in authorized_keys on the image are kept.
            command = "echo \"" + MY_PUBLIC_KEY + "\" >> " + "$HOME/.ssh/authorized_keys";

            // Getting VM's IP
            IP = connector.getIP(vmId);

            // Adding BES public key into the VM
            connector.executeTask(IP, configManager.CLOUD_VM_USER, command);

            // Copying the connector certificates to the VM
            deployCloudConnectorFiles(configManager.CLOUD_CONNECTOR_PROPS, session, IP, configManager.CLOUD_VM_USER,
                    logger);

            // Copying the extra provider certificates to the VM
            if (configManager.CLOUD_EXTRA_PROVIDERS != null) {
                // Extra providers' properties are deployed exactly like the main connector's, and
                // only those with a deploy path are copied.
                for (ProviderType extraProvider : configManager.CLOUD_EXTRA_PROVIDERS) {
                    deployCloudConnectorFiles(extraProvider.getProperties().getProperty(), session, IP,
                            configManager.CLOUD_VM_USER, logger);
                }
            }

            return IP;
        } catch (Exception e) {
            // Any deploy failure terminates the VM by its id before rethrowing, so a half-configured
            // VM is never returned, also when the IP is not known yet.
            terminateVMs(vmId);
            throw new Exception("ERROR Deploying Master VM: ", e);
        }
    }

    /*
     * AGENT
     */
    public String createMaster(Session session, String masterName, String jobName, String userName, String resources,
            String project, String execName, String appName, String instanceCode, String Arch, String VMImage,
            Logger logger) throws Exception {

        // Same sequence as createStaticVM, with three differences: the VM gets the job and user
        // names, it gets the user's context variables from the database, and the COMPSs project
        // and resources files are also copied.
        String IP = null;
        String vmId = "";

        // Creating the new VM
        Map<String, String> context = DBController.getContextVars(userName);
        // The context lookup sits outside the try, so its failures propagate unwrapped.
        try {
            // Powering on the VM
            vmId = connector.powerOn(masterName, jobName, userName, instanceCode, Arch, VMImage, context);
            // Waiting for its creation
            connector.waitCreation(vmId);

        } catch (Exception e) {
            if (!vmId.isEmpty()) terminateVMs(vmId);
            throw new Exception("ERROR Creating Master VM: ", e);
        }

        // Deploying the necessary files
        try {
            // Reading the public key
            BufferedReader input = new BufferedReader(new FileReader(configManager.BES_HOST_PUBLICKEY));
            String MY_PUBLIC_KEY = input.readLine();
            input.close();

            // Creating command to add public key
            String command = null;
            command = "echo \"" + MY_PUBLIC_KEY + "\" >> " + "$HOME/.ssh/authorized_keys";

            // Getting VM's IP
            IP = connector.getIP(vmId);

            // Adding BES public key into the VM
            connector.executeTask(IP, configManager.CLOUD_VM_USER, command);

            // Copying the connector certificates to the VM
            deployCloudConnectorFiles(configManager.CLOUD_CONNECTOR_PROPS, session, IP, configManager.CLOUD_VM_USER,
                    logger);

            // Copying the extra provider certificates to the VM
            if (configManager.CLOUD_EXTRA_PROVIDERS != null) {
                for (ProviderType extraProvider : configManager.CLOUD_EXTRA_PROVIDERS) {
                    deployCloudConnectorFiles(extraProvider.getProperties().getProperty(), session, IP,
                            configManager.CLOUD_VM_USER, logger);
                }
            }

            // Copying the COMPSs configuration files to the VM
            deployCOMPSsConfigFiles(session, IP, project, resources, configManager.CLOUD_VM_USER,
                    configManager.COMPSs_LOCATION, logger);

            return IP;
        } catch (Exception e) {
            // The VM is terminated by its id before the error is logged; if terminateVMs throws,
            // that exception replaces this one.
            terminateVMs(vmId);
            logger.error(e.getMessage(), e);
            throw new Exception("ERROR Deploying Master VM: ", e);
        }
    }

    /*
     * WORKER
     */
    public String createVM(Session session, String masterName, String jobName, String userName, String execName,
            String appName, String instanceCode, String Arch, String VMImage, Logger logger) throws Exception {

        // Worker VMs get the same creation steps and key installation, but no certificate or
        // COMPSs files are copied.
        String IP = null;
        String vmId = "";

        // Creating the new VM
        Map<String, String> context = DBController.getContextVars(userName);
        try {
            // Powering on the VM
            vmId = connector.powerOn(masterName, jobName, userName, instanceCode, Arch, VMImage, context);
            // Waiting for its creation
            connector.waitCreation(vmId);

        } catch (Exception e) {
            if (!vmId.isEmpty()) terminateVMs(vmId);
            throw new Exception("ERROR Creating Master VM: ", e);
        }

        // Deploying the necessary files
        try {
            // Reading the public key
            BufferedReader input = new BufferedReader(new FileReader(configManager.BES_HOST_PUBLICKEY));
            String MY_PUBLIC_KEY = input.readLine();
            input.close();

            // Creating command to add public key
            String command = null;
            command = "echo \"" + MY_PUBLIC_KEY + "\" >> " + "$HOME/.ssh/authorized_keys";

            // Getting VM's IP
            IP = connector.getIP(vmId);

            // Adding BES public key into the VM
            connector.executeTask(IP, configManager.CLOUD_VM_USER, command);

            return IP;
        } catch (Exception e) {
            terminateVMs(vmId);
            throw new Exception("ERROR Deploying Master VM: ", e);
        }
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
        connector.executeTask(vmId, user, command);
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
     * @param providerName
     *            - Provider name
     * @return String - Instance type
     * @throws ConnectorException
     */
    public String classifyMachine(int CPU, float memory, float disk, String providerName) throws ConnectorException {
        // Classifies the instance type
        return connector.classifyMachine(CPU, memory, disk);

    }

    /**
     * COPIES the certificate/connector files to the VM
     * 
     * @param properties
     * @param session
     * @param IP
     * @param username
     * @param logger
     * @throws Exception
     */
    private void deployCloudConnectorFiles(List<PropertyType> properties, Session session, String IP,
            String username, Logger logger) throws Exception {
        // Copying the cloud connector certificates to the VM
        boolean debug = logger.isDebugEnabled();

        // Only properties with a deploy path are copied. The value is the source path on the BES
        // host and the deploy path is the target on the VM.
        for (PropertyType prop : properties) {
            if (prop.getDeploy() != null) {
                String source = prop.getValue();
                String target = prop.getDeploy();

                String sourceURI = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + source;
                String targetURI = "file://" + username + "@" + IP + target;

                if (debug) {
                    logger.debug(" ");
                    logger.debug("Deploying cloud files to " + IP + " machine");
                    logger.debug("Source URI -> " + sourceURI);
                    logger.debug("Target URI -> " + targetURI);
                    logger.debug(" ");
                }

                // Copying File
                org.ogf.saga.file.File file = null;
                try {
                    // OVERWRITE replaces any file already at the target.
                    file = org.ogf.saga.file.FileFactory.createFile(session,
                            org.ogf.saga.url.URLFactory.createURL(sourceURI), Flags.OVERWRITE.getValue());
                    file.copy(org.ogf.saga.url.URLFactory.createURL(targetURI), Flags.OVERWRITE.getValue());
                    file.close();
                } catch (Exception e) {
                    if (file != null) file.close();
                    // The cause is folded into the message text, not chained.
                    throw new Exception("Error copying cloud certificate -> " + e);
                }
            }
        }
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
        // Copying the project and resource files
        String sourceProjURI = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + project;
        // Fixed targets under location: the project goes to /xml/projects/project.xml and the
        // resources to /xml/resources/resources.xml.
        String targetProjURI = "file://" + username + "@" + IP + location + "/xml/projects/project.xml";
        String sourceResURI = null;
        String targetResURI = null;
        java.io.File proj = null;
        java.io.File res = null;

        logger.debug("Copying COMPSs project file to " + IP + " machine");
        logger.debug(" ");
        logger.debug("Project Source URI -> " + sourceProjURI);
        logger.debug("Project Target URI -> " + targetProjURI);
        logger.debug(" ");

        // Resources are optional; when null, only the project file is copied and deleted.
        if (resources != null) {
            sourceResURI = "file://" + configManager.BES_USER + "@" + configManager.BES_HOST + resources;
            targetResURI = "file://" + username + "@" + IP + location + "/xml/resources/resources.xml";

            logger.debug("Copying COMPSs resources file to " + IP + " machine");
            logger.debug("Resources Source URI -> " + sourceResURI);
            logger.debug("Resources Target URI -> " + targetResURI);
            logger.debug(" ");
        }

        // Copying File
        try {
            org.ogf.saga.file.File file = org.ogf.saga.file.FileFactory.createFile(session,
                    org.ogf.saga.url.URLFactory.createURL(sourceProjURI), Flags.OVERWRITE.getValue());
            file.copy(org.ogf.saga.url.URLFactory.createURL(targetProjURI), Flags.OVERWRITE.getValue());
            file.close();

            if (resources != null) {
                file = org.ogf.saga.file.FileFactory.createFile(session,
                        org.ogf.saga.url.URLFactory.createURL(sourceResURI), Flags.OVERWRITE.getValue());
                file.copy(org.ogf.saga.url.URLFactory.createURL(targetResURI), Flags.OVERWRITE.getValue());
                file.close();
            }
        } catch (Exception e) {
            // The local project and resources files are deleted on failure as well as on success.
            // Callers must therefore pass files this call may consume.
            logger.error(e.getMessage(), e);

            // Removing temp files
            proj = new java.io.File(project);
            proj.delete();

            if (resources != null) {
                res = new java.io.File(resources);
                res.delete();
            }

            throw new Exception("Error copying COMPSs configuration files -> " + e);
        }

        // Removing temp files
        proj = new java.io.File(project);
        // Delete results are not checked, so a file that cannot be removed stays without any
        // error.
        proj.delete();

        if (resources != null) {
            res = new java.io.File(resources);
            res.delete();
        }
    }

    /**
     * Terminate the given VM
     * 
     * @param IP
     * @throws Exception
     */
    public void terminateVM(String IP) throws Exception {
        connector.terminateVM(IP);
    }

    /**
     * TERMINATES ALL VMs created for the Job
     * 
     * @param job
     * @throws Exception
     */
    public void terminateVMs(JobInstance job) throws Exception {
        connector.terminateVMs(job);
    }

    /**
     * Terminates the VMs for the given identifier
     * 
     * @param vmId
     * @throws Exception
     */
    public void terminateVMs(String vmId) throws Exception {
        connector.terminateVMs(vmId);
    }

    /**
     * get price
     * 
     * @param providerName
     * @param instance
     * @return
     */
    public Float getPrice(String providerName, String instance) {

        // Getting Cloud Provider VM price/h
        Float price = 0f;
        // The plan always comes from the single configured connector, whatever providerName is.
        // The first instance type with the same name wins, and an unknown name gives a price of 0.
        for (InstanceType t : getCloudVMPlan(providerName).getInstance()) {
            if (t.getType().equals(instance)) {
                price = t.getPrice();
                break;
            }
        }
        return price;
    }

    /**
     * providerName is not used; specs come from the one connector.
     */
    public VM getSpecs(String providerName, String instance) {
        // Get VM Specs
        return connector.getVMSpecs(instance);
    }

    /**
     * returns the VM plan
     * 
     * @return
     */
    public TemplatesType getCloudVMPlan(String providerName) {
        return connector.getCloudVMPlan();
    }

    /**
     * get templates, after VM templates file load
     * 
     * @param vm_templates_file
     * @return
     * @throws ConnectorException
     */
    public TemplatesType loadVMTemplates(String vm_templates_file) throws ConnectorException {
        try {
            logger.info("   - Loading VM templates from: " + vm_templates_file);
            // The context is built from the package of the generated ObjectFactory. The root
            // element arrives wrapped in a JAXBElement whose value is the TemplatesType.
            JAXBContext jbc = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
            Unmarshaller m = jbc.createUnmarshaller();
            java.io.File f = new java.io.File(vm_templates_file);
            JAXBElement element = (JAXBElement) m.unmarshal(f);
            TemplatesType VMTemplates = (TemplatesType) element.getValue();

            // Memory and disk from the file are multiplied by 1024 once at load. For example,
            // memory 2 becomes 2048.0 and disk 20 becomes 20480.
            for (InstanceType instance : VMTemplates.getInstance()) {
                // Setting values
                instance.setMemory(instance.getMemory() * 1024.0f);
                instance.setDisk(instance.getDisk() * 1024);
            }
            return VMTemplates;

        } catch (Exception e) {
            // Error loading templates. ERROR
            logger.error("Exception loading VM templates from: " + vm_templates_file, e);
            // Every load failure is logged and surfaces as ConnectorException.
            throw new ConnectorException(e);
        }
    }

    /**
     * get images
     * 
     * @return
     */
    public List<String> getImages() {
        return connector.getImages();
    }

    public List<VM> getVMs(JobInstance job) throws Exception {
        return connector.getVMs(job);
    }

    public List<VM> getVMs(String name) throws Exception {
        return connector.getVMs(name);
    }

    /**
     * Only the local property map is cleared; the connector itself is left as is.
     */
    public void cleanup() {
        properties.clear();
    }
}
