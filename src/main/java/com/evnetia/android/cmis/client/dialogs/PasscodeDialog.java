/*
 * Sets up or removes an idle-lock passcode in one dialog, choosing the mode by whether the app
 * settings already have the lock enabled. With no lock, the OK button runs two steps: the first
 * stores the trimmed code and switches to confirming, and the second compares a re-entry and, on a
 * match, enables the lock and starts the timer. With a lock, each press verifies the entry;
 * success disables and clears the lock, while five failures lock the session, remove every listed
 * cloud service inside a telemetry event and clear cookies. The passcode, confirming and
 * attemptsLeft fields carry the state from one press to the next.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.helper.ViewUtils;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.text.MessageFormat;
import java.util.List;

public class PasscodeDialog extends BaseDialog implements ClearCacheJob.ClearCacheListener {
	/**
	 * Holds the trimmed first entry while confirming; in removal mode it holds the last entry
	 * checked.
	 */
	private String passcode;
	private boolean confirming;
	/**
	 * Counts down on each failed removal check; buildDialog sets it to 5.
	 */
	private int attemptsLeft;

	@Override
	public boolean setDrawerListener2(ClearCacheJob task) {
		return true;
	}

	@Override
	@SuppressLint("InflateParams")
	protected Dialog buildDialog(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(LayoutResources.dialog_set_idle_lock, null, false);

		final EditText etCode = (EditText) layout.findViewById(ViewIdResources.et_dialog_set_idle_lock_code);
		final TextView tvError = (TextView) layout.findViewById(ViewIdResources.tv_dialog_set_idle_lock_error);
		final TextView tvErrorAttempts = (TextView) layout.findViewById(ViewIdResources.tv_dialog_set_idle_lock_error_attempts);
		// Read once and used only for the title; the OK listener checks isIdleLockEnabled again on
		// each press.
		final boolean existingLock = getApp().getSession().isIdleLockEnabled();

		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Button btnOk = (Button) view;
				AppSettings config = getApp().getSession();
				if (config.isIdleLockEnabled()) {
					if (etCode != null) {
						CharSequence passcode = etCode.getText();
						if (passcode != null) {
							PasscodeDialog.this.passcode = passcode.toString().trim();
							// On success the lock is disabled before its code is cleared, then the
							// app's services are shut down and its notification is cancelled
							// before the dialog closes.
							if (config.verifyIdleLockCode(PasscodeDialog.this.passcode)) {
								config.disableIdleLock();
								config.clearIdleLockCode();
								getApp().showToast(null, ResourceIds.StringResources.StrDeactivatedPasscode, Toast.LENGTH_SHORT);
								getApp().shutdownServices();
								getApp().getNotifier().cancelNotification(14);
								close();
							} else {
								// Example: from 5, the first wrong entry leaves 4, which the
								// attempts text shows; the fifth leaves 0 and takes the lockout
								// path below.
								PasscodeDialog.this.attemptsLeft--;
								if (PasscodeDialog.this.attemptsLeft <= 0) {
									// too many wrong attempts: lock the session and remove all cloud services
									getApp().shutdownServices();
									getApp().getNotifier().cancelNotification(14);
									getSession().setLockState(true, true, false);
									List<CloudServices.CloudService> cloudServices = CloudServices.listServices();
									if (cloudServices != null) {
										EventLogger cmisAdapter = getSettings().getCmisAdapter();
										long logEvent = Telemetry.logText(0L, getSettings().getCurrentUser());
										// The finally block logs the closing record and ends the
										// event opened by logText even if removing a service
										// throws.
										try {
											cmisAdapter.logWithArgs(logEvent, 1004L, (byte) 50, (byte) 1, new Object[0]);
											for (CloudServices.CloudService service : cloudServices) {
												// Every service is removed under the same event id,
												// so all removals belong to one logged operation.
												RemoveCloudServiceDialog.handleRemoveCloudService(getSession(), getApp(), false, service, logEvent);
											}
										} finally {
											cmisAdapter.log(logEvent, 1004L, (byte) 50, (byte) 2);
											Telemetry.end(logEvent);
										}
									}
									if (getApp().getCookieManager() != null) {
										// The API-level check picks removeAllCookie below Lollipop
										// and removeAllCookies(null) from Lollipop on.
										if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
											getApp().getCookieManager().removeAllCookie();
										} else {
											getApp().getCookieManager().removeAllCookies(null);
										}
									}
									getSession().onDialogDone(PasscodeDialog.this, true);
								} else {
									// The field is cleared and the remaining count is shown
									// through MessageFormat, so the dialog stays open for another
									// try.
									etCode.setText("");
									tvError.setText(getApp().getString(StringResources.StrWrongPasscode));
									tvErrorAttempts.setText(MessageFormat.format(getApp().getString(StringResources.StrTryAgainAttemptsLeft), attemptsLeft));
									ViewUtils.setVisibleOrGone(tvError, true);
									ViewUtils.setVisibleOrGone(tvErrorAttempts, true);
									tvError.requestFocus();
								}
							}
						}
					}
				} else {
					if (confirming) {
						if (etCode != null) {
							CharSequence pin = etCode.getText();
							if (pin != null) {
								// compareTo returning 0 means the two trimmed entries are exactly
								// equal.
								if (PasscodeDialog.this.passcode.compareTo(pin.toString().trim()) == 0) {
									config.setIdleLockEnabled(true);
									config.setIdleLockCode(PasscodeDialog.this.passcode);
									getApp().showToast(null, ResourceIds.StringResources.StrActivatedPasscode, Toast.LENGTH_SHORT);
									getApp().startTimer();
									close();
								} else {
									// On a mismatch confirming stays true and the stored first
									// entry is kept, so the next press compares against it again.
									etCode.setText("");
									tvError.setText(getApp().getString(StringResources.StrErrPasscodeDidNotMatchTryAgain));
									ViewUtils.setVisibleOrGone(tvError, true);
									tvError.requestFocus();
								}
							}
						}
					} else if (etCode != null) {
						// first entry: remember the code and ask for it again
						CharSequence pin = etCode.getText();
						if (pin != null) {
							PasscodeDialog.this.passcode = pin.toString().trim();
						}
						// A null text leaves passcode at its empty start value, yet the step still
						// moves to confirming.
						etCode.setText("");
						etCode.setHint(StringResources.StrReEnterPasscode);
						btnOk.setText(StringResources.StrOK);
						confirming = true;
					}
				}
			}
		};

		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		};
		
		// Placeholder listeners make the builder create both buttons. The View listeners attached
		// after show() replace the default handling, which would dismiss the dialog on every
		// press, so a wrong entry can keep it open.
		DialogInterface.OnClickListener doNothingClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		// Reset on every build, so each built dialog starts at the first step with five attempts.
		passcode = "";
		confirming = false;
		attemptsLeft = 5;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(existingLock ? StringResources.StrDeactivatePasscode : StringResources.StrActivatePasscode);
		builder.setNegativeButton(StringResources.StrCancel, doNothingClickListener);
		builder.setPositiveButton(StringResources.StrNext, doNothingClickListener);

		AlertDialog dialog = builder.create();
		// show() must come first, because getButton returns null until the dialog has been shown.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener);

		// The positive button starts disabled, and a ButtonEnabler, given the field, the button
		// and the value 4, watches the text from here on.
		ViewUtils.setEnabledIfChanged(dialog.getButton(DialogInterface.BUTTON_POSITIVE), false);
		if (etCode != null) {
			Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Enter or the done action on the field clicks the OK button through
			// BackButtonEnterListener, but only while that button is enabled.
			etCode.setOnEditorActionListener(new BackButtonEnterListener(btnOk));
			etCode.addTextChangedListener(new ButtonEnabler(etCode, btnOk, 4));
			ViewUtils.simulateTap(etCode);
		}

		ViewUtils.setVisibilitySafe(tvError, View.GONE);
		ViewUtils.setVisibilitySafe(tvErrorAttempts, View.GONE);

		return dialog;
	}

	/**
	 * When a cache-clearing job finishes, the lock is disabled and its code cleared, then the
	 * dialog closes.
	 */
	@Override
	public void onFinished(ClearCacheJob task) {
		AppSettings config = getApp().getSession();
		config.disableIdleLock();
		config.clearIdleLockCode();
		close();
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public boolean isRetainable() {
		return false;
	}
}
