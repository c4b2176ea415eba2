/*
 * Provides an administration screen where the login and version-check URLs, an idle timeout, a MAC
 * replacement value and the logger and trust flags are edited. The fields can be filled from one
 * of five environment presets and saved into the app's session settings. Values flow from the
 * session, the arguments or a saved bundle into the views through restoreState2. They flow back
 * out through saveSettings, which validates them, packs them with the session's proxy settings
 * into an AdministrationSettings value, applies it to the app and forwards it to the main
 * activity. A background task fetches a fixed test URL with one of three HTTP clients in rotation
 * and shows the outcome in a dialog.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import okhttp3.Response;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.http.TrustAllSocketFactory;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.ContentStatusList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class AdministrationFragment extends BaseFragment {
	protected static final Log2 LOG = Log2.getLogger(AdministrationFragment.class);

	// Each connection test uses the next of the three HTTP client implementations
	private static int connectionIndex = 0;

	/**
	 * Kept only so onDestroyView can take the window token from it to hide the soft keyboard.
	 */
	private ViewGroup container;
	private InputMethodManager inputMethodManager;

	private Button btnSavePermanent;
	private EditText loginUrlEdit;
	private EditText checkVersionUrlEdit;
	private EditText idleTimeoutEdit;
	private EditText macAddressEdit;

	private Button btnProductive;
	private Button btnClone;
	private Button btnCloudSprintSingle;
	private Button btnCloudSprintGeo;
	private Button btnCloudTrunk;

	private Button btnEnableLogFile;
	private Button btnTrustServer;
	private Button btnHowsMySsl;

	/**
	 * These two flags hold the pending choices shown on the toggle buttons. They reach AppSettings
	 * only when saveSettings runs, so toggling without saving changes nothing.
	 */
	private boolean loggerEnabled;
	private boolean trustServer;

	/**
	 * Label of the last preset button pressed. saveSettings uses it as the public cloud service
	 * name. It stays null until a preset is pressed, and then the session's current name is kept.
	 */
	private String selectedButtonText = null;

	/**
	 * Set to this fragment in onCreateView so isCancelable can hand it to the main activity for
	 * removal.
	 */
	private android.support.v4.app.Fragment fragment;

	/**
	 * Immutable snapshot of every administration value, including the proxy settings. It is
	 * parcelable so it can be passed to the main activity, and equals and hashCode cover all
	 * thirteen fields.
	 */
	public static class AdministrationSettings implements Parcelable {
		private final String publicCloudServiceName;
		private final String publicCloudServiceUrl;
		private final String loginUrl;
		private final String checkVersionUrl;
		private final int idleTimeout;
		private final String macReplacement;
		private final boolean loggerEnabled;
		private final boolean trustServer;
		private final boolean proxyEnabled;
		private final String proxyHost;
		private final int proxyPort;
		private final String proxyUser;
		private final String proxyPass;
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them. Booleans travel as
		 * single bytes, where any non-zero value is true, so adding or reordering a field must
		 * change both methods together.
		 */
		protected AdministrationSettings(Parcel in) {
			publicCloudServiceName = in.readString();
			publicCloudServiceUrl = in.readString();
			loginUrl = in.readString();
			checkVersionUrl = in.readString();
			idleTimeout = in.readInt();
			macReplacement = in.readString();
			loggerEnabled = in.readByte() != 0;
			trustServer = in.readByte() != 0;
			proxyEnabled = in.readByte() != 0;
			proxyHost = in.readString();
			proxyPort = in.readInt();
			proxyUser = in.readString();
			proxyPass = in.readString();
		}

		public AdministrationSettings(String publicCloudServiceName, String publicCloudServiceUrl, String loginUrl, String checkVersionUrl, int idleTimeout, String macReplacement, boolean loggerEnabled, boolean trustServer, boolean proxyEnabled, String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
			this.publicCloudServiceName = publicCloudServiceName;
			this.publicCloudServiceUrl = publicCloudServiceUrl;
			this.loginUrl = loginUrl;
			this.checkVersionUrl = checkVersionUrl;
			this.idleTimeout = idleTimeout;
			this.macReplacement = macReplacement;
			this.loggerEnabled = loggerEnabled;
			this.trustServer = trustServer;
			this.proxyEnabled = proxyEnabled;
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			this.proxyUser = proxyUser;
			this.proxyPass = proxyPass;
		}
		
		/**
		 * Returns null when the app or its session is null. Otherwise it reads all values while
		 * holding the session lock, so no other thread can change them halfway through the read.
		 */
		public static AdministrationSettings fromClient(CmisClientApp clientApp) {
			AppSettings appSettings = clientApp == null ? null : clientApp.getSession();
			if (appSettings != null) {
				appSettings.lock();
				try {
					String key = appSettings.getPrefix();
					try {
						// The prefix is switched to the public cloud service URL before the
						// getters run, so they read the values stored under that key. The finally
						// block restores the caller's prefix even if a getter throws.
						appSettings.setPrefix(appSettings.getPublicCloudServiceUrl());

						String publicCloudServiceName = appSettings.getPublicCloudServiceName();
						String publicCloudServiceUrl = appSettings.getPublicCloudServiceUrl();
						String loginUrl = appSettings.getLoginUrl();
						String checkVersionUrl = appSettings.getCheckVersionUrl();
						int idleTimeout = appSettings.getIdleTimeout();
						String macReplacement = appSettings.getMacAddressOrReplacement(clientApp, true);
						boolean loggerEnabled = appSettings.isLoggerEnabled();
						boolean trustServer = appSettings.isTrustServer();
						boolean proxyEnabled = appSettings.isProxyEnabled();
						String proxyHost = appSettings.getProxyUrl();
						int proxyPort = appSettings.getProxyPort();
						String proxyUser = appSettings.getProxyUser();
						String proxyPass = appSettings.getProxyPassword(clientApp);
						
						return new AdministrationSettings(publicCloudServiceName, publicCloudServiceUrl, loginUrl, checkVersionUrl, idleTimeout, macReplacement, loggerEnabled, trustServer, proxyEnabled, proxyHost, proxyPort, proxyUser, proxyPass);
					} finally {
						appSettings.setPrefix(key);
					}
				} finally {
					appSettings.unlock();
				}
			}
			return null;
		}
		
		/**
		 * Does nothing when the login URL is null or empty or the app is null. Otherwise it writes
		 * every field into the session under its lock and prefix, and it resets state tied to the
		 * previous login.
		 */
		public void applyTo(CmisClientApp clientApp, long telemetryId) {
			if (StringUtils.isNullOrEmpty(loginUrl) == false && clientApp != null) {
				final AppSettings appSettings = clientApp == null ? null : clientApp.getSession();
				if (appSettings != null) {
					appSettings.lock();
					try {
						String key = appSettings.getPrefix();
						try {
							// Switching the prefix first means every setter below, and the old
							// login URL read for the cache check, apply to the entry of the new
							// public cloud service.
							appSettings.setPrefix(publicCloudServiceUrl);
							appSettings.setPublicCloudServiceName(publicCloudServiceName);
							// A null URL keeps the stored one. A negative idle timeout is likewise
							// skipped, so -1 acts as "leave unchanged".
							if (publicCloudServiceUrl != null) {
								appSettings.setPublicCloudServiceUrl(publicCloudServiceUrl);
							}
							
							String oldloginUrl = appSettings.getLoginUrl();
							appSettings.setLoginUrl(loginUrl);
							appSettings.setCheckVersionUrl(checkVersionUrl);
							if (idleTimeout >= 0) {
								appSettings.setIdleTimeout(idleTimeout);
							}
							appSettings.setMacReplacement(macReplacement, true, clientApp);
							// The cloud service name, the status list entries and the login
							// credentials are cleared, so the user has to sign in again against
							// the new endpoints.
							appSettings.setCloudServiceName(null);

							final Session session = clientApp == null ? null : clientApp.getConfig();
							ContentStatusList statusList = session == null ? null : session.getStatusList();
							if (statusList != null) {
								statusList.setEntries(null);
							}

							appSettings.clearLoginCredentials();

							appSettings.setLoggerEnabled(loggerEnabled);
							// Logging is reconfigured immediately rather than waiting for a
							// restart.
							clientApp.setupLogging(loggerEnabled);

							appSettings.setTrustServer(trustServer);
							
							appSettings.setProxyEnabled(proxyEnabled);
							appSettings.setProxyUrl(proxyHost);
							appSettings.setProxyPort(proxyPort);
							appSettings.setProxyUser(proxyUser);
							appSettings.setProxyPassword(proxyPass, clientApp);

							// If the login URL changed, clear the cache
							if (StringUtils.equalsNullSafe(oldloginUrl, appSettings.getLoginUrl()) == false) {
								if (session != null) {
									// The cache is cleared only when the login URL actually
									// changed, compared null-safely. The listener's first callback
									// always returns true.
									session.startClearCache(new ClearCacheJob.ClearCacheListener() {
										@Override
										public boolean setDrawerListener2(ClearCacheJob job) {
											return true;
										}
										
										@Override
										public void onFinished(ClearCacheJob job) {
											// Once the cache is gone, the stored storage id no
											// longer points anywhere, so it is dropped and the
											// preferences are persisted.
											appSettings.setLastStorageId(null);
											appSettings.writePreferences2();
										}
										
									},true);	
								}
							}

						} finally {
							appSettings.setPrefix(key);
						}
					} finally {
						appSettings.unlock();
					}
				}
			}
		}

		/**
		 * Standard Parcelable factory that delegates to the parcel constructor.
		 */
		public static final Creator<AdministrationSettings> CREATOR = new Creator<AdministrationSettings>() {
			@Override
			public AdministrationSettings createFromParcel(Parcel in) {
				return new AdministrationSettings(in);
			}

			@Override
			public AdministrationSettings[] newArray(int size) {
				return new AdministrationSettings[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (obj instanceof AdministrationSettings) {
				AdministrationSettings that = (AdministrationSettings) obj;
				if (!Objects.equal(this.publicCloudServiceName, that.publicCloudServiceName)) {
					return false;
				}
				if (!Objects.equal(this.publicCloudServiceUrl, that.publicCloudServiceUrl)) {
					return false;
				}
				if (!Objects.equal(this.loginUrl, that.loginUrl)) {
					return false;
				}
				if (!Objects.equal(this.checkVersionUrl, that.checkVersionUrl)) {
					return false;
				}
				if (!Objects.equal(this.idleTimeout, that.idleTimeout)) {
					return false;
				}
				if (!Objects.equal(this.macReplacement, that.macReplacement)) {
					return false;
				}
				if (!Objects.equal(this.loggerEnabled, that.loggerEnabled)) {
					return false;
				}
				if (!Objects.equal(this.trustServer, that.trustServer)) {
					return false;
				}
				if (!Objects.equal(this.proxyEnabled, that.proxyEnabled)) {
					return false;
				}
				if (!Objects.equal(this.proxyHost, that.proxyHost)) {
					return false;
				}
				if (!Objects.equal(this.proxyPort, that.proxyPort)) {
					return false;
				}
				if (!Objects.equal(this.proxyUser, that.proxyUser)) {
					return false;
				}
				if (!Objects.equal(this.proxyPass, that.proxyPass)) {
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the same thirteen fields that equals compares, which keeps the equals and
			// hashCode contract.
			return Objects.hashCode(publicCloudServiceName, publicCloudServiceUrl, loginUrl, checkVersionUrl, idleTimeout, macReplacement, loggerEnabled, trustServer,proxyEnabled,proxyHost,proxyPort,proxyUser,proxyPass);
		}
		
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
				.add("publicCloudServiceName", publicCloudServiceName)
				.add("publicCloudServiceUrl", publicCloudServiceUrl)
				.add("loginUrl", loginUrl)
				.add("checkVersionUrl", checkVersionUrl)
				.add("idleTimeout", idleTimeout)
				.add("macReplacement", macReplacement)
				.add("loggerEnabled", loggerEnabled)
				.add("trustServer", trustServer)
				.add("proxyEnabled", proxyEnabled)
				.add("proxyHost", proxyHost)
				.add("proxyPort", proxyPort)
				.add("proxyUser", proxyUser)
				.add("proxyPass", proxyPass)
				.toString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(publicCloudServiceName);
			dest.writeString(publicCloudServiceUrl);
			dest.writeString(loginUrl);
			dest.writeString(checkVersionUrl);
			dest.writeInt(idleTimeout);
			dest.writeString(macReplacement);
			dest.writeByte((byte) (loggerEnabled ? 1 : 0));
			dest.writeByte((byte) (trustServer ? 1 : 0));
			dest.writeByte((byte) (proxyEnabled ? 1 : 0));
			dest.writeString(proxyHost);
			dest.writeInt(proxyPort);
			dest.writeString(proxyUser);
			dest.writeString(proxyPass);
		}
	}

	/**
	 * Builds a bundle using the same keys that restoreState2 reads, so it can serve as arguments
	 * or be used to refresh the fields. The MAC address is left out, so restoreState2 falls back
	 * to getMacAddress for it.
	 */
	public static Bundle toBundle(AppSettings appSettings) {
		final Bundle bundle = new Bundle();
		if (appSettings != null) {
			appSettings.lock();
			try {
				String key = appSettings.getPrefix();
				try {
					appSettings.setPrefix(appSettings.getPublicCloudServiceUrl());
					bundle.putString("AdministrationFragmentLoginURL", appSettings.getLoginUrl());
					bundle.putString("AdministrationFragmentCheckVersionURL", appSettings.getCheckVersionUrl());
					// Stored as a string because setTextFromBundle reads every key with getString.
					// For example, a timeout of 300 becomes "300".
					bundle.putString("AdministrationFragmentIdleTimeout", "" + appSettings.getIdleTimeout());
					bundle.putBoolean("AdministrationFragmentIsLoggerEnabled", appSettings.isLoggerEnabled());
					bundle.putBoolean("AdministrationFragmentTrustServer", appSettings.isTrustServer());
				} finally {
					appSettings.setPrefix(key);
				}
			} finally {
				appSettings.unlock();
			}
		}
		return bundle;
	}

	/**
	 * Uses the bundle value only if the key exists and its string is non-empty. A null bundle, a
	 * missing key or an empty saved field all yield dftValue. A null EditText is skipped.
	 */
	private void setTextFromBundle(EditText edit, Bundle bundle, String key, String dftValue) {
		if (edit != null) {
			if (bundle != null && bundle.containsKey(key) && StringUtils.isNullOrEmpty(bundle.getString(key)) == false) {
				edit.setText(bundle.getString(key));
			} else {
				edit.setText(dftValue);
			}
		}
	}

	/**
	 * Passes a null bundle on purpose, so every field takes the preset's default value.
	 */
	private void fillFields(String evnetiaDomain, String loginHost) {
		setTextFromBundle(loginUrlEdit, null, null, getLoginUrl(loginHost));
		setTextFromBundle(checkVersionUrlEdit, null, null, getCheckVersionUrl(evnetiaDomain));
		setTextFromBundle(idleTimeoutEdit, null, null, getIdleTimeout(evnetiaDomain));
		setTextFromBundle(macAddressEdit, null, null, getMacAddress());
	}

	/**
	 * The productive preset turns both the logger and trust-every-server off, and every other
	 * preset turns both on. The button's label is kept as the service name for the next save.
	 */
	private void applyEnvironment(String evnetiaDomain, String loginHost, View button, boolean currentlyProductive) {
		fillFields(evnetiaDomain, loginHost);
		rememberButtonText(button);
		
		this.trustServer = currentlyProductive == false;
		updateTrustButton();
		
		this.loggerEnabled = currentlyProductive == false;
		updateLoggerButton();
	}

	/**
	 * Returns true only if validation and applying both succeed. Any exception is logged and turns
	 * into false, so the caller sends its follow-up message only on success.
	 */
	private boolean saveSettings(long telemetryId) {
		try {
			StatusWebViewClient.releaseCachedCertClient();

			String publicCloudServiceName = selectedButtonText;
			final String loginUrlText = loginUrlEdit.getText().toString();
			Exception caught = null;
			String publicCloudServiceUrl = null;
			try {
				// The host part of the login URL becomes the public cloud service URL, which
				// applyTo uses as the settings prefix.
				publicCloudServiceUrl = new URL(loginUrlText).getHost();
			} catch (MalformedURLException e) {
				caught = e;
				// The URL fields and the idle timeout are all validated before anything is thrown.
				// Each bad field gets its own error mark, and only the last exception caught is
				// rethrown after the proxy values are read.
				loginUrlEdit.setError("Does not contain valid url");
			}

			final String checkVersionUrl = checkVersionUrlEdit.getText().toString();
			try {
				new URL(checkVersionUrl);
			} catch (MalformedURLException e) {
				caught = e;
				checkVersionUrlEdit.setError("Does not contain valid url");
			}

			// This default is never saved, because a parse failure makes caught non-null and the
			// method aborts.
			int idleTimeout = 5 * 60;
			try {
				idleTimeout = Integer.parseInt(idleTimeoutEdit.getText().toString());
			} catch (NumberFormatException e) {
				caught = e;
				idleTimeoutEdit.setError("Does not contain valid value");
			}
			
			final String macReplacement = macAddressEdit.getText().toString();
			final boolean loggerEnabled = this.loggerEnabled;
			final boolean trustServer = this.trustServer;
			
			// The proxy settings cannot be edited on this screen, so they are copied from the
			// current session and applyTo writes them back unchanged. If the session is null,
			// proxy disabled with port -1 would be written.
			boolean proxyEnabled = false;
			String proxyHost = null;
			int proxyPort = -1;
			String proxyUser = null;
			String proxyPass = null;
			
			String serviceUrl = null;
			
			final AppSettings clientAppSettings = getClientApp().getSession();
			if (clientAppSettings != null) {
				proxyEnabled = clientAppSettings.isProxyEnabled();
				proxyHost = clientAppSettings.getProxyUrl();
				proxyPort = clientAppSettings.getProxyPort();
				proxyUser = clientAppSettings.getProxyUser();
				proxyPass = clientAppSettings.getProxyPassword(getClientApp());

				serviceUrl = clientAppSettings.getCloudServiceUrl();
				if (StringUtils.isNullOrEmpty(publicCloudServiceName)) {
					publicCloudServiceName = clientAppSettings.getPublicCloudServiceName();
				}
			}

			if (caught != null) {
				throw caught;
			}

			final AdministrationSettings administrationSettings = new AdministrationSettings(publicCloudServiceName, publicCloudServiceUrl, loginUrlText, checkVersionUrl, idleTimeout, macReplacement, loggerEnabled, trustServer,proxyEnabled,proxyHost,proxyPort,proxyUser,proxyPass);
			
			// Evaluated before applyTo, so it compares the session's cloud service URL as it was
			// before this save with the server of the currently selected service.
			final boolean needsSwitchService = StringUtils.equalsNullSafe(serviceUrl, CloudServices.findSelectedService().getServer());
			administrationSettings.applyTo(getClientApp(), telemetryId);
			getMainActivity().sendItemUpdate(administrationSettings,  telemetryId);
			
			if (needsSwitchService) {
				CloudServiceFragment.switchServiceChecked(getClientApp(), CloudServices.findSelectedService(), false, true, telemetryId);
			}
			
			return true;
		} catch (Exception e) {
			LOG.warn(e, e);
		}
		return false;
	}

	private String getMacAddress() {
		// Assumes the session is non-null. Unlike the other session reads in this class, there is
		// no null check here.
		return getClientApp().getSession().getMacAddressOrReplacement(getClientApp(), true);
	}

	private void updateLoggerButton() {
		if (btnEnableLogFile != null) {
			if (loggerEnabled) {
				btnEnableLogFile.setText("Logger currently enabled.\nClick to disable Logger.");
			} else {
				btnEnableLogFile.setText("Logger currently disabled.\nClick to enable Logger.");
			}
		}
	}

	private void updateTrustButton() {
		if (btnTrustServer != null) {
			if (trustServer) {
				btnTrustServer.setText("Currently trust every server!\nMUST NOT BE USED IN PRODUCTION!\nClick to trust only server with valid certificate!");
			} else {
				btnTrustServer.setText("Currently trust only server with valid certificate!\nClick to trust every server!");

			}
		}
	}

	/**
	 * Focuses only the first empty field, checked in on-screen order. When all fields are filled,
	 * the focus stays where it is.
	 */
	private void focusFirstEmptyField() {
		if (loginUrlEdit != null && loginUrlEdit.getText().length() == 0) {
			loginUrlEdit.requestFocus();
		} else if (checkVersionUrlEdit != null && checkVersionUrlEdit.getText().length() == 0) {
			checkVersionUrlEdit.requestFocus();
		} else if (idleTimeoutEdit != null && idleTimeoutEdit.getText().length() == 0) {
			idleTimeoutEdit.requestFocus();
		} else if (macAddressEdit != null && macAddressEdit.getText().length() == 0) {
			macAddressEdit.requestFocus();
		}
	}

	private void bindViews(View view) {
		btnSavePermanent = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_savepermanent);
		btnSavePermanent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The telemetry id opens a trace around the save. The finally block logs the
				// closing event and ends the trace even if saveSettings throws.
				final EventLogger logger = getSettings().getCmisAdapter();
				final long telemetryId = Telemetry.logText(0L, getSettings().getCurrentUser());
				try {
					logger.logWithArgs(telemetryId, 1009L, (byte) 50, (byte) 1, new Object[0]);
					if (saveSettings(telemetryId)) {
						getHandler3().sendEmptyMessage(2100);
					}
				} finally {
					logger.log(telemetryId, 1009L, (byte) 50, (byte) 2);
					Telemetry.end(telemetryId);
				}
			}
		});

		loginUrlEdit = (EditText) view.findViewById(ResourceIds.ViewIdResources.et_loginurl);
		checkVersionUrlEdit = (EditText) view.findViewById(ResourceIds.ViewIdResources.et_checkversionurl);
		idleTimeoutEdit = (EditText) view.findViewById(ResourceIds.ViewIdResources.et_idletimeout);
		macAddressEdit = (EditText) view.findViewById(ResourceIds.ViewIdResources.et_macaddress);

		// The two URL fields use the URI variation and the idle timeout takes digits only. Even
		// so, saveSettings still validates all of them.
		loginUrlEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		checkVersionUrlEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		idleTimeoutEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		macAddressEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		btnProductive = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_productive);
		btnClone = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_clone);
		btnCloudSprintSingle = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_cloudsprintsingle);
		btnCloudSprintGeo = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_cloudsprintgeo);
		btnCloudTrunk = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_cloudtrunk);

		// Each preset passes two values: a prefix for the version-check URL and idle timeout, and
		// a separate login host. The productive and geo presets use different strings for these,
		// while the single and trunk presets use the same string for both.
		btnProductive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyEnvironment("at.cloud.", "cloud.", v, true);
			}
		});

		btnClone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyEnvironment("at.cloud-test.", "cloud-test.", v, false);
			}
		});

		btnCloudSprintSingle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyEnvironment("cloudsprint.sq.", "cloudsprint.sq.", v, false);
			}
		});

		btnCloudSprintGeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyEnvironment("at.cloud.sq.", "idp.cloud.sq.", v, false);
			}
		});

		btnCloudTrunk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyEnvironment("cloudtrunk.sq.", "cloudtrunk.sq.", v, false);
			}
		});

		btnEnableLogFile = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_enablelogfile);
		btnEnableLogFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the pending flag and the button label change here. saveSettings persists
				// the flag later.
				loggerEnabled = !loggerEnabled;
				updateLoggerButton();
			}
		});

		btnTrustServer = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_trustserver);
		btnTrustServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trustServer = !trustServer;
				updateTrustButton();
			}
		});

		btnHowsMySsl = (Button) view.findViewById(ResourceIds.ViewIdResources.btn_howsmyssl);
		btnHowsMySsl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press runs one fetch on the next client in the rotation, so three presses
				// exercise all three clients.
				new ConnectionTestTask().execute("https://www.howsmyssl.com/a/check");
			}
		});
	}
	
	/**
	 * Text fields come from the bundle, or from the defaults of the productive preset when a key
	 * is missing or empty. The two flags come from the bundle when one exists, and otherwise from
	 * the session, where they are left unchanged if the session is null.
	 */
	private void restoreState2(Bundle savedInstanceState) {
		setTextFromBundle(loginUrlEdit, savedInstanceState, "AdministrationFragmentLoginURL", getLoginUrl("cloud."));
		setTextFromBundle(checkVersionUrlEdit, savedInstanceState, "AdministrationFragmentCheckVersionURL", getCheckVersionUrl("at.cloud."));
		setTextFromBundle(idleTimeoutEdit, savedInstanceState, "AdministrationFragmentIdleTimeout", getIdleTimeout("at.cloud."));
		setTextFromBundle(macAddressEdit, savedInstanceState, "AdministrationFragmentMacAddress", getMacAddress());
		if (savedInstanceState != null) {
			loggerEnabled = savedInstanceState.getBoolean("AdministrationFragmentIsLoggerEnabled", false);
			trustServer = savedInstanceState.getBoolean("AdministrationFragmentTrustServer", false);
		} else {
			AppSettings settings = getClientApp().getSession();
			if (settings != null) {
				loggerEnabled = settings.isLoggerEnabled();
				trustServer = settings.isTrustServer();
			}
		}
		updateLoggerButton();
		updateTrustButton();
	}

	private void rememberButtonText(View button) {
		if (button instanceof Button) {
			selectedButtonText = ((Button) button).getText().toString();
		}
	}

	/**
	 * Exact, null-safe match against three host names. These are the hosts that getBaseUrl builds
	 * from the three login hosts that isProductionServer accepts, so those two methods must stay
	 * in sync.
	 */
	public static boolean isPublicCloudHost(String url) {

		if (StringUtils.equalsNullSafe(url, "cloud.vendor.example")) {
			return true;
		}

		if (StringUtils.equalsNullSafe(url, "cloud-test.vendor.example")) {
			return true;
		}

		if (StringUtils.equalsNullSafe(url, "idp.cloud.sq.vendor.example")) {
			return true;
		}
		
		return false;
	}

	private static String getBaseUrl(String domain) {
		// Plain concatenation with no separator, which is why every domain argument ends in a dot,
		// as in "cloud.".
		return "https://" + domain + "vendor.example";
	}
	
	/**
	 * Takes a login host as used by the presets, not an evnetia domain.
	 */
	private boolean isProductionServer(String domain) {
		return "cloud.".equals(domain) || "cloud-test.".equals(domain) || "idp.cloud.sq.".equals(domain);
	}

	/**
	 * Production login hosts get the identity-provider login page, while every other host gets the
	 * homelocation path. Both use the same fixed query string.
	 */
	private String getLoginUrl(String domain) {
		if (isProductionServer(domain)) {
			return getBaseUrl(domain) + "/idp/login.html?motoky_loginmode=cmisapp&motoky_hidelogin=digitalid_ch,digitalid_de,registration_facebook";	
		}
		return getBaseUrl(domain) + "/folio/homelocation?motoky_loginmode=cmisapp&motoky_hidelogin=digitalid_ch,digitalid_de,registration_facebook";
	}

	private String getCheckVersionUrl(String domain) {
		if ("at.cloud.".equals(domain)) {
			// The {0} and {1} placeholders are kept literally in the returned string. The
			// "at.cloud." and "at.cloud-test." prefixes get the foliop path, and every other
			// prefix gets the fsc path.
			return getBaseUrl(domain) + "/foliop/wsjson/FSCOWSSTDSERVICES_1_1001_WebService/CheckMobileAppVersion?app={0}&platform={1}";
		} else if ("at.cloud-test.".equals(domain)) {
			return getBaseUrl(domain) + "/foliop/wsjson/FSCOWSSTDSERVICES_1_1001_WebService/CheckMobileAppVersion?app={0}&platform={1}";
		} 
		return getBaseUrl(domain) + "/fsc/wsjson/FSCOWSSTDSERVICES_1_1001_WebService/CheckMobileAppVersion?app={0}&platform={1}";
	}

	private String getIdleTimeout(String domain) {
		if ("at.cloud.".equals(domain)) {
			// Only the productive prefix gets "300". Every other preset, including the clone, gets
			// "30".
			return "" + (5 * 60);
		}
		return "" + 30;
	}

	@Override
	public void setupViews() {
		focusFirstEmptyField();

		updateLoggerButton();
		updateTrustButton();

		setHomeEnabled(true);
		setDrawerIndicator(false);
		setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, (SpinnerAdapter) null, (ActionBar.OnNavigationListener) null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = inflater.inflate(ResourceIds.LayoutResources.fragment_administration, container, false);
		
		this.fragment = this;

		bindViews(view);
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		restoreState2(savedInstanceState);

		return view;
	}
	
	@Override
	public boolean isCancelable() {
		return getMainActivity().removeFragment(fragment);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			outState = new Bundle();
		}

		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);

		// Views that are already destroyed are saved as empty strings, which setTextFromBundle
		// later treats as missing, so the defaults return.
		outState.putString("AdministrationFragmentLoginURL", (loginUrlEdit != null) ? loginUrlEdit.getText().toString() : "");
		outState.putString("AdministrationFragmentCheckVersionURL", (checkVersionUrlEdit != null) ? checkVersionUrlEdit.getText().toString() : "");
		outState.putString("AdministrationFragmentIdleTimeout", (idleTimeoutEdit != null) ? idleTimeoutEdit.getText().toString() : "");
		outState.putString("AdministrationFragmentMacAddress", (macAddressEdit != null) ? macAddressEdit.getText().toString() : "");
		outState.putBoolean("AdministrationFragmentIsLoggerEnabled", loggerEnabled);
		outState.putBoolean("AdministrationFragmentTrustServer", trustServer);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = false;
		switch (msg.what) {
			case 2005: {
				restoreState2(toBundle(getClientApp().getSession()));
				processed = true;
				break;
			}
			default:
				break;
		}
		return processed ? processed : super.handleMessage(msg);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Relies on onCreateView having set container and inputMethodManager. Without that, this
		// line throws.
		inputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
		inputMethodManager = null;
		container = null;
		btnSavePermanent = null;
		loginUrlEdit = null;
		checkVersionUrlEdit = null;
		idleTimeoutEdit = null;
		macAddressEdit = null;

		btnProductive = null;
		btnClone = null;
		btnCloudSprintSingle = null;
		btnCloudSprintGeo = null;
		btnCloudTrunk = null;

		btnEnableLogFile = null;
		btnTrustServer = null;
		btnHowsMySsl = null;
	}

	@Override
	public void onPause() {
		// Clears the ready flag before the superclass pause logic runs.
		setReady(false);
		super.onPause();
	}
	
	/**
	 * Runs checkUrl off the main thread and then shows the returned dialog builder on the main
	 * thread. A null result shows nothing.
	 */
	private class ConnectionTestTask extends AsyncTask<String, Void, AlertDialog.Builder> {

		@Override
		protected AlertDialog.Builder doInBackground(String... params) {
			return checkUrl(params);
		}

		@Override
		protected void onPostExecute(AlertDialog.Builder result) {
			showResult(result);
		}

		/**
		 * Only params[0] is used. A malformed URL returns null before the rotation advances.
		 * Otherwise one client is chosen by connectionIndex, and the status code, body and, for
		 * OkHttp, the protocol name are collected into a dialog builder.
		 */
		protected AlertDialog.Builder checkUrl(String... params) {
			URL url;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e1) {
				return null;
			}

			String strResult = "";
			// The code stays -1 and the body stays null when the request fails before a response
			// exists. That case shows "[-1]" in the title.
			int httpCode = -1;
			String content = null;
			String ikeyHeader = null;
			
			try {
				switch (connectionIndex) {
				case 0: {
					strResult += "Faba5AndroidHttpClient";
					// Uses the service handle's own client factory for the current server. Its
					// secure or unsecure mode is added to the title.
					TelemetryHttpClient faba5AndroidHttpClient = getServiceHandle().createHttpClient(getServiceHandle().getCurrentServer(), false, false, null, null, false, null);
					strResult += faba5AndroidHttpClient.isUnsecure() ? " - Unsecure" : " - Secure";

					try {
						final DownloadResponse response = faba5AndroidHttpClient.getWithTimeout(url, 0L);
						httpCode = response.getStatusCode();
						response.getMimeType();
						content = ViewUtils.readStreamAsString(response.getStream());
					} catch (HttpException e) {
						DownloadResponse response = e.getResponse();
						if (response != null) {
							httpCode = response.getStatusCode();
							response.getMimeType();
							content = ViewUtils.readStreamAsString(response.getStream());
						}
					}
					break;
				}
				case 1: {
					strResult += "HttpsURLConnection";
					if (url == null) {
						break;
					}

					try {
						// Opens a plain HttpsURLConnection with 15-second connect and read
						// timeouts. The cast fails for a non-HTTPS URL, which escapes checkUrl
						// after the finally block has still advanced the rotation.
						HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						connection.setConnectTimeout(15000);
						connection.setReadTimeout(15000);
						connection.setSSLSocketFactory(TrustAllSocketFactory.createSocketFactory(null));

						httpCode = connection.getResponseCode();
						connection.getContentType();

						content = ViewUtils.readStreamAsString(connection.getInputStream());
					} catch (IOException e) {
						content = null;
					}
					break;
				}
				case 2: {
					strResult += "OKHttpClient";
					final okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient.Builder()
							.connectTimeout(15000L, TimeUnit.MILLISECONDS)
							.readTimeout(15000L, TimeUnit.MILLISECONDS)
							.build();
					if (url == null) {
						break;
					}

					try {
						// Sends a synchronous GET with 15-second connect and read timeouts. An
						// IOException leaves the code at -1 and the body and protocol at null.
						final Response response = okHttpClient.newCall(new okhttp3.Request.Builder().get().url(url).build()).execute();
						httpCode = response.code();
						response.body().contentType().toString();
						content = ViewUtils.readStreamAsString(response.body().byteStream());
						// The negotiated protocol name ends up in the dialog title. For example, a
						// title can read "OKHttpClient [http/1.1 / 200]".
						ikeyHeader = response.protocol().toString();
					} catch (final IOException e) {
						ikeyHeader = null;
					}
					break;
				}
				default: {

				}
				}
			} finally {
				// Advancing in a finally block means the next press tries the next client even if
				// this one threw. For example, 2 becomes (2 + 1) % 3 = 0.
				connectionIndex = (connectionIndex + 1) % 3;				
			}

			// The title combines the client name, the optional protocol and the status code. The
			// message is the raw body, which may be null.
			return new AlertDialog.Builder(getActivity())
					.setTitle(strResult + " [" + (ikeyHeader != null ? ikeyHeader + " / " : "") + httpCode + "]")
					.setMessage(content)
					.setPositiveButton(ResourceIds.StringResources.StrOK, null);
		}

		/**
		 * Ignores a null builder, which checkUrl returns for a malformed URL.
		 */
		protected void showResult(AlertDialog.Builder result) {
			if (result != null) {
				result.show();
			}
		}
	}
}
