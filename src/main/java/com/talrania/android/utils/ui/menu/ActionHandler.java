package com.talrania.android.utils.ui.menu;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Builds and handles the options menu an activity hands over to it. release() is called when the
 * activity replaces or drops the handler.
 */
public interface ActionHandler {

	boolean onCreateOptionsMenu(Menu menu);

	boolean onPrepareOptionsMenu(Menu menu);

	boolean onOptionsItemSelected(MenuItem item);

	void onConfigurationChanged(Configuration newConfig);

	void release();
}
