// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.url;

import java.net.URI;

/**
 * scheme://[user@]host[:port]/path, e.g. file://pmes@127.0.0.2/home/pmes/a.txt,
 * ftp://127.0.0.1:2121/in/ or commandlinessh://pmes@127.0.0.2.
 */
public class URL {

	private final URI uri;

	URL(URI uri) {
		this.uri = uri;
	}

	public String getScheme() {
		return uri.getScheme();
	}

	public String getUserInfo() {
		return uri.getUserInfo();
	}

	public String getHost() {
		return uri.getHost();
	}

	/**
	 * @return the port, or -1 when the URL names none
	 */
	public int getPort() {
		return uri.getPort();
	}

	public String getPath() {
		return uri.getPath();
	}

	public String toString() {
		return uri.toString();
	}
}
