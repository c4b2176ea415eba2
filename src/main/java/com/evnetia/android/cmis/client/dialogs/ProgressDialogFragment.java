/*
 * Shows a spinner or bar progress dialog built from stored style and maximum values. As a
 * JobListener it ignores every job callback except onFailed, which closes it, and setProgress
 * forwards to the dialog that buildDialog built.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;

public class ProgressDialogFragment extends BaseDialog implements JobListener {
	/**
	 * transient, so it is excluded from serialization; buildDialog builds it again.
	 */
	private transient ProgressDialog progressDialog = null;
	private int progressStyle = ProgressDialog.STYLE_SPINNER;
	/**
	 * -1 means no maximum is set, so the dialog keeps its own default; buildDialog calls setMax
	 * only for values of 0 or more.
	 */
	private int maxProgress = -1;

	/**
	 * Has no effect until buildDialog has built the dialog.
	 */
	public void setProgress(int progress) {
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
	}

	@Override
	protected Dialog buildDialog(Context context) {
		// Each build replaces the previous progressDialog, so later setProgress calls reach only
		// the newest dialog.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(progressStyle);
		if (maxProgress >= 0) {
			progressDialog.setMax(maxProgress);
		}
		progressDialog.setMessage(context.getString(ResourceIds.StringResources.StrWaitWhileLoading));
		return progressDialog;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public boolean isRetainable() {
		return false;
	}

	/**
	 * Adds nothing to the base cancel handling.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onStarted(Session session, boolean refreshAll) {
	}

	@Override
	public void onCancelled(Session session, boolean refreshAll) {
	}

	@Override
	public void onOpened(Session session, CmisStorage storage) {
	}

	@Override
	public void onOpenedDelayed(Session session, CmisStorage storage, long duration) {
	}

	@Override
	public void onSaved(Session session, CmisStorage storage, String errorMsg, long duration) {
	}

	@Override
	public void onClosed(Session session, CmisStorage storage, boolean flag, boolean pinActionPerformed, long actionId) {
	}

	@Override
	public void onMailed(Session session, CloudServices.CloudService cloudService, long actionId) {
	}

	@Override
	public void onSent(Session session, CloudServices.CloudService cloudService, long actionId) {
	}

	@Override
	public void onFailed(Session session, CmisStorage storage) {
		// A failed job closes the dialog; the other callbacks leave it open until onFailed or
		// another call to close.
		close();
	}
}
