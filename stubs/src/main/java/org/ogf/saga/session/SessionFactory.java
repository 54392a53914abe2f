// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.session;

public class SessionFactory {

	/**
	 * @param defaults ignored: a session starts with no contexts
	 */
	public static Session createSession(boolean defaults) {
		return new Session();
	}
}
