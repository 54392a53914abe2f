// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.error;

/**
 * Thrown when an operation on a remote host, an FTP server or a URL fails.
 */
public class NoSuccessException extends Exception {

	public NoSuccessException(String message) {
		super(message);
	}

	public NoSuccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
