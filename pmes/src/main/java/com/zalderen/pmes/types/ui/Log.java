package com.zalderen.pmes.types.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One of a job's log files shown on the jobs page (job log, stdout, stderr). The content is read
 * from the file on each call, so a refresh shows what the job has written since.
 */
public class Log {

	private String name;
	private File file;

	public Log(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Empty while the file does not exist.
	 */
	public String getContent() throws IOException {
		if (!file.exists()) {
			return "";
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
