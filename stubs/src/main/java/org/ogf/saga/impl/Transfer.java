// Replaces the SAGA Java API (org.ogf.saga, served by no registry) here: only the members the
// service calls, with a working local implementation (jobs over ssh, files over ssh/scp and FTP).
package org.ogf.saga.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

/**
 * File work on ftp://host[:port]/path (FTP) and on file://user@host/path (ssh/scp, also when the
 * host is this machine).
 */
public class Transfer {

	/**
	 * Copies a file or, recursively, a directory, cp -r style: a target that is an existing
	 * directory gets the source inside it under the source's name; any other target is replaced.
	 * file:// to file:// is one scp; a copy with an FTP side goes through a local temp folder.
	 */
	public static void copy(Session session, URL source, URL target) throws NoSuccessException {
		if (!isFtp(source) && !isFtp(target)) {
			Ssh.scp(remote(source), remote(target));
			return;
		}
		File tmp = null;
		try {
			tmp = Files.createTempDirectory("saga").toFile();
			String path = path(source);
			File local = new File(tmp, path.substring(path.lastIndexOf('/') + 1));
			if (isFtp(source)) {
				try (Ftp ftp = new Ftp(session, source)) {
					ftp.get(path, local);
				}
			} else {
				Ssh.scp(remote(source), local.getPath());
			}
			if (isFtp(target)) {
				try (Ftp ftp = new Ftp(session, target)) {
					String to = path(target);
					if (ftp.isDirectory(to))
						to = (to.endsWith("/") ? to : to + "/") + local.getName();
					ftp.put(local, to);
				}
			} else {
				Ssh.scp(local.getPath(), remote(target));
			}
		} catch (IOException e) {
			throw new NoSuccessException("Copy of " + source + " to " + target + " failed: " + e.getMessage(), e);
		} finally {
			delete(tmp);
		}
	}

	public static boolean exists(Session session, URL url) throws NoSuccessException {
		if (isFtp(url)) {
			try (Ftp ftp = new Ftp(session, url)) {
				return ftp.exists(path(url));
			} catch (IOException e) {
				throw new NoSuccessException("Check of " + url + " failed: " + e.getMessage(), e);
			}
		}
		String[] out = new String[1];
		int code = Ssh.exec(Ssh.login(url), "test -e " + Ssh.quote(path(url)), out);
		if (code > 1)
			throw new NoSuccessException("Check of " + url + " failed: " + out[0].trim());
		return code == 0;
	}

	/**
	 * Removes a file or, recursively, a directory.
	 */
	public static void remove(Session session, URL url) throws NoSuccessException {
		if (isFtp(url)) {
			try (Ftp ftp = new Ftp(session, url)) {
				ftp.remove(path(url));
			} catch (IOException e) {
				throw new NoSuccessException("Removal of " + url + " failed: " + e.getMessage(), e);
			}
			return;
		}
		String[] out = new String[1];
		if (Ssh.exec(Ssh.login(url), "rm -r " + Ssh.quote(path(url)), out) != 0)
			throw new NoSuccessException("Removal of " + url + " failed: " + out[0].trim());
	}

	/**
	 * @return the size of a file in bytes
	 */
	public static long size(Session session, URL url) throws NoSuccessException {
		if (isFtp(url)) {
			try (Ftp ftp = new Ftp(session, url)) {
				return ftp.size(path(url));
			} catch (IOException e) {
				throw new NoSuccessException("Size of " + url + " failed: " + e.getMessage(), e);
			}
		}
		String[] out = new String[1];
		if (Ssh.exec(Ssh.login(url), "stat -c %s " + Ssh.quote(path(url)), out) != 0)
			throw new NoSuccessException("Size of " + url + " failed: " + out[0].trim());
		return Long.parseLong(out[0].trim());
	}

	private static boolean isFtp(URL url) {
		return "ftp".equals(url.getScheme());
	}

	/**
	 * The URL's path without trailing slashes ("/" stays).
	 */
	private static String path(URL url) {
		String path = url.getPath();
		while (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	private static String remote(URL url) {
		return Ssh.login(url) + ":" + path(url);
	}

	private static void delete(File f) {
		if (f == null)
			return;
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
