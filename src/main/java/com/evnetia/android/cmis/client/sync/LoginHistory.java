/*
 * Keeps a history of logins (user, server, login method, time) in the basic_login table, for use
 * by autocompletion. scheduleUpdate queues a LoginHistoryUpdate job on the session, and the job's
 * execute writes the row later. A login to a user/server pair seen before updates that row's date
 * and method. A new pair inserts a row and then trims the table to the configured number of most
 * recent logins.
 */
package com.evnetia.android.cmis.client.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.talrania.android.utils.webservice.messages.ErrorLogger;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.db.Column;
import com.talrania.android.utils.db.Table;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.Session;

public class LoginHistory {

	protected static final Table loginTable = new Table("basic_login", 19, Column.autoIncrementKey("_id"),
			Column.integerField("date"), Column.varchar("user", 255), Column.varchar("server", 255),
			Column.integer("loginmethod"));

	/**
	 * Defaults to 10 when the property is not set; purgeOldEntries keeps this many rows.
	 */
	protected static int getAutocompleteLimit(CmisClientApp app) {
		return app.getProperties().getInt("login.autocomplete.limit", 10);
	}

	protected static CmisClientApp getApp() {
		return CmisClientApp.getInstance();
	}

	public static void scheduleUpdate(Session session, CmisStorage storage, int loginMethod) {
		// Records only user logins that have a user name, or authenticated sessions; the storage
		// path serves as the server column.
		if ((session.isUserLogin() && session.getUser() != null) || session.isAuthenticated()) {
			session.scheduleJob(new LoginHistoryUpdate(getApp(), session.getUser(), storage.getPath(), loginMethod), 0);
		}
	}

	public static class LoginHistoryUpdate extends ClientJob {

		private final String user;
		private final String server;
		private final int loginMethod;
		private final CmisClientApp app;

		protected LoginHistoryUpdate(CmisClientApp _app, String _user, String _server, int _loginMethod) {
			// The millisecond suffix gives each job a distinct name.
			super(LoginHistoryUpdate.class.getName() + "_" + System.currentTimeMillis());
			this.app = _app;
			user = _user;
			server = _server;
			loginMethod = _loginMethod;
		}

		// Removes the entries beyond the autocomplete limit, keeping the most recent ones
		private void purgeOldEntries(CloudDatabase db) {
			Cursor c = null;
			int limit = getAutocompleteLimit(app);
			long olderDate = 0;
			try {
				// Fetches the (limit+1)-th newest date: with limit 10 and 12 rows this is the 11th
				// newest, and deleting every row at or before it leaves the 10 newest. Rows that
				// share that date are removed too.
				c = db.query2(loginTable, new String[] { "date" }, null, null, null, null, "date DESC LIMIT 1 OFFSET "
						+ limit);
				if (c != null && c.moveToFirst()) {
					olderDate = c.getLong(0);
				}
			} catch (SQLiteException e) {
				ErrorLogger.log(e);
			} catch (Throwable t) {
				ErrorLogger.logWithCause(t, t);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// Fewer than limit+1 rows, or a failed query, leaves olderDate at 0, so nothing is
			// deleted.
			if (olderDate > 0) {
				db.deleteRows(loginTable, "date<=?", new String[] { String.valueOf(olderDate) });
			}
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException {
			super.execute();
			CloudDatabase db = app.getCacheManager();
			Cursor c = null;
			long id = -1;

			try {
				c = db.query2(loginTable, new String[] { "_id" }, "user=? AND server=?", new String[] { user, server },
						null, null, null);
				if (c != null && c.moveToFirst()) {
					// Only the first match is used; if the lookup fails, id stays -1 and the
					// insert path is taken.
					id = c.getLong(0);
				}
			} catch (SQLiteException e) {
				ErrorLogger.log(e);
			} catch (Throwable t) {
				ErrorLogger.logWithCause(t, t);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			final ContentValues values = new ContentValues();
			values.put("user", user);
			values.put("server", server);
			values.put("loginmethod", loginMethod);
			values.put("date", System.currentTimeMillis());
			// Purging follows only an insert, because an update does not add a row.
			if (id < 0) {
				db.insertRow(loginTable, values);
				purgeOldEntries(db);
			} else {
				db.updateRows(loginTable, values, "_id=?", new String[] { String.valueOf(id) });
			}
			return true;
		}

	}
}
