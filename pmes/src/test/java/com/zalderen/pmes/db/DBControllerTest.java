/*
 * Tests DBController on the database that TestEnv.prepare sets up once for the class. Every user
 * and job gets a new random name from newName, so tests never touch each other's rows. The tests
 * cover password checks, lookups of unknown names, the default storages a new user gets, the
 * arguments passed to the user-add trigger, and a stored job read back with its JSDL, status and
 * needs.
 */
package com.zalderen.pmes.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void prepare() throws Exception {
		TestEnv.prepare();
	}

	private static String newName() {
		// A random UUID makes each name unique, so inserts never collide with rows left by earlier
		// runs on the same database file.
		return "u" + UUID.randomUUID();
	}

	@Test
	public void userLogsInWithItsPasswordOnly() {
		String user = newName();
		DBController.insertUser(user, "admin", "secret1");
		assertTrue(DBController.checkUserPassword(user, "secret1"));
		assertFalse(DBController.checkUserPassword(user, "secret2"));
	}

	@Test
	public void unknownJobAndApplicationAreNotFound() {
		String name = newName();
		assertNull(DBController.getJob(name));
		assertNull(DBController.getApplication(name));
	}

	@Test
	public void newUserGetsTheDefaultTargetStoragesOfTheStartUpCheck() {
		String user = newName();
		DBController.insertUser(user, "admin", "secret1");
		ConfigManager config = ConfigManager.getConfigManager();
		StringBuilder endpoints = new StringBuilder();
		for (StorageElement storage : DBController.getStoragesList(user, true)) {
			endpoints.append(storage.getInfo()).append('=').append(storage.getEndpoint()).append(' ');
		}
		// Exactly two storages are expected, in this order, and the shared disk path ends with the
		// user's name; the trailing space comes from the loop appending one after each entry.
		assertEquals("VM Disk=" + config.CWD_NAME + " Shared Disk=" + config.SHARED_DISK_NAME + "/" + user + " ", endpoints.toString());
	}

	@Test
	public void userAddTriggerGetsUserHashSaltAndIterations() throws Exception {
		File args = new File(folder.getRoot(), "args");
		File script = folder.newFile("trigger.sh");
		// The script writes each of its arguments on its own line, so line i of the args file
		// holds argument i + 1.
		Files.write(script.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$@\" > " + args + "\n").getBytes());
		script.setExecutable(true);
		// The settings are a singleton read once, so the test sets the trigger on it for this call
		ConfigManager config = ConfigManager.getConfigManager();
		String user = newName();
		config.TRIGGER_USER_ADD = script.getPath();
		try {
			DBController.insertUser(user, "admin", "secret1");
		} finally {
			// Reset in finally so that later inserts do not run the script, even when insertUser
			// throws.
			config.TRIGGER_USER_ADD = null;
		}
		List<String> lines = Files.readAllLines(args.toPath());
		assertEquals(4, lines.size());
		assertEquals(user, lines.get(0));
		byte[] salt = Base64.getDecoder().decode(lines.get(2));
		assertArrayEquals(Encryptor.hash("secret1", salt), Base64.getDecoder().decode(lines.get(1)));
		assertEquals("2004", lines.get(3));
	}

	@Test
	public void storedJobComesBackWithJsdlNeedsAndStatus() throws Exception {
		SingleJobGenerator gen = TestEnv.singleJob("sim");
		gen.generateJobDescription();
		JobInstance job = new SingleJobInstance(UUID.randomUUID().toString(), newName(), gen.getJobDefinition());
		job.setJobStatus(JobInstance.Status.FAILED, false);
		JobNeeds needs = new JobNeeds();
		needs.setCores(3);
		needs.setMem(2.5f);
		needs.setMasterInstanceType("master");
		needs.setWorkersInstanceType("worker");
		job.setJobNeeds(needs);
		DBController.insertJob(job);
		try {
			// The job is read back through the getJobs map by its id, so it comes from the
			// database rather than from the object inserted.
			JobInstance back = DBController.getJobs().get(job.getId());
			assertEquals(DBController.JSDLtoXMLString(job.getJsdl()), DBController.JSDLtoXMLString(back.getJsdl()));
			assertEquals(JobInstance.Status.FAILED, back.getJobStatus());
			// All four needs are joined into one string so that a single assertion checks them;
			// 2.5f prints as "2.5".
			assertEquals("3 2.5 master worker", back.getJobNeeds().getCores() + " " + back.getJobNeeds().getMem() + " "
					+ back.getJobNeeds().getMasterInstanceType() + " " + back.getJobNeeds().getWorkersInstanceType());
		} finally {
			// Runs in finally so the job row and its logs are removed even when an assertion
			// fails.
			DBController.removeJob(job);
			job.cleanJobLogs();
		}
	}
}
