// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.monitoring;

/**
 * Something whose metrics fire callbacks (here: a job).
 */
public interface Monitorable {

	/**
	 * @return a cookie for the callback
	 */
	int addCallback(String name, Callback callback);
}
