// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.monitoring;

/**
 * One change of a metric: attribute "Name" (e.g. "job.state") and attribute "Value" (e.g. "DONE").
 */
public class Metric {

	private final String name;
	private final String value;

	public Metric(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the "Name" or "Value" attribute; null for any other key
	 */
	public String getAttribute(String key) {
		if ("Name".equals(key))
			return name;
		return "Value".equals(key) ? value : null;
	}
}
