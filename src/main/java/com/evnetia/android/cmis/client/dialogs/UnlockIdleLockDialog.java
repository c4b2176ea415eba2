/*
 * Covers the screen with a full-screen passcode prompt while the idle lock is on. A correct code
 * restarts the app's timer and closes the prompt. Each wrong code lowers a counter; when it
 * reaches zero, the app stops its services, disconnects, removes every listed cloud service,
 * clears cookies and closes the dialog through the session with true. When a cache-clearing job
 * finishes, the idle lock is turned off, the stored code is cleared and the dialog closes. Every
 * close also calls onAppResume.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.text.MessageFormat;
import java.util.List;

public class UnlockIdleLockDialog extends BaseDialog implements ClearCacheJob.ClearCacheListener {

	/**
	 * Reset to 5 whenever buildDialog runs, so a rebuilt dialog starts counting again.
	 */
	private int attemptsLeft;

	@Override
	public boolean isRetainable() {
		return false;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	@SuppressLint("InflateParams")
	protected Dialog buildDialog(Context context) {
		View content = LayoutInflater.from(context).inflate(ResourceIds.LayoutResources.dialog_unlock_idle_lock, null, false);

		final EditText et_code = (EditText) content.findViewById(ResourceIds.ViewIdResources.et_dialog_unlock_idle_lock_code);

		final TextView tv_error = (TextView) content.findViewById(ResourceIds.ViewIdResources.tv_dialog_unlock_idle_lock_error);

		final TextView tv_attempts = (TextView) content.findViewById(ResourceIds.ViewIdResources.tv_dialog_unlock_idle_lock_error_attempts);

		Button btn_ok = (Button) content.findViewById(ResourceIds.ViewIdResources.btn_dialog_unlock_idle_lock_ok);

		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppSettings appSettings = getApp().getSession();
				// Nothing happens if the lock has been turned off in the meantime or if the code
				// field is missing.
				if (!appSettings.isIdleLockEnabled() || et_code == null) {
					return;
				}

				Editable editable = et_code.getText();
				if (editable == null) {
					return;
				}

				String code = editable.toString().trim();
				if (appSettings.verifyIdleLockCode(code)) {
					getApp().startTimer();
					getApp().showToast(null, ResourceIds.StringResources.StrCodeAccepted, Toast.LENGTH_SHORT);
					close();
				} else {
					// For example, starting from 5, the first wrong code leaves 4 and shows the
					// retry message with 4. The fifth wrong code reaches 0 and takes the wipe path
					// instead.
					attemptsLeft--;
					if (attemptsLeft > 0) {
						et_code.setText("");
						tv_error.setText(getApp().getString(ResourceIds.StringResources.StrWrongPasscode));
						String msg = MessageFormat.format(getApp().getString(ResourceIds.StringResources.StrTryAgainAttemptsLeft), Integer.valueOf(attemptsLeft));
						tv_attempts.setText(msg);
						ViewUtils.setVisibleOrGone(tv_attempts, true);
						ViewUtils.setVisibleOrGone(tv_error, true);
						tv_error.requestFocus();
					} else {
						getApp().shutdownServices();
						getApp().setStatus(14);

						getSession().disconnect(true, true, false);

						// All removals share one telemetry log id between a start entry and an end
						// entry, and the end is written in finally even if a removal throws. A
						// null list skips the telemetry as well.
						List<CloudServices.CloudService> cloudServices = CloudServices.listServices();
						if (cloudServices != null) {
							EventLogger logger = getSettings().getCmisAdapter();

							long logId = Telemetry.logText(0L, getSettings().getCurrentUser());
							try {
								logger.logWithArgs(logId, 1004L, (byte) 50, (byte) 1, new Object[0]);

								for (CloudServices.CloudService cloudService : cloudServices) {
									RemoveCloudServiceDialog.handleRemoveCloudService(getSession(), getApp(), false, cloudService, logId);
								}
							} finally {
								logger.log(logId, 1004L, (byte) 50, (byte) 2);
								Telemetry.end(logId);
							}
						}

						if (getApp().getCookieManager() != null) {
							// Before Lollipop only the older removeAllCookie is available; newer
							// versions call removeAllCookies without a callback.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								getApp().getCookieManager().removeAllCookie();
							} else {
								getApp().getCookieManager().removeAllCookies(null);
							}
						}
						getSession().closeDialog(UnlockIdleLockDialog.this, true);
					}
				}
			}
		};

		// Failed attempts allowed before the app gets locked
		attemptsLeft = 5;

		Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

		// When the settings do not support screenshots, FLAG_SECURE keeps this passcode screen out
		// of screenshots and screen recordings.
		if (!getApp().getSession().isScreenshotSupported()) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		dialog.setContentView(content);

		if (et_code != null) {
			et_code.setOnEditorActionListener(new BackButtonEnterListener(btn_ok));
			// Enter on the code field is routed to the OK button, and the button's enabled state
			// follows the field's text through ButtonEnabler, given 4.
			et_code.addTextChangedListener(new ButtonEnabler(et_code, btn_ok, 4));
			ViewUtils.simulateTap(et_code);
		}

		// Both messages stay hidden until the first wrong code.
		ViewUtils.setVisibilitySafe(tv_error, View.GONE);

		ViewUtils.setVisibilitySafe(tv_attempts, View.GONE);

		if (btn_ok != null) {
			btn_ok.setOnClickListener(listener);
		}

		return dialog;
	}

	@Override
	public boolean setDrawerListener2(ClearCacheJob job) {
		return true;
	}

	@Override
	public void onFinished(ClearCacheJob job) {
		AppSettings settings = getApp().getSession();
		// Turns the lock off and clears the stored code before closing, so the prompt is not
		// raised again with the old code.
		settings.disableIdleLock();
		settings.clearIdleLockCode();
		close();
	}

	@Override
	public void close() {
		// The base close runs first, then onAppResume; this covers the correct-code path and
		// onFinished.
		super.close();
		getApp().onAppResume();
	}
}
