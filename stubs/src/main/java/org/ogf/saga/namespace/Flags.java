// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.namespace;

/**
 * Flags of file and directory operations. Copies always overwrite and removes always recurse
 * here, so the flags only keep the callers' SAGA values.
 */
public enum Flags {
	OVERWRITE(1), RECURSIVE(2);

	private final int value;

	Flags(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
