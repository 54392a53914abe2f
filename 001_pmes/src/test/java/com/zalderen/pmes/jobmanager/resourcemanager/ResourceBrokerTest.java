package com.zalderen.pmes.jobmanager.resourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.types.connectors.SSHExecutor;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ResourceBrokerTest {

    private static final ConfigManager conf = ConfigManager.getConfigManager();

    @Test
    public void bootsRunsOnAndTerminatesAVM() throws Exception {
        ResourceBroker broker = new ResourceBroker();
        String type = broker.classifyMachine(1, 1f, 1f, conf.CLOUD_PROVIDER_NAME);
        String IP = broker.createStaticVM(null, "pmestest", type, "x86_64", "img", Logger.getLogger("test"));
        assertTrue(ips(broker).contains(IP));

        broker.executeTask(IP, conf.CLOUD_VM_USER, "echo $SSH_CONNECTION > vm.txt");
        assertEquals(IP, new SSHExecutor().execCommand(IP, conf.CLOUD_VM_USER, "cut -d' ' -f3 vm.txt; rm vm.txt"));

        broker.terminateVM(IP);
        assertFalse(ips(broker).contains(IP));
    }

    private static List<String> ips(ResourceBroker broker) throws Exception {
        List<String> ips = new ArrayList<String>();
        for (VM vm : broker.getVMs(conf.CLOUD_STATIC_POOL_OWNER + "-" + conf.CLOUD_STATIC_POOL_VMS_NAME)) {
            ips.add(vm.getIP());
        }
        return ips;
    }
}
