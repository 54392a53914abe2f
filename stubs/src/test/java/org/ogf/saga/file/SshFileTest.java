package org.ogf.saga.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URL;
import org.ogf.saga.url.URLFactory;

/**
 * file://user@host copies between the service host (root@127.0.0.1) and a VM (pmes@127.0.0.2).
 */
public class SshFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static URL url(String url) throws Exception {
		return URLFactory.createURL(url);
	}

	@Test
	public void copiesBetweenHostsAndRemoves() throws Exception {
		Session session = SessionFactory.createSession(false);
		session.addContext(ContextFactory.createContext("ssh"));
		Files.write(tmp.newFolder("d").toPath().resolve("a.txt"), "data".getBytes());
		String vm = "file://pmes@127.0.0.2/home/pmes/saga" + System.nanoTime();

		FileFactory.createDirectory(session, url("file://root@127.0.0.1" + tmp.getRoot() + "/d"), Flags.RECURSIVE.getValue())
				.copy(url(vm), Flags.RECURSIVE.getValue());
		File file = FileFactory.createFile(session, url(vm + "/a.txt"), Flags.OVERWRITE.getValue());
		assertEquals(4, file.getSize());
		file.copy(url("file://root@127.0.0.1" + tmp.getRoot() + "/back.txt"), Flags.OVERWRITE.getValue());
		assertEquals("data", new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("back.txt"))));

		Directory dir = FileFactory.createDirectory(session, url(vm), Flags.RECURSIVE.getValue());
		dir.remove(Flags.RECURSIVE.getValue());
		assertFalse(dir.exists(url(vm)));
	}
}
