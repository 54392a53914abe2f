// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.file;

import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.impl.Transfer;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

/**
 * A file at file://user@host/path (reached over ssh/scp) or ftp://host[:port]/path. Nothing is
 * reached until an operation is called.
 */
public class File {

	private final Session session;
	private final URL url;

	File(Session session, URL url) {
		this.session = session;
		this.url = url;
	}

	/**
	 * Copies this file to the target, replacing it; a target that is an existing directory gets
	 * the file inside it under this file's name.
	 *
	 * @param flags OVERWRITE (copies always overwrite)
	 */
	public void copy(URL target, int flags) throws NoSuccessException {
		Transfer.copy(session, url, target);
	}

	public void remove() throws NoSuccessException {
		Transfer.remove(session, url);
	}

	/**
	 * @return the size in bytes
	 */
	public long getSize() throws NoSuccessException {
		return Transfer.size(session, url);
	}

	public void close() {
	}
}
