/*
 * Holds the path of the page currently shown, starting at the jobs page; setting it as a command
 * makes bound views refresh currentPage.
 */
package com.zalderen.pmes.ui.vm;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.NotifyChange;

public class ContentVM {
	private String currentPage = "/zul/jobs.zul";

	public String getCurrentPage() {
		return currentPage;
	}

	@Command
	@NotifyChange("currentPage")
	public void setCurrentPage(@BindingParam("page") String page) {
		this.currentPage = page;
	}
}
