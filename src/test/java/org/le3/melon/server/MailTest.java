/*
 * Starts Melon once for the whole class through headless Main.main, then drives it with
 * MailSession clients. Each message sent by SMTP is found by the new file it adds to the data
 * folder. It is checked as stored text and as a row of the messages table. The POP3 tests cover
 * listing, retrieval, UIDL, deletion seen by a second session, and commands that are accepted or
 * refused.
 */
package org.le3.melon.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import ivi.DB;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

import app.Main;

// Mail in by SMTP and out by POP3, through Main.main on a machine with no display.
public class MailTest {
	private static File dataDir;
	private static int smtpPort;
	private static int pop3Port;

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("melon").toFile();
		dataDir = new File(dir, "data");
		smtpPort = MailSession.freePort();
		pop3Port = MailSession.freePort();
		// Set before Main.main so the servers start without a window being tried.
		System.setProperty("java.awt.headless", "true");
		Main.main(new String[] { MailSession.writeConf(dir, smtpPort, pop3Port).getPath() });
	}

	// sends one message and returns the id it is stored under
	private static int send(String data) throws Exception {
		// Snapshot of the data folder; the one new name after sending is parsed as the message id.
		List<String> before = Arrays.asList(dataDir.list());
		MailSession smtp = new MailSession(smtpPort);
		assertEquals("250 OK", smtp.ask("EHLO test"));
		assertEquals("250 OK", smtp.ask("MAIL FROM:<Alice@Example.org>"));
		assertEquals("250 OK", smtp.ask("RCPT TO:<bob@example.org>"));
		assertTrue(smtp.ask("DATA").startsWith("354"));
		// The body and the lone "." line go in one write, so the reply read is the one to the end
		// of DATA.
		assertEquals("250 OK", smtp.ask(data + "\r\n."));
		assertEquals("250 OK", smtp.ask("QUIT"));
		smtp.close();
		List<String> added = new ArrayList<String>(Arrays.asList(dataDir.list()));
		added.removeAll(before);
		// The SQLite journal file is not a message and must not count as the added entry.
		added.remove("db.sqlite-journal");
		assertEquals(1, added.size());
		return Integer.parseInt(added.get(0));
	}

	// status, sender and recipient of a row, or null where there is none
	private static String row(int id) throws Exception {
		SqlJetDb db = DB.getInstance().getDb();
		db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		try {
			ISqlJetCursor cursor = db.getTable("messages").open();
			// goToRow reports whether the id exists; a missing row gives null, which the check
			// after DELE relies on.
			String row = cursor.goToRow(id) ? cursor.getInteger("status") + " " + cursor.getString("fromEmail") + " " + cursor.getString("toEmail") : null;
			cursor.close();
			return row;
		} finally {
			db.commit();
		}
	}

	private static List<String> stored(int id) throws Exception {
		return Files.readAllLines(new File(dataDir, "" + id).toPath());
	}

	@Test
	public void smtpStoresEachMessageWithItsHeaders() throws Exception {
		int id = send("From: Alice <alice@example.org>\r\nTo: bob@example.org\r\nSubject: one\r\n\r\nhello\r\n");
		List<String> lines = stored(id);
		// The first four lines are headers the server adds, with Return-Path matching the From
		// header's text rather than MAIL FROM; the last stored line is ".".
		assertEquals("Return-Path: Alice <alice@example.org>", lines.get(0));
		assertEquals("Delivered-To: bob@example.org", lines.get(1));
		assertTrue(lines.get(2).matches("Message-ID: <.+@Melon>"));
		assertTrue(lines.get(3).startsWith("Received: from 127.0.0.1"));
		assertEquals(".", lines.get(lines.size() - 1));
		assertEquals("1 alice@example.org bob@example.org", row(id));

		// a Message-ID of its own is kept, and none is added
		lines = stored(send("To: bob@example.org\r\nMessage-ID: <two@test>\r\n\r\nsecond\r\n"));
		assertEquals(1, lines.stream().filter(line -> line.startsWith("Message-ID:")).count());
		assertTrue(lines.contains("Message-ID: <two@test>"));
	}

	@Test
	public void pop3HandsOutTheMailbox() throws Exception {
		int id = send("To: bob@example.org\r\nMessage-ID: <pop@test>\r\n\r\nfor pop\r\n");
		MailSession pop = new MailSession(pop3Port);
		assertTrue(pop.welcome.startsWith("+OK"));
		assertTrue(pop.ask("USER bob").startsWith("+OK"));
		assertTrue(pop.ask("PASS any").startsWith("+OK"));
		// STAT answers "+OK n size"; stat[1] is n, and the message just sent is taken to be number
		// n.
		String[] stat = pop.ask("STAT").split(" ");
		int count = Integer.parseInt(stat[1]);
		assertEquals("+OK " + count, pop.ask("LIST"));
		assertEquals(count, pop.lines().size());
		assertTrue(pop.ask("LIST " + count).matches("\\+OK " + count + " \\d+"));

		assertTrue(pop.ask("RETR " + count).startsWith("+OK"));
		List<String> lines = stored(id);
		// RETR sends the stored lines, and the stored final "." arrives as the terminator that
		// lines() stops at.
		assertEquals(lines.subList(0, lines.size() - 1), pop.lines());

		assertTrue(pop.ask("UIDL").startsWith("+OK"));
		assertEquals(count + " <pop@test>", pop.lines().get(count - 1));
		assertEquals("+OK  " + count + " <pop@test>", pop.ask("UIDL " + count));

		// Opened before DELE so this session has already listed the message that is then deleted.
		MailSession other = new MailSession(pop3Port);
		assertTrue(pop.ask("DELE " + count).startsWith("+OK"));
		assertFalse(new File(dataDir, "" + id).exists());
		assertNull(row(id));
		assertEquals("+OK  bye.", pop.ask("QUIT"));
		pop.close();

		// a session that listed the message before another deleted it goes on without it
		assertTrue(other.ask("TOP 1 0").startsWith("+OK"));
		// The expected count depends on count - 1, the messages left after the deletion.
		assertEquals(4 * (count - 1), other.lines().size());
		assertTrue(other.ask("NOOP").startsWith("+OK"));
		other.close();
	}

	@Test
	public void answersAndErrors() throws Exception {
		MailSession smtp = new MailSession(smtpPort);
		assertTrue(smtp.welcome.startsWith("220"));
		assertEquals("250 OK", smtp.ask("HELO test"));
		assertEquals("250 OK", smtp.ask("RSET"));
		assertEquals("250 OK", smtp.ask("VRFY bob"));
		assertTrue(smtp.ask("DATA").startsWith("354"));
		smtp.close();
		// a client gone in the middle of the message body ends its session
		long end = System.currentTimeMillis() + 5000;
		// Scans every thread's stack for an SmtpHandler frame; the 5 s deadline fails the test if
		// the session outlives its closed socket.
		while (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(e -> e.getClassName().equals(SmtpHandler.class.getName())))
			assertTrue("SMTP session still runs", System.currentTimeMillis() < end);

		MailSession pop = new MailSession(pop3Port);
		assertTrue(pop.ask("NOOP").startsWith("+OK"));
		assertTrue(pop.ask("RSET").startsWith("+OK"));
		// lines() drains this multi-line answer so the next reply read belongs to RETR 0.
		assertTrue(pop.ask("TOP 1 0").startsWith("+OK"));
		pop.lines();
		// 0 and non-numbers are refused, and 9 is expected to lie past the mailbox.
		assertTrue(pop.ask("RETR 0").startsWith("-ERR"));
		assertTrue(pop.ask("CAPA").startsWith("-ERR"));
		assertTrue(pop.ask("LIST 9").startsWith("-ERR"));
		assertTrue(pop.ask("LIST x").startsWith("-ERR"));
		assertTrue(pop.ask("DELE 9").startsWith("-ERR"));
		assertTrue(pop.ask("DELE x").startsWith("-ERR"));
		pop.close();
	}
}
