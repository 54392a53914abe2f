/*
 * Backs the login page. authenticate asks AuthenticationService to check the credentials and
 * either sets an error message or greets the user and redirects to the main page. logout calls
 * AuthenticationService.logout and then redirects to the login page.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.ui.auth.AuthenticationService;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Executions;

public class LoginVM {

	private static final String MAIN_PAGE = "/index.zul";
	private static final String LOGIN_PAGE = "/zul/login.zul";

	/**
	 * Starts empty so nothing shows before the first attempt. The page re-reads it after
	 * authenticate through the message notification.
	 */
	private String message = "";

	@Command
	@NotifyChange("message")
	public void authenticate(@BindingParam("username") String username, @BindingParam("password") String password) {
		if (!AuthenticationService.login(username, password)) {
			message = "Incorrect username or password.";
		} else {
			message = "Welcome, " + username;
			
			Executions.sendRedirect(MAIN_PAGE);
		}
	}

	public String getMessage() {
		return message;
	}
	
	@Command
	public void logout() {
		AuthenticationService.logout();
		Executions.sendRedirect(LOGIN_PAGE);
	}

}
