package com.zalderen.pmes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.client.BESFactoryExample;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status;
import com.zalderen.pmes.types.bes.NotAuthorizedFault;
import com.zalderen.pmes.util.EPRParser;

import java.net.ServerSocket;

import javax.xml.ws.Endpoint;

import org.junit.Test;

/**
 * The BES factory published in-process with its WS-Security settings: the caller is the user that
 * the SAML assertion names, as CertValidator finds it in the database.
 */
public class BESFactoryCallerTest {

	@Test
	public void jobsBelongToTheSignedInUserAndUnknownUsersGetFaults() throws Exception {
		TestEnv.prepare();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/pmes/BESFactory";
		Endpoint endpoint = Endpoint.publish(url, new BESFactoryPortTypeImpl());
		try {
			SingleJobGenerator gen = TestEnv.singleJob("caller");
			String created = BESFactoryExample.xml("CreateActivity",
					BESFactoryExample.port(url, "test").createActivity(BESFactoryExample.createActivity(gen)));
			EPRParser parser = new EPRParser();
			parser.ParseFromString(created);
			// the web UI lists a user's jobs from this store
			JobInstance job = JobManager.getJobManager().getJobStore().get(parser.getEPRJobId());
			assertEquals("test", job.getUserName());

			try {
				BESFactoryExample.port(url, "nobody").createActivity(BESFactoryExample.createActivity(gen));
				fail("a user unknown to the database created a job");
			} catch (NotAuthorizedFault e) {
			}
			// no job left running in the database for the next start
			TestEnv.await(job, 60000, Status.FINISHED, Status.FAILED);
		} finally {
			endpoint.stop();
		}
	}
}
