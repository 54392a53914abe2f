/*
 * Stand-in for the CDMI storage server that CDMIAdaptor stages files to and from: a small HTTP
 * object store on a loopback port (the JDK's com.sun.net.httpserver). An object path is a file
 * under the root folder (/tmp/pmes/cdmi on this machine), a container path (ending in "/") a
 * folder. Every request needs basic authentication with the one configured user and password
 * (401 otherwise). It answers the requests of the client stand-in zalvanex.ZalvaNex:
 *   PUT /path   object value as the body: 201 created, 204 replaced, 409 if /path is a container
 *   PUT /path/  Content-Type application/cdmi-container: creates the container, 201 (204 if there)
 *   GET /path   the object value, 200
 *   GET /path/  the container as CDMI JSON, whose "children" name its objects and containers/, 200
 * Run: java -cp stubs.jar cdmistub.CDMIServer PORT ROOT USER PASSWORD
 */
package cdmistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CDMIServer {

	private static final String CONTAINER_TYPE = "application/cdmi-container";

	private HttpServer server;
	private Path root;
	private String authorization;

	/**
	 * Binds 127.0.0.1:port (0 picks a free port, see getPort) and serves root once started.
	 */
	public CDMIServer(int port, String root, String user, String password) throws IOException {
		this.root = Paths.get(root).toAbsolutePath().normalize();
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() throws IOException {
		Files.createDirectories(root);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			exchange.getResponseHeaders().set("X-CDMI-Specification-Version", "1.0.2");
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cdmi\"");
				reply(exchange, 401, null, null);
				return;
			}
			String path = exchange.getRequestURI().getPath();
			boolean container = path.endsWith("/");
			Path file = root.resolve("." + path).normalize();
			if (!file.startsWith(root)) {
				reply(exchange, 403, null, null);
			} else if (exchange.getRequestMethod().equals("PUT")) {
				int code = Files.exists(file) ? 204 : 201;
				if (container) {
					Files.createDirectories(file);
				} else if (Files.isDirectory(file)) {
					code = 409;
				} else {
					Files.createDirectories(file.getParent());
					Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
				}
				reply(exchange, code, null, null);
			} else if (!exchange.getRequestMethod().equals("GET")) {
				reply(exchange, 405, null, null);
			} else if (container && Files.isDirectory(file)) {
				String children;
				try (Stream<Path> list = Files.list(file)) {
					children = list.map(p -> "\"" + quote(p.getFileName().toString()) + (Files.isDirectory(p) ? "/" : "") + "\"")
							.collect(Collectors.joining(","));
				}
				String json = "{\"objectType\":\"" + CONTAINER_TYPE + "\",\"objectName\":\"" + quote(path) + "\",\"children\":[" + children + "]}";
				reply(exchange, 200, CONTAINER_TYPE, json.getBytes(StandardCharsets.UTF_8));
			} else if (!container && Files.isRegularFile(file)) {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			} else {
				reply(exchange, 404, null, null);
			}
		} finally {
			exchange.close();
		}
	}

	private static String quote(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("Usage: java -cp stubs.jar cdmistub.CDMIServer PORT ROOT USER PASSWORD");
			System.exit(2);
		}
		CDMIServer cdmi = new CDMIServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		cdmi.start();
		System.out.println("CDMI server on 127.0.0.1:" + cdmi.getPort() + ", objects under " + cdmi.root);
	}
}
