// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.session;

import java.util.ArrayList;
import java.util.List;

import org.ogf.saga.context.Context;

/**
 * The contexts that file operations use: FTP logins take the last added "ftp" context.
 */
public class Session {

	private final List<Context> contexts = new ArrayList<Context>();

	Session() {
	}

	public synchronized void addContext(Context context) {
		contexts.add(context);
	}

	public synchronized void removeContext(Context context) {
		contexts.remove(context);
	}

	public synchronized Context[] listContexts() {
		return contexts.toArray(new Context[0]);
	}

	public synchronized void close() {
		contexts.clear();
	}
}
