// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.monitoring;

import org.ogf.saga.context.Context;

/**
 * Called on each change of the metric it was added for; returning false removes it.
 */
public interface Callback {

	boolean cb(Monitorable monitorable, Metric metric, Context context);
}
