package com.zalderen.pmes.types.db;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * An application registered by a user: where its package is (location and path), how it runs and
 * what it asks for by default (wall clock minutes, disk and memory in GB, cores, VMs).
 */
public class Application {

	private String name;
	private String username;
	private String image;
	private StorageElement location;
	private String path;
	private String executable;
	private boolean compss;
	private boolean pub;
	private int wall;
	private double diskSize;
	private int cores;
	private double memory;
	private int maxVM;
	private int minVM;
	private String description;
	private List<Argument> args = new LinkedList<Argument>();

	public Application(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public StorageElement getLocation() {
		return location;
	}

	public void setLocation(StorageElement location) {
		this.location = location;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The package's URL: the location's endpoint followed by the path, e.g. "ftp://host" and
	 * "/apps/app.tar.gz" give "ftp://host/apps/app.tar.gz".
	 */
	public String getFullPath() {
		return location.getEndpoint() + path;
	}

	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	public boolean isCompss() {
		return compss;
	}

	public void setCompss(boolean compss) {
		this.compss = compss;
	}

	public boolean isPub() {
		return pub;
	}

	public void setPub(boolean pub) {
		this.pub = pub;
	}

	public int getWall() {
		return wall;
	}

	public void setWall(int wall) {
		this.wall = wall;
	}

	public double getDiskSize() {
		return diskSize;
	}

	public void setDiskSize(double diskSize) {
		this.diskSize = diskSize;
	}

	public int getCores() {
		return cores;
	}

	public void setCores(int cores) {
		this.cores = cores;
	}

	public double getMemory() {
		return memory;
	}

	public void setMemory(double memory) {
		this.memory = memory;
	}

	public int getMaxVM() {
		return maxVM;
	}

	public void setMaxVM(int maxVM) {
		this.maxVM = maxVM;
	}

	public int getMinVM() {
		return minVM;
	}

	public void setMinVM(int minVM) {
		this.minVM = minVM;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Argument> getArgs() {
		return args;
	}

	public void addArg(Argument arg) {
		args.add(arg);
	}

	/** An application is named by its name and owner, as in the database. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Application)) {
			return false;
		}
		Application other = (Application) o;
		return Objects.equals(name, other.name) && Objects.equals(username, other.username);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, username);
	}
}
