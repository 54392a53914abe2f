package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.util.Map;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zul.Messagebox;

/**
 * View model for the settings page: the logged user's password and the context variables handed
 * to the VMs booted for the user's jobs.
 */
public class SettingsVM {

	private Map<String, String> contextVars;
	private String username;

	@Init
	public void init() {
		username = AuthenticationService.getUserCredential().getUsername();
		contextVars = DBController.getContextVars(username);
	}

	public Map<String, String> getContextVars() {
		return contextVars;
	}

	@Command
	public void changePassword(@BindingParam("password") String password) {
		DBController.updateUserPassword(username, password);
		Messagebox.show("Password changed", "Information", Messagebox.OK, Messagebox.INFORMATION);
	}

	/**
	 * A key already set gets the new value.
	 */
	@Command
	@NotifyChange("contextVars")
	public void setContextVar(@BindingParam("key") String key, @BindingParam("val") String value) {
		DBController.removeContextVar(key, username);
		DBController.insertContextVar(key, value, username);
		contextVars = DBController.getContextVars(username);
	}

	@Command
	@NotifyChange("contextVars")
	public void removeContextVar(@BindingParam("key") String key) {
		DBController.removeContextVar(key, username);
		contextVars = DBController.getContextVars(username);
	}
}
