/*
 * Holds the header fields, size, status and envelope addresses of one stored mail message. These
 * are persisted as rows of the messages table in the SQLJet database from DB, while the raw body
 * lives in a file named after the row id inside Config.getDataDir(). load, save and delete each
 * open their own transaction and commit it in a finally block. They find rows by scanning the
 * table cursor for a matching id. A new message gets its id only from save.
 */
package org.le3.melon.server;

import ivi.DB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.le3.melon.Config;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;

public class SMessage {
	private int id = 0;
	private String messageIdHeader = "";
	private String fromHeader = "";
	private String toHeader = "";
	private String subjectHeader = "";
	private String dateHeader = "";
	private String xMailerHeader = "";
	private long size = 0;
	private int status = 0;

	private String toEmail = "";
	private String fromEmail = "";

	public static final String tableName = "messages";

	public static String parseEmail(String email) {
		email = email.replace("<", "");
		email = email.replace(">", "");
		return email;
	}

	/**
	 * The path is the decimal id under the data directory, so a message still holding id 0 maps to
	 * a file named 0.
	 */
	public File getMessageFile() {
		return new File(Config.getDataDir(), this.getId() + "");
	}

	/**
	 * Uses the same naming for an explicit id, for when the id comes from save while this object
	 * still carries 0.
	 */
	public File getMessageFile(int id) {
		return new File(Config.getDataDir(), id + "");
	}

	/**
	 * Removes the row with this id, then the body file. Errors are printed, but the commit in
	 * finally still runs, so a row deleted before a later failure stays deleted.
	 */
	public void delete() {
		try {
			DB.getInstance().getDb().beginTransaction(SqlJetTransactionMode.WRITE);

			ISqlJetCursor cursor = DB.getInstance().getDb().getTable(tableName).open();

			// A linear scan from the first row. The test comes before next() so the first row is
			// checked too, and break stops at the single match.
			do {
				if (cursor.getInteger("id") == getId()) {
					cursor.delete();
					break;
				}
			} while (cursor.next());

			cursor.close();
			File mFile = getMessageFile();
			if (mFile.exists()) {
				mFile.delete();
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			try {
				DB.getInstance().getDb().commit();
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Copies the body file to out in 1024-byte chunks and does not close out. A missing file is
	 * printed and nothing is written.
	 */
	public void writeTo(OutputStream out) throws IOException {
		File file = getMessageFile();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}

		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String toString() {
		return id + ":" + messageIdHeader + ":" + fromHeader + ":" + toHeader + ":" + subjectHeader + ":" + dateHeader + ":" + xMailerHeader;
	}

	/**
	 * Returns the row whose id matches, or null when no row matches or reading fails. toEmail and
	 * fromEmail stay empty because those columns are not read.
	 */
	public static SMessage load(int id) {
		SMessage m = null;
		try {
			DB.getInstance().getDb().beginTransaction(SqlJetTransactionMode.READ_ONLY);

			ISqlJetCursor cursor = DB.getInstance().getDb().getTable(tableName).open();

			do {
				if (cursor.getInteger("id") == id) {
					m = new SMessage();

					m.setId((int) cursor.getInteger("id"));
					m.setMessageIdHeader(cursor.getString("messageIdHeader"));
					m.setFromHeader(cursor.getString("fromHeader"));
					m.setToHeader(cursor.getString("toHeader"));
					m.setSubjectHeader(cursor.getString("subjectHeader"));
					m.setDateHeader(cursor.getString("dateHeader"));
					m.setxMailerHeader(cursor.getString("xMailerHeader"));
					m.setSize(cursor.getInteger("size"));
					m.setStatus((int) cursor.getInteger("status"));
					break;
				}
			} while (cursor.next());

			cursor.close();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			try {
				DB.getInstance().getDb().commit();
			} catch (Exception e) {
			}
		}

		return m;
	}

	// returns the id of an inserted message, 0 on update or error
	public static int save(SMessage message) {
		// Stays 0 on the update path and on failure, so the return value cannot tell those two
		// cases apart.
		int id = 0;

		try {
			DB.getInstance().getDb().beginTransaction(SqlJetTransactionMode.WRITE);

			// A positive id means the row exists and is overwritten in place. Values go in column
			// order: id, six header strings, size, status, then the to and from addresses.
			if (message.getId() > 0) {
				ISqlJetCursor updateCursor = DB.getInstance().getDb().getTable(tableName).open();
				do {
					if (updateCursor.getInteger("id") == message.getId()) {
						updateCursor.update(message.getId(), message.getMessageIdHeader(), message.getFromHeader(), message.getToHeader(), message.getSubjectHeader(),
								message.getDateHeader(), message.getxMailerHeader(), message.getSize(), message.getStatus(), message.getToEmail(), message.getFromEmail());
						break;
					}
				} while (updateCursor.next());
				updateCursor.close();
			} else {

				// Passing null for the id column lets the database assign it; the returned row id
				// is narrowed to int.
				id = (int) DB.getInstance().getDb().getTable(tableName).insert(null, message.getMessageIdHeader(), message.getFromHeader(), message.getToHeader(),
						message.getSubjectHeader(), message.getDateHeader(), message.getxMailerHeader(), message.getSize(), message.getStatus(), message.getToEmail(),
						message.getFromEmail());

			}

		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			try {
				DB.getInstance().getDb().commit();
			} catch (Exception e1) {
			}
		}

		return id;
	}

	/**
	 * Reads only the first row of a JDBC result and returns null when it is empty. Size, status
	 * and the addresses keep their defaults.
	 */
	public static SMessage toMessage(ResultSet res) throws SQLException {
		SMessage m = new SMessage();

		if (res.first()) {
			m.setId(res.getInt("id"));
			m.setMessageIdHeader(res.getString("messageIdHeader"));
			m.setFromHeader(res.getString("fromHeader"));
			m.setToHeader(res.getString("toHeader"));
			m.setSubjectHeader(res.getString("subjectHeader"));
			m.setDateHeader(res.getString("dateHeader"));
			m.setxMailerHeader(res.getString("xMailerHeader"));

			return m;
		}

		return null;
	}

	public SMessage() {
		super();
		this.id = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessageIdHeader() {
		return messageIdHeader;
	}

	public void setMessageIdHeader(String messageIdHeader) {
		this.messageIdHeader = messageIdHeader;
	}

	public String getFromHeader() {
		return fromHeader;
	}

	public void setFromHeader(String fromHeader) {
		this.fromHeader = fromHeader;
	}

	public String getToHeader() {
		return toHeader;
	}

	public void setToHeader(String toHeader) {
		this.toHeader = toHeader;
	}

	public String getSubjectHeader() {
		return subjectHeader;
	}

	public void setSubjectHeader(String subjectHeader) {
		this.subjectHeader = subjectHeader;
	}

	public String getDateHeader() {
		return dateHeader;
	}

	public void setDateHeader(String dateHeader) {
		this.dateHeader = dateHeader;
	}

	public String getxMailerHeader() {
		return xMailerHeader;
	}

	public void setxMailerHeader(String xMailerHeader) {
		this.xMailerHeader = xMailerHeader;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getToEmail() {
		return toEmail;
	}

	/**
	 * Both address setters store the value after parseEmail, so brackets never reach the stored
	 * field.
	 */
	public void setToEmail(String toEmail) {
		this.toEmail = parseEmail(toEmail);
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = parseEmail(fromEmail);
	}

}
