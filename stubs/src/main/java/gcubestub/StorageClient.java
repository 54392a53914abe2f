/*
 * Stand-in for the gCube storage client (storageclient.jar) that GStorageAdaptor runs on a VM or
 * on the service host:
 *   java -jar storageclient.jar -cp SOURCE TARGET
 * A local folder stands for the gCube store: the system property gcube.store, else
 * /tmp/pmes/gcube. SOURCE and TARGET are each a store URI, gcubestorage://SERVICE/PATH or
 * gcubestorage:/PATH, meaning PATH inside the store (SERVICE names the store, of which there is
 * one here), or a plain path on this machine (relative ones from the working folder).
 * A folder is copied with its contents onto TARGET; a file onto TARGET, or into it when TARGET is
 * a folder or ends in "/". On failure the reason goes to stderr and the exit status is 1.
 */
package gcubestub;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

public class StorageClient {

	private static final String SCHEME = "gcubestorage:";

	public static void main(String[] args) {
		if (args.length != 3 || !args[0].equals("-cp")) {
			System.err.println("Usage: java -jar storageclient.jar -cp SOURCE TARGET");
			System.exit(2);
		}
		try {
			copy(resolve(args[1]), resolve(args[2]), args[2].endsWith("/"));
		} catch (Exception e) {
			System.err.println("Copy of " + args[1] + " to " + args[2] + " failed: " + e);
			System.exit(1);
		}
	}

	private static Path resolve(String location) {
		if (!location.startsWith(SCHEME)) return Paths.get(location);
		Path store = Paths.get(System.getProperty("gcube.store", "/tmp/pmes/gcube")).toAbsolutePath().normalize();
		Path path = store.resolve("." + URI.create(location).getPath()).normalize();
		if (!path.startsWith(store)) throw new IllegalArgumentException(location + " is outside the store");
		return path;
	}

	private static void copy(Path source, Path target, boolean intoFolder) throws IOException {
		if (Files.isDirectory(source)) {
			try (Stream<Path> tree = Files.walk(source)) {
				for (Iterator<Path> it = tree.iterator(); it.hasNext();) {
					Path from = it.next();
					Path to = target.resolve(source.relativize(from).toString());
					if (Files.isDirectory(from)) Files.createDirectories(to);
					else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return;
		}
		if (intoFolder || Files.isDirectory(target)) target = target.resolve(source.getFileName());
		Path parent = target.toAbsolutePath().getParent();
		if (parent != null) Files.createDirectories(parent);
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}
}
