// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.context;

public class ContextFactory {

	public static Context createContext(String type) {
		return new Context(type);
	}
}
