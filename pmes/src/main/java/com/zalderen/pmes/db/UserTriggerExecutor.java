package com.zalderen.pmes.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Waits for a user trigger script's process and keeps its exit status. The status stays null
 * until the process has finished, which DBController reads as a timeout.
 */
public class UserTriggerExecutor extends Thread {

    private static final Logger logger = Logger.getLogger("pmes.DB");

    private final Process process;
    private volatile Integer exitStatus = null;

    public UserTriggerExecutor(Process process) {
        this.process = process;
        setDaemon(true);
    }

    public Integer getExitStatus() {
        return exitStatus;
    }

    @Override
    public void run() {
        try {
            // Both outputs are read to the end at once, so that the script never blocks on a full pipe
            Thread errors = new Thread(() -> {
                try {
                    logOutput(process.getErrorStream());
                } catch (IOException e) {
                    logger.debug("Trigger script error output lost: " + e);
                }
            });
            errors.start();
            logOutput(process.getInputStream());
            exitStatus = process.waitFor();
        } catch (IOException | InterruptedException e) {
            logger.debug("Trigger script not finished: " + e);
        }
    }

    private static void logOutput(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        while ((line = reader.readLine()) != null) {
            logger.debug("Trigger script: " + line);
        }
    }
}
