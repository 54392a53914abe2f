/*
 * Lists storages for the logged user, whose name is read once at init. addStorage keeps a new
 * storage only after StorageChecker accepts its credentials, inserting it in the database and
 * appending it to the list; otherwise it shows an error. removeStorage deletes in the database and
 * rereads the whole list, and end asks a parent submission page to reload its storages before
 * closing this view.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.adaptors.StorageChecker;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.ui.auth.AuthenticationService;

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

/**
 * View model for the storage page. Admins see every storage and other users only their own. A
 * storage is kept only once its credentials pass the check of its protocol's adaptor.
 */
public class StorageVM {

	private ListModelList<StorageElement> storages;
	private String username;

	@Init
	public void init() {
		username = AuthenticationService.getUserCredential().getUsername();
		populateStorages();
	}

	public ListModelList<StorageElement> getStorages() {
		return storages;
	}

	@Command
	@NotifyChange("storages")
	public void addStorage(@BindingParam("endpoint") String endpoint, @BindingParam("user") String user,
			@BindingParam("password") String password, @BindingParam("target") boolean isTarget) {
		StorageElement storage = new StorageElement(endpoint, user, password, isTarget, username);
		if (new StorageChecker().checkCredentials(storage)) {
			DBController.insertStorage(storage);
			storages.add(storage);
		} else {
			Messagebox.show("Cannot write to " + storage.getInfo() + " with these credentials", "Error", Messagebox.OK, Messagebox.ERROR);
		}
	}

	@Command
	@NotifyChange("storages")
	public void removeStorage(@BindingParam("storage") StorageElement storage) {
		// Read back: the removal takes every storage of the same endpoint, user and owner
		DBController.removeStorage(storage);
		populateStorages();
	}

	@Command
	public void end(@ContextParam(ContextType.VIEW) Component view) {
		// The parent is told to reload only when its "vm" attribute is a SubmissionVM. A parent
		// without a "binder" attribute is skipped, and the view closes either way.
		Object parentView = view.getParent().getAttribute("vm");
		if (parentView instanceof SubmissionVM) {
			Binder bind = (Binder) view.getParent().getAttribute("binder");
			if (bind != null) bind.postCommand("reloadStorages", null);
		}
		view.detach();
	}

	private void populateStorages() {
		// Builds a fresh model on each call, so storages removed in the database drop out. The
		// false list is added before the true one.
		storages = new ListModelList<StorageElement>();
		if (AuthenticationService.getUserCredential().isAdmin()) {
			storages.addAll(DBController.getStoragesList(false));
			storages.addAll(DBController.getStoragesList(true));
		} else {
			storages.addAll(DBController.getStoragesList(username, false));
			storages.addAll(DBController.getStoragesList(username, true));
		}
	}
}
