package com.talrania.android.utils.db;

import android.database.Cursor;

/**
 * Methods for consuming {@link Cursor}s.
 * 
 */
public interface CursorReader {
	/**
	 * Indicates that reading of a result set starts.
	 * 
	 * @param cursor
	 *            Cursor positioned on the first row, or <code>null</code> if
	 *            there are no rows
	 * @param since
	 *            Value passed through from the caller.
	 * @return <code>false</code> if method should abort reading rows
	 */
	public boolean readFirstRow(Cursor cursor, long since);

	/**
	 * Called for each row of the result set.
	 * 
	 * @param cursor
	 *            Reference to the cursor holding the result set
	 * @return <code>false</code> if method should abort reading rows
	 */
	public boolean readRow(Cursor cursor);

	/**
	 * Indicates that reading rows has ended.
	 * 
	 * @param cursor
	 *            Reference to the cursor
	 */
	public void finish(Cursor cursor);
}
