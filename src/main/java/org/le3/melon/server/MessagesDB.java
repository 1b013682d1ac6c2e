/*
 * Keeps an ordered list of database ids for messages whose status is above zero, so POP3 sessions
 * can address messages by position. loadList rebuilds that list in a read-only transaction.
 * getMessage, getCount and removeMessage turn a zero-based position into an id while holding the
 * list's lock. fixLines writes the delivered copy of an incoming message and then marks it with
 * status 1, which is what makes loadList include it.
 */
package org.le3.melon.server;

import ivi.DB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

import org.le3.melon.Information;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;

public class MessagesDB extends SMessage implements Runnable {
	private static MessagesDB instance = null;
	/**
	 * Entry i holds the database id of POP3 message i+1; the list object is also the lock for
	 * every read and rebuild.
	 */
	private List<Integer> messagesIdArr = null;
	private Thread thread = null;

	public void start() {
	}

	public void stop() {
		thread.interrupt();
	}

	@Override
	public void run() {
		// Each pass reloads the list and sleeps ten seconds; an exception is printed and the loop
		// goes on.
		while (true) {
			try {
				loadList();
				Thread.sleep(10000);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}

	protected MessagesDB() {
		messagesIdArr = new LinkedList<Integer>();
		thread = new Thread(this);
		// The thread has low priority and is a daemon, so it never keeps the JVM alive.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setDaemon(true);
	}

	public void loadList() {
		synchronized (messagesIdArr) {
			ISqlJetCursor cursor = null;
			try {
				// Clearing first means a failure partway through leaves a partial or empty list
				// rather than the previous one.
				messagesIdArr.clear();
				DB.getInstance().getDb().beginTransaction(SqlJetTransactionMode.READ_ONLY);
				// The cursor walks rows by ascending id; ids 3, 7, 9 with status 1, 0, 1 give the
				// list [3, 9].
				cursor = DB.getInstance().getDb().getTable(tableName).order("MessagesIdIndexASC");
				do {
					if (cursor.getInteger("status") > 0)
						messagesIdArr.add((int) cursor.getInteger("id"));
				} while (cursor.next());

				cursor.close();
			} catch (Exception e) {

			} finally {
				try {
					if (cursor != null)
						cursor.close();
				} catch (Exception e) {
				}
				// The commit in finally closes the read-only transaction even when reading fails,
				// so each beginTransaction is paired with a commit.
				try {
					DB.getInstance().getDb().commit();
				} catch (Exception e) {
				}
			}
		}
	}

	public SMessage getMessage(int index) {
		synchronized (messagesIdArr) {
			// A position outside 0 to size-1 returns null; Pop3Handler subtracts one from the
			// client's message number before calling.
			if (index >= 0 && index < messagesIdArr.size()) {
				int id = messagesIdArr.get(index);
				return SMessage.load(id);
			}
		}
		System.out.println("NULL: " + index + "   Size:" + messagesIdArr.size());
		return null;
	}

	public int getCount() {
		synchronized (messagesIdArr) {
			return messagesIdArr.size();
		}
	}

	/**
	 * The message is deleted through SMessage, but its id stays in the list until loadList runs
	 * again, so other positions do not shift during a session.
	 */
	public void removeMessage(String user, int index) {
		SMessage m = getMessage(index);
		if (m != null)
			m.delete();
	}

	public List<Integer> getMessagesIdArr() {
		return messagesIdArr;
	}

	/**
	 * Writes fout as Return-Path and Delivered-To headers, a Message-ID only when needed, and a
	 * Received trace header. Every line of fin follows. Status 1 is saved only after the copy is
	 * closed, so a failed copy is never listed.
	 */
	public static void fixLines(File fin, File fout, SMessage message) throws Exception {
		FileOutputStream out = null;
		BufferedReader in = null;

		String endl = "\r\n";

		try {
			out = new FileOutputStream(fout);
			String header = "Return-Path: " + message.getFromHeader() + endl;
			out.write(header.getBytes());
			header = "Delivered-To: " + message.getToHeader() + endl;
			out.write(header.getBytes());

			// An id shorter than two characters, such as an empty one, is replaced by
			// SmtpServer.getMessageId and stored on the message before the save.
			if (message.getMessageIdHeader().length() < 2) {
				message.setMessageIdHeader(SmtpServer.getMessageId());
				header = "Message-ID: " + message.getMessageIdHeader() + endl;
				out.write(header.getBytes());
			}

			header = "Received: from 127.0.0.1 ([127.0.0.1])" + endl;
			header += "\t\tby 127.0.0.1 (" + Information.server + ") with SMTP ID 001" + endl;
			header += "\t\tfor " + message.getToHeader() + ";" + endl;
			header += "\t\t" + message.getDateHeader() + endl;
			out.write(header.getBytes());

			String str = "";
			in = new BufferedReader(new FileReader(fin));

			while ((str = in.readLine()) != null) {
				// readLine drops LF, CR or CRLF, so appending CRLF gives uniform endings: "abc\n"
				// is written as "abc\r\n".
				str += endl;
				out.write(str.getBytes());
			}
			in.close();
			out.flush();
			out.close();
			message.setStatus(1);
			SMessage.save(message);
		} catch (Exception e) {
			// The exception is rethrown so the caller sees the failure; the finally block still
			// closes both streams, which is harmless after the normal close.
			throw e;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

}
