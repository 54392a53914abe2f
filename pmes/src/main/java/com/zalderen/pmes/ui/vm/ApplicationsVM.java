/*
 * Backs the applications page and the new-application dialog: it loads applications, all of them
 * for an admin and otherwise only the current user's, and keeps that list in step with the
 * database on add, remove and update. It opens the dialog as a modal under the current view, and
 * end closes it, first asking a parent SubmissionVM to reload its applications.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.ui.auth.AuthenticationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.Binder;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

public class ApplicationsVM {
	private List<Application> applications;
	private String username;

	@Init
	public void init() {
		username = AuthenticationService.getUserCredential().getUsername();
		if (AuthenticationService.getUserCredential().isAdmin()) applications = DBController.getApplicationList();
		else applications = DBController.getApplicationList(username);
	}

	public List<Application> getApplications() {
		return applications;
	}

	@Command
	@NotifyChange("applications")
	public void addApplication(@BindingParam("application") Application application) {
		// The duplicate check uses Application.equals against the loaded list only; on a match an
		// error is shown and nothing is stored.
		if (applications.contains(application)) {
			Messagebox.show("Application " + application.getName() + " already exists.", "Error", Messagebox.OK, Messagebox.ERROR);
		} else {
			// The in-memory list is changed before the database insert, so a failed insert leaves
			// the list and the database out of step.
			applications.add(application);
			DBController.insertApplication(application);
		}
	}

	@Command
	@NotifyChange("applications")
	public void removeApplication(@BindingParam("application") Application application) {
		applications.remove(application);
		// The database row is found by both name and owner, so two users may own applications with
		// the same name.
		DBController.removeApplication(application.getName(), application.getUsername());
	}

	@Command
	@NotifyChange("applications")
	public void updateApplication(@BindingParam("application") Application application) {
		// Only the database is written; the list is redrawn through the change notification, not
		// reloaded.
		DBController.updateApplication(application);
	}

	@Command
	public void createNewApplicationModal(@BindingParam("application") Application application, @ContextParam(ContextType.VIEW) Component view) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("application", application);
		// The application passed in reaches the modal page as the "application" argument, and the
		// modal is attached as a child of the current view.
		Window modal = (Window) Executions.createComponents("/zul/new_application.zul", view, args);
		modal.doModal();
	}

	@Command
	public void end(@ContextParam(ContextType.VIEW) Component view) {
		// The parent view's "vm" attribute is used to decide whether the modal was opened from the
		// submission page.
		Object parentVM = view.getParent().getAttribute("vm");
		if (parentVM.getClass().equals(SubmissionVM.class)) {
			Binder bind = (Binder) view.getParent().getAttribute("binder");
			if (bind == null) {
				// When that parent has no binder, the method returns here without detaching the
				// modal.
				return;
			}
			bind.postCommand("reloadApplications", null);
		}
		view.detach();
	}

}
