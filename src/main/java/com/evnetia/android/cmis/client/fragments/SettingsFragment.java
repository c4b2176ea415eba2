/*
 * Builds the app's settings screen from a preference resource and keeps it in step with the
 * session, the storage and the device. addPreferencesFromResource inflates the hierarchy, then a
 * fixed series of setup methods removes entries the configuration or platform cannot support and
 * attaches click listeners. refreshPreferences then copies the current session, certificate, lock
 * and window state into the remaining entries, and notifies the list adapter only when something
 * actually changed. Dialog results, cache jobs, certificate choices and autodecrypt toggles do not
 * refresh directly: they post message 2005 to the fragment's handler, and handleMessage turns it
 * into refreshPreferences. Cache sizes are calculated on worker threads and posted back through
 * the same handler.
 */
package com.evnetia.android.cmis.client.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.ActivityCallback;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment.PreferenceListAdapter;
import com.talrania.android.utils.ui.base.ActivityCallbacks;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogOptions;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.UnlockAllAction;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClearEncryptedDecryptedCacheJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.dialogs.AboutDialog;
import com.evnetia.android.cmis.client.dialogs.ClearCacheDialog;
import com.evnetia.android.cmis.client.dialogs.OptionsDialog;
import com.evnetia.android.cmis.client.dialogs.PasscodeDialog;
import com.evnetia.android.cmis.client.dialogs.StorageInfoDialog;
import com.evnetia.android.cmis.client.dialogs.UnlockAllDialog;
import com.evnetia.cookie.LinkUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.List;

/**
 * Acts as the ActivityCallbacks target for dialogs opened from this screen and as the listener for
 * both cache-clearing jobs, so those events return here to trigger a refresh.
 */
public class SettingsFragment extends BaseContextView implements ActivityCallbacks, ClearCacheJob.ClearCacheListener, ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener {
	
	protected static final Log2 LOG = Log2.getLogger(SettingsFragment.class);
	/**
	 * The inner preferences view found in onCreateView. setupViews uses it as the target for
	 * accessibility focus, and onDestroyView sets it back to null.
	 */
	private View preferencesView;

	public SettingsFragment() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// The application object is fetched through a static accessor, so the constructor does not
		// need an attached activity.
		super(getClientApp(), false);
	}

	/**
	 * Calculates a cache size on a new thread and updates the preference summary only if the text
	 * differs from the current one. A null cloudService selects the overall "clear all" text and
	 * size, while a name selects the per-service text. updateCacheSummaries sets a placeholder
	 * summary right after starting this thread, and this thread later replaces it.
	 */
	private void updateClearCacheSummary(Preference preference, String cloudService) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Null means the all-cache entry. The same flag tells LinkUtils which size to
					// format.
					boolean isMax = cloudService == null;
					String sizeStr = LinkUtils.getFormattedCacheSize(isMax);
					String summary = null;

					// construct summary text
					if (!isMax) {
						summary = MessageFormat.format(getString(ResourceIds.StringResources.StrSettingsClearCloudServiceSummary), cloudService) + sizeStr;
					} else {
						summary = getString(ResourceIds.StringResources.StrSettingsClearAllCacheSummary) + sizeStr;
					}

					String out;
					// Compares against the live summary, so nothing is posted when the calculated
					// text is already shown. getSummary() must not be null here; if it is, the
					// exception is swallowed by the outer catch and the summary is never updated.
					if (!StringUtils.equalsNullSafe(preference.getSummary().toString(), out = summary)) {
						// Copied into a final local so the posted Runnable can capture it.
						final String newSummary = out;

						// notify change!
						getHandler3().post(new Runnable() {
							@Override
							public void run() {
								// Runs on the handler's thread rather than the worker thread,
								// because the preference and its list view must be changed there.
								preference.setSummary(newSummary);
								try {
									// The list only redraws the new summary after the adapter is
									// notified. A missing list or an adapter of another type
									// throws, and that exception is ignored, leaving only the
									// summary change.
									ListView listView = getListView();
									PreferenceListAdapter preferenceListAdapter = (PreferenceListAdapter) listView.getAdapter();
									preferenceListAdapter.notifyDataSetChanged();
								} catch(Exception e) {
									// ignore!
								}

							}
						});

					}
				} catch (Exception e) {}
			}
		}).start();
	}

	/**
	 * Called at the end of each setup method, after unsupported entries have been removed, so a
	 * category never appears as an empty header. Does nothing for a null category or when no
	 * preference screen is loaded.
	 */
	private void removeCategoryIfEmpty(PreferenceCategory category) {
		if (category != null && category.getPreferenceCount() == 0) {
			if (preferenceScreen != null) {
				preferenceScreen.removePreference(category);
			}
		}
	}

	/**
	 * Wraps a yes/no alert. OK runs the caller's listener. Cancel posts message 2005, so the
	 * preferences are re-synced with the session even though the requested action did not happen.
	 */
	private void showConfirmDialog(String message, OnClickListener onOKClick) {
		new AlertDialog.Builder(x_())
		.setMessage(message)
		.setPositiveButton(ResourceIds.StringResources.StrOK, onOKClick)
		.setNegativeButton(ResourceIds.StringResources.StrCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// refresh preferences
				getHandler3().sendEmptyMessage(2005);
			}
		}).create().show();
	}

	/**
	 * Sets unlock all and show locked enable/disable state.
	 * @param storage current storage, may be null
	 * @param state lock state of the storage
	 * @return true if any action was performed
	 */
	private boolean updateLockPreferences(CmisStorage storage, boolean state) {
		// set lock information
		boolean changed = false;
		// A null storage counts as connected; otherwise every link from root store to its usage
		// tracker must be present and hold no lock in use.
		boolean isConnected = (storage == null || (storage.getRootStore() != null && storage.getRootStore().getUsageTracker() != null && storage.getRootStore().getUsageTracker().isRetryable(true)));
		// Unlock-all is enabled only when the storage is not connected and the state flag is
		// false. For example, a null storage counts as connected, so the entry is disabled.
		// setEnabled is called only when the current state differs, so changed reports a real
		// transition.
		Preference unlockAllPreference = findPreference("preference_btn_unlock_all");
		if(unlockAllPreference != null && unlockAllPreference.isEnabled() != (!isConnected && !state)) {
			// changed state
			unlockAllPreference.setEnabled(!isConnected && !state);
			changed = true;	
		}
		
		Preference showLockedPreference = findPreference("preference_btn_show_locked");
		// The desired state is !state, so equality with state means the current enabled state is
		// wrong and must be flipped.
		if(showLockedPreference != null && showLockedPreference.isEnabled() == state) {
			// changed state
			showLockedPreference.setEnabled(!state);
			changed = true;
		}
		
		return changed;
	}


	/**
	 * Drops the category reserved for hidden entries before any other setup runs. It assumes the
	 * root screen exists whenever that category is found.
	 */
	private void removeInvisibleCategory() {
		// invisible category: remove!
		PreferenceScreen preferenceScreen = (PreferenceScreen) this.findPreference("preference_screen_root");
		PreferenceCategory invisibleCategory = (PreferenceCategory) this.findPreference("settings_cat_invisible");
		if(invisibleCategory != null) {
			preferenceScreen.removePreference(invisibleCategory);
		}
	}

	/**
	 * Removes view options that the current storage cannot back. Preview and file-icon entries
	 * stay only when a storage exists and getCachedQuery returns a non-null result for the index
	 * each one checks. Sort order stays only when the session handle allows sorting.
	 */
	private void setupViewCategory() {
		// view
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_view");
		if(category != null) {
			// supported operations			
			CmisStorage cmisStorage = getServiceHandle().getStorage();
			Preference previewMode = category.findPreference("preference_cb_preview");
			Preference showfileIcon = category.findPreference("preference_cb_showfileicon");
			Preference orderBy = category.findPreference("preference_view_order_by");

			if (previewMode != null) {
				boolean supported = cmisStorage != null && cmisStorage.getCachedQuery(2) != null;
				if (supported == false) {
					// not supported by config!
					category.removePreference(previewMode);
				}
			}

			if (showfileIcon != null) {
				boolean supported = cmisStorage != null && cmisStorage.getCachedQuery(3) != null && cmisStorage.getCachedQuery(3) != null;
				if (supported == false) {
					// not supported by config!
					category.removePreference(showfileIcon);
				} else {
					// update click to store last state
					showfileIcon.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// store value in session!
							AppSettings session = BaseContextView.getClientApp().getSession();
							// Flips the stored session flag on every click. updateViewPreferences
							// later reads that flag to set the checkbox.
							session.setShowFileIcon(!session.isShowFileIcon());
							return false;
						}
					});
				}
			}

			// remove sort category when sorting not allowed 
			if(orderBy != null && getServiceHandle().isSortingAllowed() == false) {
				category.removePreference(orderBy);
			}

			removeCategoryIfEmpty(category);
		}

	}

	/**
	 * The per-service cache entry is kept only while CloudServices lists at least one service.
	 * Both entries open ClearCacheDialog: true for clearing everything, false for the current
	 * cloud service only.
	 */
	private void setupCacheCategory() {
		// cache extras: get preferences
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_cache");

		if(category != null) {
			// remove cloud service cache entry when there are no cloud services
			Preference cloudServiceCache = findPreference("preference_btn_clear_cloud_service");
			if(cloudServiceCache != null) {
				if(CloudServices.listServices().isEmpty()) {
					category.removePreference(cloudServiceCache);
				} else {
					cloudServiceCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							getMainActivity().showDialog(new ClearCacheDialog(false));
							return true;
						}
					});
				}
			}

			// clear all caches
			Preference cacheDelete = findPreference("preference_btn_clearall");
			if(cacheDelete != null) {
				cacheDelete.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						getMainActivity().showDialog(new ClearCacheDialog(true));
						return true;
					}
				});
			}

		}

		// Placed outside the null check because removeCategoryIfEmpty handles a null category
		// itself.
		removeCategoryIfEmpty(category);
	}

	/**
	 * Management is offered only when the session handle allows it. Otherwise the button is
	 * removed, and the category goes with it if nothing else is left.
	 */
	private void setupCloudServicesCategory() {
		// cloud extras: get preferences
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_cloud_services");

		if(category != null) {
			Preference cloudServiceManagement = findPreference("preference_btn_manage_cloud_services");
			if(cloudServiceManagement != null) {
				if (getServiceHandle().isCloudServiceManageAllowed()) {
					cloudServiceManagement.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// special: navigate to the existing cloud-services fragment!
							getMainActivity().openFragment(CloudServiceFragment.class, null, true, false);
							// Returning true marks the click as consumed after the cloud-services
							// fragment is opened.
							return true;
						}
					});
				} else {
					// remove cloud service management
					category.removePreference(cloudServiceManagement);
				}
			}
		}

		removeCategoryIfEmpty(category);
	}

	/**
	 * Setup idle lock category and hide it, if not possible.
	 */
	private void setupIdleLockCategory() {
		// idle lock: get preferences
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_idle_lock");

		if(category != null) {
			// The idle lock relies on SHA-256. Asking for the digest is only a probe: if the
			// platform throws NoSuchAlgorithmException, the whole category is removed from the
			// screen and no listener is attached.
			try {
				// idle lock needs SHA-256, otherwise hide it
				MessageDigest.getInstance("SHA-256");

				// password dialog.
				Preference idleLockBtn = findPreference("preference_btn_idle_lock");
				if(idleLockBtn != null) {
					idleLockBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							getMainActivity().showDialog(new PasscodeDialog());
							return true;
						}
					});
				}

			} catch(NoSuchAlgorithmException e) {
				preferenceScreen.removePreference(category);
			}

			removeCategoryIfEmpty(category);
		}
	}

	/**
	 * Setup security category with autologin, encryption and autodecrypt options.
	 */
	private void setupSecurityCategory() {
		// Each security entry is shown only when its requirement holds. SAML auto-login needs a
		// stored SAML certificate. The encryption certificate and autodecrypt entries need
		// SecureDocumentHandler to report CMS support.
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_security");
		if(category != null) {
			// autologin for SAML certificate
			final Preference autoLoginForSaml = findPreference("preference_btn_security_choose_cert_autologin_saml");
			if (autoLoginForSaml != null) {
				final AppSettings session = BaseContextView.getClientApp().getSession();
				// With no SAML certificate there is nothing to log in with automatically, so the
				// checkbox is removed instead of being left in a disabled state.
				if (StringUtils.isNullOrEmpty(session.getSamlCertificate())) {
					// remove preference
					category.removePreference(autoLoginForSaml);
				} else {
					// update click to store last state
					autoLoginForSaml.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// store value in session!
							session.setAutologinSaml(!session.isAutologinSaml());
							// The listener only flips the session flag.
							// updateCertificatePreferences later copies that flag into the
							// checkbox.
							return false;
						}
					});
				}
			}


			// encryption: select certificate
			Preference encryptionCertificate = findPreference("preference_btn_security_choose_cert_encryption");
			if (encryptionCertificate != null) {
				// hide encryption if not supported!
				if (SecureDocumentHandler.isCmsAvailable() == false) {
					// remove preference
					category.removePreference(encryptionCertificate);
				} else {
					// update click to store last state
					encryptionCertificate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							String alias = BaseContextView.getClientApp().getSession().getEncryptionCertificate();
							// Opens the system certificate picker limited to RSA keys, with no
							// issuer, host or port filter, and preselects the currently stored
							// alias. The choice arrives in CertificateAliasCallback, which saves
							// it and asks for a refresh.
							KeyChain.choosePrivateKeyAlias(getActivity(), new CertificateAliasCallback(SettingsFragment.this), new String[] { "RSA" }, null, null, -1, alias);
							return true;
						}
					});
				}
			}

			// auto decrypt setting
			Preference autodecrypt = findPreference("preference_cb_autodecrypt");
			// The click listener is a separate class so it can also receive the cache-clearing
			// job's completion. Turning autodecrypt off has to wait for that job.
			if(autodecrypt != null) {
				// hide encryption if not supported!
				if(SecureDocumentHandler.isCmsAvailable() == false) {
					// not supported!
					category.removePreference(autodecrypt);
				} else {
					// autodecrypt enabled
					autodecrypt.setOnPreferenceClickListener(new AutoDecryptClickListener(this));
				}
			}

			removeCategoryIfEmpty(category);

		}
	}

	/**
	 * Setup lock category and hide it, if unlocking is not supported.
	 */
	private void setupLockCategory() {
		// Removes the lock category when there is no storage or the preferences contain no
		// UnlockAllAction. The removal also requires a loaded screen, and the category itself may
		// be missing; in either case the else branch runs and still wires any unlock or
		// show-locked entries it finds.
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_lock");
		CmisStorage cmisStorage = getServiceHandle().getStorage();
		if (category != null && this.preferenceScreen != null && (cmisStorage == null || getPreferences().hasActionOfClass(UnlockAllAction.class) == false)) {
			// hide lock
			preferenceScreen.removePreference(category);
		} else {
			// like "unlock all"
			Preference unlockAll = findPreference("preference_btn_unlock_all");
			if (unlockAll != null) {
				unlockAll.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The action is looked up at click time. If it has gone, the click does
						// nothing but is still reported as handled.
						UnlockAllAction action = (UnlockAllAction) getPreferences().findActionByClass(UnlockAllAction.class);
						if (action != null) {
							getMainActivity().showDialog(action.createDialog(SettingsFragment.this, getServiceHandle().getStorage(), null, null));
						}
						return true;
					}
				});
			}

			// like "show locked"
			Preference showLocked = findPreference("preference_btn_show_locked");
			if (showLocked != null) {
				showLocked.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						CmisStorage storageHandle = getServiceHandle().getStorage();
						// Uses the same connection test as updateLockPreferences. A null storage
						// or a retryable usage tracker means nothing is held, so a toast is shown;
						// otherwise the file list opens with the lock arguments.
						boolean isConnected = (storageHandle == null || (storageHandle.getRootStore() != null && storageHandle.getRootStore().getUsageTracker() != null && storageHandle.getRootStore().getUsageTracker().isRetryable(true) == true));
						if(isConnected) {
							// Info: nothing locked
							getMainActivity().showToast(null, ResourceIds.StringResources.StrNothingLocked, Toast.LENGTH_LONG);
						} else {
							// show the locked list
							getMainActivity().openFragment(FileFragment.class, FileFragment.createLockArgs(), true, false);
						}

						return true;
					}
				});
			}

			removeCategoryIfEmpty(category);
		}
	}

	/**
	 * Both info buttons only open dialogs. The storage is read at click time, so StorageInfoDialog
	 * may receive null.
	 */
	private void setupInfoCategory() {
		// info extras: get preferences
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_info");

		if(category != null) {
			// storage info
			Preference storageInfoBtn = findPreference("preference_btn_storage_info");
			if(storageInfoBtn != null) {
				storageInfoBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Reads the storage when clicked, not when the screen is set up, so the
						// dialog reflects the current connection.
						getMainActivity().showDialog(new StorageInfoDialog(getServiceHandle().getStorage()));
						return true;
					}
				});
			}

			// about
			Preference aboutBtn = findPreference("preference_btn_about");
			if(aboutBtn != null) {
				aboutBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						getMainActivity().showDialog(new AboutDialog(null, false));
						return true;
					}
				});
			}

			removeCategoryIfEmpty(category);
		}
	}

	/**
	 * All three support entries share the same isSupportAllowed gate. Each one is removed on its
	 * own when support is not allowed, and the category is removed once all of them are gone.
	 */
	private void setupSupportCategory() {
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_support");
		if(category != null) {
			Preference supportBtn = findPreference("preference_btn_support");
			Preference cbSupportShake = category.findPreference("preference_cb_support_shake");
			Preference cbSupportScreenshot = category.findPreference("preference_cb_support_screenshot");

			// support
			if(supportBtn != null) {
				if(getServiceHandle().isSupportAllowed()) {
					supportBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// send feedback to support
							BaseContextView.getClientApp().processActivity((Activity) null, (Uri) null);
							// Hands off to the application with no activity or URI and reports the
							// click as handled.
							return true;
						}
					});
				} else {
					// not allowed
					category.removePreference(supportBtn);
				}
			}

			// cb support shake
			if(cbSupportShake != null) {
				if(getServiceHandle().isSupportAllowed()) {
					cbSupportShake.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// change support
							AppSettings session = BaseContextView.getClientApp().getSession();
							// The flag is toggled before it is read back, so the branch below acts
							// on the new value. Turning it on attaches the main activity as
							// callback; turning it off calls updateSensorRegistration(true).
							session.setShakeSupport(!session.isShakeSupported());

							if(session.isShakeSupported()) {
								// register shake support!
								BaseContextView.getClientApp().attachCallback(getMainActivity());
							} else {
								// re-enable sensors
								BaseContextView.getClientApp().updateSensorRegistration(true);
							}
							return false;
						}
					});
				} else {
					// not allowed
					category.removePreference(cbSupportShake);
				}
			}

			// cb support screenshot
			if(cbSupportScreenshot != null) {
				if(getServiceHandle().isSupportAllowed()) {
					// Without read-storage permission, screenshot support is switched off in the
					// session during setup. updateSupportPreferences then shows the checkbox
					// unchecked until permission is granted through requestStoragePermission.
					if(ContextCompat.checkSelfPermission(x_(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
						// remove flag in session
						AppSettings session = BaseContextView.getClientApp().getSession();
						session.setScreenshotSupport(false);
					}

					cbSupportScreenshot.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The click does not toggle anything itself. The toggle happens in
							// requestStoragePermission or, after a permission prompt, in
							// onRequestPermissionsResult.
							requestStoragePermission();
							return false;
						}
					});
				} else {
					// not allowed
					category.removePreference(cbSupportScreenshot);
				}
			}

			// remove category
			removeCategoryIfEmpty(category);
		}
	}

	/**
	 * Mirrors the shake toggle: it flips the session flag, then attaches the main activity for the
	 * new on-state or calls updateSensorRegistration(true) for the off-state.
	 */
	private void toggleScreenshotSupport() {
		AppSettings session = getClientApp().getSession();
		session.setScreenshotSupport(!session.isScreenshotSupported());

		if(session.isScreenshotSupported()) {
			// register callback
			getClientApp().attachCallback(getMainActivity());
		} else {
			// re-enable sensors
			getClientApp().updateSensorRegistration(true);
		}
	}

	/**
	 * Has three outcomes. With permission already granted, it toggles immediately. When the
	 * platform wants a rationale, it first shows a confirmation dialog whose OK asks for
	 * permission. Otherwise it asks directly. Requests use code 100, which
	 * onRequestPermissionsResult matches.
	 */
	private void requestStoragePermission() {
		// Check if the Read External Storage permission is already available.
		if(ContextCompat.checkSelfPermission(x_(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Read External Storage permission has not been granted.
			boolean addRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
			// If the rationale dialog is cancelled, no request is made, and its negative button
			// posts a refresh instead.
			if (addRationale) {
				// rationale showing
				showConfirmDialog(getString(ResourceIds.StringResources.StrPermissionReadExternalStorageHint), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result is delivered asynchronously to onRequestPermissionsResult,
						// which toggles only when the permission was granted.
						requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 100);
					}
				});
			} else {
				// direct
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 100);
			}

		} else {
			// toggle screenshot support
			toggleScreenshotSupport();
		}
	}

	/**
	 * Help, evaluate and service agreement entries. Help and service agreement are kept only for
	 * URLs whose scheme the code can open; anything else removes the entry.
	 */
	private void setupOtherCategory() {
		PreferenceCategory category = (PreferenceCategory) findPreference("settings_cat_other");
		if(category != null) {
			// help
			Preference helpBtn = findPreference("preference_btn_help");
			if(helpBtn != null) {
				// Help depends on the boolean property service.cmis.settings_help first, which
				// defaults to false. Only then is the help URL resource consulted.
				if(getClientApp().getProperties().getBoolean("service.cmis.settings_help", false)) {
					final String helpUrl = getClientApp().getString(ResourceIds.StringResources.StrHelpUrl);
					// Web and file URLs open in the in-app WebViewFragment. A vnd.youtube: URL
					// launches a video intent. A non-empty URL with any other scheme removes the
					// button.
					if (StringUtils.isNullOrEmpty(helpUrl)) {
						// remove
						category.removePreference(helpBtn);
					} else {
						// configured?
						if(StringUtils.startsWithIgnoreCase(helpUrl, "http://") || StringUtils.startsWithIgnoreCase(helpUrl, "https://") || StringUtils.startsWithIgnoreCase(helpUrl, "file://")) {
							// http(s) or file: navigate to WebView
							helpBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
									// open webview with given url
									getMainActivity().openFragment(WebViewFragment.class, WebViewFragment.newArguments(ResourceIds.StringResources.StrSettingsHelpTitle, helpUrl), true, false);
									return true;
								}
							});
						} else if(StringUtils.startsWithIgnoreCase(helpUrl, "vnd.youtube:")) {
							// youtube!
							// launch youtube intent or browser
							helpBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
									// The video id is the text after the 12-character vnd.youtube:
									// prefix. For example, vnd.youtube:abc gives abc, which is
									// rebuilt into an app intent or, failing that, a web watch
									// URL.
									try {
										// get id
										String videoId = helpUrl.substring(12);// length of "vnd.youtube:"									
										// launch youtube
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
										PackageManager packageManager = BaseContextView.getClientApp().getPackageManager();
										// No activity can handle the app scheme, so the intent is
										// replaced with a browser URL carrying the id as a
										// VIDEO_ID extra.
										List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

										// launch default?
										if(list.size() == 0) {
											intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
											intent.putExtra("VIDEO_ID", videoId);
										}

										// If nothing can handle either intent,
										// ActivityNotFoundException is caught below and a toast is
										// shown.
										startActivity(intent);
									} catch(ActivityNotFoundException e) {
										getMainActivity().showToast(null, ResourceIds.StringResources.StrErrNoYoutubeApp, Toast.LENGTH_LONG);
									}
									return true;
								}
							});
						} else {
							category.removePreference(helpBtn);
						}

					}
				} else {
					// remove
					category.removePreference(helpBtn);
				}
			}

			// evaluate
			Preference evaluateBtn = findPreference("preference_btn_evaluate");
			if(evaluateBtn != null) {
				evaluateBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// launch play store
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Builds a market details URI from the app's own package name. This
						// listener has no handler for a missing store app.
						intent.setData(Uri.parse("market://details?id=" + getClientApp().getPackageName()));
						startActivity(intent);
						return true;
					}
				});
			}

			// service agreement
			Preference serviceAgreementBtn = findPreference("preference_btn_service_agreement");
			if(serviceAgreementBtn != null) {
				// A null link removes the entry right away. A non-null link without an http, https
				// or file scheme is removed in the else branch below.
				final String agreementUrl = getClientApp().getString(ResourceIds.StringResources.StrSettingsServiceAgreementLink);
				if (agreementUrl == null) {
					category.removePreference(serviceAgreementBtn);
				} else {
					// configured?
					if (StringUtils.startsWithIgnoreCase(agreementUrl, "http://") || StringUtils.startsWithIgnoreCase(agreementUrl, "https://") || StringUtils.startsWithIgnoreCase(agreementUrl, "file://")) {
						// http(s) or file: navigate to WebView
						serviceAgreementBtn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// open webview with given url
								getMainActivity().openFragment(WebViewFragment.class, WebViewFragment.newArguments(ResourceIds.StringResources.StrSettingsServiceAgreement, agreementUrl), true, false);
								return true;
							}
						});
					} else {
						category.removePreference(serviceAgreementBtn);
					}
				}
			}

			// remove category
			removeCategoryIfEmpty(category);
		}
	}

	/**
	 * Resets the action bar and then, only when a storage exists, runs every update method in a
	 * fixed order. Each changed flag is the method call ORed with the previous flag. Because the
	 * call is the left operand of ||, every update still runs after an earlier one has reported a
	 * change, and helpChanged ends up true if any of them changed something.
	 */
	private void refreshPreferences() {
		// enable drawer, set indicator and title
		setHomeEnabled(true);
		setDrawerIndicator(true);
		setActionBarNavigation(0, (SpinnerAdapter) null, (ActionBar.OnNavigationListener) null);
		setTitleRes(ResourceIds.StringResources.StrSettings);

		boolean viewChanged = false;
		boolean clearChanged = false;
		boolean idleChanged = false;
		boolean certChanged = false;
		boolean lockChanged = false;
		boolean supportChanged = false;
		boolean helpChanged = false;

		// storage
		CmisStorage cmisStorage = getServiceHandle().getStorage();
		// With no storage, none of the preferences are updated and the adapter is not notified.
		if (cmisStorage != null) {
			// lock state
			boolean isLocked = cmisStorage.isActive();

			// update view category
			viewChanged = updateViewPreferences(isLocked);

			// update clear cache summaries
			clearChanged = updateCacheSummaries() || viewChanged;

			// idle lock button title
			idleChanged = updateIdleLockTitle() || clearChanged;

			// update certificate summaries
			certChanged = updateCertificatePreferences() || idleChanged;

			// lock
			lockChanged = updateLockPreferences(cmisStorage, isLocked) || certChanged;

			// support
			supportChanged = updateSupportPreferences(isLocked) || lockChanged;

			// help etc
			helpChanged = updateHelpPreferences(isLocked) || supportChanged;

			// notify change!
			if (helpChanged && getListView().getAdapter() != null && getListView().getAdapter() instanceof PreferenceListAdapter) {
				// Only a PreferenceListAdapter is notified. With any other adapter, the changed
				// values show up only when the list next rebinds its rows.
				PreferenceListAdapter preferenceListAdapter = ((PreferenceListAdapter) getListView().getAdapter());
				preferenceListAdapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Updates summaries for all cache-related preferences.
	 * @return true if any summary changed
	 */
	private boolean updateCacheSummaries() {
		// Starts the background size calculation for each entry and immediately shows a
		// placeholder made of the summary text plus the StrCalculating string in parentheses. The
		// returned flag covers only that placeholder change; the calculated size arrives later
		// through the handler.
		boolean hasChanged = false;

		// scan cloud service
		Preference serviceCache = findPreference("preference_btn_clear_cloud_service");
		// The same suffix is used for both entries. It is compared with the current summary, so
		// repeated refreshes while a size is still being calculated report no change.
		String sizeStr = " (" + getString(ResourceIds.StringResources.StrCalculating) + ")";

		// cloud service?
		if (serviceCache != null) {
			// collect specific cache
			String cloudService = getClientApp().getSession().getCloudServiceName();
			// The per-service summary is formatted with the session's cloud service name. A null
			// name is passed as-is and makes the worker use the all-cache text.
			updateClearCacheSummary(serviceCache, cloudService);

			// update label
			String summary = MessageFormat.format(getString(ResourceIds.StringResources.StrSettingsClearCloudServiceSummary), cloudService) + sizeStr;
			// Calls toString on getSummary(), so it relies on the preference already having a
			// summary from the resource or from an earlier refresh.
			if (StringUtils.equalsNullSafe(serviceCache.getSummary().toString(), summary) == false) {
				serviceCache.setSummary(summary);
				hasChanged = true;
			}
		}

		// scan all clear cache
		Preference clearAllCache = findPreference("preference_btn_clearall");
		if (clearAllCache != null) {
			// collect max cache
			updateClearCacheSummary(clearAllCache, null);

			// update label
			String summary = getString(ResourceIds.StringResources.StrSettingsClearAllCacheSummary) + sizeStr;
			if (StringUtils.equalsNullSafe(clearAllCache.getSummary().toString(), summary) == false) {
				clearAllCache.setSummary(summary);
				hasChanged = true;
			}
		}

		return hasChanged;
	}

	/**
	 * Updates the title of the idle lock preference.
	 * @return true if the title changed
	 */
	private boolean updateIdleLockTitle() {
		boolean hasChanged = false;
		// The button's own key is also read as a boolean from shared preferences. True means the
		// idle lock is active, so the button offers Deactivate; otherwise it offers Activate.
		Preference idleLockBtn = findPreference("preference_btn_idle_lock");
		if (idleLockBtn != null) {
			boolean isIdle = idleLockBtn.getSharedPreferences().getBoolean("preference_btn_idle_lock", false);
			// update button text
			int id = isIdle ? ResourceIds.StringResources.StrDeactivate : ResourceIds.StringResources.StrActivate;
			String title = getString(id);
			if (StringUtils.equalsNullSafe(idleLockBtn.getTitle().toString(), title) == false) {
				idleLockBtn.setTitle(title);
				hasChanged = true;
			}
		}
		
		return hasChanged;
	}

	/**
	 * Updates the certificate and autodecrypt preferences.
	 * @return true if any preference changed
	 */
	private boolean updateCertificatePreferences() {
		// Syncs three security entries with stored state and reports whether any title, summary,
		// checked or enabled state was written.
		boolean hasChanged = false;

		// update SAML certificate
		CheckBoxPreference autoLoginForSaml = (CheckBoxPreference) findPreference("preference_btn_security_choose_cert_autologin_saml");
		if (autoLoginForSaml != null) {
			String cloudName = getString(ResourceIds.StringResources.StrCloud);
			// The title is set on every call, formatted with the StrCloud text, and is not counted
			// as a change.
			autoLoginForSaml.setTitle(MessageFormat.format(getString(ResourceIds.StringResources.StrCertificateFor), cloudName));
			AppSettings session = getClientApp().getSession();
			String saml = session.getSamlCertificate();
			boolean autologin = session.isAutologinSaml();
			// The checkbox follows the session's SAML auto-login flag, not its own persisted
			// value.
			if (autoLoginForSaml.isChecked() != autologin) {
				autoLoginForSaml.setChecked(autologin);
				hasChanged = true;
			}

			if (StringUtils.isNullOrEmpty(saml) == false) {
				// update text with current key alias
				String summary = MessageFormat.format(getString(ResourceIds.StringResources.StrSettingsChooseLoginCertificateSummary), saml);
				if (autoLoginForSaml.getSummary().equals(summary) == false) {
					autoLoginForSaml.setSummary(summary);
					hasChanged = true;
				}

			} else {
				// Without a SAML certificate the entry is disabled, and a change is reported on
				// every call, even if it was already disabled.
				autoLoginForSaml.setEnabled(false);
				hasChanged = true;
			}
		}

		// update encryption certificate
		Preference encryptionCertificate = findPreference("preference_btn_security_choose_cert_encryption");
		if (encryptionCertificate != null) {
			// update text with current key alias
			String certAlias = getClientApp().getSession().getEncryptionCertificate();
			String summary;
			// A null or empty alias shows the default summary. Otherwise the alias is placed into
			// the filled-summary text.
			if (StringUtils.isNullOrEmpty(certAlias)) {
				// default
				summary = getString(ResourceIds.StringResources.StrSettingsSecurityCertSummary);
			} else {
				// update text with current key alias
				summary = MessageFormat.format(getString(ResourceIds.StringResources.StrSettingsSecurityCertFilledSummary), certAlias);
			}

			if (encryptionCertificate.getSummary().equals(summary) == false) {
				encryptionCertificate.setSummary(summary);
				hasChanged = true;
			}
		}

		// autodecrypt
		CheckBoxPreference autoDecrypt = (CheckBoxPreference) findPreference("preference_cb_autodecrypt");
		if (autoDecrypt != null) {
			Session cryptoSettings = getServiceHandle();
			// A null session handle counts as autodecrypt off.
			boolean isChecked = cryptoSettings != null && cryptoSettings.isAutoDecrypt();
			if (autoDecrypt.isChecked() != isChecked) {
				autoDecrypt.setChecked(isChecked);
				hasChanged = true;
			}
		}

		return hasChanged;
	}

	/**
	 * The key holds the key of the preference to scroll to. setupViews reads it once, and passing
	 * null creates the bundle used to clear it.
	 */
	public static Bundle newArguments(String preferenceKey) {
		Bundle args = new Bundle();
		args.putString("SettingsFragmentFocusLockedList", preferenceKey);
		return args;
	}

	/**
	 * Copies the file-icon flag from the session and the configured sort order into the view
	 * entries, and disables sort order while the storage is locked.
	 */
	private boolean updateViewPreferences(boolean isLocked) {
		String summary;
		boolean hasChanged = false;

		// show file icons
		CheckBoxPreference showFileIcon = (CheckBoxPreference) findPreference("preference_cb_showfileicon");
		if (showFileIcon != null) {
			boolean show = getClientApp().getSession().isShowFileIcon();
			if (showFileIcon.isChecked() != show) {
				showFileIcon.setChecked(show);
				hasChanged = true;
			}
		}

		// order by
		Preference orderBy = findPreference("preference_view_order_by");
		// The summary is the configuration's toString, and null when no configuration exists. A
		// null-safe comparison avoids rewriting an identical value.
		if (orderBy != null) {
			summary = orderBy.getSummary() != null ? orderBy.getSummary().toString() : null;
			MobileAppConfig.OrderByCategory config = getClientApp().getSession().getMobileAppConfiguration(); 
			String configValue = config != null ? config.toString() : null;
			if (StringUtils.equalsNullSafe(summary, configValue) == false) {
				orderBy.setSummary(configValue);
				hasChanged = true;
			}

			// lock
			if (orderBy.isEnabled() == isLocked) {
				// update state
				orderBy.setEnabled(!isLocked);
				// Sort order is editable only while the storage is not locked.
				hasChanged = true;
			}
		}

		return hasChanged;
	}

	/**
	 * The support button is disabled while locked. The shake and screenshot checkboxes follow
	 * their session flags.
	 */
	private boolean updateSupportPreferences(boolean isLocked) {
		boolean hasChanged = false;

		// support button
		Preference support = findPreference("preference_btn_support");
		if (support != null) {
			if (support.isEnabled() == isLocked) {
				// update state
				support.setEnabled(!isLocked);
				hasChanged = true;
			}
		}

		// support shake
		CheckBoxPreference supportShake = (CheckBoxPreference) findPreference("preference_cb_support_shake");
		if(supportShake != null) {
			boolean isEnabled = getClientApp().getSession().isShakeSupported();
			if(supportShake.isChecked() != isEnabled) {
				supportShake.setChecked(isEnabled);
				hasChanged = true;
			}
		}

		// support screen shot
		CheckBoxPreference supportScreenshot = (CheckBoxPreference) findPreference("preference_cb_support_screenshot");
		if(supportScreenshot != null) {
			AppSettings session = getClientApp().getSession();
			
			// see if window is set to FLAG_SECURE:
			// we can only create a screenshot if it is not active
			boolean isEnabled = (getMainActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
			// FLAG_SECURE blocks screenshots, so when the main activity's window has it set, the
			// checkbox is disabled. For example, flags containing FLAG_SECURE give true, and the
			// entry becomes disabled.
			if(supportScreenshot.isEnabled() == isEnabled) {
				// disabled state was changed!
				supportScreenshot.setEnabled(!isEnabled);
				hasChanged = true;
			}
			
			// The same variable is reused for the checked state, which comes from the session and
			// not from the window flag.
			isEnabled = session.isScreenshotSupported();
			if(supportScreenshot.isChecked() != isEnabled) {
				supportScreenshot.setChecked(isEnabled);
				hasChanged = true;
			}
		}

		return hasChanged;
	}

	@Override
	public void setupViews() {
		// Without an active session, message 2100 is sent and nothing is set up. Otherwise the
		// focus argument is read before the refresh and handed back to restoreState with a null
		// value.
		if (isSessionActive() == false) {
			getHandler3().sendEmptyMessage(2100);
		} else {
			String preferenceKey = null;
			Bundle args = getArguments();
			if (args != null && args.containsKey("SettingsFragmentFocusLockedList")) {
				preferenceKey = args.getString("SettingsFragmentFocusLockedList");
				
				// reset arguments / state
				restoreState(newArguments(null));
			}

			// Runs before the position lookup, because the adapter index must match the list as it
			// is currently shown.
			refreshPreferences();

			// focus on the given preference
			if (preferenceKey != null) {
				Preference pref = findPreference(preferenceKey);
				if (pref != null && getListView().getAdapter() != null && getListView().getAdapter() instanceof PreferenceListAdapter) {
					PreferenceListAdapter adapter = (PreferenceListAdapter) getListView().getAdapter();
					// A preference that is not in the adapter gives a negative index, and in that
					// case no scroll is requested.
					int pos = adapter.indexOfPreference(pref);
					if (pos >= 0) {
						// scroll to the position via the handler
						getHandler3().sendMessage(Message.obtain(getHandler3(), 2017, pos));
					}
				}
			} else {
				// accessibility focus
				getHandler3().post(new Runnable() {
					@Override
					public void run() {
						// The posted check runs later, so it tests isReady. onPause clears that
						// flag, which stops focus being requested after the fragment has paused.
						if(isReady()) {
							if(ViewUtils.isAccessibilityEnabled(getClientApp())) {
								// set focus to view!
								// Send "hover enter" / "hover exit" events for the view
								// so that accessibility focus can be set. Only necessary when accessibility is on. 
								ViewUtils.requestViewFocus(getActivity(), preferencesView, true);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Public entry point that runs the same full sync as a handler refresh, without a visibility
	 * check.
	 */
	public void refresh() {
		refreshPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hierarchy is loaded only once per fragment instance. Recreating the view after that
		// reuses the existing preference screen and its listeners.
		if (preferenceScreen == null) {
			try {
				addPreferencesFromResource(getMainActivity(), ResourceIds.XmlResources.preferences);
			} catch (Exception e) {
				// ignored: a partial view is shown
			}
		}
		View core = inflater.inflate(ResourceIds.LayoutResources.fragment_preferences, container, false);
		// Kept so setupViews can request accessibility focus on the list area.
		preferencesView = core.findViewById(ResourceIds.ViewIdResources.frag_preferences);
		return core;
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 100 is the one used by requestStoragePermission. Only a first result of
		// PERMISSION_GRANTED toggles screenshot support; anything else shows the failure text
		// followed by the hint.
		case 100: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				toggleScreenshotSupport();
			} else {
				// permission denied: show hint
				BaseContextView.getClientApp().showToast(MessageFormat.format("{0} {1}", getString(ResourceIds.StringResources.StrPermissionReadExternalStorageFailed), getString(ResourceIds.StringResources.StrPermissionReadExternalStorageHint)), 0, Toast.LENGTH_LONG);
			}
		} break;

		// Other request codes go to the base class.
		default:
			// super()
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void addPreferencesFromResource(Context fragment, int preferencesResId) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// The base call must come first, because every setup step uses findPreference on the
		// inflated hierarchy. The hidden category is removed before the setup methods run, and
		// each setup method removes its own empty category.
		super.addPreferencesFromResource(fragment, preferencesResId);

		// hide invisible everything
		removeInvisibleCategory();

		// view category
		setupViewCategory();

		// cache category
		setupCacheCategory();

		// cloud services
		setupCloudServicesCategory();

		// idle lock
		setupIdleLockCategory();

		// security
		setupSecurityCategory();

		// locked
		setupLockCategory();

		// show info
		setupInfoCategory();

		// support
		setupSupportCategory();

		// other
		setupOtherCategory();
	}

	/**
	 * Dialogs asked for through ActivityCallbacks are shown by the main activity.
	 */
	@Override
	public void showDialog(DialogBundle bundle) {
		// Routed to the main activity, which owns dialog display.
		getMainActivity().showDialog(bundle);
	}

	/**
	 * Reacts only to dialogs that change visible state, and only while visible. Unlock-all
	 * recomputes the lock entries from the current storage, the passcode dialog recomputes the
	 * idle lock title, and the adapter is notified only if one of them changed something.
	 */
	@Override
	public void onDialogClosed(DialogBundle bundle) {
		// update
		if(isVisible()) {
			boolean needRefresh = false;

			if(bundle instanceof UnlockAllDialog) {
				CmisStorage storage = getServiceHandle().getStorage();
				if (storage != null) {
					// unlock all
					boolean isLocked = storage.isActive();
					// A null storage leaves needRefresh false, so closing the unlock dialog
					// without a storage changes nothing.
					needRefresh = updateLockPreferences(getServiceHandle().getStorage(), isLocked);
				}
			} else if(bundle instanceof PasscodeDialog) {
				// idle-lock
				needRefresh = updateIdleLockTitle();
			}

			// notify change!
			if (needRefresh && getListView().getAdapter() != null && getListView().getAdapter() instanceof PreferenceListAdapter) {
				PreferenceListAdapter preferenceListAdapter = ((PreferenceListAdapter) getListView().getAdapter());
				preferenceListAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onClosed(Session serviceHandle, CmisStorage storage, boolean changed, boolean forced, long time) {
		// Any close event from the storage triggers a full refresh while visible, whatever the
		// changed and forced flags say.
		if (isVisible()) {
			refreshPreferences();
		}
	}

	@Override
	public boolean setDrawerListener2(ClearCacheJob job) {
		return true;
	}

	@Override
	public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job) {
		return true;
	}

	@Override
	public void onFinished(ClearCacheJob job) {
		if (isVisible()) {
			// Checking for a pending message first means several job completions close together
			// produce a single queued refresh.
			if (getHandler3().hasMessages(2005) == false)	{
				getHandler3().sendEmptyMessage(2005);
			}
		}

	}

	@Override
	public void onFinished(ClearEncryptedDecryptedCacheJob job) {
		if (isVisible()) {
			// Uses the same single-pending-refresh rule for the encrypted cache job.
			if (getHandler3().hasMessages(2005) == false)	{
				getHandler3().sendEmptyMessage(2005);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Handles refresh (2005) and scroll (2017). Both are marked handled even when the fragment
		// is not visible, so they never reach the base class. Every other code goes to super.
		boolean handled = false;
		switch (msg.what) {
		// refresh preferences
		case 2005: {
			if (isVisible()) {
				refreshPreferences();
			}
			handled = true;
		} break;

		// scroll to position
		case 2017: {
			if (isVisible()) {
				// The position is sent boxed by setupViews. A message with any other payload is
				// ignored.
				if ( msg.obj instanceof Integer) {
					int pos = (Integer) msg.obj;
					ViewUtils.scrollToPosition(getActivity(), getListView(), pos);
				}
			}

			handled = true;
		} break;
		}
		return handled == true ? handled : super.handleMessage(msg);
	}


	/**
	 * Sets evaluate/help and service agreement enable/disable state.
	 * @param isLocked lock state of the storage
	 * @return true if any state changed
	 */
	protected boolean updateHelpPreferences(boolean isLocked) {
		// set lock information
		boolean changed = false;
		// Help, evaluate and service agreement are enabled only while not locked. Each is written
		// only when its state actually differs.
		Preference helpPreference = findPreference("preference_btn_help");
		if(helpPreference != null && helpPreference.isEnabled() == isLocked) {
			// changed state
			helpPreference.setEnabled(!isLocked);
			changed = true;	
		}

		Preference evaluatePreference = findPreference("preference_btn_evaluate");
		if(evaluatePreference != null && evaluatePreference.isEnabled() == isLocked) {
			// changed state
			evaluatePreference.setEnabled(!isLocked);
			changed = true;
		}
		
		Preference serviceAgreement = findPreference("preference_btn_service_agreement");
		if(serviceAgreement != null && serviceAgreement.isEnabled() == isLocked) {
			// changed state
			serviceAgreement.setEnabled(!isLocked);
			changed = true;
		}

		return changed;
	}

	@Override
	public void onDestroyView() {
		// Releases the destroyed view so a later focus request does not use a stale reference.
		preferencesView = null;

		// super()
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Cleared before the base pause, so runnables already posted see the fragment as not
		// ready.
		setReady(false);
		super.onPause();
	}

	/**
	 * Click listener for the autodecrypt preference.
	 */
	private static class AutoDecryptClickListener implements Preference.OnPreferenceClickListener, ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener, Serializable {

		/**
		 * The fragment that created the listener. It is used only to post a refresh, and only
		 * while it is non-null and visible.
		 */
		final FragmentHost owner;

		public AutoDecryptClickListener(FragmentHost owner) {
			this.owner = owner;
		}

		/**
		 * Toggles the autodecrypt value; clears decrypted data first if closeSession is true.
		 * 
		 * @param closeSession true to clear decrypted data before toggling
		 */
		private void setAutoDecrypt(boolean closeSession) {
			// With closeSession true, decrypted data is cleared through the application
			// configuration before the flag is inverted, so switching autodecrypt off leaves no
			// decrypted files behind.
			if (closeSession) {
				// close session
				getHost().getConfig().clearDecrypted(null, true);
			}

			// switch status and update dialog
			AppSettings session = getHost().getSession();
			// Inverts the stored value. The checkbox catches up when the refresh posted below
			// runs.
			session.setAutoDecrypt(session.isAutoDecrypt() == false);

			// update?
			if (owner != null && owner.isVisible()) {
				// Posts the same single pending refresh used elsewhere, only when the owner is
				// visible.
				if (owner.getHandler3().hasMessages(2005) == false)	{
					owner.getHandler3().sendEmptyMessage(2005);
				}
			}

		}

		/**
		 * Always resolves to the application singleton, not the owner, so session access works
		 * even when the owner is null.
		 */
		protected CmisClientApp getHost() {
			return CmisClientApp.getInstance();
		}

		@Override
		public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job) {
			return true;
		}

		/**
		 * Returns null only when there is no application instance.
		 */
		public Session getCryptoSettings() {
			return this.getHost() != null ? this.getHost().getConfig() : null;
		}

		@Override
		public void onFinished(ClearEncryptedDecryptedCacheJob job) {
			// A cache-only job that scanned files leads to a confirmation. Deactivate clears
			// decrypted data and toggles, Cancel does nothing, and the dialog cannot be dismissed
			// any other way. Any other job result toggles without clearing.
			if (job != null && job.isCacheOnly() && job.isScanned()) {
				getHost().showDialog(new OptionsDialog(new DialogOptions() {
					@Override
					public String getSubtitle() {
						return null;
					}

					@Override
					public int getTitleResId() {
						return ResourceIds.StringResources.StrSettingsSecurityAutoDecryptTitle;
					}

					@Override
					public String getMessage() {
						// The message embeds the dialog's own title text into the unset hint.
						String title = getHost().getString(getTitleResId());
						return MessageFormat.format(getHost().getString(ResourceIds.StringResources.StrSettingsSecurityAutoDecryptUnsetHint), title);
					}

					@Override
					public int getIconResId() {
						return 0;
					}

					@Override
					public boolean isPositiveVisible() {
						return true;
					}

					@Override
					public int getPositiveResId() {
						return ResourceIds.StringResources.StrDeactivate;
					}

					@Override
					public void onPositiveClick() {
						setAutoDecrypt(true);
					}

					@Override
					public boolean isPositiveDismissing() {
						return true;
					}

					@Override
					public int getNegativeResId() {
						return ResourceIds.StringResources.StrCancel;
					}

					@Override
					public void onNegativeClick() {
					}

					@Override
					public boolean isCancelable() {
						return false;
					}

					@Override
					public int getNeutralResId() {
						return 0;
					}

					@Override
					public void onNeutralClick() {
					}
				}));
			} else {
				// toggle directly
				setAutoDecrypt(false);
			}
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// A non-null crypto session without encryption only shows a hint. If autodecrypt is
			// on, turning it off first clears the encrypted cache with this listener, and the
			// toggle happens later in onFinished. If it is off, it is switched on immediately.
			Session cryptoSettings = getCryptoSettings();

			// must be encrypted!
			if (cryptoSettings != null && cryptoSettings.isEncrypted() == false) {
				// hint
				getHost().showToast(null, ResourceIds.StringResources.StrSettingsSecurityAutoDecryptHelpMustEncrypt, Toast.LENGTH_LONG);
			} else if(getHost().getSession().isAutoDecrypt()) {
				getCryptoSettings().clearEncryptedCache(this, true);
			} else {
				// toggle directly
				setAutoDecrypt(false);
			}
			return true;
		}
	}


	/**
	 * Receives the alias the user picked in the system certificate picker, stores a sanitized form
	 * as the encryption certificate, and asks the owner to refresh so the summary shows it.
	 */
	private static class CertificateAliasCallback implements KeyChainAliasCallback, Serializable {

		/**
		 * Transient, so it is not serialized with the callback and may be null; alias checks for
		 * that before posting.
		 */
		private final transient FragmentHost owner;

		public CertificateAliasCallback(FragmentHost owner) {
			this.owner = owner;
		}

		protected CmisClientApp getHost() {
			return CmisClientApp.getInstance();
		}

		@Override
		public void alias(String alias) {
			// The alias is sanitized before it reaches the session, and the sanitized value is
			// what the summary later displays.
			String sanitizedAlias = ViewUtils.sanitizeCertAlias(alias);
			getHost().getSession().setCertificateEncryption(sanitizedAlias, getHost());

			// update view
			if (owner != null && owner.isVisible()) {
				if (owner.getHandler3().hasMessages(2005) == false)	{
					owner.getHandler3().sendEmptyMessage(2005);
				}
			}
		}
	}
}
