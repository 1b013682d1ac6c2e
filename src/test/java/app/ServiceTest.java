/*
 * Runs Service.serviceMain on its own thread against a temporary melon.conf that uses free ports.
 * The test waits until both servers greet, then checks that host lines were written into the conf.
 * It then sends the stop request and expects return code 0 and both ports closed.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.boris.winrun4j.AbstractService;
import org.junit.Test;
import org.le3.melon.Config;
import org.le3.melon.server.MailSession;

// Does the WinRun4J launcher's part: serviceMain on a thread, then the stop request.
public class ServiceTest {

	/**
	 * The servers come up on the other thread after main.start(), so this retries every 100 ms
	 * until the port accepts; the JUnit timeout bounds the loop.
	 */
	private static String welcome(int port) throws Exception {
		while (true)
			try {
				MailSession session = new MailSession(port);
				session.close();
				return session.welcome;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
	}

	private static void assertRefused(int port) throws Exception {
		try {
			new Socket("127.0.0.1", port).close();
			fail("Still listening on " + port);
		} catch (ConnectException e) {
		}
	}

	@Test(timeout = 60000)
	public void runsBothServersUntilTheStopRequest() throws Exception {
		int smtpPort = MailSession.freePort();
		int pop3Port = MailSession.freePort();
		File conf = MailSession.writeConf(Files.createTempDirectory("melon").toFile(), smtpPort, pop3Port);
		Config.setConfigFile(conf);
		final Service service = new Service();
		// Starts at -1 so that an exception swallowed in the thread leaves a value that
		// assertEquals(0, code[0]) rejects.
		final int[] code = { -1 };
		Thread main = new Thread(() -> {
			try {
				code[0] = service.serviceMain(new String[0]);
			} catch (Exception e) {
			}
		});
		main.start();

		assertTrue(welcome(smtpPort).startsWith("220"));
		assertTrue(welcome(pop3Port).startsWith("+OK"));
		String text = new String(Files.readAllBytes(conf.toPath()));
		assertTrue(text.contains("melon.smtp.host = 127.0.0.1"));
		assertTrue(text.contains("melon.pop3.host = 127.0.0.1"));

		service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP);
		main.join();
		assertEquals(0, code[0]);
		assertRefused(smtpPort);
		assertRefused(pop3Port);
	}
}
