/*
 * Shows a spinner while all items are unlocked. As a CmisEventListener it closes with a toast on
 * the first successful event whose loading source is unlockAll and ignores other events, and
 * cancelling queues a refresh of the session's storage before the base handling.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;

/**
 * Progress dialog that closes once the "unlock all" event has finished successfully.
 */
public class UnlockAllDialog extends BaseDialog implements CmisEventListener {
	@Override
	protected Dialog buildDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(context.getString(StringResources.StrSettingsUnlockAllSummary));
		return progressDialog;
	}

	@Override
	public boolean isRetainable() {
		return false;
	}

	@Override
	public void onEvent(CmisEvent e) {
		// Failed events, even for unlockAll, leave the dialog open.
		if (e.isSuccessfulFlag()) {
			switch (e.getLoadingSource()) {
			case unlockAll:
				getManager().postToast(null, StringResources.StrUnlockAllFinished, Toast.LENGTH_SHORT);
				close();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Matches any UnlockAllDialog, whatever its state.
	 */
	public static class UnlockAllKey {
		@Override
		public boolean equals(Object obj) {
			return obj instanceof UnlockAllDialog;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		getSession().getStorage().queueRefresh();
		super.onCancel(dialog);
	}
}
