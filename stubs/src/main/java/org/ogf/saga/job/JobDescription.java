// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.job;

import java.util.HashMap;
import java.util.Map;

/**
 * What a job runs: attributes "Executable", "WorkingDirectory", "Output", "Error"
 * ("NumberOfProcesses" is kept but one process is always run) and vector attributes "Arguments"
 * and "FileTransfer".
 */
public class JobDescription {

	public static final String ARGUMENTS = "Arguments";
	public static final String FILETRANSFER = "FileTransfer";
	public static final String WORKINGDIRECTORY = "WorkingDirectory";

	private final Map<String, String> attributes = new HashMap<String, String>();
	private final Map<String, String[]> vectors = new HashMap<String, String[]>();

	JobDescription() {
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/**
	 * @return the value, or null when not set
	 */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setVectorAttribute(String key, String[] values) {
		vectors.put(key, values);
	}

	/**
	 * @return the values, or an empty array when not set
	 */
	public String[] getVectorAttribute(String key) {
		String[] values = vectors.get(key);
		return values == null ? new String[0] : values;
	}
}
