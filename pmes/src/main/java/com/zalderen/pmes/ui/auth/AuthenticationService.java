/*
 * Keeps login state in the current ZK session under the attribute "userCredential": login stores a
 * credential after a database password check, getUserCredential reads it back, and logout removes
 * it.
 */
package com.zalderen.pmes.ui.auth;

import com.zalderen.pmes.db.DBController;

import java.io.Serializable;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

public class AuthenticationService implements Serializable {

	private static final long serialVersionUID = 3023770892657361685L;

	public static UserCredential getUserCredential() {
		Session session = Sessions.getCurrent();
		// Yields null when nobody has logged in on this session.
		return (UserCredential) session.getAttribute("userCredential");
	}

	public static boolean login(String username, String password) {
		// A failed check leaves the session unchanged, so any earlier credential stays in place.
		if (!DBController.checkUserPassword(username, password))
			return false;

		Session session = Sessions.getCurrent();
		UserCredential cred = new UserCredential(username);
		// The admin flag and authenticated mark are set before the credential is stored, so
		// readers never see a half-built credential.
		cred.setAdmin(DBController.isAdmin(username));
		cred.setAuthenticated();
		session.setAttribute("userCredential", cred);
		return true;
	}

	public static void logout() {
		Session session = Sessions.getCurrent();
		session.removeAttribute("userCredential");
	}

}
