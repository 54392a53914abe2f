/*
 * Backs the accounting page: it loads job accounting records, all of them for an admin and only
 * the current user's for anyone else, into a bindable list. Commands reload that list, export all
 * records or one job's records as CSV downloads, and remove one job's records or clear records
 * after the user confirms. Exports write a temporary CSV file in the configured TEMP_DIR, stream
 * it to the browser and delete it. Every method expects a logged-in session credential, read
 * through AuthenticationService.
 */
package com.zalderen.pmes.ui.vm;

import au.com.bytecode.opencsv.CSVWriter;

import com.zalderen.pmes.accounting.AccountingRecord;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.ui.auth.AuthenticationService;
import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Messagebox;

public class AccountingVM {
	/**
	 * Replaced as a whole on each reload, so views must be told through the accList change
	 * notification to pick up the new object.
	 */
	private ListModelList<AccountingRecord> accList;

	private AccountingRecord selectedRecord;

	private String username;

	private ConfigManager configManager = ConfigManager.getConfigManager();
	
	@Init
	public void init() {
		// The user name is cached at init and used by later commands, while the admin flag is read
		// again each time it is needed.
		username = AuthenticationService.getUserCredential().getUsername();

		if (AuthenticationService.getUserCredential().isAdmin()) accList = new ListModelList<AccountingRecord>(
				DBController.getAccountJobs());
		else accList = new ListModelList<AccountingRecord>(
				DBController.getAccountJobs(username));

	}

	public ListModelList<AccountingRecord> getAccList() {
		return accList;
	}

	public AccountingRecord getSelectedRecord() {
		return selectedRecord;
	}

	public void setSelectedRecord(AccountingRecord selectedRecord) {
		this.selectedRecord = selectedRecord;
	}

	@Command
	@NotifyChange("accList")
	public void reloadRecords() {
		// Uses the same admin or per-user choice as init, so a reload never widens what a
		// non-admin sees.
		if (AuthenticationService.getUserCredential().isAdmin()) accList = new ListModelList<AccountingRecord>(
				DBController.getAccountJobs());
		else accList = new ListModelList<AccountingRecord>(
				DBController.getAccountJobs(username));

	}

	@Command
	public void exportAllRecords() {
		File filePath = new File(configManager.TEMP_DIR + "/");

		// This local list shadows the field, so exporting never alters the on-screen model.
		List<AccountingRecord> accList = null;
		File dumpFile = null;
		CSVWriter writer = null;
		try {
			// createTempFile gives a unique name in TEMP_DIR, so exports running at the same time
			// do not overwrite each other.
			dumpFile = File.createTempFile("accounting_dump", ".csv",
					filePath);
			if (AuthenticationService.getUserCredential().isAdmin()) accList = DBController
					.getAccountJobs();
			else accList = DBController.getAccountJobs(username);
			writer = new CSVWriter(new FileWriter(dumpFile));
			
			List<String[]> data = new ArrayList<String[]>();
			// Eighteen header columns; each row array below must keep exactly this order.
			data.add(new String[]{"ID","User","Type","Application","Submitted","Started","Finished","Duration (s)","Status","Cost","Cores","Memory (GB)","Master Instance","Worker Instances","#Inputs","#Outputs","Data In (MB)","Data Out (MB)"});
			for (AccountingRecord ar : accList) {
				data.add(new String[]{ar.getJobId(), ar.getUserName(), ar.getType(), ar.getApplication(),
									  ar.getSubmitDate(), ar.getStartDate(), ar.getFinishDate(), ar.getDuration().toString(), 
									  ar.getStatus().toString(),ar.getPrice().toString(),ar.getRequirements().getCores().toString(),
									  ar.getRequirements().getMem().toString(),ar.getRequirements().getMasterInstanceType(),
									  ar.getRequirements().getWorkersInstanceType(),ar.getNumInputs().toString(),ar.getNumOutputs().toString(),
									  ar.getDataIn().toString(),ar.getDataOut().toString()});
			}
			writer.writeAll(data);
			// The writer is closed before the file is reopened for reading, so all buffered rows
			// are on disk when the download starts.
			writer.close();
			
			InputStream is = new FileInputStream(dumpFile);
			// The download name depends on the role: an admin gets all_jobs.csv, and a user named
			// u1 gets u1_jobs.csv.
			if (AuthenticationService.getUserCredential().isAdmin()) Filedownload.save(is,"text/csv","all_jobs.csv");
			else Filedownload.save(is,"text/csv",username+"_jobs.csv");
		} catch (IOException e) {
			// Every IOException, including failure to create or write the temp file, reaches the
			// user as this same alert.
			Clients.alert("CSV not found on " + configManager.TEMP_DIR + "/");
			e.printStackTrace();
		} finally {
			// closeQuietly ignores a null writer and one already closed above, so this is only
			// needed when writing failed part way.
			IOUtils.closeQuietly(writer);
			if (dumpFile != null) dumpFile.delete();
		}
	}

	@Command
	public void exportRecord(@BindingParam("record") AccountingRecord record) {
		
		File filePath = new File(configManager.TEMP_DIR + "/");

		List<AccountingRecord> accList = null;
		File dumpFile = null;
		CSVWriter writer = null;
		try {
			dumpFile = File.createTempFile("accounting_dump", ".csv", filePath);
			// The rows come from the database by job ID, not from the record object passed in; for
			// job ID 42 the file is named job_42.csv.
			accList = DBController.getAccountJobsById(record.getJobId());

			writer = new CSVWriter(new FileWriter(dumpFile));

			List<String[]> data = new ArrayList<String[]>();
			data.add(new String[]{"ID","User","Type","Application","Submitted","Started","Finished","Duration (s)","Status","Cost","Cores","Memory (GB)","Master Instance","Worker Instances","#Inputs","#Outputs","Data In (MB)","Data Out (MB)"});
			for (AccountingRecord ar : accList) {
				data.add(new String[]{ar.getJobId(), ar.getUserName(), ar.getType(), ar.getApplication(), ar.getSubmitDate(), 
									  ar.getStartDate(), ar.getFinishDate(), ar.getDuration().toString(), ar.getStatus().toString(),
									  ar.getPrice().toString(),ar.getRequirements().getCores().toString(),
									  ar.getRequirements().getMem().toString(),ar.getRequirements().getMasterInstanceType(),ar.getRequirements()
									  .getWorkersInstanceType(),ar.getNumInputs().toString(),ar.getNumOutputs().toString(),
									  ar.getDataIn().toString(),ar.getDataOut().toString()});
			}
			writer.writeAll(data);
			writer.close();

			InputStream is = new FileInputStream(dumpFile);
			Filedownload.save(is, "text/csv", "job_" + record.getJobId() + ".csv");
		} catch (IOException e) {
			Clients.alert("CSV not found on " + configManager.TEMP_DIR + "/");
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(writer);
			if (dumpFile != null) dumpFile.delete();
		}
	}

	@Command
	@NotifyChange("accList")
	public void removeRecord(@BindingParam("record") final AccountingRecord record) {
		// The dialog does not block: this method returns first, and the delete runs later in the
		// callback once the user presses OK.
		Messagebox.show("Do you really want to remove accounting information of job with ID " + record.getJobId() + "?", "Warning",
						Messagebox.OK | Messagebox.CANCEL, Messagebox.EXCLAMATION, new EventListener<Event>() {
							public void onEvent(Event e) {
								if ("onOK".equals(e.getName())) {
									try {
										DBController.removeAccountJob(record);
										reloadRecords();
										// Notification is posted by hand because the @NotifyChange
										// on this command fired when it returned, before the user
										// confirmed.
										BindUtils.postNotifyChange(null, null, AccountingVM.this, "accList");
									} catch (Exception ex) {
										// Any failure from the database call is rethrown
										// unchecked, since onEvent cannot throw checked
										// exceptions.
										throw new RuntimeException(ex);
									}
								}
							}
						});
	}

	@Command
	@NotifyChange("accList")
	public void clearAccounting() {
		// Passes the user name cached at init on to DBController.clearAccountJobs.
		removeAllRecords(username);

	}

	private void removeAllRecords(final String username) {
		Messagebox.show("Do you really want to remove all accounting information ?", "Warning", Messagebox.OK | Messagebox.CANCEL,
						Messagebox.EXCLAMATION, new EventListener<Event>() {
							public void onEvent(Event e) {
								if ("onOK".equals(e.getName())) {
									try {
										// Runs only on OK; Cancel or closing the dialog leaves the
										// records as they are.
										DBController.clearAccountJobs(username);
										reloadRecords();
										BindUtils.postNotifyChange(null, null, AccountingVM.this, "accList");
									} catch (Exception ex) {
										throw new RuntimeException(ex);
									}
								}
							}
						});
	}

}
