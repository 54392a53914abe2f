package com.zalderen.pmes.loggers;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The log of one job: a log4j logger that writes only to dir + jobName + ".log", the file that the
 * jobs page shows and that the job's cleanup deletes. A job read back from the database appends to
 * the same file.
 */
public class JobLogger {

	private static final Logger JMlogger = Logger.getLogger("pmes.JobManager");
	private static final String PATTERN = "%d{ISO8601} %-5p %m%n";

	private Logger logger;

	public JobLogger(String jobName, String dir, String level) {
		logger = Logger.getLogger("pmes.Jobs." + jobName);
		logger.setLevel(Level.toLevel(level));
		// The job's messages stay out of the service logs, which get their own lines
		logger.setAdditivity(false);
		logger.removeAllAppenders();
		try {
			logger.addAppender(new FileAppender(new PatternLayout(PATTERN), dir + jobName + ".log", true));
		} catch (IOException e) {
			JMlogger.error("Cannot open the log file of job " + jobName, e);
		}
	}

	public Logger getJobLogger() {
		return logger;
	}
}
