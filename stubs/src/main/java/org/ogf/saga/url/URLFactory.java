// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.url;

import java.net.URI;
import java.net.URISyntaxException;

import org.ogf.saga.error.NoSuccessException;

public class URLFactory {

	public static URL createURL(String url) throws NoSuccessException {
		try {
			return new URL(new URI(url));
		} catch (URISyntaxException e) {
			throw new NoSuccessException("Bad URL " + url, e);
		}
	}
}
