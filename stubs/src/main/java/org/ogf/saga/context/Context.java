// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Security context: its "Type" ("ssh" or "ftp") and attributes such as "UserID" / "UserPass".
 * The ssh context needs none: ssh uses the URL's user and the service user's default key.
 */
public class Context {

	private final Map<String, String> attributes = new HashMap<String, String>();

	Context(String type) {
		attributes.put("Type", type);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}
}
