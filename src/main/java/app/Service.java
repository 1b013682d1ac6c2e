package app;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.le3.melon.Config;
import org.le3.melon.server.Pop3Server;
import org.le3.melon.server.SmtpServer;

public class Service extends AbstractService {

	@Override
	public int serviceMain(String[] args) throws ServiceException {
		Config.getConfiguration().setProperty("smtp.port", Config.getConfiguration().getInt("smtp.port", 25));
		Config.getConfiguration().setProperty("pop3.port", Config.getConfiguration().getInt("pop3.port", 110));
		Config.getConfiguration().setProperty("pop3.host", Config.getConfiguration().getString("pop3.host", "127.0.0.1"));
		Config.getConfiguration().setProperty("smtp.host", Config.getConfiguration().getString("smtp.host", "127.0.0.1"));

		SmtpServer.getInstance().start();
		Pop3Server.getInstance().start();
		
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
