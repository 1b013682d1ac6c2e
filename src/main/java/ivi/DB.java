/*
 * Gives the process one shared SqlJet database, stored as db.sqlite in the configured data
 * directory. getInstance builds it on the first call and returns the same object afterwards. The
 * messages table and its indexes are created only when the file did not exist before that call.
 * Open failures are printed and leave the handle null, which isConnected reports as false.
 */
package ivi;

import java.io.File;

import org.le3.melon.Config;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class DB {
	private SqlJetDb db = null;
	private static DB instance = null;

	private DB(boolean create) {
		try {
			// getInstance tests for the file before this open and passes the result as create,
			// because the file exists once it has been opened for writing.
			db = SqlJetDb.open(getDBFile(), true);
			if (create)
				createStructure();
		} catch (Exception e) {
			db = null;
			System.err.println(e.getMessage());
		}
	}

	private DB() {
		try {
			db = SqlJetDb.open(getDBFile(), true);
		} catch (Exception e) {
			db = null;
			System.err.println(e.getMessage());
		}
	}

	private void createStructure() throws Exception {
		try {
			try {
				// Errors from creating the table or indexes are printed and swallowed, so
				// refreshSchema still runs.
				getDb().createTable("CREATE TABLE 'messages' ('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
						+ "'messageIdHeader' VARCHAR, "
						+ "'fromHeader' VARCHAR, "
						+ "'toHeader' VARCHAR, "
						+ "'subjectHeader' VARCHAR, "
						+ "'dateHeader' VARCHAR, "
						+ "'xMailerHeader' VARCHAR, "
						+ "'size' INTEGER DEFAULT 0, "
						+ "'status' INTEGER DEFAULT 0, "
						+ "'toEmail' VARCHAR, "
						+ "'fromEmail' VARCHAR)");

				// MessagesDB orders its cursor on this index to read messages by ascending id.
				getDb().createIndex("CREATE INDEX 'MessagesIdIndexASC' ON 'messages' ('id' ASC)");
				getDb().createIndex("CREATE INDEX 'users_messages' ON 'messages' ('id' ASC, 'toEmail' ASC, 'fromEmail' ASC);");

			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		} finally {
		}
		getDb().refreshSchema();
	}

	public static File getDBFile() {
		return new File(Config.getDataDir(), "db.sqlite");
	}

	public boolean isConnected() {
		if (db != null && db.isOpen())
			return true;
		return false;
	}

	public SqlJetDb getDb() {
		return db;
	}

	/**
	 * The method is synchronized so that threads calling it at the same moment on first use still
	 * share a single instance.
	 */
	public synchronized static DB getInstance() {
		if (instance == null) {
			if (DB.getDBFile().exists() == false) {
				instance = new DB(true);
			} else {
				instance = new DB();
			}
		}
		return instance;
	}
}
