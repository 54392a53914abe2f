package com.zalderen.pmes.types.connectors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

/**
 * Runs a command on a host over SSH with the system ssh client and the service user's default key.
 */
public class SSHExecutor {

    private static final Logger logger = Logger.getLogger("pmes.SSHExecutor");

    /**
     * Runs the command as user@host and returns its standard output, trimmed. Throws when ssh cannot
     * connect or log in (exit status 255), or when the command exits non-zero with an error message.
     * A non-zero exit with nothing on stderr (grep finding no match) is no failure.
     */
    public String execCommand(String host, String user, String command) throws Exception {
        logger.debug("ssh " + user + "@" + host + " " + command);
        ProcessBuilder pb = new ProcessBuilder("ssh", "-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=no",
                "-o", "UserKnownHostsFile=/dev/null", "-o", "LogLevel=ERROR", user + "@" + host, command);
        pb.redirectInput(new File("/dev/null"));
        Process p = pb.start();
        // stderr is read alongside stdout, so neither pipe can fill up and stall the command
        FutureTask<String> err = new FutureTask<String>(() -> read(p.getErrorStream()));
        new Thread(err).start();
        String out = read(p.getInputStream());
        int exit = p.waitFor();
        String error = err.get().trim();
        if (exit == 255 || (exit != 0 && !error.isEmpty())) {
            throw new Exception("Command '" + command + "' on " + user + "@" + host + " failed (exit " + exit
                    + "): " + error);
        }
        return out.trim();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
