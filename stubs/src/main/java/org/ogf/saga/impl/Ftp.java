// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.impl;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.ogf.saga.context.Context;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

/**
 * One logged-in FTP connection (commons-net), passive and binary, with the session's last "ftp"
 * context's UserID / UserPass (anonymous when the session has none).
 */
class Ftp implements Closeable {

	private final FTPClient client = new FTPClient();

	Ftp(Session session, URL url) throws IOException {
		String user = "anonymous", pass = "";
		for (Context c : session.listContexts()) {
			if ("ftp".equals(c.getAttribute("Type"))) {
				user = c.getAttribute("UserID");
				pass = c.getAttribute("UserPass");
			}
		}
		client.connect(url.getHost(), url.getPort() < 0 ? FTP.DEFAULT_PORT : url.getPort());
		if (!client.login(user, pass)) {
			close();
			throw new IOException("FTP login of " + user + " to " + url.getHost() + " refused: " + client.getReplyString());
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	boolean isDirectory(String path) throws IOException {
		String cwd = client.printWorkingDirectory();
		boolean dir = client.changeWorkingDirectory(path);
		client.changeWorkingDirectory(cwd);
		return dir;
	}

	boolean exists(String path) throws IOException {
		return isDirectory(path) || client.mlistFile(path) != null;
	}

	long size(String path) throws IOException {
		FTPFile f = client.mlistFile(path);
		if (f == null)
			throw new IOException(path + " not found: " + client.getReplyString());
		return f.getSize();
	}

	/**
	 * Downloads a file or, recursively, a directory to a local path.
	 */
	void get(String path, File local) throws IOException {
		get(path, local, isDirectory(path));
	}

	/**
	 * As get(path, local), with the type already known (a directory's entries take it from the listing).
	 */
	private void get(String path, File local, boolean dir) throws IOException {
		if (dir) {
			local.mkdirs();
			for (FTPFile f : client.mlistDir(path))
				get(path + "/" + f.getName(), new File(local, f.getName()), f.isDirectory());
			return;
		}
		try (OutputStream out = new FileOutputStream(local)) {
			check(client.retrieveFile(path, out), "download of " + path);
		}
	}

	/**
	 * Uploads a local file or, recursively, a directory to a path.
	 */
	void put(File local, String path) throws IOException {
		if (local.isDirectory()) {
			check(client.makeDirectory(path) || isDirectory(path), "mkdir " + path);
			for (File f : local.listFiles())
				put(f, path + "/" + f.getName());
			return;
		}
		try (InputStream in = new FileInputStream(local)) {
			check(client.storeFile(path, in), "upload to " + path);
		}
	}

	/**
	 * Removes a file or, recursively, a directory.
	 */
	void remove(String path) throws IOException {
		remove(path, isDirectory(path));
	}

	/**
	 * As remove(path), with the type already known (a directory's entries take it from the listing).
	 */
	private void remove(String path, boolean dir) throws IOException {
		if (dir) {
			for (FTPFile f : client.mlistDir(path))
				remove(path + "/" + f.getName(), f.isDirectory());
			check(client.removeDirectory(path), "rmdir " + path);
		} else {
			check(client.deleteFile(path), "delete " + path);
		}
	}

	private void check(boolean ok, String what) throws IOException {
		if (!ok)
			throw new IOException("FTP " + what + " failed: " + client.getReplyString());
	}

	public void close() throws IOException {
		if (client.isConnected())
			client.disconnect();
	}
}
