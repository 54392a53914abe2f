/*
 * Stand-in for the zalvanex CDMI client: the library class that CDMIAdaptor calls
 * (new ZalvaNex(serverURL, user, password, verbose), upload(source, target) returning the HTTP
 * status) and the same client run as ZalvaNex.jar on a VM:
 *   java -jar ZalvaNex.jar -u|-g SERVER_URL USER PASSWORD SOURCE TARGET
 * -u uploads the local SOURCE to the object path TARGET, -g gets the object path SOURCE into the
 * local TARGET; a path ending in "/" is a container (folder), copied with its contents. On success
 * it prints one line containing "sucessfully" (the spelling CDMIAdaptor looks for), else a failure
 * line and exits with 1. Speaks HTTP to the CDMI server stand-in (cdmistub.CDMIServer).
 */
package zalvanex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZalvaNex {

	private static final String CONTAINER_TYPE = "application/cdmi-container";
	private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	private URI server;
	private String authorization;
	private boolean verbose;

	/**
	 * @param serverURL http://host:port of the CDMI server
	 * @param verbose when true each request and its status are printed
	 */
	public ZalvaNex(String serverURL, String user, String password, boolean verbose) {
		this.server = URI.create(serverURL);
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.verbose = verbose;
	}

	/**
	 * Uploads a local file or folder. A file whose target is a container goes inside it under
	 * its own name. Returns the HTTP status of the last request, 0 when the server can't be reached.
	 */
	public int upload(String source, String target) {
		try {
			File file = new File(source);
			if (file.isDirectory()) return uploadFolder(file, target.endsWith("/") ? target : target + "/");
			int code = put(target, file);
			if (code == HttpURLConnection.HTTP_CONFLICT) code = put(target + "/" + file.getName(), file);
			return code;
		} catch (IOException | URISyntaxException e) {
			System.out.println("Error: " + e);
			return 0;
		}
	}

	/**
	 * Gets an object into a local file, or a container (source ending in "/") into a local
	 * folder. Returns the HTTP status of the last request, 0 when the server can't be reached.
	 */
	public int get(String source, String target) {
		try {
			HttpURLConnection con = open("GET", source);
			boolean container = source.endsWith("/");
			if (container) con.setRequestProperty("Accept", CONTAINER_TYPE);
			int code = status(con);
			if (code != HttpURLConnection.HTTP_OK) return code;
			if (!container) {
				File file = new File(target);
				if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
				try (InputStream in = con.getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return code;
			}
			String json;
			try (InputStream in = con.getInputStream()) {
				json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			new File(target).mkdirs();
			Matcher names = JSON_STRING.matcher(json.substring(json.indexOf('[', json.indexOf("\"children\""))));
			while (names.find() && code == HttpURLConnection.HTTP_OK) {
				String child = names.group(1).replaceAll("\\\\(.)", "$1");
				code = get(source + child, target + "/" + child);
			}
			return code;
		} catch (IOException | URISyntaxException e) {
			System.out.println("Error: " + e);
			return 0;
		}
	}

	private int uploadFolder(File folder, String target) throws IOException, URISyntaxException {
		HttpURLConnection con = open("PUT", target);
		con.setRequestProperty("Content-Type", CONTAINER_TYPE);
		int code = status(con);
		File[] children = folder.listFiles();
		for (int i = 0; children != null && i < children.length && code / 100 == 2; i++) {
			code = children[i].isDirectory() ? uploadFolder(children[i], target + children[i].getName() + "/")
					: put(target + children[i].getName(), children[i]);
		}
		return code;
	}

	private int put(String target, File file) throws IOException, URISyntaxException {
		HttpURLConnection con = open("PUT", target);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setDoOutput(true);
		con.setFixedLengthStreamingMode(file.length());
		try (OutputStream out = con.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
		return status(con);
	}

	private HttpURLConnection open(String method, String path) throws IOException, URISyntaxException {
		URI uri = new URI(server.getScheme(), server.getRawAuthority(), path.startsWith("/") ? path : "/" + path, null, null);
		HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Authorization", authorization);
		con.setRequestProperty("X-CDMI-Specification-Version", "1.0.2");
		return con;
	}

	private int status(HttpURLConnection con) throws IOException {
		int code = con.getResponseCode();
		if (verbose) System.out.println(con.getRequestMethod() + " " + con.getURL() + " -> " + code);
		return code;
	}

	public static void main(String[] args) {
		if (args.length != 6 || !(args[0].equals("-u") || args[0].equals("-g"))) {
			System.out.println("Usage: java -jar ZalvaNex.jar -u|-g SERVER_URL USER PASSWORD SOURCE TARGET");
			System.exit(2);
		}
		ZalvaNex client = new ZalvaNex(args[1], args[2], args[3], false);
		boolean upload = args[0].equals("-u");
		int code = upload ? client.upload(args[4], args[5]) : client.get(args[4], args[5]);
		if (code / 100 != 2) {
			System.out.println((upload ? "Upload of " : "Download of ") + args[4] + " failed with HTTP status " + code);
			System.exit(1);
		}
		System.out.println((upload ? "Uploaded " : "Downloaded ") + args[4] + " to " + args[5] + " sucessfully");
	}
}
