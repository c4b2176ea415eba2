/*
 * Collects a cloud service's name, server address and proxy and unsecure flags, checks them off
 * the main thread, and saves the service only when no check failed. buildDialog sets up the add or
 * edit form and replaces the stock button handlers after show(). A tap on the positive button, or
 * the keyboard's Done action, then starts a ValidateServiceTask instead of dismissing the dialog.
 * The task copies the field values in its constructor on the UI thread and runs the syntax and DNS
 * checks in doInBackground. In onPostExecute it either lists the errors inside the dialog, or
 * shows any warnings as a toast and saves through CloudServices.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;

public class AddCloudServiceDialog extends BaseDialog {

	/**
	 * Transient, so it is not kept with the dialog's saved state; reattach looks the fragment up
	 * again by hostId.
	 */
	private transient FragmentHost host;

	/**
	 * Null in add mode. When set, the form is prefilled, the server field is locked and the title
	 * and button switch to edit wording.
	 */
	private CloudServices.CloudService editedService;

	private final int hostId;

	public AddCloudServiceDialog(FragmentHost host) {
		this.host = host;
		this.hostId = host.getFragmentId();
	}

	public AddCloudServiceDialog(FragmentHost host, CloudServices.CloudService editedService) {
		this(host);
		this.editedService = editedService;
	}

	@SuppressLint("InflateParams")
	@Override
	protected Dialog buildDialog(Context context) {

		View dialog = LayoutInflater.from(context).inflate(ResourceIds.LayoutResources.dialog_add_cloud_service, null, false);

		final EditText et_name = (EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_name);
		final EditText et_url = (EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_server);

		final TextView tv_error = (TextView) dialog.findViewById(ResourceIds.ViewIdResources.tv_error);

		final CheckBox cb_proxy = (CheckBox) dialog.findViewById(ResourceIds.ViewIdResources.cb_allow_proxy_settings);

		final CheckBox cb_unsecure = (CheckBox) dialog.findViewById(ResourceIds.ViewIdResources.cb_enable_unsecure);

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new task is created on every tap because an AsyncTask can be executed only
				// once; the field values are read at tap time.
				new ValidateServiceTask(et_name, et_url, tv_error, cb_proxy, cb_unsecure).execute();
			}
		};

		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Message 2005 is posted to the host's handler only if none is already queued, so
				// repeated cancel taps do not stack up copies.
				if (!host.getHandler3().hasMessages(2005)) {
					host.getHandler3().sendEmptyMessage(2005);
				}

				onCancel(null);
			}
		};

		TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;
				// Only the Done action triggers validation; any other IME action returns false, so
				// the keyboard handles it as usual.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					listener.onClick(v);
					handled = true;
				}
				return handled;
			}
		};

		TextWatcher nameWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (StringUtils.containsAnyIgnoreCase(et_name.getText().toString(), new String[] {
						"I know I'm unsecure!" })) {

					ViewUtils.setVisibleOrGone(cb_unsecure, true);
					ViewUtils.setEnabledIfChanged(cb_unsecure, true);

					if (cb_unsecure != null) {
						cb_unsecure.setFocusable(true);
					}
				} else {
					ViewUtils.setVisibleOrGone(cb_unsecure, false);
					ViewUtils.setEnabledIfChanged(cb_unsecure, false);

					if (cb_unsecure != null) {
						cb_unsecure.setFocusable(false);
						cb_unsecure.setChecked(false);
					}
				}
			}
		};

		if (et_name != null) {
			et_name.addTextChangedListener(nameWatcher);
		}

		if (et_url != null) {
			et_url.setOnEditorActionListener(onEditorActionListener);
		}

		DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		int title = ResourceIds.StringResources.StrDialogAddCloudService;
		int okButton = ResourceIds.StringResources.StrAdd;

		// In edit mode the name field also gets Done and the validation listener, because the
		// disabled server field can no longer receive input; only the name and the flags remain
		// editable.
		if (editedService != null) {
			title = ResourceIds.StringResources.StrDialogEditCloudService;
			okButton = ResourceIds.StringResources.StrSave;

			et_name.setText(editedService.getName());
			et_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
			et_name.setOnEditorActionListener(onEditorActionListener);
			et_url.setText(editedService.getServer());
			et_url.setEnabled(false);
			cb_proxy.setChecked(editedService.isProxy());
			cb_unsecure.setChecked(editedService.isUnsecure());
		}

		// Both buttons get a no-op listener here so that the builder creates them; the real
		// handlers are set once the dialog is shown.
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setView(dialog)
				.setTitle(title)
				.setNegativeButton(ResourceIds.StringResources.StrCancel, emptyClickListener)
				.setPositiveButton(okButton, emptyClickListener).create();

		alertDialog.show();

		// getButton returns the buttons only after show(). A View listener set directly on a
		// button bypasses the automatic dismiss, so the dialog stays open when validation fails.
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener);

		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);

		return alertDialog;
	}

	@Override
	public void reattach(DialogManager loader) {
		super.reattach(loader);
		// After the activity is recreated, the host fragment is found again by the id saved at
		// construction.
		host = (FragmentHost) ((android.support.v4.app.FragmentActivity) loader.getActivity()).getSupportFragmentManager().findFragmentById(hostId);
	}

	@Override
	public boolean isRetainable() {
		return false;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	private class ValidateServiceTask extends AsyncTask<Void, Void, Void> {

		private final TextView tv_error;

		private final ArrayList<String> errors = new ArrayList<String>();

		private final ArrayList<String> warnings = new ArrayList<String>();

		/**
		 * The empty defaults keep validate working when a view or its text is missing; such a
		 * field then fails the "has no value" check.
		 */
		private String name = "";

		private String url = "";

		private boolean proxyAllowed = false;

		private boolean unsecureAllowed = false;

		/**
		 * Runs on the UI thread, so every view read happens here and the background step touches
		 * only these copies. Trimming means a field holding only spaces counts as empty.
		 */
		public ValidateServiceTask(EditText et_name, EditText et_url, TextView tv_error, CheckBox cb_proxy_settings, CheckBox cb_unsecure) {
			super();

			if (et_name != null) {
				Editable editable = et_name.getText();
				if (editable != null) {
					name = editable.toString().trim();
				}
			}

			if (et_url != null) {
				Editable editable = et_url.getText();
				if (editable != null) {
					url = editable.toString().trim();
				}
			}

			if (cb_proxy_settings != null) {
				proxyAllowed = cb_proxy_settings.isChecked();
			}

			if (cb_unsecure != null) {
				unsecureAllowed = cb_unsecure.isChecked();
			}

			this.tv_error = tv_error;
		}

		/**
		 * Rejects the public cloud service's address (the address typed) outright. Any other host must resolve through DNS; if it
		 * does not, a proxy turns the failure into a warning instead of an error.
		 */
		private void checkHost(String hostname, ArrayList<String> errors, ArrayList<String> warnings) {

			String publicCloudServiceUrl = getApp().getSession().getPublicCloudServiceUrl();

			// The comparison uses the whole typed url field, not the hostname argument. Text
			// exactly equal to the public service address is therefore rejected without any
			// network lookup.
			if (StringUtils.equalsNullSafe(url, publicCloudServiceUrl)) {

				errors.add(MessageFormat.format(
						getApp().getString(ResourceIds.StringResources.StrErrPublicCloudCanNotBeAddedAsCloudService),
						getApp().getSession().getPublicCloudServiceName()));

			} else {

				try {
					/*
					 * ! This must be called in a background thread, e.g.
					 * AsyncTask!
					 */
					InetAddress.getByName(hostname);
				} catch (UnknownHostException use) {

					String unknownHost = MessageFormat.format(
							getApp().getString(
									ResourceIds.StringResources.StrErrResourceNotFound),
							hostname);

					// With proxy allowed, the lookup failure becomes a warning rather than an
					// error, and showResult still saves the service.
					if (proxyAllowed) {

						String proxy = getApp().getString(
								ResourceIds.StringResources.StrSettingProxyAllowed);

						warnings.add(
								MessageFormat.format(
										getApp().getString(
												ResourceIds.StringResources.StrErrAddCloudServiceProxyAllowed),
										unknownHost,
										proxy));
					} else {

						errors.add(unknownHost);

						// When the session reports offline, a no-connection error is added after
						// the unknown-host error, so both are shown.
						Session session = getSession();

						if (session != null &&
								session.isOffline()) {
							errors.add(getApp().getString(
									ResourceIds.StringResources.StrErrNoInternetConnection));
						}
					}
				}
			}
		}

		protected Void validate(Void... params) {

			if (StringUtils.isNullOrEmpty(name)) {
				errors.add(getApp().getString(ResourceIds.StringResources.StrErrNameHasNoValue));
			}

			// The input can take three forms. Text containing a slash is expanded through the
			// login URL template and parsed. A bare IPv4 address or hostname is resolved directly.
			// Anything else is malformed.
			if (StringUtils.isNullOrEmpty(url)) {

				errors.add(getApp().getString(ResourceIds.StringResources.StrErrUrlHasNoValue));

			} else if (StringUtils.containsAnyIgnoreCase(url, new String[] {
					"/"
			})) {

				try {
					// The template comes from the service.cmis.login_url_scheme_protocol_host
					// property, with the typed text as its only argument. The result is
					// URL-decoded before new URL parses it.
					String address = UrlTemplate.formatUrl(
							getApp().getProperties().getString("service.cmis.login_url_scheme_protocol_host", (String) null), new Object[] { url });
					address = StringUtils.urlDecode(address);
					URL loginUrl = new URL(address);

					// Besides a valid host, the path must be longer than one character, so an
					// address whose path is just "/" is reported as malformed.
					if (FileUtils.isValidHostname(loginUrl.getHost()) &&
							loginUrl.getPath() != null &&
							loginUrl.getPath().length() > 1) {

						checkHost(loginUrl.getHost(), errors, warnings);
					} else {

						errors.add(getApp()
								.getString(
										ResourceIds.StringResources.StrErrMalformedUrl));
					}
				} catch (MalformedURLException mue) {

					errors.add(getApp()
							.getString(
									ResourceIds.StringResources.StrErrMalformedUrl));
				}
			} else if (FileUtils.isIpv4Address(url) || FileUtils.isValidHostname(url)) {

				checkHost(url, errors, warnings);
			} else {

				errors.add(getApp()
						.getString(
								ResourceIds.StringResources.StrErrMalformedUrl));
			}

			return null;
		}

		protected void showResult(Void result) {

			super.onPostExecute(result);

			boolean valid = true;

			// Errors take priority. If there are any, they are joined with CRLF into tv_error and
			// nothing is saved. Warnings appear only when there are no errors, and they do not
			// stop the save.
			if (errors.size() > 0) {

				tv_error.setText(StringUtils.join(errors, "\r\n"));

				ViewUtils.setVisibleOrGone(tv_error, true);

				valid = false;
			} else if (warnings.size() > 0) {
				getApp().showToast(StringUtils.join(warnings, "\r\n").toString(), 0, Toast.LENGTH_LONG);
			}

			if (valid) {

				EventLogger logger = getSettings().getNavigation();

				// The save sits between a telemetry start entry and an end entry under one log id.
				// The end entry and Telemetry.end are in finally, so they are written even if
				// saving or closing throws.
				long logId = Telemetry.logText(0L, getSettings().getCurrentUser());
				try {
					logger.logWithArgs(logId, 1005L, (byte) 0, (byte) 5, new Object[0]);
					CloudServices.saveService(getSession(), false, name, url, proxyAllowed, unsecureAllowed, logId);
					close();
				} finally {
					logger.log(logId, 1005L, (byte) 0, (byte) 6);
					Telemetry.end(logId);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return validate(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
	}
}
