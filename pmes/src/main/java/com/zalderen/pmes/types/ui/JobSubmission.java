/*
 * Collects the submission form's values in one mutable bean, read and written through getters,
 * setters and add and remove methods on the two stage lists. The copy constructor starts a new
 * submission from an earlier one: it copies every field, but the application, the logs DataStage
 * and each stage entry stay shared with the source, so only the list containers are new.
 */
package com.zalderen.pmes.types.ui;

import com.zalderen.pmes.types.db.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * The submission form's content: the application, the resources asked for, the files to stage in
 * and out and where the logs go.
 */
public class JobSubmission {

	private boolean compss;
	private Application application;
	private String jobName;
	private float diskSize;
	private int cores;
	private float memory;
	private int wall;
	private int minVM;
	private int maxVM;
	private boolean tracing;
	private String classpath;
	private String language;
	private List<DataStage> stageIns = new LinkedList<DataStage>();
	private List<DataStage> stageOuts = new LinkedList<DataStage>();
	/**
	 * Starts as an empty DataStage rather than null, so getLogs returns an object to fill on a new
	 * form.
	 */
	private DataStage logs = new DataStage();

	public JobSubmission() {
	}

	/**
	 * Copies a previous submission. The stage lists are new lists holding the same entries.
	 */
	public JobSubmission(JobSubmission other) {
		this.compss = other.compss;
		this.application = other.application;
		this.jobName = other.jobName;
		this.diskSize = other.diskSize;
		this.cores = other.cores;
		this.memory = other.memory;
		this.wall = other.wall;
		this.minVM = other.minVM;
		this.maxVM = other.maxVM;
		this.tracing = other.tracing;
		this.classpath = other.classpath;
		this.language = other.language;
		// New lists, so adding or removing stages in the copy leaves the source's lists unchanged,
		// while editing an entry changes it in both.
		this.stageIns = new LinkedList<DataStage>(other.stageIns);
		this.stageOuts = new LinkedList<DataStage>(other.stageOuts);
		// Shared, not copied: changes to the log paths or storages of the copy show in the source
		// too.
		this.logs = other.logs;
	}

	public boolean isCompss() {
		return compss;
	}

	public void setCompss(boolean compss) {
		this.compss = compss;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public float getDiskSize() {
		return diskSize;
	}

	public void setDiskSize(float diskSize) {
		this.diskSize = diskSize;
	}

	public int getCores() {
		return cores;
	}

	public void setCores(int cores) {
		this.cores = cores;
	}

	public float getMemory() {
		return memory;
	}

	public void setMemory(float memory) {
		this.memory = memory;
	}

	public int getWall() {
		return wall;
	}

	public void setWall(int wall) {
		this.wall = wall;
	}

	public int getMinVM() {
		return minVM;
	}

	public void setMinVM(int minVM) {
		this.minVM = minVM;
	}

	public int getMaxVM() {
		return maxVM;
	}

	public void setMaxVM(int maxVM) {
		this.maxVM = maxVM;
	}

	public boolean isTracing() {
		return tracing;
	}

	public void setTracing(boolean tracing) {
		this.tracing = tracing;
	}

	public String getClasspath() {
		return classpath;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public List<DataStage> getStageIns() {
		return stageIns;
	}

	public void setStageIns(List<DataStage> stageIns) {
		// Keeps the caller's list itself, so later changes made through either reference are seen
		// by both.
		this.stageIns = stageIns;
	}

	public void addStageIn(DataStage stageIn) {
		stageIns.add(stageIn);
	}

	public void removeStageIn(DataStage stageIn) {
		// Matches by equals, which DataStage does not override, so only this very object is
		// removed, and only its first occurrence.
		stageIns.remove(stageIn);
	}

	public List<DataStage> getStageOuts() {
		return stageOuts;
	}

	public void addStageOut(DataStage stageOut) {
		stageOuts.add(stageOut);
	}

	public void removeStageOut(DataStage stageOut) {
		stageOuts.remove(stageOut);
	}

	public DataStage getLogs() {
		return logs;
	}

	public void setLogs(DataStage logs) {
		this.logs = logs;
	}
}
