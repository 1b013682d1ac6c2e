/*
 * Serves one POP3 client connection on its own thread, which the constructor starts. run opens the
 * streams and a fresh MessagesDB list, then sends the greeting. It then handles one command per
 * line until QUIT or end of stream, and every exit closes the streams and the socket. Commands are
 * matched by prefix on an upper-cased copy, while arguments are cut from the original line.
 * Message numbers on the wire are one-based; MessagesDB positions are zero-based.
 */
package org.le3.melon.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import org.le3.melon.Information;

public class Pop3Handler implements Runnable {
	public static final String OK = "+OK ";
	public static final String ERR = "-ERR ";
	/**
	 * Commands that take an argument include the trailing space, so a bare "USER" matches nothing
	 * and gets the error reply; the constants without a space also match when text follows.
	 */
	public static final String USER = "USER ";
	public static final String PASS = "PASS ";
	public static final String STAT = "STAT";
	public static final String LIST = "LIST";
	public static final String RETR = "RETR ";
	public static final String DELE = "DELE ";
	public static final String NOOP = "NOOP";
	public static final String RSET = "RSET";
	public static final String QUIT = "QUIT";
	public static final String UIDL = "UIDL";
	public static final String TOP = "TOP";

	private Socket sock;
	private InputStream inStream;
	private BufferedReader reader;
	private MailPrintWriter writer;
	private MessagesDB messagesDB;
	/**
	 * Only QUIT sets this flag, and that ends the command loop.
	 */
	private boolean sessionComplete = false;

	public Pop3Handler(Socket sock) {
		this.sock = sock;
		// Creating the handler is enough to serve the client, because the constructor starts its
		// own low-priority daemon thread.
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private void init() throws Exception {
		inStream = sock.getInputStream();
		reader = new BufferedReader(new InputStreamReader(inStream));
		writer = new MailPrintWriter(sock.getOutputStream(), true);
		// Each connection loads its own list once, so message numbers stay fixed for the session
		// until RSET reloads them.
		messagesDB = new MessagesDB();
		messagesDB.loadList();
		System.out.println("Accepted connection for pop server");
	}

	private void showWelcomeMessage() throws Exception {
		writer.println(OK + " welcome to " + Information.server);
	}

	private void handlePOP3() throws Exception {
		String s;
		String user = "";

		while (!sessionComplete) {
			s = reader.readLine();

			// readLine returns null when the client closes; the exception leaves the loop, and
			// run's finally releases everything.
			if (s == null) {
				throw new Exception("Connection closed by client");
			}
			// Upper-casing is used only for matching: "user Bob" matches USER, and the stored name
			// stays "Bob".
			String cmd = s.toUpperCase();

			if (cmd.startsWith(USER)) { // user
				user = s.substring(USER.length(), s.length());
				writer.println("+OK");
			} else if (cmd.startsWith(PASS)) { // password
				writer.println(OK);

			} else if (cmd.startsWith(QUIT)) { // quit
				writer.println(OK + " bye.");
				writer.flush();
				sessionComplete = true;

			} else if (cmd.startsWith(STAT)) { // number of messages
				// The reply is the message count followed by a fixed " 1"; with 3 messages the
				// line is "+OK 3 1".
				writer.println(OK + messagesDB.getCount() + " 1");
			} else if (cmd.startsWith(TOP)) { // headers
				// Whatever follows TOP, the reply lists To, From, Subject and Date for every
				// listed message, skipping positions that fail to load, and ends with a lone dot.
				writer.println(OK + " Top of message follows");
				for (int i = 0; i < messagesDB.getCount(); i++) {
					SMessage m = messagesDB.getMessage(i);
					if (m == null)
						continue;
					writer.println("To: " + m.getToHeader());
					writer.println("From: " + m.getFromHeader());
					writer.println("Subject: " + m.getSubjectHeader());
					writer.println("Date: " + m.getDateHeader());
				}
				writer.println(".");

			} else if (cmd.startsWith(LIST)) { // message size
				// An argument exists only when the line is longer than "LIST " (5 characters);
				// "LIST 2" has length 6, parses 2, checks position 1 and answers "+OK 2 <size>".
				if (s.length() > LIST.length() + 1) {
					try {
						int optArg = Integer.parseInt(s.substring(LIST.length() + 1, s.length()));
						int messageArrayIndex = optArg - 1;
						if (messageArrayIndex < messagesDB.getCount() && messageArrayIndex >= 0)
							writer.println(OK + getScanline(messagesDB.getMessage(messageArrayIndex), messageArrayIndex + 1));
						else
							writer.println(ERR + "That message index is not valid.");
					} catch (NumberFormatException nex) {
						writer.println(ERR + "Couldn't parse the message index number.");
					}

				} else {
					// go through all messages
					writer.println(OK + messagesDB.getCount());
					// Each scan line pairs the one-based number with the size from getScanline,
					// and the list ends with a lone dot.
					for (int i = 0; i < messagesDB.getCount(); i++) {
						writer.println(getScanline(messagesDB.getMessage(i), i + 1));
					}
					writer.println(".");
				}

			} else if (cmd.startsWith(RETR)) { // get message

				// "RETR 1" loads position 0. A number out of range makes getMessage return null
				// and gives the error reply, and text that is not a number gets a bare "-ERR ".
				// The message bytes go straight to the socket stream, not through writer.
				String i = s.substring(RETR.length(), s.length());

				try {
					int index = Integer.parseInt(i);

					SMessage m = messagesDB.getMessage(index - 1);
					if (m == null) {
						writer.println(ERR + "That message index is not valid.");
						continue;
					}

					writer.println(OK);

					m.writeTo(sock.getOutputStream());
					sock.getOutputStream().flush();

				} catch (NumberFormatException e) {
					writer.println(ERR);
				}

			} else if (cmd.startsWith(DELE)) {
				// Bounds are checked here before removeMessage; "DELE 0" becomes -1 and gets "-ERR
				// ".
				String i = s.substring(DELE.length(), s.length());

				try {
					int index = Integer.parseInt(i) - 1;
					if (index >= 0 && index < messagesDB.getCount()) {
						messagesDB.removeMessage(user, index);
						writer.println(OK);
					} else {
						writer.println(ERR);
					}
				} catch (NumberFormatException e) {
					writer.println(ERR);
				}
			} else if (cmd.startsWith(NOOP)) {
				writer.println(OK);

			} else if (cmd.startsWith(RSET)) {
				// RSET rebuilds the list from the database, so message numbers are reassigned to
				// match its current rows.
				messagesDB.loadList();
				writer.println(OK);

			} else if (cmd.startsWith(UIDL)) {

				// A bare "UIDL" lists "n message-id" for each message that loads. With an
				// argument, "UIDL 2" answers for position 1. A non-numeric argument throws
				// NumberFormatException here, which run catches, ending the session.
				if (s.length() == UIDL.length()) {
					writer.println(OK + "Top of message follows");
					for (int i = 0; i < messagesDB.getCount(); i++) {
						SMessage message = messagesDB.getMessage(i);
						if (message != null)
							writer.println((i + 1) + " " + message.getMessageIdHeader());
					}

					writer.println(".");
				} else {
					String i = s.substring(UIDL.length() + 1, s.length());
					int index = Integer.parseInt(i) - 1;
					SMessage message = messagesDB.getMessage(index);

					if (message == null)
						writer.println(ERR + "no such message, only 2 messages in maildrop");
					else
						writer.println(OK + " " + (index + 1) + " " + message.getMessageIdHeader());
				}
			} else {
				writer.println(ERR);
			}
		}
	}

	@Override
	public void run() {
		// The order is streams, then greeting, then the command loop. Any exception is printed,
		// and each resource is closed in its own try, so one failing close does not skip the
		// others.
		try {
			init();
			showWelcomeMessage();
			handlePOP3();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (Exception e2) {
			}
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e2) {
			}
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e2) {
			}
			try {
				if (sock != null)
					sock.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Size falls back to 100 when the message is null or getSize throws, so a position that fails
	 * to load still yields a line such as "3 100"; the cast keeps only the low 32 bits of the
	 * size.
	 */
	private String getScanline(SMessage m, int index) {
		int size = 100;
		try {
			size = (int) m.getSize();
		} catch (Exception e) {
		}
		return index + " " + size;
	}

	private String[] parseCommand(String line) {
		return line.split(" ");
	}

}
