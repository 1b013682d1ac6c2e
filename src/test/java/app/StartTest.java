/*
 * Launches app.Main in a child JVM with headless AWT, a temp working folder and stderr redirected
 * to err.txt, then checks what the process printed, wrote and created. One test reads stdout until
 * the POP3 start line and then kills the process. The other expects exit code 2 and a "Config file
 * not found" message for a missing file.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.le3.melon.server.MailSession;

// Starts Melon as its own program, the way `java -jar melon-0.1.jar my.conf` does, on a machine with no display.
public class StartTest {

	private static Process melon(File dir, String conf) throws Exception {
		// Reuses this JVM's java binary and classpath so the child runs the same build; the first
		// test needs err.txt to stay empty.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"app.Main", conf).directory(dir).redirectError(new File(dir, "err.txt")).start();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	@Test(timeout = 60000)
	public void startsBothServersAndCreatesTheDatabase() throws Exception {
		File dir = Files.createTempDirectory("melon").toFile();
		File conf = MailSession.writeConf(dir, MailSession.freePort(), MailSession.freePort());
		Process melon = melon(dir, conf.getPath());
		BufferedReader out = new BufferedReader(new InputStreamReader(melon.getInputStream()));
		String printed = "";
		String line;
		// readLine returns null at end of stream, so a child that exits before printing the POP3
		// line ends this loop with a NullPointerException instead of hanging.
		while (!(line = out.readLine()).startsWith("POP3 Server started"))
			printed += line + "\n";
		Thread.sleep(2000);
		melon.destroy();
		melon.waitFor();

		assertTrue(printed.contains("SMTP Server Started"));
		assertTrue(read(conf).contains("melon.smtp.host = 127.0.0.1"));
		assertTrue(read(conf).contains("melon.pop3.host = 127.0.0.1"));
		assertTrue(read(new File(dir, "data/db.sqlite")).contains("CREATE TABLE 'messages'"));
		// with no display the servers run and no window is tried
		assertEquals("", read(new File(dir, "err.txt")));
	}

	@Test(timeout = 60000)
	public void refusesAConfigFileThatDoesNotExist() throws Exception {
		File dir = Files.createTempDirectory("melon").toFile();
		Process melon = melon(dir, "missing.conf");
		assertEquals(2, melon.waitFor());
		assertTrue(read(new File(dir, "err.txt")).startsWith("Config file not found: "));
	}
}
