/*
 * Shows the running servers' addresses: the frame's title comes from Information.server, and its
 * single label shows the SMTP and POP3 host:port values read from the configuration.
 */
package app;

import javax.swing.JLabel;

import org.jdesktop.application.FrameView;
import org.le3.melon.Config;
import org.le3.melon.Information;

public class MainView extends FrameView {

	public MainView(Main app) {
		super(app);
		getFrame().setTitle(Information.server);
		setComponent(new JLabel("SMTP " + Config.getConfiguration().getString("melon.smtp.host") + ":" + Config.getConfiguration().getInt("melon.smtp.port") + "   POP3 "
				+ Config.getConfiguration().getString("melon.pop3.host") + ":" + Config.getConfiguration().getInt("melon.pop3.port")));
	}
}
