/*
 * Hosts a single dialog described by the launching Intent and closes as soon as that dialog is
 * closed. onCreate applies the application theme and obtains the dialog manager from the subclass.
 * Each onResume re-reads the current Intent through showDialogFromIntent, and onNewIntent replaces
 * that Intent so the next resume shows the new request. onDialogClosed finishes the activity, and
 * onDestroy detaches the manager.
 */
package com.talrania.android.utils.ui.activities.dialog;

import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.ActivityCallback;
import com.talrania.android.utils.ui.base.ActivityCallbacks;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogManager;

public abstract class DialogActivity2 extends FragmentActivity implements ActivityCallback, ActivityCallbacks {

	private DialogManager dialogManager;

	/**
	 * Reads the activity's current Intent and either shows a dialog through the given manager or
	 * finishes the activity; it finishes on a null Intent, on no recognised extra, or on a null
	 * DialogBundle. For example, an Intent with no extras finishes at once.
	 */
	public static void showDialogFromIntent(Activity activity, DialogManager dialogManager) {
		Intent intent = activity.getIntent();
		boolean finish = false;

		if (intent != null) {
			// The error flag is checked first, so it wins over a DialogBundle extra when both are
			// present.
			if (intent.getBooleanExtra("ErrorDialog", false)) {
				dialogManager.showDefaultIfPending();
			} else if (intent.hasExtra("DialogActivityId")) {
				DialogBundle dialogId = (DialogBundle) intent.getSerializableExtra("DialogActivityId");
				if (dialogId != null) {
					// The bundle is bound to this manager before it is shown.
					dialogId.setManager(dialogManager);
					dialogManager.show(dialogId);
				} else {
					finish = true;
				}
			} else {
				finish = true;
			}
		} else {
			finish = true;
		}
		if (finish) {
			activity.finish();
		}
	}

	@Override
	public void onShake(int i) {
		// Shake events are forwarded to the application with this activity and the count.
		getApp().onActivityCount(this, i);
	}

	@Override
	public void onFileChanged(Uri uri) {
		getApp().handleActivityUri(this, uri);
	}


	/**
	 * Called once its dialog has been closed, so this host closes right away.
	 */
	@Override
	public void onDialogClosed(DialogBundle dialogId) {
		finish();
	}

	protected BaseApplication getApp() {
		return BaseApplication.getInstance();
	}

	/**
	 * Called once from onCreate, after super.onCreate, and the result is kept for the activity's
	 * lifetime.
	 */
	protected abstract DialogManager createDialogManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application's theme is applied before super.onCreate, while it still takes effect.
		getApp().applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		dialogManager = createDialogManager();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle data) {
		return dialogManager.onCreateDialog(id, data);
	}

	@Override
	protected void onDestroy() {
		// Detaching runs before super.onDestroy, while the manager's host is still intact.
		dialogManager.detach();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the Intent is swapped here; the dialog it describes is shown on the onResume that
		// follows.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		// Turned off on pause; onResume re-attaches this activity as the application's callback.
		getApp().updateSensorRegistration(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a dialog request still present in the Intent is handled again
		// after returning from the background.
		showDialogFromIntent(this, dialogManager);
		getApp().attachCallback(this);
	}

	@Override
	protected void onStart() {
		// Any exception from super.onStart is swallowed rather than propagated.
		try {
			super.onStart();
		} catch (Exception ignored) {
		}
	}

}
