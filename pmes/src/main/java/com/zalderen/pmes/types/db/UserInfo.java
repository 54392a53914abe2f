package com.zalderen.pmes.types.db;

/**
 * A user and the group it belongs to.
 */
public class UserInfo {

	private String username;
	private String groupname;

	public UserInfo(String username, String groupname) {
		this.username = username;
		this.groupname = groupname;
	}

	public String getUsername() {
		return username;
	}

	public String getGroupname() {
		return groupname;
	}
}
