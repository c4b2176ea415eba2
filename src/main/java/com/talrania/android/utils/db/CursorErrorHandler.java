package com.talrania.android.utils.db;

import android.database.sqlite.SQLiteException;

/**
 * Extension of the {@link CursorReader} to mark as being also an exception
 * handler.
 * 
 */
public interface CursorErrorHandler extends CursorReader {
	/**
	 * Callback method indicating that an exception occured while trying to read
	 * a Cursor or Cursors.
	 * 
	 * @param excep
	 *            Instance of caught Exception
	 */
	public void onError(SQLiteException excep);

	/**
	 * Callback method indicating that an exception occured while trying to read
	 * a Cursor or Cursors.
	 * 
	 * @param excep
	 *            Instance of caught Exception
	 */
	public void onError(Throwable excep);
}
