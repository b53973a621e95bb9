/*
 * Example caller of this library: creates, drops or binds a notification trigger on an IBM i
 * table. Settings: -Das400.host (default localhost), -Das400.user, -Das400.password.
 */
import com.wm.adapter.wmjdbc.connection.ConnectionInfo;
import com.wm.adapter.wmjdbc.notifications.monitors.as400.AS400V4Manager;
import com.wm.adapter.wmjdbc.notifications.monitors.as400.impl.AS400Executor;
import com.wm.adapter.wmjdbc.notifications.monitors.as400.impl.AS400V4ImplManager;

import java.nio.file.Files;
import java.nio.file.Paths;

public class TriggerExample {

	/**
	 * Arguments go by position: for create, a[1..7] are library, table, trigger type, physical
	 * file, member, program and procedure path; drop takes a[1..5] with a[5] as program; any other
	 * a[0] binds program a[2] in library a[1].
	 */
	public static void main(String[] a) throws Exception {
		String host = System.getProperty("as400.host", "localhost");
		String user = System.getProperty("as400.user");
		String password = System.getProperty("as400.password");
		ConnectionInfo cInfo = new ConnectionInfo(host, user, password);
		AS400V4Manager manager = new AS400V4ImplManager();
		try {
			if (a[0].equals("create")) {
				// Files.readString reads the whole procedure file as UTF-8 before createTrigger
				// runs.
				manager.createTrigger(a[1], a[2], a[3], a[4], a[5],
						Files.readString(Paths.get(a[7])), a[6], cInfo);
				System.out.println("Created " + a[3] + " trigger " + a[1] + "/" + a[6] + " on " + a[1] + "/" + a[2]);
			} else if (a[0].equals("drop")) {
				manager.dropTrigger(a[1], a[2], a[3], a[4], a[5], cInfo);
				System.out.println("Dropped " + a[3] + " trigger " + a[1] + "/" + a[5] + " from " + a[1] + "/" + a[2]);
			} else {
				AS400Executor exe = new AS400Executor(host, user, password);
				exe.bindTrigPgm(a[1], a[2]);
				// Skipped when bindTrigPgm throws, since the catch exits at once.
				exe.disconnect();
				System.out.println("Bound " + a[1] + "/" + a[2]);
			}
		} catch (Exception e) {
			// Prints the exception and then each cause in turn, so wrapped failures show too.
			for (Throwable t = e; t != null; t = t.getCause())
				System.out.println(t);
			System.exit(1);
		}
		System.exit(0);
	}
}
