/*
 * Runs the SMTP and POP3 servers as a winrun4j service. It first fills in the same default ports
 * and hosts as the desktop entry point and starts both servers. It then waits on the inherited
 * shutdown flag, stops both servers and returns 0.
 */
package app;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.le3.melon.Config;
import org.le3.melon.server.Pop3Server;
import org.le3.melon.server.SmtpServer;

public class Service extends AbstractService {

	@Override
	public int serviceMain(String[] args) throws ServiceException {
		Config.getConfiguration().setProperty("melon.smtp.port", Config.getConfiguration().getInt("melon.smtp.port", 25));
		Config.getConfiguration().setProperty("melon.pop3.port", Config.getConfiguration().getInt("melon.pop3.port", 110));
		Config.getConfiguration().setProperty("melon.pop3.host", Config.getConfiguration().getString("melon.pop3.host", "127.0.0.1"));
		Config.getConfiguration().setProperty("melon.smtp.host", Config.getConfiguration().getString("melon.smtp.host", "127.0.0.1"));

		SmtpServer.getInstance().start();
		Pop3Server.getInstance().start();
		
		// The flag is checked only every 6000 ms, so stopping can take up to six seconds; an
		// interrupt is swallowed and the flag is rechecked.
		while (shutdown == false) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
			}
		}

		SmtpServer.getInstance().stop();
		Pop3Server.getInstance().stop();
		return 0;
	}

}
