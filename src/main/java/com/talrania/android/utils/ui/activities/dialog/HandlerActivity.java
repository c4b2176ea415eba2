/*
 * Base activity that owns a DefaultDialogManager and a Handler holding the activity only weakly,
 * and tracks whether the activity is in the foreground through resumeTime. onResume records the
 * time, restores the manager's dialogs and shows any pending default dialog. onPause and onDestroy
 * reset the time to 0, so dialogs are shown only while the activity is resumed. The activity
 * registers with the application in onStart, unless it is finishing, and is removed in onDestroy.
 */
package com.talrania.android.utils.ui.activities.dialog;

import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.talrania.android.utils.ui.dialog.DefaultDialogManager;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogManager;

import java.lang.ref.WeakReference;

public abstract class HandlerActivity extends FragmentActivity implements ScreenBase {

	/**
	 * Milliseconds of the last onResume, or 0 while paused or destroyed; isInForeground is true
	 * only when it is positive.
	 */
	protected long resumeTime = 0;
	protected DialogManager dialogManager;
	protected WeakHandler handler;

	private void setHandler(WeakHandler handler) {
		this.handler = handler;
	}

	/**
	 * Receives each message delivered to the handler while the activity is still reachable.
	 */
	protected abstract void onHandleMessage(Message msg);

	@Override
	public void onDialogAdded(DialogBundle dialogId) {

	}

	@Override
	public void showToast(String message, int length, int errorLevel) {
		dialogManager.postToast(message, length, errorLevel);
	}

	@Override
	public void showDialog(DialogBundle bundle) {
		dialogManager.show(bundle);
	}

	@Override
	public void onDialogRemoved(DialogBundle dialogId) {
		// After a dialog is removed, the next pending dialog is shown if the activity is in the
		// foreground.
		refreshDialogs();
	}

	protected BaseApplication getApp() {
		return BaseApplication.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getApp().applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		// The handler and manager are created after super.onCreate; subclasses can use them only
		// after calling through to this method.
		dialogManager = new DefaultDialogManager(this);
		setHandler(new WeakHandler(this));
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle data) {
		return dialogManager.onCreateDialog(id, data);
	}

	@Override
	protected void onDestroy() {
		getApp().removeComponent(this);
		resumeTime = 0;
		dialogManager.detach();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		resumeTime = 0;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeTime = System.currentTimeMillis();
		// Dialogs are restored first, then a pending default dialog is shown; the foreground time
		// is already set, so refreshDialogs sees the activity as active.
		dialogManager.restoreAll();
		refreshDialogs();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A finishing activity is not registered with the application.
		if (!isFinishing()) {
			getApp().registerComponent(this);
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public DialogManager getDialogManager() {
		return dialogManager;
	}

	@Override
	public boolean isInForeground() {
		return getActiveSince() > 0;
	}

	@Override
	public long getActiveSince() {
		return resumeTime;
	}

	@Override
	public void refreshDialogs() {
		if (isInForeground()) {
			dialogManager.showDefaultIfPending();
		}
	}

	/**
	 * Holds only a weak reference, so a queued message does not keep a destroyed activity alive.
	 * If the activity has been collected, the message is dropped.
	 */
	protected static class WeakHandler extends Handler {

		private final WeakReference<HandlerActivity> activityRef;

		WeakHandler(HandlerActivity activity) {
			activityRef = new WeakReference<HandlerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HandlerActivity activity = activityRef.get();
			if (activity != null) {
				activity.onHandleMessage(msg);
			}
			super.handleMessage(msg);
		}
	}

}
