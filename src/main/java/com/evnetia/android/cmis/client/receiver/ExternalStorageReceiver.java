/*
 * Handles storage media broadcasts, but only while the app singleton exists. A mount passes the
 * intent's "read-only" extra (false when absent) to setProgressVisible. Any of seven detach
 * actions resets the UI. Other actions do nothing.
 */
package com.evnetia.android.cmis.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnetia.android.cmis.client.CmisClientApp;

/**
 * Reacts to external storage media being mounted or becoming unavailable.
 */
public class ExternalStorageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String currentAction = intent.getAction();
		CmisClientApp cmisClientApp = CmisClientApp.getInstance();

		// With no app instance there is no UI to update, so the broadcast is ignored.
		if (cmisClientApp != null) {
			if (currentAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// Attached
				cmisClientApp.setProgressVisible(intent.getBooleanExtra("read-only", false));
				// The returns end handling after the first matching branch; no later step depends
				// on them.
				return;
			} else if (currentAction.equals(Intent.ACTION_MEDIA_UNMOUNTED) || currentAction.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
					|| currentAction.equals(Intent.ACTION_MEDIA_EJECT) || currentAction.equals(Intent.ACTION_MEDIA_NOFS)
					|| currentAction.equals(Intent.ACTION_MEDIA_REMOVED) || currentAction.equals(Intent.ACTION_MEDIA_SHARED)
					|| currentAction.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
				// Detached
				cmisClientApp.resetUi();
				return;
			}
		}
	}
}
