/*
 * Stand-in for the FTP storage server that FTPAdaptor (and the SAGA ftp:// files) stage data to and
 * from: Apache FtpServer on 127.0.0.1:PORT with one user, whose home folder ROOT (/tmp/pmes/ftp on
 * this machine) is writable. The tests start it through start() on a free port (PORT 0).
 * Run: java -cp stubs.jar:<ftpserver-core and its dependencies> ftpstub.FTPServer PORT ROOT USER PASSWORD
 */
package ftpstub;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FTPServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: java -cp stubs.jar ftpstub.FTPServer PORT ROOT USER PASSWORD");
			System.exit(2);
		}
		new File(args[1]).mkdirs();
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("FTP server on 127.0.0.1:" + args[0] + ", user " + args[2] + " in " + args[1]);
	}

	/**
	 * Starts the server on 127.0.0.1:port (0 picks a free port, read with getListener("default").getPort()).
	 */
	public static DefaultFtpServer start(int port, String root, String user, String password) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(root);
		account.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(account);
		DefaultFtpServer server = (DefaultFtpServer) factory.createServer();
		server.start();
		return server;
	}
}
