/*
 * Starts a CDMI server on a temporary root holding a "box" container with user cdmi and password
 * secret, then has StorageChecker check two storage elements against it that differ only in their
 * password.
 */
package com.zalderen.pmes.adaptors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cdmistub.CDMIServer;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.types.db.StorageElement;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks a CDMI storage's credentials against the CDMI store stand-in through the adaptor that the
 * settings name for "http".
 */
public class StorageAdaptorsTest {

	private static CDMIServer cdmi;

	@BeforeClass
	public static void startCDMI() throws Exception {
		TestEnv.prepare();
		Path cdmiRoot = Files.createTempDirectory("cdmi");
		Files.createDirectories(cdmiRoot.resolve("box"));
		// Port 0 lets the server take a free port, which the test reads back through getPort to
		// build the endpoint.
		cdmi = new CDMIServer(0, cdmiRoot.toString(), "cdmi", "secret");
		cdmi.start();
	}

	@AfterClass
	public static void stopCDMI() {
		cdmi.stop();
	}

	@Test
	public void wrongCDMIPasswordFailsCredentialsCheck() {
		String endpoint = "http://127.0.0.1:" + cdmi.getPort() + "/box";
		StorageChecker checker = new StorageChecker();
		// The correct password passing first shows the server is reachable, so the failure on the
		// next line comes from the password alone.
		assertTrue(checker.checkCredentials(new StorageElement(endpoint, "cdmi", "secret", true, "test")));
		assertFalse(checker.checkCredentials(new StorageElement(endpoint, "cdmi", "wrong", true, "test")));
	}
}
