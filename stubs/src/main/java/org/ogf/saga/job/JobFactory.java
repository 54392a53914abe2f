// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.job;

import org.ogf.saga.url.URL;

public class JobFactory {

	/**
	 * Needs no host: the description is only data.
	 */
	public static JobDescription createJobDescription() {
		return new JobDescription();
	}

	/**
	 * @param url commandlinessh://user@host: the jobs run there over ssh as that user
	 */
	public static JobService createJobService(URL url) {
		return new JobService(url);
	}
}
