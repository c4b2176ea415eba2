/*
 * Builds a confirm item (order 0) and a cancel item (order 1) from the ActivityActions it is
 * given, shows or hides them on each prepare, and passes clicks back as confirmSelection or
 * cancelSelection. Once release() clears the actions, every callback returns false and changes
 * nothing.
 */
package com.talrania.android.utils.ui.menu;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;

import com.talrania.android.utils.ui.activities.ActivityActions;

/**
 * Options menu of a selection screen: a confirm item and a cancel item, labelled and shown as the
 * screen's ActivityActions say; home cancels when the screen shows it.
 */
public class DefaultActionHandler implements ActionHandler {

	/**
	 * These ids connect the items added in onCreateOptionsMenu with the later findItem and
	 * getItemId checks, so they must differ from each other and from android.R.id.home.
	 */
	private static final int CONFIRM_ID = 1;
	private static final int CANCEL_ID = 2;

	private ActivityActions actions;

	public DefaultActionHandler(ActivityActions actions) {
		this.actions = actions;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (actions == null) {
			return false;
		}
		// A label id of 0 adds no item, so findItem later returns null and onPrepareOptionsMenu
		// skips it.
		if (actions.hasConfirmAction() && actions.getUploadLabel() != 0) {
			menu.add(Menu.NONE, CONFIRM_ID, 0, actions.getUploadLabel())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		if (actions.getCancelLabel() != 0) {
			menu.add(Menu.NONE, CANCEL_ID, 1, actions.getCancelLabel())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (actions == null) {
			return false;
		}
		MenuItem confirm = menu.findItem(CONFIRM_ID);
		if (confirm != null) {
			confirm.setVisible(actions.isUploadVisible());
		}
		MenuItem cancel = menu.findItem(CANCEL_ID);
		if (cancel != null) {
			cancel.setVisible(actions.isCancelVisible());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (actions == null) {
			return false;
		}
		if (item.getItemId() == CONFIRM_ID) {
			actions.confirmSelection();
			return true;
		}
		// Home is consumed only while the screen shows it; otherwise false leaves it to the
		// activity.
		if (item.getItemId() == CANCEL_ID || (item.getItemId() == android.R.id.home && actions.isHomeVisible())) {
			actions.cancelSelection();
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void release() {
		actions = null;
	}
}
