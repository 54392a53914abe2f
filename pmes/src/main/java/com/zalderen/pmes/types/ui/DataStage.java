package com.zalderen.pmes.types.ui;

import com.zalderen.pmes.types.db.StorageElement;

/**
 * One file to stage in or out in the submission form: from a path on the source storage to a path
 * on the target storage.
 */
public class DataStage {

	private StorageElement sourceStorage;
	private String sourcePath;
	private StorageElement targetStorage;
	private String targetPath;
	private boolean zipped;
	private boolean update;

	public StorageElement getSourceStorage() {
		return sourceStorage;
	}

	public void setSourceStorage(StorageElement sourceStorage) {
		this.sourceStorage = sourceStorage;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public StorageElement getTargetStorage() {
		return targetStorage;
	}

	public void setTargetStorage(StorageElement targetStorage) {
		this.targetStorage = targetStorage;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public boolean isZipped() {
		return zipped;
	}

	public void setZipped(boolean zipped) {
		this.zipped = zipped;
	}

	public boolean getUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}
}
