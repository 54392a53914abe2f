/*
 * Stand-in for the FTP storage server that FTPAdaptor (and the SAGA ftp:// files) stage data to and
 * from: Apache FtpServer on 127.0.0.1:PORT with one user, whose home folder ROOT (/tmp/pmes/ftp on
 * this machine) is writable.
 * Run: java -cp stubs.jar:<ftpserver-core and its dependencies> ftpstub.FTPServer PORT ROOT USER PASSWORD
 */
package ftpstub;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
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
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(Integer.parseInt(args[0]));
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(args[2]);
		user.setPassword(args[3]);
		user.setHomeDirectory(args[1]);
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		System.out.println("FTP server on 127.0.0.1:" + args[0] + ", user " + args[2] + " in " + args[1]);
	}
}
