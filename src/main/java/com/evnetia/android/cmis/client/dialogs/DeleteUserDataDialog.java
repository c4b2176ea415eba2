/*
 * Asks whether data left by a previously logged-in user should be removed, offering Logout and
 * Continue. Logout ends the session and posts message 1005 to the login fragment's handler;
 * Continue closes the dialog through the session. As a ClearCacheListener, it is told when a
 * cache-clearing job finishes. It then forgets the last user and the device binding, and either
 * reloads the account or logs in again, depending on the flag given at construction.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.fragments.AbstractLoginFragment;

public class DeleteUserDataDialog extends BaseDialog implements ClearCacheJob.ClearCacheListener {

	/**
	 * Transient, and looked up again by accountId in reattach.
	 */
	private transient AbstractLoginFragment account;

	/**
	 * Chooses the path in onFinished: true reloads the account, false calls login(true).
	 */
	private boolean deleteUserData = false;

	private final int accountId;

	public DeleteUserDataDialog(AbstractLoginFragment account) {
		this.account = account;
		this.accountId = account.getFragmentId();
		this.deleteUserData = false;
	}

	public DeleteUserDataDialog(AbstractLoginFragment account, boolean deleteUserData) {
		this(account);

		this.deleteUserData = deleteUserData;
	}

	@Override
	public boolean isRetainable() {
		return false;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public boolean setDrawerListener2(ClearCacheJob job) {
		// Returns true for every job without examining it.
		return true;
	}

	@Override
	protected Dialog buildDialog(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(ResourceIds.StringResources.StrDeleteDataFromPreviousLoggedInUser);

		builder.setNegativeButton(ResourceIds.StringResources.StrLogout, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getSession().logout();
				account.getHandler3().sendEmptyMessage(1005);
			}
		});

		builder.setPositiveButton(ResourceIds.StringResources.StrContinue, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				getSession().closeDialog(DeleteUserDataDialog.this, false);
			}
		});

		return builder.create();
	}

	@Override
	public void reattach(DialogManager dialogManager) {
		super.reattach(dialogManager);
		account = (AbstractLoginFragment) ((android.support.v4.app.FragmentActivity) dialogManager.getActivity()).getSupportFragmentManager().findFragmentById(accountId);
	}

	@Override
	public void onFinished(ClearCacheJob job) {

		AppSettings appSettings = getApp().getSession();

		// The last user and the device binding are cleared on both paths, before the reload or the
		// login.
		if (appSettings != null) {
			appSettings.setLastUser(null);
			appSettings.clearDeviceBinding();
		}

		if (deleteUserData) {

			EventLogger logger = getSettings().getCmisAdapter();

			long logId = Telemetry.logText(0L, getSettings().getCurrentUser());
			try {
				logger.logWithArgs(logId, 1004L, (byte) 50, (byte) 1, new Object[0]);
				account.reloadIfCalledFromTask(logId);
			} catch (Exception t) {
				return;
			} finally {
				logger.log(logId, 1004L, (byte) 50, (byte) 2);
				Telemetry.end(logId);
			}
		} else {
			account.login(true);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// The account's notified flag is reset before the base dismissal handling runs.
		account.setNotified(false);

		super.onDismiss(dialog);
	}
}
