package org.ogf.saga.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ftpstub.FTPServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.namespace.Flags;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URL;
import org.ogf.saga.url.URLFactory;

/**
 * ftp:// copies as the FTP adaptor makes them, against an FTP server on a free loopback port.
 */
public class FtpFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DefaultFtpServer server;
	private Path home;
	private String ftp;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("ftp").toPath();
		server = FTPServer.start(0, home.toString(), "user", "secret");
		ftp = "ftp://127.0.0.1:" + server.getListener("default").getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static URL url(String url) throws Exception {
		return URLFactory.createURL(url);
	}

	private static Session session(String password) {
		Session session = SessionFactory.createSession(false);
		Context context = ContextFactory.createContext("ftp");
		context.setAttribute("UserID", "user");
		context.setAttribute("UserPass", password);
		session.addContext(context);
		return session;
	}

	/**
	 * A local file of 4 bytes, opened as the service host's file://root@127.0.0.1 URL.
	 */
	private File local(Session session) throws Exception {
		Files.write(tmp.getRoot().toPath().resolve("a.txt"), "data".getBytes());
		return FileFactory.createFile(session, url("file://root@127.0.0.1" + tmp.getRoot() + "/a.txt"), Flags.OVERWRITE.getValue());
	}

	@Test
	public void copiesToAndFromTheServer() throws Exception {
		Session session = session("secret");
		// a file into the endpoint's folder, as the credential check does, then its size and removal
		local(session).copy(url(ftp + "/"), Flags.OVERWRITE.getValue());
		assertEquals("data", new String(Files.readAllBytes(home.resolve("a.txt"))));
		File file = FileFactory.createFile(session, url(ftp + "/a.txt"), Flags.OVERWRITE.getValue());
		assertEquals(4, file.getSize());
		file.remove();
		assertFalse(Files.exists(home.resolve("a.txt")));

		// a folder staged in to a host, then out into an existing server folder, then removed
		Files.createDirectories(home.resolve("in"));
		Files.write(home.resolve("in/b.txt"), "more".getBytes());
		Files.createDirectories(home.resolve("out"));
		String staged = "file://root@127.0.0.1" + tmp.getRoot() + "/staged";
		FileFactory.createDirectory(session, url(ftp + "/in/"), Flags.RECURSIVE.getValue()).copy(url(staged), Flags.RECURSIVE.getValue());
		assertEquals("more", new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("staged/b.txt"))));
		Directory dir = FileFactory.createDirectory(session, url(staged), Flags.RECURSIVE.getValue());
		dir.copy(url(ftp + "/out"), Flags.RECURSIVE.getValue());
		assertEquals("more", new String(Files.readAllBytes(home.resolve("out/staged/b.txt"))));
		assertTrue(dir.exists(url(ftp + "/out/staged")));
		FileFactory.createDirectory(session, url(ftp + "/out/staged"), Flags.RECURSIVE.getValue()).remove(Flags.RECURSIVE.getValue());
		assertFalse(dir.exists(url(ftp + "/out/staged")));
	}

	@Test(expected = NoSuccessException.class)
	public void wrongPasswordFailsTheCopy() throws Exception {
		local(session("wrong")).copy(url(ftp + "/"), Flags.OVERWRITE.getValue());
	}
}
