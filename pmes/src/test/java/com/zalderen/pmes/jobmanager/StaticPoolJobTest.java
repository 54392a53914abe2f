package com.zalderen.pmes.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.resourcemanager.ResourceManager;
import com.zalderen.pmes.types.connectors.VM;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.ResourceType;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The COMPSs job of COMPSsJobTest on the VM of a static pool of one, built with one thread. The
 * pool is added to the settings before the job manager is built, which builds the pool: pmes's
 * pom runs this class in a JVM of its own.
 */
public class StaticPoolJobTest extends COMPSsJobTest {

	private static ResourceManager resManager;

	@BeforeClass
	public static void startPool() throws Exception {
		TestEnv.prepare();
		ConfigManager conf = ConfigManager.getConfigManager();
		conf.CLOUD_STATIC_POOL = Collections.singletonList(JAXB.unmarshal(new StringReader("<resource><instances>1</instances>"
				+ "<image>img</image><CPU>1</CPU><MEM>1</MEM><disk>1</disk><arch>x86_64</arch></resource>"), ResourceType.class));
		conf.CLOUD_STATIC_POOL_CHECKRATE = 1;
		conf.CLOUD_STATIC_POOL_THREADS = 1;
		resManager = JobManager.getJobManager().getResourceManager();
		for (int i = 0; i < 120 && !resManager.isPoolStarted(); i++) {
			Thread.sleep(250);
		}
		assertTrue(resManager.isPoolStarted());
	}

	@Override
	@Test
	public void compssJobRunsToFinished() throws Exception {
		JobInstance job = runJob();
		ConfigManager conf = ConfigManager.getConfigManager();
		List<VM> pool = resManager.getVMs(conf.CLOUD_STATIC_POOL_OWNER + "-" + conf.CLOUD_STATIC_POOL_VMS_NAME);
		// the pool's VM ran the job and is back in the pool, not powered off
		assertEquals(1, pool.size());
		assertEquals(pool.get(0).getIP(), job.getHostName());
		assertEquals(1, resManager.getNumberOfFreeResources().intValue());
	}

	/** The job's COMPSs files cannot be copied to the pool's VM: the job fails and the VM stays free */
	@Test
	public void failedDeployFailsTheJob() throws Exception {
		ConfigManager conf = ConfigManager.getConfigManager();
		String location = conf.COMPSs_LOCATION;
		conf.COMPSs_LOCATION = "/nonexistent";
		try {
			JobInstance job = startJob();
			assertEquals(JobInstance.Status.FAILED, job.getJobStatus());
			assertEquals(1, resManager.getNumberOfFreeResources().intValue());
		} finally {
			conf.COMPSs_LOCATION = location;
		}
	}
}
