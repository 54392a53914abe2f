package org.ogf.saga.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ogf.saga.monitoring.Callback;
import org.ogf.saga.url.URLFactory;

/**
 * Jobs on the service host over ssh, described as the job instances describe them.
 */
public class SshJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> states = Collections.synchronizedList(new ArrayList<String>());

	private Job job(String... command) throws Exception {
		JobDescription jd = JobFactory.createJobDescription();
		jd.setAttribute("Executable", command[0]);
		jd.setAttribute("NumberOfProcesses", "1");
		jd.setVectorAttribute("Arguments", Arrays.copyOfRange(command, 1, command.length));
		jd.setAttribute("Output", "job.out");
		jd.setAttribute("Error", "job.err");
		jd.setVectorAttribute("FileTransfer", new String[] { tmp.getRoot() + "/fetched.out < job.out" });
		jd.setAttribute(JobDescription.WORKINGDIRECTORY, tmp.newFolder("wd").getPath());
		Job job = JobFactory.createJobService(URLFactory.createURL("commandlinessh://root@127.0.0.1")).createJob(jd);
		Callback callback = (monitorable, metric, context) -> states.add(metric.getAttribute("Value"));
		job.addCallback("job.state", callback);
		job.addCallback("job.state_detail", callback);
		return job;
	}

	private String fetched() throws Exception {
		return new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("fetched.out")));
	}

	@Test
	public void runsInWorkingDirectoryAndFetchesOutput() throws Exception {
		Job job = job("sh", "-c", "echo \"$1\" > arg.txt; cat arg.txt", "x", "a  'b'");
		job.run();
		job.waitFor();
		assertEquals("a  'b'\n", fetched());
		assertEquals(Arrays.asList("RUNNING", "JavaGAT.PRE_STAGING", "JavaGAT.RUNNING", "JavaGAT.POST_STAGING",
				"JavaGAT.STOPPED", "DONE"), states);
	}

	@Test
	public void nonZeroExitFailsAndStillFetches() throws Exception {
		Job job = job("sh", "-c", "echo partial; exit 3");
		job.run();
		job.waitFor();
		assertEquals("partial\n", fetched());
		assertEquals("FAILED", states.get(states.size() - 1));
	}

	@Test(timeout = 20000)
	public void cancelKillsTheRemoteProcesses() throws Exception {
		Job job = job("sh", "-c", "echo started; sleep 37; echo never");
		job.run();
		Path out = tmp.getRoot().toPath().resolve("wd/job.out");
		while (!Files.exists(out) || Files.size(out) == 0)
			Thread.sleep(100);
		job.cancel();
		job.waitFor();
		assertEquals("CANCELED", states.get(states.size() - 1));
		assertEquals("started\n", fetched());
		assertEquals(1, new ProcessBuilder("pgrep", "-f", "sleep 37").start().waitFor());
	}

	/** Run and waited for on an executor as the execution threads do, which shutdownNow gives up */
	@Test(timeout = 20000)
	public void interruptedCallerCancelsTheJob() throws Exception {
		Job job = job("sleep", "5");
		ExecutorService caller = Executors.newSingleThreadExecutor();
		caller.execute(() -> {
			try {
				job.run();
				job.waitFor();
			} catch (Exception e) {
			}
		});
		caller.shutdownNow();
		caller.awaitTermination(5, TimeUnit.SECONDS);
		job.waitFor();
		assertFalse(states.toString(), states.contains("JavaGAT.POST_STAGING"));
	}
}
