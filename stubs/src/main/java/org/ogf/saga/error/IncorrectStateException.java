// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.error;

/**
 * Thrown when a job is asked for something its state does not allow (run twice, cancel when ended).
 */
public class IncorrectStateException extends Exception {

	public IncorrectStateException(String message) {
		super(message);
	}
}
