// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.url.URL;

/**
 * The system ssh and scp clients, with the service user's default key.
 */
public class Ssh {

	private static final List<String> OPTIONS = Arrays.asList("-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=no",
			"-o", "UserKnownHostsFile=/dev/null", "-o", "LogLevel=ERROR");

	/**
	 * @return user@host of the URL, or host when it names no user
	 */
	public static String login(URL url) {
		return (url.getUserInfo() == null ? "" : url.getUserInfo() + "@") + url.getHost();
	}

	/**
	 * Starts a command through the login's shell; output and error come merged on the process's
	 * input stream, and its standard input is empty.
	 */
	public static Process start(String login, String command) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add("ssh");
		cmd.addAll(OPTIONS);
		cmd.add(login);
		cmd.add(command);
		return begin(cmd);
	}

	/**
	 * Runs a command and returns its exit code; output is returned in out[0].
	 */
	public static int exec(String login, String command, String[] out) throws NoSuccessException {
		try {
			return finish(start(login, command), out);
		} catch (IOException e) {
			throw new NoSuccessException("ssh " + login + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Recursive copy, cp -r style: a target that is an existing directory gets the source inside
	 * it. Either side may be a local path or login:path; two remote sides go through this host.
	 */
	public static void scp(String from, String to) throws NoSuccessException {
		List<String> cmd = new ArrayList<String>();
		cmd.addAll(Arrays.asList("scp", "-r", "-3", "-q"));
		cmd.addAll(OPTIONS);
		cmd.add(from);
		cmd.add(to);
		String[] out = new String[1];
		try {
			if (finish(begin(cmd), out) != 0)
				throw new NoSuccessException("scp " + from + " " + to + " failed: " + out[0].trim());
		} catch (IOException e) {
			throw new NoSuccessException("scp " + from + " " + to + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Single-quotes a word for the remote shell.
	 */
	public static String quote(String word) {
		return "'" + word.replace("'", "'\\''") + "'";
	}

	private static Process begin(List<String> cmd) throws IOException {
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
	}

	private static int finish(Process p, String[] out) throws IOException {
		out[0] = new String(p.getInputStream().readAllBytes());
		try {
			return p.waitFor();
		} catch (InterruptedException e) {
			p.destroy();
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}
}
