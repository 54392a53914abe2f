/*
 * Backs the group management page: it loads group names from the database into a bindable list and
 * keeps list and database in step on add and remove. The "admin" group cannot be removed, removal
 * failures are reported in dialogs, and end asks the parent view's binder to reload groups before
 * closing.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;

import org.zkoss.bind.Binder;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Messagebox;

public class GroupsVM {

	private ListModelList<String> groups;

	@Init
	public void init() {
		groups = new ListModelList<String>(DBController.getGroups());
	}

	public ListModelList<String> getGroups() {
		return groups;
	}

	@Command
	@NotifyChange("groups")
	public void addGroup(@BindingParam("group") String groupName) {
		// The duplicate check is against the loaded list; the database insert runs before the list
		// add, so the list only gains groups that were stored.
		if (groups.contains(groupName)) {
			Messagebox.show("The group already exists", "Error", Messagebox.OK, Messagebox.ERROR);
		} else {
			DBController.insertGroup(groupName);
			groups.add(groupName);
		}
	}

	@Command
	@NotifyChange("groups")
	public void removeGroup(@BindingParam("group") String groupName) {
		// The "admin" group is refused by exact, case-sensitive name.
		if (groupName.equals("admin")) {
			Messagebox.show("Admin group cannot be erased", "Error", Messagebox.OK, Messagebox.ERROR);
		} else {
			try {
				// Any exception from the removal is reported as users still being assigned, and
				// the return keeps the group in the list.
				DBController.removeGroup(groupName);
			} catch (Exception e) {
				Messagebox.show("There are users assigned to this group. Please, erase them first.", "Error", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			groups.remove(groupName);
		}
	}

	@Command
	@NotifyChange("groups")
	public void removeAllGroups() {
		// Iterate over a copy so entries can be removed from the model
		for (String g : new ListModelList<String>(groups)) {
			// "admin" is skipped, so after a clear only admin and any groups that failed to delete
			// remain.
			if (g.equals("admin")) continue;
			try {
				DBController.removeGroup(g);
				groups.remove(g);
			} catch (Exception e) {
				// A failing group stays in the list and the loop goes on, so several failures show
				// several dialogs.
				Messagebox.show("Some error encountered while erasing groups", "Error", Messagebox.OK, Messagebox.ERROR);
			}
		}
	}

	@Command
	public void end(@ContextParam(ContextType.VIEW) Component view) {
		// The parent must expose a "binder" attribute; reloadGroups is posted to it before the
		// dialog view is detached.
		Binder bind = (Binder) view.getParent().getAttribute("binder");
		if (bind == null) {
			return;
		}
		bind.postCommand("reloadGroups", null);
		view.detach();
	}
}
