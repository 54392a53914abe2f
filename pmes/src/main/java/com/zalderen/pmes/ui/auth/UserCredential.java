package com.zalderen.pmes.ui.auth;

import java.io.Serializable;

/**
 * The logged-in user of a UI session, kept in the session under "userCredential".
 */
public class UserCredential implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private boolean admin = false;
	private boolean authenticated = false;

	public UserCredential(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setAuthenticated() {
		this.authenticated = true;
	}
}
