// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.job;

import org.ogf.saga.impl.Ssh;
import org.ogf.saga.url.URL;

public class JobService {

	private final String login;

	JobService(URL url) {
		login = Ssh.login(url);
	}

	public Job createJob(JobDescription description) {
		return new Job(login, description);
	}
}
