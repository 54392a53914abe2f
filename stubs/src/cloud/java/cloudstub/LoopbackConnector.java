/*
 * Stands in for a cloud provider's connector (the class named by CLOUD_CONNECTOR): each VM it
 * "boots" is a loopback address of this machine, 127.0.0.2 ... 127.0.0.16, where the OpenSSH
 * server started by stubs/bin/start-ssh listens. Its instance types and prices come from the
 * templates XML named by the connector property "templates" (a class-path resource, shipped
 * beside this class as cloudstub/templates.xml).
 */
package cloudstub;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.connectors.Connector;
import com.zalderen.pmes.types.connectors.ConnectorException;
import com.zalderen.pmes.types.connectors.InstanceType;
import com.zalderen.pmes.types.connectors.ObjectFactory;
import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.connectors.TemplatesType;
import com.zalderen.pmes.types.connectors.VM;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;

import org.apache.log4j.Logger;

public class LoopbackConnector implements Connector {

    private static final Logger logger = Logger.getLogger("pmes.ResourceManager.LoopbackConnector");

    /** Last byte of the first and last loopback address handed out to VMs */
    private static final int FIRST = 2, LAST = 16;

    private final TemplatesType templates;

    /** A running VM with the name and the "userName-jobName" owner it was powered on with */
    private record Entry(VM vm, String name, String owner) {
    }

    /** Running VMs by id */
    private final Map<String, Entry> vms = new LinkedHashMap<String, Entry>();
    private int lastId = 0;

    public LoopbackConnector(Map<String, String> properties) throws ConnectorException {
        String path = properties.get("templates");
        try {
            URL url = LoopbackConnector.class.getResource(path);
            JAXBContext jbc = JAXBContext.newInstance(ObjectFactory.class);
            templates = (TemplatesType) ((JAXBElement<?>) jbc.createUnmarshaller().unmarshal(url)).getValue();
        } catch (Exception e) {
            throw new ConnectorException(new Exception("Cannot load VM templates " + path, e));
        }
        // memory and disk are GB in the file and MB in the plan, as ResourceBroker.loadVMTemplates does
        for (InstanceType instance : templates.getInstance()) {
            instance.setMemory(instance.getMemory() * 1024.0f);
            instance.setDisk(instance.getDisk() * 1024);
        }
    }

    @Override
    public synchronized String powerOn(String vmName, String jobName, String userName, String instanceCode,
            String arch, String image, Map<String, String> context) throws ConnectorException {
        VM specs = getVMSpecs(instanceCode);
        if (specs == null) {
            throw new ConnectorException("Unknown instance type " + instanceCode);
        }
        String IP = null;
        for (int i = FIRST; i <= LAST && IP == null; i++) {
            if (find("127.0.0." + i) == null) {
                IP = "127.0.0." + i;
            }
        }
        if (IP == null) {
            throw new ConnectorException("No free address for VM " + vmName + ": " + vms.size() + " VMs running");
        }
        VM vm = new VM(specs.getCores(), specs.getMemory(), specs.getDisk(), arch, image, specs.getPrice());
        vm.setId("vm-" + (++lastId));
        vm.setIP(IP);
        vms.put(vm.getId(), new Entry(vm, vmName, userName + "-" + jobName));
        logger.info("Powered on " + instanceCode + " VM " + vm.getId() + " (" + vmName + ") at " + IP);
        return vm.getId();
    }

    /**
     * Waits until the VM's SSH server answers, for at most the plan's estimated creation time.
     */
    @Override
    public void waitCreation(String vmId) throws ConnectorException {
        String IP = getIP(vmId);
        long end = System.currentTimeMillis() + templates.getEstimatedCreationTime() * 1000L;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(IP, 22), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new ConnectorException(new Exception("VM " + vmId + " at " + IP + " did not come up", e));
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new ConnectorException(e);
            }
        }
    }

    @Override
    public synchronized String getIP(String vmId) throws ConnectorException {
        Entry e = vms.get(vmId);
        if (e == null) {
            throw new ConnectorException("Unknown VM " + vmId);
        }
        return e.vm().getIP();
    }

    @Override
    public void executeTask(String IP, String user, String command) throws ConnectorException {
        try {
            new SSHExecutor().execCommand(IP, user, command);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * The cheapest instance type with at least the cores, memory (GB) and disk (GB) asked for.
     */
    @Override
    public String classifyMachine(int CPU, float memory, float disk) throws ConnectorException {
        InstanceType best = null;
        for (InstanceType t : templates.getInstance()) {
            if (t.getCPU() >= CPU && t.getMemory() >= memory * 1024.0f && t.getDisk() >= disk * 1024.0f
                    && (best == null || t.getPrice() < best.getPrice())) {
                best = t;
            }
        }
        if (best == null) {
            throw new ConnectorException("No instance type with " + CPU + " cores, " + memory + " GB memory and "
                    + disk + " GB disk");
        }
        return best.getType();
    }

    @Override
    public synchronized void terminateVM(String IP) throws ConnectorException {
        String id = find(IP);
        if (id != null) {
            terminateVMs(id);
        }
    }

    /**
     * Terminates the VM that the execution threads power on for the job, named "pmes" + job id.
     */
    @Override
    public synchronized void terminateVMs(JobInstance job) throws ConnectorException {
        for (VM vm : getVMs(job)) {
            terminateVMs(vm.getId());
        }
    }

    @Override
    public synchronized void terminateVMs(String vmId) throws ConnectorException {
        Entry e = vms.remove(vmId);
        if (e != null) {
            logger.info("Terminated VM " + vmId + " at " + e.vm().getIP());
        }
    }

    /**
     * Cores, memory (GB), disk (GB) and price of the instance type; null when the plan has none of
     * that name.
     */
    @Override
    public VM getVMSpecs(String instanceType) {
        for (InstanceType t : templates.getInstance()) {
            if (t.getType().equals(instanceType)) {
                return new VM(t.getCPU(), t.getMemory() / 1024.0f, t.getDisk() / 1024.0f, null, null, t.getPrice());
            }
        }
        return null;
    }

    @Override
    public TemplatesType getCloudVMPlan() {
        return templates;
    }

    /**
     * Every VM runs this machine's system, whatever image it is powered on with: the images are
     * those of the running VMs.
     */
    @Override
    public synchronized List<String> getImages() {
        List<String> images = new ArrayList<String>();
        for (Entry e : vms.values()) {
            if (!images.contains(e.vm().getImage())) {
                images.add(e.vm().getImage());
            }
        }
        return images;
    }

    @Override
    public synchronized List<VM> getVMs(JobInstance job) throws ConnectorException {
        return matching(e -> e.name().equals("pmes" + job.getId()));
    }

    @Override
    public synchronized List<VM> getVMs(String name) throws ConnectorException {
        return matching(e -> e.owner().equals(name));
    }

    /** The running VMs whose entry passes the test, in power-on order */
    private List<VM> matching(Predicate<Entry> test) {
        List<VM> result = new ArrayList<VM>();
        for (Entry e : vms.values()) {
            if (test.test(e)) {
                result.add(e.vm());
            }
        }
        return result;
    }

    /** Id of the VM at this address, or null */
    private String find(String IP) {
        for (Entry e : vms.values()) {
            if (e.vm().getIP().equals(IP)) {
                return e.vm().getId();
            }
        }
        return null;
    }
}
