/*
 * Starts the mail services from the command line. An optional first argument names the
 * configuration file. Default SMTP and POP3 settings are written back into the configuration, then
 * the database is opened and both servers are started. Last, a single-frame desktop window is
 * shown when a display exists.
 */
package app;

import ivi.DB;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.le3.melon.Config;
import org.le3.melon.server.Pop3Server;
import org.le3.melon.server.SmtpServer;

public class Main extends SingleFrameApplication {

	@Override
	protected void startup() {
		show(new MainView(this));
	}

	@Override
	protected void configureWindow(Window root) {
	}

	public static Main getApplication() {
		return Application.getInstance(Main.class);
	}

	public static void main(String[] args) {
		if (args.length > 0)
			try {
				File confFile = new File(args[0]);
				// A missing file ends the process with exit code 2 before the configuration, the
				// database or any server is touched; the message shows the resolved absolute path.
				if (confFile.exists() == false)
					throw new Exception("Config file not found: " + confFile.getCanonicalFile().getAbsolutePath());
				Config.setConfigFile(confFile);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				System.exit(2);
			}

		for (String arg : args) {
			System.out.println("Arg: " + arg);

		}

		Config.getConfiguration().setProperty("melon.smtp.port", Config.getConfiguration().getInt("melon.smtp.port", 25));
		Config.getConfiguration().setProperty("melon.pop3.port", Config.getConfiguration().getInt("melon.pop3.port", 110));
		Config.getConfiguration().setProperty("melon.pop3.host", Config.getConfiguration().getString("melon.pop3.host", "127.0.0.1"));
		Config.getConfiguration().setProperty("melon.smtp.host", Config.getConfiguration().getString("melon.smtp.host", "127.0.0.1"));

		try {
			// Opening the database here means its file and tables exist before the servers accept
			// mail; a failure is only printed, so startup continues.
			DB.getInstance();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		SmtpServer.getInstance().start();
		Pop3Server.getInstance().start();

		// Only with a display is the window launched, so the same entry point runs the servers
		// alone on a headless machine.
		if (GraphicsEnvironment.isHeadless() == false)
			launch(Main.class, args);
	}
}
