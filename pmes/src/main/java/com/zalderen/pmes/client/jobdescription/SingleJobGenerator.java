package com.zalderen.pmes.client.jobdescription;

/**
 * Builds the job definition of a single job (project tag "SINGLE"): one VM runs the executable.
 */
public class SingleJobGenerator extends JobGenerator {

	public SingleJobGenerator() {
		super("SINGLE");
	}
}
