package com.zalderen.pmes;

import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Prepares this machine's layout for a test run: the folders under /tmp/pmes and the database
 * file, created from the shipped schema.sql and seeded with DBController.main (group admin, user
 * test / test1234) when absent. Safe to call from every test class; the start script runs main.
 * Unless -Dpmes.config names other settings, tests use their own database file, so that they
 * neither see nor expire the jobs of the service started on this machine.
 * singleJob is the small job that several tests store or submit; await waits for a job's status.
 */
public class TestEnv {

	private static final String ROOT = "/tmp/pmes";
	private static final String[] FOLDERS = {"tmp", "clients", "shared", "gcube", "ftp", "cdmi"};

	public static synchronized void prepare() throws Exception {
		if (System.getProperty("pmes.config") == null) {
			ConfigManager.getConfigManager().DATABASE_FILE = ROOT + "/test.db";
		}
		create();
	}

	private static void create() throws Exception {
		for (String folder : FOLDERS) {
			new File(ROOT, folder).mkdirs();
		}
		String dbFile = ConfigManager.getConfigManager().DATABASE_FILE;
		// Test runs of other modules or checkouts may prepare the same file at the same time
		try (FileChannel lock = FileChannel.open(Paths.get(ROOT, ".pmes.db.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock l = lock.lock()) {
			if (!new File(dbFile).exists()) {
				String schema;
				try (InputStream in = TestEnv.class.getResourceAsStream("/schema.sql")) {
					schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
						Statement statement = conn.createStatement()) {
					for (String sql : schema.split(";")) {
						if (!sql.trim().isEmpty()) {
							statement.executeUpdate(sql);
						}
					}
				}
				DBController.main(new String[0]);
			}
		}
	}

	/**
	 * A single job named name (application and job) that runs /bin/true on one core, 1 GB of memory
	 * and disk, for at most a minute; its description is not generated yet.
	 */
	public static SingleJobGenerator singleJob(String name) {
		SingleJobGenerator gen = new SingleJobGenerator();
		gen.createApplication(name);
		gen.createJobIdentification(name, null);
		gen.setExecutable("/bin/true");
		gen.setVMInfo("image", 1f);
		gen.setVMCores(1);
		gen.setVMMemory(1f);
		gen.setWallClockTime(1);
		return gen;
	}

	/**
	 * Waits at most timeoutMs for the job to reach one of the statuses; the caller checks which it has.
	 */
	public static void await(JobInstance job, long timeoutMs, Status... statuses) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!Arrays.asList(statuses).contains(job.getJobStatus()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	public static void main(String[] args) throws Exception {
		create();
	}
}
