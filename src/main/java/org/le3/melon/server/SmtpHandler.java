/*
 * Serves one SMTP client on its own thread. After a 220 greeting it reads command lines and
 * records the sender and recipient. On DATA it copies the raw message bytes to a temporary file
 * until the CR LF . CR LF terminator arrives. The file is parsed into an SMessage, saved to obtain
 * an id, and reloaded with the envelope addresses set. It is then handed, with its id-named body
 * file, to MessagesDB.fixLines. Every other command gets 250 OK, and the loop runs until QUIT or
 * the client disconnects.
 */
package org.le3.melon.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;

import org.le3.melon.Information;

public class SmtpHandler implements Runnable {

	private Socket socket = null;
	private InputStream inputStream;
	private BufferedReader bufferedReader;
	private MailPrintWriter printWriter;
	boolean sessionCompleted = false;

	private String from;
	private String to;
	private String subject = "";

	/**
	 * Starting the thread in the constructor means that creating the object is enough to serve the
	 * connection. Being a daemon, the thread does not keep the JVM alive.
	 */
	public SmtpHandler(Socket socket) {
		this.socket = socket;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

	}

	private void init() throws Exception {
		inputStream = socket.getInputStream();
		bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		printWriter = new MailPrintWriter(socket.getOutputStream(), true);

		System.out.println("Accepted connection for smtp server");
	}

	private void showWelcomeMessage() throws Exception {
		printWriter.println("220 Hello from " + Information.server);
	}

	/**
	 * A sliding window over the last five bytes received across all DATA reads, so a terminator
	 * split between two reads is still detected.
	 */
	private static class LastFiveBytes {
		private byte[] b;

		LastFiveBytes() {
			b = new byte[5];
		}

		/**
		 * E.g. window {a,b,c,d,e} plus {x,y} forms {a,b,c,d,e,x,y} and keeps the last five,
		 * {c,d,e,x,y}. More than five new bytes keep just their own last five, and an empty array
		 * leaves the window unchanged.
		 */
		void writeBytes(byte[] newBytes) {
			if (newBytes.length > b.length) {
				for (int i = 0; i < b.length; i++) {
					this.b[i] = newBytes[newBytes.length - b.length + i];
				}
			} else {
				byte[] newb = new byte[b.length + newBytes.length];
				for (int i = 0; i < this.b.length; i++) {
					newb[i] = this.b[i];
				}

				for (int i = 0; i < newBytes.length; i++) {
					newb[i + this.b.length] = newBytes[i];
				}

				for (int i = 0; i < b.length; i++) {
					b[i] = newb[newb.length - b.length + i];
				}
			}
		}

		byte[] getBytes() {
			return this.b;
		}
	}

	private void handleSMTP() throws Exception {
		String line;

		while (!sessionCompleted) {
			boolean cmdDone = false;
			line = bufferedReader.readLine();
			if (line == null) {
				throw new Exception("Connection closed by client");
			}

			// Commands are matched in upper case, so "helo" and "HELO" both match. The sender and
			// recipient are lowercased again when stored.
			line = line.toUpperCase();

			if (line.startsWith("HELO")) {
				printWriter.println("250 OK");
				cmdDone = true;
				continue;
			}// handle HELO

			if (line.startsWith("EHLO")) {
				printWriter.println("250 OK");
				cmdDone = true;
				continue;
			}// handle EHLO

			if (line.startsWith("MAIL FROM:")) {
				// handle sender
				String fromString = line.substring("MAIL FROM:".length(), line.length());
				this.from = fromString.toLowerCase().trim();
				printWriter.println("250 OK");
				cmdDone = true;
				continue;
			}// handle MAIL FROM:

			// Each RCPT TO replaces the previous recipient, so only the last one given is kept.
			if (line.startsWith("RCPT TO:")) {
				// handle recipient

				String toString = line.substring("RCPT TO:".length(), line.length());
				this.to = toString.toLowerCase().trim();
				printWriter.println("250 OK");
				cmdDone = true;
				continue;
			}// handle RCPT TO:

			if (line.startsWith("Subject")) {
				this.subject = line.substring("Subject".length(), line.length());
				cmdDone = true;
				continue;
			}// handle Subject

			if (line.startsWith("QUIT")) {
				sessionCompleted = true;
				printWriter.println("250 OK");
				cmdDone = true;
				break;
			}// handle QUIT

			if (line.startsWith("RSET")) {
				from = null;
				to = null;
				subject = "";
				printWriter.println("250 OK");
				cmdDone = true;
				continue;
			}// handle RSET

			if (line.startsWith("DATA")) {
				// read the message body until a line with a single dot

				printWriter.println("354 Send data now. Terminate with a . on a line alone");
				LastFiveBytes lastFiveBytes = new LastFiveBytes();

				ByteArrayOutputStream byteContainer = new ByteArrayOutputStream();

				File tmpFile = File.createTempFile("mailMessage.", ".msg");

				FileOutputStream fOut = new FileOutputStream(tmpFile);

				final byte[] CR_LF_DOT_CR_LF = new byte[] { 0x0d, 0x0a, 0x2e, 0x0d, 0x0a };

				// Reads the raw stream directly, taking whatever is already available or at least
				// one byte, so read blocks only when nothing is waiting.
				while (true) {
					int available = inputStream.available();
					byte[] b = new byte[Math.max(available, 1)];
					int bytesRead = inputStream.read(b);
					if (bytesRead < 0) {
						throw new Exception("Connection closed by client");
					}
					byte[] byteBuffer = new byte[bytesRead];
					System.arraycopy(b, 0, byteBuffer, 0, bytesRead);
					byteContainer.write(byteBuffer);
					lastFiveBytes.writeBytes(byteBuffer);

					// The terminator bytes are written to the temp file as well, since every chunk
					// is written before the check.
					fOut.write(byteBuffer);

					if (Arrays.equals(CR_LF_DOT_CR_LF, lastFiveBytes.getBytes())) {
						break;
					}
				}

				fOut.close();

				MessageMimeParser parser = new MessageMimeParser(tmpFile);

				SMessage message = parser.parse();

				// The id returned by save is used both for the body file name and for the reload,
				// because message itself still holds id 0.
				int id = SMessage.save(message);

				File messageFile = message.getMessageFile(id);

				SMessage msg = SMessage.load(id);
				msg.setToEmail(to);
				msg.setFromEmail(from);

				MessagesDB.fixLines(tmpFile, messageFile, msg);

				tmpFile.delete();

				printWriter.println("250 OK");
				cmdDone = true;
				continue;
			}// handle DATA

			// Any unrecognised line is logged and still acknowledged with 250 OK.
			if (!cmdDone) {
				System.out.println("Not Implemented Command: " + line);
				printWriter.println("250 OK");
			}
		}// while end server loop
	}

	@Override
	public void run() {
		try {
			init();
			showWelcomeMessage();
			handleSMTP();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Each resource is closed in its own try, so a failure closing one still lets the
			// rest, and finally the socket, be closed.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception exc) {
			}

			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception exc) {
			}

			try {
				if (printWriter != null) {
					printWriter.close();
				}
			} catch (Exception exc) {
			}

			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception exc) {

			}
		}
	}
}
