/*
 * Backs the users page: admins get the user list at init and anyone else an empty one, while
 * groups are read for everyone. Every command first calls isAdmin, which shows an error and
 * returns false for other users. Additions and removals change the database and then the in-memory
 * model, without reading the database back.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.types.db.UserInfo;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

/**
 * View model for the users page. Only admins see and manage users; groups are managed in the
 * groups page opened from here, whose end posts reloadGroups back.
 */
public class UsersVM {

	private ListModelList<UserInfo> users;
	private ListModelList<String> groups;

	@Init
	public void init() {
		if (AuthenticationService.getUserCredential().isAdmin()) users = new ListModelList<UserInfo>(DBController.getUsersWithGroups());
		else users = new ListModelList<UserInfo>();
		groups = new ListModelList<String>(DBController.getGroups());
	}

	public ListModelList<UserInfo> getUsers() {
		return users;
	}

	public ListModelList<String> getGroups() {
		return groups;
	}

	@Command
	@NotifyChange("users")
	public void addUser(@BindingParam("username") String username, @BindingParam("group") String group, @BindingParam("password") String password) {
		if (!isAdmin()) return;
		// A non-null group from getUserGroup counts as the user already existing.
		if (DBController.getUserGroup(username) != null) {
			Messagebox.show("The user already exists", "Error", Messagebox.OK, Messagebox.ERROR);
		} else {
			DBController.insertUser(username, group, password);
			users.add(new UserInfo(username, group));
		}
	}

	@Command
	public void updatePassword(@BindingParam("username") String username, @BindingParam("password") String password) {
		if (!isAdmin()) return;
		DBController.updateUserPassword(username, password);
		Messagebox.show("Password of " + username + " changed", "Information", Messagebox.OK, Messagebox.INFORMATION);
	}

	@Command
	@NotifyChange("users")
	public void removeUser(@BindingParam("user") UserInfo user) {
		if (!isAdmin()) return;
		DBController.removeUser(user.getUsername());
		// Matches by equals, which UserInfo does not override, so only the object the page passed
		// in is removed.
		users.remove(user);
	}

	@Command
	@NotifyChange("groups")
	public void reloadGroups() {
		// A fresh model replaces the old one, and @NotifyChange makes the page rebind to it.
		groups = new ListModelList<String>(DBController.getGroups());
	}

	@Command
	public void manageGroups(@ContextParam(ContextType.VIEW) Component view) {
		if (!isAdmin()) return;
		// The groups window is created as a child of this view with no arguments, and doModal
		// keeps it in front until it is closed.
		Window modal = (Window) Executions.createComponents("/zul/groups.zul", view, null);
		modal.setClosable(true);
		modal.setSizable(true);
		modal.setBorder("normal");
		modal.setTitle("Group Management");
		modal.doModal();
	}

	private boolean isAdmin() {
		// Checks the session's credential on each command rather than a flag stored at init.
		if (AuthenticationService.getUserCredential().isAdmin()) return true;
		Messagebox.show("Only administrators can manage users", "Error", Messagebox.OK, Messagebox.ERROR);
		return false;
	}
}
