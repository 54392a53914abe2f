// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.error.TimeoutException;
import org.ogf.saga.impl.Ssh;
import org.ogf.saga.monitoring.Callback;
import org.ogf.saga.monitoring.Metric;
import org.ogf.saga.monitoring.Monitorable;

/**
 * One run of a description on its service's host, over ssh as the service URL's user:
 * <pre>cd WorkingDirectory && exec Executable Arguments... > Output 2> Error</pre>
 * Each argument is one word (null slots are skipped). Output and Error are written on the host,
 * relative to the working directory (the user's home when none is set). FileTransfer entries
 * "local > remote" are copied to the host before the run, "local < remote" back to this machine
 * after it, also after a failed or cancelled run; a relative remote path is taken in the working
 * directory.
 * <p>
 * Callbacks, from the job's own thread, in this order: job.state "RUNNING"; job.state_detail
 * "JavaGAT.PRE_STAGING", "JavaGAT.RUNNING" (command started), "JavaGAT.POST_STAGING",
 * "JavaGAT.STOPPED"; then job.state "CANCELED" (cancel was called), "DONE" (exit code 0 and every
 * transfer done) or "FAILED". Once cancelled, only that last one comes. waitFor returns once it has
 * returned. Callbacks get the job and a null context; their return value is not used.
 * <p>
 * A caller whose thread is interrupted in run or waitFor gives the job up: it is cancelled.
 */
public class Job implements Monitorable {

	private static final String NEW = "NEW", RUNNING = "RUNNING", DONE = "DONE", CANCELED = "CANCELED",
			FAILED = "FAILED";

	private static final Pattern TRANSFER = Pattern.compile("(.+?)\\s*([<>])\\s*(.+)");

	private final String login;
	private final JobDescription description;
	private final Map<String, List<Callback>> callbacks = new HashMap<String, List<Callback>>();
	private int cookies = 0;
	private String state = NEW;
	private boolean cancelled = false;

	/**
	 * Process group of the remote command (its shell's pid), once it has started.
	 */
	private String group = null;

	Job(String login, JobDescription description) {
		this.login = login;
		this.description = description;
	}

	public synchronized int addCallback(String name, Callback callback) {
		if (!callbacks.containsKey(name))
			callbacks.put(name, new ArrayList<Callback>());
		callbacks.get(name).add(callback);
		return cookies++;
	}

	/**
	 * Starts the job and returns.
	 */
	public void run() throws NotImplementedException, IncorrectStateException, TimeoutException, NoSuccessException {
		if (Thread.currentThread().isInterrupted()) {
			cancel();
			return;
		}
		synchronized (this) {
			if (state != NEW)
				throw new IncorrectStateException("Job is " + state + ", not " + NEW);
			state = RUNNING;
		}
		Thread thread = new Thread(this::execute, "job on " + login);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Blocks until the job has ended (DONE, FAILED or CANCELED).
	 */
	public synchronized void waitFor() throws NotImplementedException, IncorrectStateException, TimeoutException,
			NoSuccessException {
		if (state == NEW)
			throw new IncorrectStateException("Job was not run");
		while (state == RUNNING) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				cancel();
				throw new NoSuccessException("Interrupted while waiting for the job", e);
			}
		}
	}

	/**
	 * Kills the remote command's process group; a job not yet run ends CANCELED at once, without
	 * callbacks.
	 */
	public void cancel() throws IncorrectStateException {
		boolean kill;
		synchronized (this) {
			if (state != NEW && state != RUNNING)
				throw new IncorrectStateException("Job has ended: " + state);
			cancelled = true;
			kill = group != null;
			if (state == NEW) {
				state = CANCELED;
				notifyAll();
			}
		}
		if (kill)
			kill();
	}

	private void execute() {
		fire("job.state", RUNNING);
		fire("job.state_detail", "JavaGAT.PRE_STAGING");
		boolean ok;
		try {
			transfer('>');
			ok = command() == 0;
		} catch (Exception e) {
			ok = false;
		}
		fire("job.state_detail", "JavaGAT.POST_STAGING");
		try {
			transfer('<');
		} catch (NoSuccessException e) {
			ok = false;
		}
		fire("job.state_detail", "JavaGAT.STOPPED");
		String end;
		synchronized (this) {
			end = cancelled ? CANCELED : ok ? DONE : FAILED;
		}
		fire("job.state", end);
		synchronized (this) {
			state = end;
			notifyAll();
		}
	}

	/**
	 * Runs the command; the remote shell prints its pid first, then execs the executable.
	 *
	 * @return the exit code of ssh: the command's, or 255 when ssh failed
	 */
	private int command() throws IOException, InterruptedException {
		Process p;
		synchronized (this) {
			if (cancelled)
				return -1;
			p = Ssh.start(login, commandLine());
		}
		fire("job.state_detail", "JavaGAT.RUNNING");
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String first = out.readLine();
		boolean kill;
		synchronized (this) {
			group = first != null && first.matches("\\d+") ? first : null;
			kill = cancelled && group != null;
		}
		if (kill)
			kill();
		while (out.readLine() != null)
			;
		return p.waitFor();
	}

	private String commandLine() {
		StringBuilder c = new StringBuilder("echo $$; ");
		String dir = description.getAttribute(JobDescription.WORKINGDIRECTORY);
		if (dir != null)
			c.append("cd ").append(Ssh.quote(dir)).append(" && ");
		c.append("exec ").append(Ssh.quote(description.getAttribute("Executable")));
		for (String arg : description.getVectorAttribute(JobDescription.ARGUMENTS))
			if (arg != null)
				c.append(' ').append(Ssh.quote(arg));
		String output = description.getAttribute("Output"), error = description.getAttribute("Error");
		if (output != null)
			c.append(" > ").append(Ssh.quote(output));
		if (error != null)
			c.append(" 2> ").append(Ssh.quote(error));
		return c.toString();
	}

	/**
	 * Carries out the FileTransfer entries of one direction: '>' local to host, '<' host to local.
	 */
	private void transfer(char direction) throws NoSuccessException {
		String dir = description.getAttribute(JobDescription.WORKINGDIRECTORY);
		for (String entry : description.getVectorAttribute(JobDescription.FILETRANSFER)) {
			Matcher m = TRANSFER.matcher(entry);
			if (!m.matches() || m.group(2).charAt(0) != direction)
				continue;
			String local = m.group(1), remote = m.group(3);
			if (dir != null && !remote.startsWith("/"))
				remote = dir + "/" + remote;
			if (direction == '>')
				Ssh.scp(local, login + ":" + remote);
			else
				Ssh.scp(login + ":" + remote, local);
		}
	}

	private void kill() {
		try {
			Ssh.exec(login, "kill -TERM -- -" + group, new String[1]);
		} catch (NoSuccessException e) {
			// ssh could not start; the job's thread still reports the end
		}
	}

	private void fire(String name, String value) {
		List<Callback> list;
		synchronized (this) {
			if (cancelled && !value.equals(CANCELED))
				return;
			list = new ArrayList<Callback>(callbacks.getOrDefault(name, new ArrayList<Callback>()));
		}
		Metric metric = new Metric(name, value);
		for (Callback callback : list)
			callback.cb(this, metric, null);
	}
}
