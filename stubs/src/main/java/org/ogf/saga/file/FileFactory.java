// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.file;

import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

public class FileFactory {

	/**
	 * @param flags OVERWRITE; ignored when opening
	 */
	public static File createFile(Session session, URL url, int flags) {
		return new File(session, url);
	}

	/**
	 * @param flags RECURSIVE; ignored when opening
	 */
	public static Directory createDirectory(Session session, URL url, int flags) {
		return new Directory(session, url);
	}
}
