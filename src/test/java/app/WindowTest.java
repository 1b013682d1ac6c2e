/*
 * Calls Main.main with a temp config and polls every 100 ms for a showing frame. It then checks
 * the frame's title and that its first content component is a label naming both servers' host and
 * port.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;
import org.le3.melon.server.MailSession;

// Needs a display: the README's test command runs under xvfb-run.
public class WindowTest {

	@Test(timeout = 60000)
	public void opensTheWindowWithTheServersAddresses() throws Exception {
		int smtpPort = MailSession.freePort();
		int pop3Port = MailSession.freePort();
		Main.main(new String[] { MailSession.writeConf(Files.createTempDirectory("melon").toFile(), smtpPort, pop3Port).getPath() });

		JFrame frame = null;
		while (frame == null) {
			Thread.sleep(100);
			// Any showing frame is taken and cast to JFrame; if none appears, the 60 s timeout
			// fails the test.
			for (Frame f : Frame.getFrames())
				if (f.isShowing())
					frame = (JFrame) f;
		}
		assertEquals("Melon 0.1", frame.getTitle());
		String text = ((JLabel) frame.getContentPane().getComponent(0)).getText();
		assertTrue(text.contains("SMTP 127.0.0.1:" + smtpPort));
		assertTrue(text.contains("POP3 127.0.0.1:" + pop3Port));
	}
}
