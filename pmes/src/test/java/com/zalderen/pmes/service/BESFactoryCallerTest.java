/*
 * Publishes the BES factory and management ports in-process with JAX-WS Endpoint on a free local
 * port, and calls them through BESFactoryExample's clients as a named user. The tests check four
 * things: a created job carries the caller's user name, an unknown user gets NotAuthorizedFault, a
 * stopped factory refuses activities with NotAcceptingNewActivitiesFault and says so in its
 * attributes document, and CertValidator rejects a SAML assertion without a name identifier. Each
 * test waits for its jobs to end and stops its endpoints in finally.
 */
package com.zalderen.pmes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.client.BESFactoryExample;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status;
import com.zalderen.pmes.security.CertValidator;
import com.zalderen.pmes.types.bes.BESFactoryPortType;
import com.zalderen.pmes.types.bes.BESManagementPortType;
import com.zalderen.pmes.types.bes.GetFactoryAttributesDocumentType;
import com.zalderen.pmes.types.bes.NotAcceptingNewActivitiesFault;
import com.zalderen.pmes.types.bes.NotAuthorizedFault;
import com.zalderen.pmes.types.bes.StartAcceptingNewActivitiesType;
import com.zalderen.pmes.types.bes.StopAcceptingNewActivitiesType;
import com.zalderen.pmes.util.EPRParser;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.ws.Endpoint;

import com.sun.xml.wss.impl.callback.SAMLAssertionValidator.SAMLValidationException;

import org.junit.Test;

/**
 * The BES factory published in-process with its WS-Security settings: the caller is the user that
 * the SAML assertion names, as CertValidator finds it in the database.
 */
public class BESFactoryCallerTest {

	@Test
	public void jobsBelongToTheSignedInUserAndUnknownUsersGetFaults() throws Exception {
		TestEnv.prepare();
		String url = base() + "BESFactory";
		Endpoint endpoint = Endpoint.publish(url, new BESFactoryPortTypeImpl());
		try {
			SingleJobGenerator gen = TestEnv.singleJob("caller");
			// The CreateActivity response is turned into XML so that EPRParser can take the job id
			// from its endpoint reference.
			String created = BESFactoryExample.xml("CreateActivity",
					BESFactoryExample.port(url, "test").createActivity(BESFactoryExample.createActivity(gen)));
			EPRParser parser = new EPRParser();
			parser.ParseFromString(created);
			// the web UI lists a user's jobs from this store
			JobInstance job = JobManager.getJobManager().getJobStore().get(parser.getEPRJobId());
			// The user name comes from the signed-in caller, "test", as CertValidator found it.
			assertEquals("test", job.getUserName());

			try {
				// "nobody" is not in the database, so the call must fault.
				BESFactoryExample.port(url, "nobody").createActivity(BESFactoryExample.createActivity(gen));
				fail("a user unknown to the database created a job");
			} catch (NotAuthorizedFault e) {
			}
			// no job left running in the database for the next start
			TestEnv.await(job, 60000, Status.FINISHED, Status.FAILED);
		} finally {
			// Stopped even when an assertion fails, so the port is released.
			endpoint.stop();
		}
	}

	@Test
	public void stoppedFactoryRefusesNewActivitiesUntilStartedAgain() throws Exception {
		TestEnv.prepare();
		String base = base();
		Endpoint factory = Endpoint.publish(base + "BESFactory", new BESFactoryPortTypeImpl());
		Endpoint management = Endpoint.publish(base + "BESManagement", new BESManagementPortTypeImpl());
		BESManagementPortType manager = BESFactoryExample.management(base + "BESManagement");
		try {
			BESFactoryPortType port = BESFactoryExample.port(base + "BESFactory", "test");
			SingleJobGenerator gen = TestEnv.singleJob("accepting");
			// The store size before the refused call shows that the refusal added no job.
			int jobs = JobManager.getJobManager().getJobStore().size();
			manager.stopAcceptingNewActivities(new StopAcceptingNewActivitiesType());
			// The attributes document, as an XML string, reports the stopped state.
			assertTrue(attributes(port).contains("IsAcceptingNewActivities>false<"));
			try {
				port.createActivity(BESFactoryExample.createActivity(gen));
				fail("a stopped factory created a job");
			} catch (NotAcceptingNewActivitiesFault e) {
			}
			// The refused call left the job store unchanged.
			assertEquals(jobs, JobManager.getJobManager().getJobStore().size());

			manager.startAcceptingNewActivities(new StartAcceptingNewActivitiesType());
			EPRParser parser = new EPRParser();
			parser.ParseFromString(BESFactoryExample.xml("CreateActivity", port.createActivity(BESFactoryExample.createActivity(gen))));
			String attributes = attributes(port);
			assertTrue(attributes.contains("IsAcceptingNewActivities>true<"));
			// The attributes document counts every job in the store, including the one just
			// created.
			assertTrue(attributes.contains("TotalNumberOfActivities>" + JobManager.getJobManager().getJobStore().size() + "<"));
			// Waits for the created job to end, so no job is left running.
			TestEnv.await(JobManager.getJobManager().getJobStore().get(parser.getEPRJobId()), 60000, Status.FINISHED, Status.FAILED);
		} finally {
			// Turned back on in finally, so a failed assertion between stop and start does not
			// leave the factory refusing.
			manager.startAcceptingNewActivities(new StartAcceptingNewActivitiesType());
			management.stop();
			factory.stop();
		}
	}

	@Test(expected = SAMLValidationException.class)
	public void assertionWithoutNameIdentifierIsRejected() throws Exception {
		// The Subject of the statement holds only a SubjectConfirmation and no NameIdentifier, so
		// the validator has no user to look up.
		String assertion = "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:1.0:assertion' MajorVersion='1' MinorVersion='1'"
				+ " AssertionID='_1' Issuer='signinstub' IssueInstant='2024-01-01T00:00:00Z'>"
				+ "<saml:AuthenticationStatement AuthenticationMethod='urn:oasis:names:tc:SAML:1.0:am:password'"
				+ " AuthenticationInstant='2024-01-01T00:00:00Z'><saml:Subject><saml:SubjectConfirmation>"
				+ "<saml:ConfirmationMethod>urn:oasis:names:tc:SAML:1.0:cm:sender-vouches</saml:ConfirmationMethod>"
				+ "</saml:SubjectConfirmation></saml:Subject></saml:AuthenticationStatement></saml:Assertion>";
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(assertion));
		// Moves the reader from the start of the document onto the Assertion element before it
		// goes to validate.
		reader.nextTag();
		new CertValidator().validate(reader, new HashMap<Object, Object>(), new Subject());
	}

	private static String attributes(BESFactoryPortType port) throws Exception {
		return BESFactoryExample.xml("GetFactoryAttributesDocument", port.getFactoryAttributesDocument(new GetFactoryAttributesDocumentType()));
	}

	private static String base() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/pmes/";
		}
	}
}
