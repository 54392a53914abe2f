package com.zalderen.pmes.types.connectors;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;

import java.util.List;
import java.util.Map;

/**
 * A cloud provider's connector. ResourceBroker loads the class named in the settings
 * (CLOUD_CONNECTOR) and builds it with the connector properties (CLOUD_CONNECTOR_PROPS) as a
 * Map<String, String>, through its only declared constructor.
 */
public interface Connector {

    /**
     * Boots a VM of the given instance type and image, and returns its provider id.
     */
    String powerOn(String vmName, String jobName, String userName, String instanceCode, String arch,
            String image, Map<String, String> context) throws ConnectorException;

    /**
     * Blocks until the VM is up.
     */
    void waitCreation(String vmId) throws ConnectorException;

    /**
     * The address the VM is reached at over SSH.
     */
    String getIP(String vmId) throws ConnectorException;

    /**
     * Runs a shell command on the VM as the given user.
     */
    void executeTask(String IP, String user, String command) throws ConnectorException;

    /**
     * Name of the instance type that fits cores, memory (GB) and disk (GB).
     */
    String classifyMachine(int CPU, float memory, float disk) throws ConnectorException;

    void terminateVM(String IP) throws ConnectorException;

    /**
     * Terminates all the VMs of the job.
     */
    void terminateVMs(JobInstance job) throws ConnectorException;

    void terminateVMs(String vmId) throws ConnectorException;

    /**
     * Cores, memory (GB), disk (GB) and price of an instance type.
     */
    VM getVMSpecs(String instanceType);

    /**
     * The provider's instance types, memory and disk in MB.
     */
    TemplatesType getCloudVMPlan();

    List<String> getImages();

    List<VM> getVMs(JobInstance job) throws ConnectorException;

    /**
     * VMs booted for the user and job names given as "userName-jobName".
     */
    List<VM> getVMs(String name) throws ConnectorException;
}
