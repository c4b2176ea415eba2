package com.talrania.android.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.logging.Log2;

/**
 * Generic implementation of a {@link SQLiteOpenHelper}.
 * 
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
	protected static final Log2 LOG = Log2.getLogger(DatabaseHelper.class);

	private String databaseName;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param name
	 * @param version
	 */
	protected DatabaseHelper(final Context context, final String name, final int version) {
		super(context, name, null, version);
		this.databaseName = name;
	}

	/**
	 * Returns the maximum version over all tables that this helper handles.
	 * 
	 * @return maximum version over all sub-tables.
	 */
	protected static int getMaxVersion(final Table[] tables) {
		// An empty array yields 0. The result suits the version argument of the constructor, so
		// the highest table version decides when onUpgrade runs.
		int maximum = 0;
		for (final Table table : tables) {
			if (table.getVersion() > maximum) {
				maximum = table.getVersion();
			}
		}
		return maximum;
	}

	/**
	 * Returns all tables that are handled by this {@link DatabaseHelper}.
	 * 
	 * @return
	 */
	protected abstract Table[] getTables();

	/**
	 * Clears given table (deletes all rows).
	 * 
	 * @param table
	 *            Table to clear
	 * 
	 * @return Number of deleted rows or <code>-1</code>
	 */
	public int clearTable(final Table table) {
		int result;
		try {
			// Like the other write methods, this never throws. Any failure returns -1.
			// SQLiteException is logged without a stack trace, anything else with one.
			result = getWritableDatabase().delete(table.getName(), null, null);
		} catch (final SQLiteException excep) {
			LOG.warn(table.toString() + ": " + excep);
			result = -1;
		} catch (final Throwable excep) {
			LOG.warn(table.toString() + ": " + excep, excep);
			result = -1;
		}
		return result;
	}

	/**
	 * Updates column entries of given table.
	 * 
	 * @param table
	 *            Table to update
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return Number of updated rows or <code>-1</code>
	 */
	public int updateRows(final Table table, final ContentValues values, final String whereClause, final String[] whereArgs) {
		int result;
		try {
			result = getWritableDatabase().update(table.getName(), values, whereClause, whereArgs);
		} catch (final SQLiteException excep) {
			LOG.warn(table.toString() + ": " + excep);
			result = -1;
		} catch (final Throwable excep) {
			LOG.warn(table.toString() + ": " + excep, excep);
			result = -1;
		}
		return result;
	}

	/**
	 * Deletes entries of given table.
	 * 
	 * @param table
	 *            Table to delete from
	 * @param whereClause
	 * @param whereArgs
	 * @return Number of deleted rows or <code>-1</code>
	 */
	public int deleteRows(final Table table, final String whereClause, final String[] whereArgs) {
		int result;
		try {
			result = getWritableDatabase().delete(table.getName(), whereClause, whereArgs);
		} catch (final SQLiteException excep) {
			LOG.warn(table.toString() + ": " + excep);
			result = -1;
		} catch (final Throwable excep) {
			LOG.warn(table.toString() + ": " + excep, excep);
			result = -1;
		}
		return result;
	}

	/**
	 * Inserts a new row into given table.
	 * 
	 * @param table
	 *            Table to insert into
	 * @param values
	 * @return New row id or <code>-1</code>
	 */
	public long insertRow(final Table table, final ContentValues values) {
		long result;
		try {
			result = getWritableDatabase().insert(table.getName(), null, values);
		} catch (final SQLiteException excep) {
			LOG.warn(table.toString() + ": " + excep);
			result = -1;
		} catch (final Throwable excep) {
			LOG.warn(table.toString() + ": " + excep, excep);
			result = -1;
		}
		return result;
	}

	/**
	 * Returns a {@link Cursor} that you need to close.
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param orderBy
	 * @return reader
	 */
	public Cursor queryDistinct(final Table table, final boolean distinct, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy,
			final String having, final String orderBy, final String limit) {
		// Unlike the write methods, exceptions propagate here, and the caller must close the
		// returned cursor.
		return getReadableDatabase().query(distinct, table.getName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Returns a {@link Cursor} that you need to close.
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param orderBy
	 * @return reader
	 */
	public Cursor query2(final Table table, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having,
			final String orderBy) {
		return getReadableDatabase().query(table.getName(), columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * Clears given table (deletes all rows) after specified delay.
	 * 
	 * @param table
	 *            Table that is cleared
	 * @param jobManager
	 *            Manager of background tasks
	 * @param delay
	 *            Milliseconds to wait before clearing the table actually happens
	 */
	public void clearTableDelayed(final Table table, final JobManager jobManager, final long delay) {
		// With no job manager, or if scheduling fails, the table is cleared at once on the calling
		// thread.
		if (jobManager != null) {
			try {
				jobManager.schedule(new DeleteTableTask(this, table), delay);
			}

			catch (final Exception excep) {
				LOG.warn(excep, excep);
				clearTable(table);
			}
		}

		else {
			clearTable(table);
		}
	}

	public void readRows(final Table table, final String[] columns, final String selection, final String[] selectionArgs, final String groupBy, final String having, final String orderBy,
			final long since, final CursorReader onRead) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(table.getName(), columns, selection, selectionArgs, groupBy, having, orderBy);
			if (cursor != null && cursor.moveToFirst()) {
				// The since value reaches only readFirstRow. Returning false there skips readRow
				// and finish.
				if (onRead.readFirstRow(cursor, since)) {
					// readRow sees the current row before moving on, so reading stops when it
					// returns false or the rows run out.
					while (onRead.readRow(cursor) && cursor.moveToNext())
						;
					onRead.finish(cursor);
				}
			}

			else {
				// no rows available
				onRead.readFirstRow(null, since);
			}

		}

		catch (final SQLiteException excep) {
			LOG.warn(table.toString() + ": " + excep);
			// The static type picks the onError(SQLiteException) overload here; the block below
			// calls onError(Throwable). Exceptions thrown by the reader's own callbacks are also
			// caught.
			if (onRead instanceof CursorErrorHandler) {
				((CursorErrorHandler) onRead).onError(excep);
			}
		}

		catch (final Throwable excep) {
			// any kind of exception was thrown
			LOG.warn(excep, excep);
			if (onRead instanceof CursorErrorHandler) {
				((CursorErrorHandler) onRead).onError(excep);
			}
		}

		finally {
			// The cursor is closed on every path, including after an error in a callback.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// onCreate only runs on a writable database; on a read-only one nothing is created and a
		// warning is logged.
		if (!db.isReadOnly()) {
			for (final Table table : getTables()) {
				try {
					// Each table is handled on its own: a failure while creating one table or its
					// indices does not stop the others.
					db.execSQL(table.getCreateSql());

					/* create index defined for selected columns */
					final String[] indices = table.getIndexSql();
					if (indices != null && indices.length > 0) {
						for (final String execSQL : indices) {
							db.execSQL(execSQL);
						}
					}
				}

				catch (final SQLiteException excep) {
					/* remove the partially created table */
					try {
						// Dropping on failure means a table whose indices could not be built is
						// removed rather than left half set up.
						db.execSQL("DROP TABLE IF EXISTS " + table.getName());
					}

					catch (final Throwable e) {
						// ignored, failure is logged below
					}

					LOG.warn("Could not create table \"" + table + "\": " + excep.getMessage(), excep);
				}
			}
		}

		else {
			LOG.warn("Database \"" + databaseName + "\" is READ ONLY!");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		if (!db.isReadOnly()) {
			// drop ALL tables that have higher or equal version than new version
			final Table[] tables = getTables();
			for (final Table table : tables) {
				// Only tables whose version is at least newVersion are dropped and rebuilt, losing
				// their rows. With newVersion 3 and tables at versions 1 and 3, only the version-3
				// table is rebuilt. All drops run before any create.
				if (table.getVersion() >= newVersion) {
					try {
						db.execSQL("DROP TABLE IF EXISTS " + table.getName());
					}

					catch (final SQLiteException excep) {
						LOG.warn(table.toString() + ": " + excep);
					}
				}
			}

			// now create the new tables
			for (final Table table : tables) {
				if (table.getVersion() >= newVersion) {
					try {
						db.execSQL(table.getCreateSql());

						/* create index defined for selected columns */
						final String[] indices = table.getIndexSql();
						if (indices != null && indices.length > 0) {
							for (final String execSQL : indices) {
								db.execSQL(execSQL);
							}
						}
					}

					catch (final SQLiteException excep) {
						LOG.warn(table.toString() + ": " + excep);
					}
				}
			}
		}

		else {
			LOG.warn("Database \"" + databaseName + "\" is READ ONLY!");
		}
	}
}
