package com.zalderen.pmes.types.db;

/**
 * A storage a user can stage data from or to: an endpoint such as "ftp://host", its credentials,
 * an info label ("Local", "VM Disk", "Shared Disk" for the defaults) and whether it is a target.
 */
public class StorageElement {

	private String endpoint = "";
	private String user = "";
	private String password = "";
	private String info = "";
	private boolean target;
	private String owner;

	public StorageElement() {
	}

	public StorageElement(String endpoint, String user, String password, String info, boolean isTarget, String owner) {
		this.endpoint = endpoint;
		this.user = user;
		this.password = password;
		this.info = info;
		this.target = isTarget;
		this.owner = owner;
	}

	/**
	 * The info label is derived from the endpoint and user.
	 */
	public StorageElement(String endpoint, String user, String password, boolean isTarget, String owner) {
		this(endpoint, user, password, null, isTarget, owner);
		generateInfo();
	}

	/**
	 * Labels the storage with its endpoint, carrying the user when there is one, e.g. "ftp://host"
	 * and "bob" give "ftp://bob@host".
	 */
	public void generateInfo() {
		if (user == null || user.isEmpty()) {
			info = endpoint;
		} else {
			info = endpoint.replaceFirst("://", "://" + user + "@");
		}
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getInfo() {
		return info;
	}

	public boolean isTarget() {
		return target;
	}

	public void setTarget(boolean target) {
		this.target = target;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
