// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.file;

import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.impl.Transfer;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

/**
 * A directory at file://user@host/path (reached over ssh/scp) or ftp://host[:port]/path. Nothing
 * is reached until an operation is called.
 */
public class Directory {

	private final Session session;
	private final URL url;

	Directory(Session session, URL url) {
		this.session = session;
		this.url = url;
	}

	/**
	 * @param name an absolute URL, of any scheme this package handles
	 */
	public boolean exists(URL name) throws NoSuccessException {
		return Transfer.exists(session, name);
	}

	/**
	 * Copies this directory with its contents: into the target when that is an existing
	 * directory (as target/name), else as the target.
	 *
	 * @param flags RECURSIVE (copies always recurse)
	 */
	public void copy(URL target, int flags) throws NoSuccessException {
		Transfer.copy(session, url, target);
	}

	/**
	 * @param flags RECURSIVE (removes always recurse)
	 */
	public void remove(int flags) throws NoSuccessException {
		Transfer.remove(session, url);
	}

	public void close() {
	}
}
