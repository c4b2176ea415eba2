/*
 * Serves as the main screen: it hosts the app's fragment stack, turns launch intents into fragment
 * changes, and keeps settings, cookies and cloud services in step with an optional bound shared
 * service. The static factories put extras such as "MainActivityFragment", "FileFragmentDirectory"
 * and "MainActivityInvitationId"; onNewIntent only stores the new intent, and onResume reads these
 * extras and clears the intent once it has handled them. onStart binds the service,
 * onServiceConnected checks access and then runs four sync steps, and onStop unbinds; serviceBound
 * guards every remote call. Session, sync and cache callbacks are passed on to each FragmentHost,
 * logging each fragment's failure, while the connected and pendingReload flags decide when the
 * default or intent fragment is reopened.
 */
package com.evnetia.android.cmis.client.activities;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.app.telemetry.Telemetry;
import com.app.telemetry.EventLogger;
import com.google.common.base.Objects;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.atom.PropertyParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.ActivityCallback;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.activities.dialog.FragmentStackActivity;
import com.talrania.android.utils.ui.base.ActivityCallbacks;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.UiCallback;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClearEncryptedDecryptedCacheJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AbstractLoginFragment;
import com.evnetia.android.cmis.client.fragments.ActionFragment;
import com.evnetia.android.cmis.client.fragments.ActivitiesFragment;
import com.evnetia.android.cmis.client.fragments.AdministrationFragment;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.fragments.EmptyFragment;
import com.evnetia.android.cmis.client.fragments.EmptyFragment2;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.InvitationsFragment;
import com.evnetia.android.cmis.client.fragments.MissingPermissionFragment;
import com.evnetia.android.cmis.client.fragments.ShareUploadFragment;
import com.evnetia.android.cmis.client.fragments.SyncFragment;
import com.evnetia.android.cmis.client.service.sharedaccess.SharedAccess;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;
import com.evnetia.android.cmis.client.dialogs.PasscodeDialog2;
import com.evnetia.android.cmis.client.dialogs.RemoveCloudServiceDialog;
import com.evnetia.android.cmis.client.navigation.CloseMenuController;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.cookie.Entry;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The main activity hosting the fragment stack of the app.
 */
public class MainActivity extends FragmentStackActivity<FragmentHost> implements ActionBar.OnNavigationListener, ActivityCallback,
		ClearCacheJob.ClearCacheListener, ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener, JobListener,
		JobListener.ResultCallback, UiCallback, SyncStatusProvider.SyncListener, ActivityCallbacks {

	/**
	 * Shared logger; the fan-out loops below use it to log a fragment's Throwable so that the
	 * remaining fragments are still notified.
	 */
	protected static final Log2 LOG3 = Log2.getLogger(MainActivity.class);
	/**
	 * Proxy for the shared service. It is set in onServiceConnected and nulled on disconnect, and
	 * it is only used after serviceBound has been checked.
	 */
	private SharedAccess remoteService;
	/**
	 * Class last opened by applyFragmentState or refreshFragment. Matching it lets both methods
	 * skip reopening the same fragment, unless the top fragment is the EmptyFragment placeholder.
	 */
	private Class<?> lastFragmentClass = null;
	/**
	 * Non-blocking guard for BackPressTask. tryLock lets a second navigation run skip its work
	 * instead of waiting. Being reentrant, the lock must be released once per successful acquire
	 * by the thread that holds it.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Set when a reload is asked for while the activity is not in the foreground. onResume then
	 * runs reopenWithIntent instead of its intent handling and clears the flag. applyFragmentState
	 * also rebuilds the drawer while it is set.
	 */
	private boolean pendingReload = false;
	private ActionHandler menuHelper = null;
	private NavigationDrawer drawerHelper = null;
	/**
	 * Time in milliseconds of the first back press at the root of the stack. A value of 0 means no
	 * first press is pending.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Last online state seen by updateConnectionState and onResume. A change to offline posts a
	 * reload, and onFailed reloads only while this is true.
	 */
	private boolean connected = false;
	/**
	 * True only between onServiceConnected and a disconnect, a failed verification or onStop. Each
	 * remote call checks it first.
	 */
	private boolean serviceBound = false;
	/**
	 * True once bindService has returned in onStart. onStop unbinds only when it is set, and a
	 * failed verification clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is wrapped as the shared-service interface before serviceBound is set, so
			// the verification and sync steps below can use it.
			remoteService = SharedAccess.Stub.asInterface(iBinder);
			serviceBound = true;
			// Verification runs first. The four sync steps run only when hasAccess returns true,
			// in the fixed order settings, cookies, cloud services, selected service; a failed
			// check has already unbound the service.
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			long logCode = Telemetry.logText(0L, getRemoteProvider().getCurrentUser());
			try {
				remoteProvider.log(logCode, 1000L, (byte) 0, (byte) 5, new Object[0]);
				if (verifyServiceSession(logCode)) {
					syncRemoteFragment(logCode);
					syncStoredItems(logCode);
					syncDownloads(logCode);
					syncSession(logCode);
				}
			} finally {
				// The code from Telemetry.logText(...) is always handed to Telemetry.end here, also when verification
				// fails or a sync throws.
				remoteProvider.log(logCode, 1000L, (byte) 0, (byte) 6);
				Telemetry.end(logCode);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the live flags are cleared. serviceBindRequested stays true, so onStop still
			// calls unbindService for this connection.
			remoteService = null;
			serviceBound = false;
		}
	};

	/**
	 * Creates an intent for this activity that shows the invitations.
	 * 
	 * @param context
	 *            the context
	 * @return the intent
	 */
	public static Intent newMainIntent(final Context context) {
		// The InvitationsFragment simple name under "MainActivityFragment" is matched again in
		// onResume, which then opens that fragment. REORDER_TO_FRONT brings a running instance
		// forward; onNewIntent stores the intent and onResume processes it.
		Intent result = new Intent(context, MainActivity.class);
		result.putExtra("MainActivityFragment", InvitationsFragment.class.getSimpleName());
		result.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return result;
	}

	/**
	 * Create a file intent.
	 * 
	 * @param context
	 *            the context.
	 * @param directory
	 *            the directory.
	 * @return the intent.
	 */
	public static Intent newFileIntent(final Context context, CmisItem directory) {
		// Passes downloadId -1, which the check in newFileFragmentIntent skips, so only the
		// directory and the SyncFragment tab tag go into the intent.
		return newFileFragmentIntent(context, directory, -1, SyncFragment.class.getSimpleName());
	}

	public static Intent newDownloadIntent(final Context context, CmisItem directory, int downloadId) {
		// A null tab tag leaves out "MainActivityFragment", so onResume opens the directory with
		// tab 0 after cancelling the download.
		return newFileFragmentIntent(context, directory, downloadId, null);
	}

	/**
	 * Create an intent for a directory, an optional download and an optional tab.
	 * 
	 * @param context
	 *            the context.
	 * @param directory
	 *            the directory.
	 * @return the intent.
	 */
	public static Intent newFileFragmentIntent(final Context context, CmisItem directory, int downloadId, String tabTag) {
		Intent result = new Intent(context, MainActivity.class);
		// Each extra is optional. onResume reads the directory back through getSerializableExtra
		// and looks it up by id in the current storage.
		if (directory != null) {
			result.putExtra("FileFragmentDirectory", directory);
		}
		// Only negative ids are left out. For example, -1 adds nothing, while 0 is stored and
		// later passed to cancelById.
		if (downloadId >= 0) {
			result.putExtra("MainActivityDownloadId", downloadId);
		}
		if (tabTag != null) {
			result.putExtra("MainActivityFragment", tabTag);
		}
		result.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return result;
	}

	public static Intent newInvitationIntent(final Context context, String invitationId) {
		Intent result = new Intent(context, MainActivity.class);
		// onResume reaches this extra only when the intent has no directory extra and is not a
		// SEND action. It opens InvitationsFragment with createArguments2 when the id is non-null.
		result.putExtra("MainActivityInvitationId", invitationId);
		result.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return result;
	}

	/**
	 * Create an intent showing the activities.
	 * 
	 * @param context
	 *            the context.
	 * @return the intent.
	 */
	public static Intent newFragmentIntent(final Context context) {
		Intent result = new Intent(context, MainActivity.class);
		// Selects ActivitiesFragment by its simple name; onResume compares the tag against the
		// three known simple names.
		result.putExtra("MainActivityFragment", ActivitiesFragment.class.getSimpleName());
		result.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return result;
	}

	/**
	 * Returns true only while bound and when hasAccess(1, bytes) answers true. A false answer or a
	 * RemoteException unbinds and clears both flags, so every later remote call is skipped. When
	 * not bound it returns false without a remote call.
	 */
	private boolean verifyServiceSession(long logEntryCode) {
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logEntryCode, 1001L, (byte) 0, (byte) 1, new Object[0]);
				remoteProvider.log(logEntryCode, 1001L, (byte) 0, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				// The bytes read from Telemetry for the current log code go with the remote call
				// as its last argument. Each remote method in this class reads them again just
				// before its call.
				byte[] remoteLogCode = Telemetry.readBytes(logEntryCode);
				boolean remoteResult;
				// The log calls follow one order: last byte 1, then 5, then the call, then 6 in an
				// inner finally, then 2 in the outer finally. So 6 and 2 are logged even when the
				// call throws.
				try {
					remoteResult = this.remoteService.hasAccess(1, remoteLogCode);
				} finally {
					remoteProvider.log(logEntryCode, 1001L, (byte) 0, (byte) 6);
				}
				// Access denied: the connection is dropped right away, so the sync steps that
				// follow see serviceBound false and do nothing.
				if (!remoteResult) {
					unbindService(serviceConnection);
					serviceBound = false;
					serviceBindRequested = false;
					return false;
				}
				return true;
			} catch (RemoteException e) {
				unbindService(serviceConnection);
				serviceBound = false;
				serviceBindRequested = false;
				return false;
			} finally {
				remoteProvider.log(logEntryCode, 1001L, (byte) 0, (byte) 2);
			}
		}
		return false;
	}

	/**
	 * Pulls administration settings from the service. It is skipped while the previous fragment is
	 * an AdministrationFragment, and a RemoteException is swallowed after logging the 6 and 2
	 * steps.
	 */
	private void syncRemoteFragment(long logCode) {
		if (serviceBound) {
			if (!(getPreviousFragment() instanceof AdministrationFragment)) {
				EventLogger remoteProvider = getRemoteProvider().getSharedService();
				try {
					remoteProvider.log(logCode, 1010L, (byte) 0, (byte) 1, new Object[0]);
					remoteProvider.log(logCode, 1010L, (byte) 0, (byte) 5, new Object[0]);
					Telemetry.getInstance();
					byte[] remoteConfigData = Telemetry.readBytes(logCode);
					final AdministrationFragment.AdministrationSettings result;
					try {
						result = remoteService.getSyncInfo(remoteConfigData);
					} finally {
						remoteProvider.log(logCode, 1010L, (byte) 0, (byte) 6);
					}
					// A null answer means there is nothing to apply. Otherwise the remote settings
					// are compared with those built from the app by fromClient.
					if (result != null) {
						AdministrationFragment.AdministrationSettings currentConfig = AdministrationFragment.AdministrationSettings
								.fromClient(getAppInstance());
						// Applied, followed by a refresh, only when Objects.equal returns false for the
						// current and the remote settings.
						if (!Objects.equal(currentConfig, result)) {
							result.applyTo(getAppInstance(), logCode);
							refreshCurrentFragment();
						}
					}
				} catch (RemoteException localRemoteException) {
				} finally {
					remoteProvider.log(logCode, 1010L, (byte) 0, (byte) 2);
				}
			}
		}
	}

	/**
	 * Merges remote cookie entries into the local cookie manager, applying only entries that are
	 * not already stored locally. For example, local [a, b] and remote [b, c] differ, removeAll
	 * leaves [c], c is applied and the fragment is refreshed. With remote [a] the list becomes
	 * empty and nothing happens.
	 */
	private void syncStoredItems(long logCode) {
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1002L, (byte) 0, (byte) 1, new Object[0]);
				remoteProvider.log(logCode, 1002L, (byte) 0, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] remoteEntryData = Telemetry.readBytes(logCode);
				List<Entry> remoteItems;
				try {
					remoteItems = remoteService.loadSharedEntries(remoteEntryData);
				} finally {
					remoteProvider.log(logCode, 1002L, (byte) 0, (byte) 6);
				}
				if (remoteItems != null) {
					// Local cookies are loaded without the excluded names. When the load gives
					// null, every remote entry is applied.
					List<Entry> localItems = Entry.loadCookies(getApplicationContext(), Entry.EXCLUDED_COOKIE_NAMES);
					if (!Objects.equal(localItems, remoteItems)) {
						if (localItems != null) {
							// removeAll changes the list returned by the remote call in place;
							// that list is not used after this step.
							remoteItems.removeAll(localItems);
						}
						if (!remoteItems.isEmpty()) {
							Entry.applyCookies(getAppInstance().getCookieManager(), remoteItems);
							refreshCurrentFragment();
						}
					}
				}
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1002L, (byte) 0, (byte) 2);
			}
		}
	}

	/**
	 * Brings the local cloud service list in line with the remote one. Both null: nothing. Remote
	 * null: every local service is removed. Local null: every remote service is saved. Otherwise
	 * only the differences are applied; for example, local [A, B] and remote [B, C] save C and
	 * remove A.
	 */
	private void syncDownloads(long logCode) {
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1005L, (byte) 0, (byte) 1, new Object[0]);
				remoteProvider.log(logCode, 1005L, (byte) 0, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] remoteData = Telemetry.readBytes(logCode);
				List<CloudServices.CloudService> remoteServices;
				try {
					remoteServices = remoteService.loadEntries(remoteData);
				} finally {
					remoteProvider.log(logCode, 1005L, (byte) 0, (byte) 6);
				}
				// The local list and the session are read after the remote call, so they show the
				// state at the moment of the comparison.
				List<CloudServices.CloudService> localServices = CloudServices.listServices();
				Session con = getAppInstance().getConfig();
				if (remoteServices != null || localServices != null) {
					if (remoteServices == null && localServices != null) {
						for (CloudServices.CloudService service : localServices) {
							RemoveCloudServiceDialog.handleRemoveCloudService(con, getAppInstance(), true, service, logCode);
						}
					} else if (!Objects.equal(remoteServices, localServices)) {
						List<CloudServices.CloudService> removedServices;
						if (localServices == null) {
							removedServices = null;
						} else {
							// Additions are the remote entries missing locally. Removals are the
							// local entries missing remotely. Both are copies, so neither source
							// list is changed.
							List<CloudServices.CloudService> addedServices = new ArrayList<>(remoteServices.size());
							addedServices.addAll(remoteServices);
							addedServices.removeAll(localServices);
							removedServices = new ArrayList<>(localServices.size());
							removedServices.addAll(localServices);
							removedServices.removeAll(remoteServices);
							// From here on remoteServices holds only the additions, so the save
							// loop below skips services that already exist locally.
							remoteServices = addedServices;
						}
						// Each added service is saved with its name, server, proxy and unsecure
						// settings, passing the session and the current log code.
						if (remoteServices != null && remoteServices.size() > 0) {
							for (CloudServices.CloudService service : remoteServices) {
								CloudServices.saveService(con, true, service.getName(), service.getServer(), service.isProxy(),
										service.isUnsecure(), logCode);
							}
						}
						if (removedServices != null && removedServices.size() > 0) {
							for (CloudServices.CloudService service : removedServices) {
								RemoveCloudServiceDialog.handleRemoveCloudService(con, getAppInstance(), true, service, logCode);
							}
						}
					}
				}
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1005L, (byte) 0, (byte) 2);
			}
		}
	}

	/**
	 * Switches to the service the shared service reports as selected, when the switch is needed;
	 * RemoteException is swallowed after the usual 6 and 2 logs.
	 */
	private void syncSession(long logCode) {
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1006L, (byte) 0, (byte) 1, new Object[0]);
				remoteProvider.log(logCode, 1006L, (byte) 0, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] remoteData = Telemetry.readBytes(logCode);
				CloudServices.CloudService selected;
				try {
					selected = remoteService.getLocalEntry(remoteData);
				} finally {
					remoteProvider.log(logCode, 1006L, (byte) 0, (byte) 6);
				}
				// The remote selection is applied only when it is non-null and Objects.equal returns false
				// against the current one. The refresh happens only if selectService reports
				// success.
				if (selected != null && !Objects.equal(CloudServices.findSelectedService(), selected)
						&& CloudServiceFragment.switchService(getAppInstance(), selected, false, logCode)) {
					refreshCurrentFragment();
				}
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1006L, (byte) 0, (byte) 2);
			}
		}
	}

	/**
	 * A FragmentHost shown as the previous fragment is asked to refresh. When there is no
	 * fragment, the session config is refreshed instead. Any other fragment type is left as it is.
	 */
	private void refreshCurrentFragment() {
		Fragment fragment = getPreviousFragment();
		if (fragment instanceof FragmentHost) {
			((FragmentHost) fragment).onHostRefresh();
		} else if (fragment == null) {
			if (getAppInstance().getConfig() != null) getAppInstance().getConfig().refresh();
		}
	}

	/**
	 * Returns the intent's extras plus its data, scheme, type and action under the "IntentData",
	 * "IntentScheme", "IntentType" and "IntentAction" keys, never overwriting a key the extras
	 * already hold. For example, a SEND intent with a type and no extras gives a bundle with only
	 * IntentType and IntentAction. It returns null when there is no intent or none of these is
	 * present.
	 */
	private Bundle getIntentExtras() {
		Intent intent = getIntent();
		Bundle result = null;
		if (intent != null) {
			result = intent.getExtras();
			if (intent.getData() != null) {
				if (result == null) {
					result = new Bundle();
					result.putParcelable("IntentData", intent.getData());
				} else if (!result.containsKey("IntentData")) {
					result.putParcelable("IntentData", intent.getData());
				}
			}
			if (intent.getScheme() != null) {
				if (result == null) {
					result = new Bundle();
					result.putString("IntentScheme", intent.getScheme());
				} else if (!result.containsKey("IntentScheme")) {
					result.putString("IntentScheme", intent.getScheme());
				}
			}
			if (intent.getType() != null) {
				if (result == null) {
					result = new Bundle();
					result.putString("IntentType", intent.getType());
				} else if (!result.containsKey("IntentType")) {
					result.putString("IntentType", intent.getType());
				}
			}
			if (intent.getAction() != null) {
				if (result == null) {
					result = new Bundle();
					result.putString("IntentAction", intent.getAction());
				} else if (!result.containsKey("IntentAction")) {
					result.putString("IntentAction", intent.getAction());
				}
			}
		}
		return result;
	}

	/**
	 * The app's stats manager. Its getSharedService supplies the EventLogger used for every
	 * remote-call log line in this class.
	 */
	protected ServiceRegistry getRemoteProvider() {
		return getAppInstance().getStatsManager();
	}

	/**
	 * Checks whether the current configuration is online.
	 * 
	 * @return true if online otherwise false.
	 */
	public boolean isConnected() {
		// False when the app instance or its config is missing, otherwise the config's online
		// state.
		if (getAppInstance() != null && getAppInstance().getConfig() != null) {
			if (getAppInstance().getConfig().isOnline()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the EmptyFragment placeholder without animation. A placeholder on top makes
	 * applyFragmentState and refreshFragment open their fragment even when lastFragmentClass
	 * already matches.
	 */
	public void showStartFragment() {
		openFragment(EmptyFragment.class, null, false, false);
	}

	/***
	 * The menu handler instance for management of the menu items.
	 * 
	 * @return the menu handler.
	 */
	public ActionHandler getMenuHelper() {
		return menuHelper;
	}

	/**
	 * The drawer handler instance.
	 * 
	 * @return the drawer handler.
	 */
	public NavigationDrawer getDrawerHelper() {
		return drawerHelper;
	}

	/**
	 * tryAcquireLock, method to acquire a lock without blocking.
	 * 
	 * @return true is lock was acquired otherwise false.
	 */
	public boolean tryAcquireLock() {
		// Returns at once instead of blocking. A successful call must be paired with releaseLock
		// on the same thread; unlocking without holding the lock throws
		// IllegalMonitorStateException.
		return lock.tryLock();
	}

	/**
	 * Releases a lock.
	 */
	public void releaseLock() {
		lock.unlock();
	}

	/**
	 * Returns true is locked else false.
	 * 
	 * @return true is locked else false.
	 */
	public boolean isLocked() {
		// Reports whether any thread holds the lock, not only the calling one.
		return lock.isLocked();
	}

	public boolean hasPendingTransaction() {
		// Delegates to isFragmentNavigationBlocked, which returns false in this class.
		return isFragmentNavigationBlocked();
	}

	public boolean isNavigationMenuOpen() {
		if (getDrawerHelper() != null && getDrawerHelper().getDrawerLayout() != null) {
			DrawerLayout navigationDrawer = getDrawerHelper().getDrawerLayout();
			// Checks the drawer view with id f_navigation_menu. Without a drawer helper or layout
			// the menu counts as closed.
			return navigationDrawer.isDrawerVisible(navigationDrawer.findViewById(ResourceIds.ViewIdResources.f_navigation_menu));
		}
		return false;
	}

	/**
	 * Returns true only when an open drawer was closed by this call. onBackPressed uses that to
	 * consume the back press.
	 */
	public boolean closeNavigationMenu() {
		if (getDrawerHelper() != null && getDrawerHelper().getDrawerLayout() != null) {
			DrawerLayout navigationDrawer = getDrawerHelper().getDrawerLayout();
			if (isNavigationMenuOpen()) {
				navigationDrawer.closeDrawers();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onRefresh() {
		// The activity iterates its FragmentHost instances through the base class. Each non-null
		// host refreshes, and a Throwable from one is logged without stopping the others; the
		// other fan-out methods below use the same pattern.
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.onHostRefresh();
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	@Override
	public void onShake(int numberOfShakes) {
		// Passes the shake count to the app together with this activity.
		getAppInstance().onActivityCount(this, numberOfShakes);
	}

	@Override
	protected void onFragmentAdded(Fragment fragment, String className, Bundle args, int state) {
		// The options menu is rebuilt when a fragment has been added (shown).
		{
			invalidateOptionsMenu();
		}
	}

	@Override
	protected void onFragmentAddFailed(Fragment fragment, String className, Bundle args, int state, Throwable t) {
		// An IllegalStateException is only logged, without a stack trace. Any other failure is
		// logged in full and queues an internal-error alert, but only while the activity is not
		// finishing and the session is online.
		if (t instanceof IllegalStateException) {
			// Just ignore the exception
			LOG3.warn(t);
		} else { // usual stuff
			LOG3.warn(t, t);
			if (!isFinishing() && isConnected()) {
				getAppInstance().addPendingMessage(new Alert(Alert.ErrorKind.Internal));
			}
		}
	}

	@Override
	public void onFileChanged(Uri uri) {
		// Hands the changed URI to the app together with this activity.
		getAppInstance().handleActivityUri(this, uri);
	}

	@Override
	protected void onInitFragments(Bundle savedInstanceState) {
		// The layout is set first so the containers exist. The placeholder is then shown, and the
		// back stack is cleared so that it sits at the root with no back entries.
		setContentView(ResourceIds.LayoutResources.activity_main);
		showStartFragment();

		clearBackStack();
	}

	/**
	 * Opens the sync fragment when logged in with credentials, otherwise the fragment returned by
	 * {@link #callSuperBackPressed()}. Afterwards the drawer helper is recreated if needed.
	 * 
	 * @param intentExtras
	 *            the extras received from the current started intent.
	 * @param animate
	 *            if animations are used for fragment transition.
	 * @param finish
	 *            if current activity is finished by calling {@link #finish()}.
	 */
	public void applyFragmentState(Bundle intentExtras, boolean animate, boolean finish) {
		// theSame starts true and turns false when lastFragmentClass differs from the default
		// class. It is used only in the drawer rebuild check below.
		boolean theSame = true;
		boolean opened = false;
		// Outside the foreground only pendingReload is set, and onResume later replays this
		// through reopenWithIntent. With no config nothing happens at all.
		if (isInForeground()) {
			try {
				getAppInstance().showErrorDialog(true);
				if (getAppInstance().getConfig() != null) {
					if (this.lastFragmentClass != getAppInstance().getDefaultActivityClass()) {
						theSame = false;
					}
					if (getAppInstance().getConfig().isLoggedIn() && getAppInstance().getConfig().hasCredentials()) {
						// A SEND or SEND_MULTIPLE action in the "IntentAction" extra, which
						// getIntentExtras adds, goes to the upload screen, and this check comes
						// before the SyncFragment case.
						if (intentExtras != null && (Intent.ACTION_SEND.equals(intentExtras.getString("IntentAction"))
								|| Intent.ACTION_SEND_MULTIPLE.equals(intentExtras.getString("IntentAction")))) {
							// files shared with the app (the manifest's SEND filters) go to the upload screen
							opened = openFragment(ShareUploadFragment.class, intentExtras, animate, false);
						} else if (this.lastFragmentClass != SyncFragment.class || getTopFragment() instanceof EmptyFragment) {
							this.lastFragmentClass = SyncFragment.class;
							opened = openFragment(SyncFragment.class, null, animate, false);
						}
					} else if (this.lastFragmentClass != callSuperBackPressed() || getTopFragment() instanceof EmptyFragment) {
						this.lastFragmentClass = callSuperBackPressed();
						opened = openFragment(callSuperBackPressed(), intentExtras, animate, false);
					}
					// When finish is requested, the intent is cleared and the activity finishes
					// without a drawer rebuild.
					if (finish) {
						setIntent(null);
						finish();
					} else if (theSame && opened || getDrawerHelper() == null || pendingReload) {
						// Passing null releases any current menu helper before the new drawer
						// helper from createDefaultHelper takes over.
						setMenuHelper(null);
						setDrawerHelper(getAppInstance().createDefaultHelper(this));
						if (getDrawerHelper() != null) {
							getDrawerHelper().updateMenu();
						}
						getAppInstance().updateSyncProvider();
					}
				}
			} catch (IllegalStateException illegal) {
				// Just ignore the exception
				LOG3.warn(illegal);
			} catch (Throwable t) { // usual stuff
				LOG3.warn(t, t);
			}
		} else {
			pendingReload = true;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		// do nothing
	}

	@Override
	public void onResult(CmisEntry entry) {
		// Only fragments that also implement ResultCallback receive the entry.
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof JobListener.ResultCallback) {
				try {
					((JobListener.ResultCallback) fragment).onResult(entry);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	@Override
	public void showDialog(DialogBundle bundle) {
		// The base class shows the dialog first. Then fragments implementing ActivityCallbacks are
		// told, each guarded so that one failure does not stop the rest.
		super.showDialog(bundle);
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof ActivityCallbacks) {
				try {
					((ActivityCallbacks) fragment).onDialogAdded(bundle);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	/**
	 * The dialog manager tells the activity of a closed dialog; the fragments hear of it like of an added one.
	 */
	public void onDialogClosed(DialogBundle bundle) {
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof ActivityCallbacks) {
				try {
					((ActivityCallbacks) fragment).onDialogClosed(bundle);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	/**
	 * Sets the menu handler which handles the option menu items. Dismisses existing menu.
	 * 
	 * @param menuHelper
	 *            the menu handler to set.
	 */
	public void setMenuHelper(ActionHandler menuHelper) {
		// The current helper is released only when it differs from the new one, so passing the
		// same instance keeps it working. Passing null with no current helper returns early;
		// passing null with a current helper releases it and stores null.
		if (getMenuHelper() != null && getMenuHelper() != menuHelper) {
			getMenuHelper().release();
		} else if (menuHelper == null) {
			return;
		}
		this.menuHelper = menuHelper;
	}

	/**
	 * Sets the drawer menu handler. Releases the existing one.
	 * 
	 * @param drawerHelper
	 *            the drawer menu handler to set.
	 */
	protected void setDrawerHelper(NavigationDrawer drawerHelper) {
		// Unlike setMenuHelper, the current drawer helper is released even when the same instance
		// is passed in. Null with no current helper returns early.
		if (getDrawerHelper() != null) {
			getDrawerHelper().release();
		} else if (drawerHelper == null) {
			return;
		}
		this.drawerHelper = drawerHelper;
		// A newly set helper starts from empty saved state and is given the current configuration.
		if (getDrawerHelper() != null) {
			getDrawerHelper().syncDrawerState((Bundle) null);
			getDrawerHelper().onConfigurationChanged(getResources().getConfiguration());
		}
	}

	/**
	 * The open work happens in onOpenedDelayed instead.
	 */
	@Override
	public void onOpened(Session con, CmisStorage storage) {
		// Do nothing
	}

	@Override
	public void onOpenedDelayed(Session con, CmisStorage storage, long logCode) {
		// While bound, it first pushes the local cookies to the service. When sharing is enabled
		// it then broadcasts the user name, password and base URL. Remote failures are swallowed
		// after their finally logs, and the rest of the method runs either way.
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1003L, (byte) 50, (byte) 1, new Object[0]);
				Telemetry.getInstance();
				byte[] entries = Telemetry.readBytes(logCode);
				// Cookies are loaded with the excluded names left out, the same filter
				// syncStoredItems uses, so both directions compare like with like.
				List<Entry> localItems = Entry.loadCookies(getApplicationContext(), Entry.EXCLUDED_COOKIE_NAMES);
				remoteProvider.log(logCode, 1003L, (byte) 50, (byte) 5, new Object[0]);
				try {
					this.remoteService.saveEntries(localItems, entries);
				} finally {
					remoteProvider.log(logCode, 1003L, (byte) 50, (byte) 6);
				}
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1003L, (byte) 50, (byte) 2);
			}
			if (con.isSharingEnabled()) {
				Telemetry.getInstance();
				byte[] itemData = Telemetry.readBytes(logCode);
				remoteProvider.log(logCode, 1004L, (byte) 50, (byte) 5, new Object[0]);
				try {
					String username = con.getUserName();
					String password = con.getPassword();
					// The base URL is sent in external form, or null when the session has none.
					String urlExternal = con.getBaseUrl() != null ? con.getBaseUrl().toExternalForm() : null;
					remoteService.broadcastUpdate(username, password, urlExternal, itemData);
				} catch (RemoteException localRemoteException) {
				} finally {
					remoteProvider.log(logCode, 1004L, (byte) 50, (byte) 6);
				}
			}
		}

		// Only with search enabled, a storage present and a configured property name: each
		// workspace's value for that property is copied into a "SearchHost" property with one
		// trailing slash removed. For example, "host/search/" becomes "host/search", and "x//"
		// becomes "x/".
		if (con.isSearchEnabled() && storage != null) {
			String searchHostPropertyName = getAppInstance().getProperties().getString("service.cmis.searchhostproperty", (String) null);
			if (searchHostPropertyName != null) {
				for (CmisEntry entry : storage) {
					// Every entry in the storage is cast to CmisWorkspace here.
					PropertyParser.Property p = ((CmisWorkspace) entry).storageName().findProperty(searchHostPropertyName);
					if (p != null) {
						String searchHost = p.getValue();
						if (searchHost.endsWith("/")) {
							searchHost = searchHost.substring(0, searchHost.length() - 1);
						}
						((CmisWorkspace) entry).storageName().addProperty(new PropertyParser.Property("SearchHost", "propertyUri", searchHost));
					}
				}
			}
		}

		if (con != null) {
			// The session is refreshed before the fragments hear of the open, so they see the
			// refreshed state.
			con.refresh();
		}

		getAppInstance().setLastWindowTime(logCode);
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.onOpenedDelayed(con, storage, logCode);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	@Override
	public void onSaved(Session con, CmisStorage storage, String message, long logCode) {
		// Do nothing
	}

	@Override
	public void onClosed(Session con, CmisStorage storage, boolean isAutomaticLogoff, boolean hasError, long logCode) {
		// Nothing happens without a session. Otherwise the menu is rebuilt, an error outside a
		// login screen reopens the intent's fragment, the app refreshes its main activity, the
		// fragments are told, and the sync provider is updated last.
		if (con != null) {
			invalidateOptionsMenu();
			if (!(getTopFragment() instanceof AbstractLoginFragment) && hasError) {
				reopenWithIntent(true);
			}
			getAppInstance().refreshMainActivity();
			for (FragmentHost fragment : this) {
				if (fragment != null) {
					try {
						fragment.onClosed(con, storage, isAutomaticLogoff, hasError, logCode);
					} catch (Throwable t) {
						LOG3.warn(t, t);
					}
				}
			}
			getAppInstance().updateSyncProvider();
		}
	}

	@Override
	public void onMailed(Session con, CloudServices.CloudService cloudService, long logCode) {
		// Fragments are told first. While bound, the cloud service is then published to the shared
		// service, logging 5 and 6 around the call; a RemoteException is swallowed.
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.onMailed(con, cloudService, logCode);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1008L, (byte) 50, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] entries = Telemetry.readBytes(logCode);
				remoteService.publishEntry(cloudService, entries);
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1008L, (byte) 50, (byte) 6);
			}
		}
	}

	@Override
	public void onStarted(Session con, boolean silent) {
		// Forwards the start, including its silent flag, to each host.
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.onStarted(con, silent);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	/**
	 * Sends the given cloud service to the bound shared service.
	 */
	public void sendEntry(CloudServices.CloudService entry, long logCode) {
		// Does nothing when not bound. A RemoteException is swallowed, and the closing log line is
		// still written in the finally.
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1007L, (byte) 50, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] entries = Telemetry.readBytes(logCode);
				remoteService.submitEntry(entry, entries);
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1007L, (byte) 50, (byte) 6);
			}
		}
	}

	@Override
	public void onEntryChanged(SyncItem item) {
		// Fragments implementing SyncListener are told first, then the drawer helper if it
		// implements SyncListener, each call guarded on its own.
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof SyncStatusProvider.SyncListener) {
				try {
					((SyncStatusProvider.SyncListener) fragment).onEntryChanged(item);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		if (getDrawerHelper() instanceof SyncStatusProvider.SyncListener) {
			try {
				((SyncStatusProvider.SyncListener) getDrawerHelper()).onEntryChanged(item);
			} catch (Throwable t) {
				LOG3.warn(t, t);
			}
		}
	}

	/**
	 * Sends the config data to the bound shared service.
	 */
	public void sendItemUpdate(AdministrationFragment.AdministrationSettings item, long logCode) {
		// Does nothing when not bound. A RemoteException is swallowed after the finally log, so
		// the caller cannot tell whether the update arrived.
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1011L, (byte) 50, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] entries = Telemetry.readBytes(logCode);
				remoteService.applyUpdate(item, entries);
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1011L, (byte) 50, (byte) 6);
			}
		}
	}

	@Override
	public void onEntriesChanged(List<SyncItem> items) {
		// Same order as onEntryChanged: matching fragments first, then the drawer helper, with
		// each failure logged.
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof SyncStatusProvider.SyncListener) {
				try {
					((SyncStatusProvider.SyncListener) fragment).onEntriesChanged(items);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		if (getDrawerHelper() instanceof SyncStatusProvider.SyncListener) {
			try {
				((SyncStatusProvider.SyncListener) getDrawerHelper()).onEntriesChanged(items);
			} catch (Throwable t) {
				LOG3.warn(t, t);
			}
		}
	}

	/**
	 * Opens the default activity fragment if it is not shown yet, otherwise notifies a shown login fragment.
	 * 
	 * @param animate
	 *            if animations are used for fragment transition.
	 * @param finish
	 *            passed on when opening the fragment.
	 */
	public void refreshFragment(boolean animate, boolean finish) {
		try {
			getAppInstance().showErrorDialog(true);
			// When the default class is already shown and is not hidden behind the placeholder,
			// nothing is reopened; a login fragment on top only rebuilds its views.
			if (this.lastFragmentClass == getAppInstance().getDefaultActivityClass() && !(getTopFragment() instanceof EmptyFragment)) {
				if (getTopFragment() instanceof AbstractLoginFragment) {
					((AbstractLoginFragment) getTopFragment()).setupViews();
				}
			} else {
				this.lastFragmentClass = getAppInstance().getDefaultActivityClass();
				// The default class opens with the current intent's extras, and finish is passed
				// as affectsCount.
				if (openFragment(getAppInstance().getDefaultActivityClass(), getIntentExtras(), animate, finish)) {
					// Clearing connected after a successful open means an offline check right
					// after finds no change and posts no second reload. An online check records
					// the change and returns true.
					this.connected = false;
					// The drawer comes from getNavigationDrawer here, whereas applyFragmentState
					// uses createDefaultHelper.
					setDrawerHelper(getAppInstance().getNavigationDrawer(this));
					if (getDrawerHelper() != null) {
						getDrawerHelper().updateMenu();
					}
				}
			}
		} catch (IllegalStateException illegal) {
			// Just ignore the exception
			LOG3.warn(illegal);
		} catch (Throwable t) { // usual stuff
			LOG3.warn(t, t);
		}
	}

	/**
	 * Returns the shared service's isConnected answer. It returns false when not bound or when the
	 * call throws RemoteException, since the catch falls through to the final return.
	 */
	public boolean hasActiveSession(long logCode) {
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1012L, (byte) 50, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] entries = Telemetry.readBytes(logCode);
				return remoteService.isConnected(entries);
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1012L, (byte) 50, (byte) 6);
			}
		}
		return false;
	}

	@Override
	public boolean setDrawerListener2(ClearCacheJob job) {
		// Combines the answers of all ClearCacheListener fragments with a logical AND, starting
		// from true. For example, answers true, false, true give false; no listeners give true; a
		// fragment that throws leaves the result unchanged. The drawer helper is told but its
		// answer is ignored.
		boolean result = true;
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof ClearCacheJob.ClearCacheListener) {
				try {
					result = ((ClearCacheJob.ClearCacheListener) fragment).setDrawerListener2(job) ? result : false;
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		if (getDrawerHelper() instanceof ClearCacheJob.ClearCacheListener) {
			try {
				((ClearCacheJob.ClearCacheListener) getDrawerHelper()).setDrawerListener2(job);
			} catch (Throwable t) {
				LOG3.warn(t, t);
			}
		}
		return result;
	}

	@Override
	public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job) {
		// Same AND over the ClearEncryptedCacheListener fragments, starting from true; the drawer
		// helper is not asked.
		boolean result = true;
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener) {
				try {
					result = ((ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener) fragment).shouldCancel(job) ? result : false;
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		return result;
	}

	public boolean openFragment(Class<? extends Fragment> itemClass, Bundle params, boolean animate, boolean affectsCount) {
		// Enter animations are used only when animate is set. No tag is passed, and the request
		// then goes through the connection check in showFragment.
		return showFragment(itemClass, null, params, animate ? getEnterAnimations() : null, affectsCount);
	}

	@Override
	public boolean showFragment(Class<? extends Fragment> itemClass, String tag, Bundle params, TransitionAnimations animations,
			boolean affectsCount) {
		// The default class is always allowed. Any other class opens only when
		// updateConnectionState returns true, which fails only on a change to offline, and that
		// case has already posted a reload. Short-circuiting skips the connection check for the
		// default class.
		return (getAppInstance().getDefaultActivityClass() == itemClass || updateConnectionState())
				&& super.showFragment(itemClass, tag, params, animations, affectsCount);
	}

	@Override
	public void onLoadingChanged(boolean isTransactionProgress) {
		// Shows or hides the progress indicator of each host.
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.setProgressVisible(isTransactionProgress);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	@Override
	public void onFinished(ClearCacheJob job) {
		// Cache-clear completion goes to ClearCacheListener fragments and then to the drawer
		// helper if it listens.
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof ClearCacheJob.ClearCacheListener) {
				try {
					((ClearCacheJob.ClearCacheListener) fragment).onFinished(job);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		if (getDrawerHelper() instanceof ClearCacheJob.ClearCacheListener) {
			try {
				((ClearCacheJob.ClearCacheListener) getDrawerHelper()).onFinished(job);
			} catch (Throwable t) {
				LOG3.warn(t, t);
			}
		}
	}

	@Override
	public void onFinished(ClearEncryptedDecryptedCacheJob job) {
		// Encrypted-cache completion goes only to matching fragments; the drawer helper is not
		// told.
		for (FragmentHost fragment : this) {
			if (fragment != null && fragment instanceof ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener) {
				try {
					((ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener) fragment).onFinished(job);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	@Override
	public void onFailed(Session con, CmisStorage storage) {
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.onFailed(con, storage);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		getAppInstance().updateSyncProvider();
		if (connected) {
			postReload(true);
		}
	}

	@Override
	public void onSent(Session con, CloudServices.CloudService cloudService, long logCode) {
		// Fragments are told first; while bound, the cloud service is then shared with the
		// service, and a RemoteException is swallowed.
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.onSent(con, cloudService, logCode);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1009L, (byte) 50, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] entries = Telemetry.readBytes(logCode);
				remoteService.shareEntry(cloudService, entries);
			} catch (RemoteException localRemoteException) {
			} finally {
				remoteProvider.log(logCode, 1009L, (byte) 50, (byte) 6);
			}
		}
	}

	@Override
	public void onCancelled(Session con, boolean silent) {
		for (FragmentHost fragment : this) {
			if (fragment != null) {
				try {
					fragment.onCancelled(con, silent);
				} catch (Throwable t) {
					LOG3.warn(t, t);
				}
			}
		}
	}

	/**
	 * Returns the shared service's requestSync answer. It returns false when not bound or when the
	 * call throws RemoteException.
	 */
	public boolean isAccountPending(long logCode) {
		if (serviceBound) {
			EventLogger remoteProvider = getRemoteProvider().getSharedService();
			try {
				remoteProvider.log(logCode, 1013L, (byte) 50, (byte) 5, new Object[0]);
				Telemetry.getInstance();
				byte[] entries = Telemetry.readBytes(logCode);
				return remoteService.requestSync(entries);
			} catch (RemoteException ignore) {
			} finally {
				remoteProvider.log(logCode, 1013L, (byte) 50, (byte) 6);
			}
		}
		return false;
	}

	public boolean removeFragment(final Fragment fragment) {
		// Off the main thread the call is reposted to the handler and true is returned at once.
		// Otherwise, if the base class does not treat it as a back press of the top fragment, a
		// fragment in the secondary container is swapped for EmptyFragment2 and any other fragment
		// is hidden. It always returns true, even after a logged failure.
		try {
			if (!FileUtils.isMainThread()) {
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						removeFragment(fragment);
					}
				});
			} else if (!super.backPressedIfTop(fragment)) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (fragment.getId() == getSecondaryContainerId()) {
					transaction.remove(fragment);
					transaction.add(getSecondaryContainerId(), new EmptyFragment2());
				} else {
					transaction.hide(fragment);
				}
				transaction.commit();
			}
		} catch (IllegalStateException illegal) {
			LOG3.warn(illegal, illegal);
		} catch (Throwable t) { // usual stuff
			LOG3.warn(t, t);
		}
		return true;
	}

	public boolean openFragmentClass(Class<? extends Fragment> itemClass, Bundle params, boolean animate, boolean affectsCount) {
		// Goes to the secondary container with exit animations when animate is set.
		return replaceFragment(itemClass, null, params, animate ? getExitAnimations() : null, affectsCount);
	}

	public boolean replaceFragment(Class<? extends Fragment> itemClass, String tag, Bundle params, TransitionAnimations animations,
			boolean affectsCount) {
		// Unlike showFragment, no connection check is made for the secondary container.
		return super.showSecondaryFragment(itemClass, tag, params, animations, affectsCount);
	}

	@Override
	protected void backPressedIfRequested(boolean back) {
		// At the root, the second press must come more than 500 ms and less than 2000 ms after the
		// first. For example, a press at 10000 shows the toast; a press at 10300 is too soon and
		// restarts the window; a press at 11000 is between 10800 and 12300 and finishes.
		if (back) {
			// While the back stack holds more than 1 entry, back is delegated and the exit window is reset, so a
			// stale first press can't count later.
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				lastBackPressTime = 0;
				super.backPressedIfRequested(back);
			} else if (getAppInstance().getProperties().getBoolean("service.app.warnBeforeExitByBack", true)) {
				long time = System.currentTimeMillis();
				if (((lastBackPressTime + 2000) > time) && ((lastBackPressTime + 500) < time)) {
					finish();
				} else {
					lastBackPressTime = time;
					getAppInstance().showToast(null, ResourceIds.StringResources.StrPressBackAgainToClose, Toast.LENGTH_SHORT);
				}
			} else {
				finish();
			}
		} else {
			// A request without back resets the window, so a later press starts over.
			lastBackPressTime = 0;
		}
	}

	/**
	 * Applies the fragment state using the extras of the current intent.
	 * 
	 * @param animate
	 *            animate transition between fragments.
	 */
	public void reopenWithIntent(final boolean animate) {
		applyFragmentState(getIntentExtras(), animate, false);
	}

	private void reloadFragment(boolean animate) {
		// Reloads the default fragment with finish false.
		refreshFragment(animate, false);
	}

	private void postReload(final boolean animate) {
		// In the foreground the reload is posted so that it runs after the current callback
		// returns. Otherwise pendingReload makes onResume reopen the intent's fragment.
		if (isInForeground()) {
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					reloadFragment(animate);
				}
			});
		} else {
			pendingReload = true;
		}
	}

	@Override
	public int getContainerId() {
		// Primary container for fragments opened through openFragment and showFragment.
		return ResourceIds.ViewIdResources.f_main;
	}

	@Override
	public int getSecondaryContainerId() {
		// Secondary container for openFragmentClass and replaceFragment; ActionFragment lives
		// here.
		return ResourceIds.ViewIdResources.f_action;
	}

	/**
	 * One pane only: the layout shown has no secondary container.
	 */
	public boolean isSinglePane() {
		// Looks the view up each time, so the answer follows the layout currently set.
		return findViewById(getSecondaryContainerId()) == null;
	}

	@Override
	protected BaseApplication getApp() {
		return getAppInstance();
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed when the session has just gone offline, since a reload is posted, or
		// when an open drawer was closed. Only otherwise does the base class handle it.
		if (!updateConnectionState() || closeNavigationMenu()) {
			return;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns false only on a change from online to offline, after posting a reload. For example,
	 * connected true and now offline gives false, and the next call with no change gives true. A
	 * change to online is recorded and returns true without a reload.
	 */
	private boolean updateConnectionState() {
		boolean isConnected = isConnected();
		if (connected != isConnected) {
			connected = isConnected;
			if (!connected) {
				postReload(true);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getDrawerHelper() != null) {
			getDrawerHelper().onConfigurationChanged(newConfig);
		}
		if (getMenuHelper() != null) {
			getMenuHelper().onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A second, non-root instance started from the launcher with MAIN finishes before any
		// setup.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Objects.equal(intentAction, Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		// Enter animations serve openFragment and exit animations serve openFragmentClass; both
		// must be set before the fragments below are opened.
		setEnterAnimations(new TransitionAnimations(getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_tab_bottom_in),
				getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_tab_top_out),
				getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_tab_top_in),
				getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_tab_bottom_out)));
		setExitAnimations(new TransitionAnimations(getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_right_in),
				getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_left_out),
				getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_left_in),
				getAppInstance().loadAnimation(ResourceIds.AnimationResources.push_right_out)));
		// Ensures ActionFragment sits in the secondary container, without animation.
		if (!(getSecondFragment() instanceof ActionFragment)) {
			openFragmentClass(ActionFragment.class, null, false, false);
		}
		// With the permission, an offline start reloads the default class and an online one
		// applies the intent. Without it, a close-menu drawer and MissingPermissionFragment are
		// shown instead.
		if (hasStoragePermission()) {
			if (!isConnected()) {
				reloadFragment(false);
			} else {
				reopenWithIntent(false);
			}
		} else {
			setDrawerHelper(new CloseMenuController(this));
			openFragment(MissingPermissionFragment.class, null, false, false);
		}
	}

	private boolean hasStoragePermission() {
		// The runtime check runs only on API levels M, N and N_MR1; every other level returns true
		// without checking.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M || // Marshmallow
				Build.VERSION.SDK_INT == Build.VERSION_CODES.N || // Nougat
				Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 // Nougat
		) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Without a menu helper no options menu is shown.
		return getMenuHelper() != null ? getMenuHelper().onCreateOptionsMenu(menu) : false;
	}

	@Override
	protected void onDestroy() {
		// The session is closed and cleared and this listener removed, then both helpers are
		// released through their setters before the base class is destroyed.
		Session con = getAppInstance().getConfig();
		if (con != null) {
			con.close(true, 0L);
			con.unregister();
			con.clearSession();
			con.unregister();
			con.removeListener(this);
		}
		this.setMenuHelper(null);
		this.setDrawerHelper(null);
		super.onDestroy();
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// Position 0 is not handled. Any other position starts a BackPressTask that makes that
		// many back presses; for example, position 3 asks for three.
		if (position != 0) {
			new BackPressTask().execute(new Integer[] { position });
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent; onResume, which runs after this, reads and clears it.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When a drawer helper exists, its answer replaces the menu helper's; the base class
		// handles the item only when neither claimed it.
		boolean handled = getMenuHelper() != null ? getMenuHelper().onOptionsItemSelected(item) : false;
		handled = getDrawerHelper() != null ? getDrawerHelper().handleOptionsItem(item) : handled;
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Cookie syncing is stopped only before Lollipop, matching startSync in onResume.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().stopSync();
		}
		// Services are shut down, dialogs dismissed and network monitoring stopped before the base
		// pause; onResume starts monitoring again.
		getAppInstance().shutdownServices();
		getAppInstance().dismissAllDialogs();
		if (getAppInstance().getConfig() != null && getAppInstance().getConfig().getNetworkMonitor() != null) {
			getAppInstance().getConfig().getNetworkMonitor().stopMonitoring();
		}
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (getDrawerHelper() != null) {
			// The drawer takes over its saved state once the activity has finished creating.
			getDrawerHelper().syncDrawerState(savedInstanceState);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The result comes only from the menu helper, and the drawer menu is refreshed on every
		// prepare.
		boolean result = false;
		if (getMenuHelper() != null) {
			result = getMenuHelper().onPrepareOptionsMenu(menu);
		}
		if (getDrawerHelper() != null) {
			getDrawerHelper().updateMenu();
		}
		return result;
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// All the resume work below needs a session config; without one only the base resume
			// runs.
			if (getAppInstance().getConfig() != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					CookieSyncManager.getInstance().startSync();
				}
				// The certificate check runs on its own thread, so it may still be running while
				// the rest of onResume continues.
				checkCertificates();
				handleLoginIntent();
				if (hasStoragePermission()) {
					// Offline, a reload happens only when the activity was online before. Online,
					// connected is recorded as true.
					if (!isConnected()) {
						if (connected) {
							reloadFragment(true);
						}
					} else {
						connected = true;
						// A pending reload replaces the intent handling; reopenWithIntent then
						// applies the intent's extras.
						if (pendingReload) {
							reopenWithIntent(true);
						} else {
							final Intent intent = getIntent();
							if (intent != null) {
								final CmisStorage storage = getAppInstance().getConfig().getStorage();
								boolean intentHandled = false;
								// A download extra cancels that download in the document cache.
								// This runs independently of the chain below and also counts as
								// handled.
								if (intent.hasExtra("MainActivityDownloadId") && storage != null && storage.getDocumentCache() != null) {
									storage.getDocumentCache().cancelById(intent.getIntExtra("MainActivityDownloadId", -1));
									intentHandled = true;
								}
								// The directory is looked up by its id in the current storage, and
								// nothing opens if it is no longer a CmisItem there. The extra is
								// marked handled either way.
								if (intent.hasExtra("FileFragmentDirectory") && storage != null) {
									CmisItem currentDirectory = (CmisItem) intent.getSerializableExtra("FileFragmentDirectory");
									if (currentDirectory != null) {
										CmisEntry entry = storage.findById(currentDirectory.getId2());
										if (entry instanceof CmisItem) {
											CmisItem item = (CmisItem) entry;
											// The file view is found by the simple name of the
											// class from callSuperBackPressed and is cast to
											// FileFragment when a tab tag is present.
											Fragment fragment = getSupportFragmentManager().findFragmentByTag(callSuperBackPressed().getSimpleName());
											// Tag to tab: SyncFragment gives 4,
											// InvitationsFragment 6, ActivitiesFragment 5. A
											// missing fragment or tag leaves 0.
											int tab = 0;
											if (fragment != null && intent.hasExtra("MainActivityFragment")) {
												String tabTag = intent.getStringExtra("MainActivityFragment");
												if (Objects.equal(tabTag, SyncFragment.class.getSimpleName())) {
													((FileFragment) fragment).pushSyncDirectory(item, null);
													tab = 4;
												} else if (Objects.equal(tabTag, InvitationsFragment.class.getSimpleName())) {
													((FileFragment) fragment).pushInvitationsDirectory(item, null);
													tab = 6;
												} else if (Objects.equal(tabTag, ActivitiesFragment.class.getSimpleName())) {
													((FileFragment) fragment).pushActivitiesDirectory(item, null);
													tab = 5;
												}
											}
											closeNavigationMenu();
											// A folder opens with the chosen tab; any other item
											// opens by id and workspace id with tab 0.
											if (item instanceof CmisFolder) {
												openFragment(callSuperBackPressed(), FileFragment.createDirectoryArgs((CmisFolder) item, null, tab),
														true, false);
											} else {
												openFragment(callSuperBackPressed(), // fragment
														FileFragment.createDirectoryIdArgs(item.getId2(), item.getWorkspaceId(), null, 0), // args
														true, false);
											}
										}
									}
									intentHandled = true;
								} else if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
									// files shared with the app (the manifest's SEND filters): the
									// upload screen reads the shared items from the Intent* extras
									closeNavigationMenu();
									openFragment(ShareUploadFragment.class, getIntentExtras(), true, false);
									intentHandled = true;
								} else if (intent.hasExtra("MainActivityInvitationId")) {
									String invitationID = intent.getStringExtra("MainActivityInvitationId");
									if (invitationID != null) {
										closeNavigationMenu();
										openFragment(InvitationsFragment.class, InvitationsFragment.createArguments2(invitationID), true, false);
										intentHandled = true;
									}
								} else if (intent.hasExtra("MainActivityFragment")) {
									String tabTag = intent.getStringExtra("MainActivityFragment");
									if (Objects.equal(tabTag, SyncFragment.class.getSimpleName())) {
										closeNavigationMenu();
										openFragment(SyncFragment.class, null, true, false);
										intentHandled = true;
									} else if (Objects.equal(tabTag, InvitationsFragment.class.getSimpleName())) {
										closeNavigationMenu();
										openFragment(InvitationsFragment.class, null, true, false);
										intentHandled = true;
									} else if (Objects.equal(tabTag, ActivitiesFragment.class.getSimpleName())) {
										closeNavigationMenu();
										openFragment(ActivitiesFragment.class, null, true, false);
										intentHandled = true;
									}
								}

								// A handled intent is cleared, so a later resume does not act on
								// it again; an unhandled one stays.
								if (intentHandled) {
									setIntent(null);
								}
							}
						}
					}
					// Cleared on every path that has the permission, whether or not a reload ran.
					pendingReload = false;
					invalidateOptionsMenu();
					// Registers this activity for session events; onDestroy removes it again.
					getAppInstance().getConfig().addListener(this);
					// the idle time spent away asks for the passcode, else the idle timer runs again
					getAppInstance().checkSessionState();
					getAppInstance().onAppResume();

					Intent intent = getIntent();
					boolean hasTestExtra = false;
					// The "MainActivityTestAutomaticOfflineMode" extra forces the offline state.
					// True sets offline with automatic offline mode and reports code 555 with the
					// config state to a status-callback fragment; false clears the mode and sets
					// the session online.
					if (intent != null && intent.hasExtra("MainActivityTestAutomaticOfflineMode")) {
						hasTestExtra = true;
						boolean testOffline = intent.getBooleanExtra("MainActivityTestAutomaticOfflineMode", false);
						if (testOffline) {
							getAppInstance().getConfig().setOnline(false);
							getAppInstance().getSession().setAutomaticOfflineMode(true);
							Fragment fragment = getPreviousFragment();
							if (fragment instanceof StatusWebViewClient.StatusCallbacks) {
								((StatusWebViewClient.StatusCallbacks) fragment).onErrorCode(555, getAppInstance().getConfig().getState());
							}
						} else {
							getAppInstance().getSession().setAutomaticOfflineMode(false);
							getAppInstance().getConfig().setOnline(true);
						}
					}
					// Without the extra, a stored automatic offline mode is applied again: the
					// flag is cleared, the config is set offline, the flag is set back, and code
					// 555 is reported in the same way.
					if (!hasTestExtra && getAppInstance().getSession().isAutomaticOfflineMode()) {
						getAppInstance().getSession().setAutomaticOfflineMode(false);
						getAppInstance().getConfig().setOnline(false);
						getAppInstance().getSession().setAutomaticOfflineMode(true);
						Fragment fragment = getPreviousFragment();
						if (fragment instanceof StatusWebViewClient.StatusCallbacks) {
							((StatusWebViewClient.StatusCallbacks) fragment).onErrorCode(555, getAppInstance().getConfig().getState());
						}
					}
					getAppInstance().attachCallback(this);
					if (getAppInstance().getConfig().getNetworkMonitor() != null) {
						// Monitoring starts with the current config, matching stopMonitoring in
						// onPause.
						getAppInstance().getConfig().getNetworkMonitor().startMonitoring(getAppInstance().getConfig());
					}
				}
			}
		} catch (OutOfMemoryError ex) {
			// Running out of memory during resume queues an internal-error alert carrying the
			// error, instead of failing the resume.
			getAppInstance().addPendingMessage(new Alert(Alert.ErrorKind.Internal, ex));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// A null bundle is replaced, and a fixed string pair is always added before the base class
		// saves its state.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}

		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds only when the start URL and the service action are both non-empty, the package
		// named by the start URL is installed, and the shared permission's protectionLevel equals
		// PROTECTION_SIGNATURE exactly. A level with extra flag bits set does not match. A missing
		// package or permission throws NameNotFoundException, which is ignored, so no bind
		// happens.
		final String serviceName = getAppInstance().getStartUrl();
		final String serviceAction = getAppInstance().getServiceAction();
		if (!StringUtils.isNullOrEmpty(serviceName) && !StringUtils.isNullOrEmpty(serviceAction)) {
			try {
				if (getPackageManager().getPackageInfo(serviceName, PackageManager.GET_ACTIVITIES) != null) {
					// only bind when the shared permission is signature protected
					if (getPackageManager().getPermissionInfo(getAppInstance().getSharedServiceName(), 0).protectionLevel == PermissionInfo.PROTECTION_SIGNATURE) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(serviceName, serviceAction));
						try {
							// serviceBindRequested is set only when bindService returns; if it
							// throws, the connection is unbound and the flag stays false.
							bindService(intent, serviceConnection, BIND_AUTO_CREATE);
							serviceBindRequested = true;
						} catch (Exception ex) {
							unbindService(serviceConnection);
						}
					} else {
						LOG3.warn("permission " + getAppInstance().getSharedServiceName() + " hijacked!");
					}
				}
			} catch (PackageManager.NameNotFoundException ignored) {
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds whenever a bind was requested, also before the connection arrives or after the
		// service was disconnected. serviceBound is set only in onServiceConnected.
		if (serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBindRequested = false;
			serviceBound = false;
		}
	}

	/**
	 * Returns the fragment class of the file view.
	 */
	public Class<? extends Fragment> callSuperBackPressed() {
		// Supplies the class opened for a user who is not logged in in applyFragmentState, and the
		// file view for directory intents in onResume.
		return getAppInstance().getPreferenceActivityClass();
	}

	public boolean isFragmentNavigationBlocked() {
		// Always false here, so hasPendingTransaction never reports a block.
		return false;
	}

	public boolean isOfflineAllowed() {
		return false;
	}

	protected CmisClientApp getAppInstance() {
		// Every app access in this class goes through this singleton.
		return CmisClientApp.getInstance();
	}

	private void handleLoginIntent() {
		// On each resume with an intent, the close-after-login flag (default false) and the
		// notification URI (default null) are handed to the app.
		final Intent intent = getIntent();
		if (intent != null) {
			boolean closeAfterLogin = intent.getBooleanExtra("ALoginFragmentCloseAfterLogin", false);
			String uri = intent.getStringExtra("ALoginFragmentNotificationUri");
			getAppInstance().setPendingRefresh(closeAfterLogin, uri);
		}
	}

	private void checkCertificates() {
		// A new thread is started on every call. Each chosen, SAML or encryption certificate alias
		// no longer in the key chain is cleared, then the passcode policy is enforced. Any
		// exception is logged and ends the check.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String alias = getAppInstance().getSession().getChosenCertificate();
					if (!StringUtils.isNullOrEmpty(alias)) {
						if (!ViewUtils.hasKeyChainCertificate(alias)) {
							getAppInstance().getSession().clearChosenCertificate();
						}
					}
					alias = getAppInstance().getSession().getSamlCertificate();
					if (!StringUtils.isNullOrEmpty(alias)) {
						if (!ViewUtils.hasKeyChainCertificate(alias)) {
							getAppInstance().getSession().clearSamlCertificate();
						}
					}
					alias = getAppInstance().getSession().getEncryptionCertificate();
					if (!StringUtils.isNullOrEmpty(alias)) {
						if (!ViewUtils.hasKeyChainCertificate(alias)) {
							getAppInstance().getSession().clearCertificateEncryption(getAppInstance());
						}
					}
					PasscodeDialog2.enforcePasscodePolicy(getAppInstance());
				} catch (Exception ex) {
					LOG3.warn(LOG3.getName() + "::checkCertificatesInUse: failed", ex);
				}
			}
		}).start();
	}

	/**
	 * Makes a given number of back presses off the main thread, letting fragment histories absorb
	 * presses before whole fragments are popped.
	 */
	private class BackPressTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			return pressBackTimes(params);
		}

		protected Void pressBackTimes(Integer... params) {
			// If another run holds the lock, nothing is done and null is returned; onPostExecute
			// still runs.
			if (tryAcquireLock()) {
				try {
					// The press count is the first parameter, or 0 when none is given.
					int times = params != null && params.length > 0 ? params[0] : 0;
					if (times != 0) {
						Fragment prevFragment = getPreviousFragment();
						for (int i = 0; i < times; i++) {
							boolean subList;
							if (prevFragment instanceof FragmentHost) {
								FragmentHost caller = (FragmentHost) prevFragment;
								ArrayList<String> subHistory = caller.getHistory();
								// A host without a history ends all remaining presses.
								if (subHistory == null) {
									break;
								}
								boolean doNext = true;
								// caching is the number of presses this host can take. For
								// example, times=5, i=0 and a history of 3 give caching 3, and
								// subList is true because 5 exceeds 3.
								int caching = Math.min(subHistory.size(), times - i);
								// subList marks that presses remain beyond this host's history, so
								// the loop must wait for the fragment to change.
								subList = (times - i) > subHistory.size();
								if (caching > 0) {
									int j = 0;
									for (; j < caching && doNext; j++) {
										doNext = caller.isCancelable();
									}
									// Rewinds the outer counter so the presses the host consumed
									// are not counted twice. With times=5, i=0 and a history of 3
									// where every isCancelable returns true: j=3, i becomes 2, and
									// the loop's own increment makes it 3. Two presses are then
									// left for the next fragment.
									i += j - ((doNext) ? 1 : 0);
								}
							} else {
								// A non-host fragment counts as exactly one press through
								// onBackPressed, posted to the main thread. A failure is logged and
								// the remaining presses go on.
								getHandler().post(new Runnable() {

									@Override
									public void run() {
										try {
											onBackPressed();
										} catch (Exception ex) {
											LOG3.warn(LOG3.getName() + "::StartBackPresser::doInBackground: ", ex);
										}
									}
								});
								// The remaining presses continue without waiting, and prevFragment
								// is not updated, so the next iteration looks at the same
								// fragment.
								continue;
							}
							// Waits up to 101 polls of 50 ms for the previous fragment to change,
							// then, when it changed to a non-null fragment, up to 101 more for it
							// to be ready. Readiness is isReady for a host and isResumed
							// otherwise. An interrupt ends the current wait early.
							if (subList) {
								Fragment nextFragment = null;
								try {
									nextFragment = getPreviousFragment();
									boolean changed = prevFragment != nextFragment;
									// wait for the fragment change, about 5 sec at most
									for (int retries = 0; !changed && retries <= 100; retries++) {
										Thread.sleep(50);
										nextFragment = getPreviousFragment();
										changed = prevFragment != nextFragment;
									}
								} catch (InterruptedException localInterruptedException) {
								}
								if (prevFragment != nextFragment && nextFragment != null) {
									try {
										boolean ready = nextFragment instanceof FragmentHost ? ((FragmentHost) nextFragment).isReady()
												: nextFragment.isResumed();
										int retries;
										// wait until the new fragment is ready, about 5 sec at most
										for (retries = 0; !ready && retries <= 100; retries++) {
											Thread.sleep(50);
											ready = nextFragment instanceof FragmentHost ? ((FragmentHost) nextFragment).isReady()
													: nextFragment.isResumed();
										}
										if (retries != 100) {
											nextFragment.isResumed();
										}
									} catch (InterruptedException localInterruptedException) {
									}
								}
								// The next press works on the fragment seen last, which may still
								// be the same one or null if the wait timed out.
								prevFragment = nextFragment;
							}
						}
					}
				} finally {
					// The lock is released even when a press throws, so later runs can start.
					releaseLock();
				}
			}
			return null;
		}

		protected void onBackPressesDone(Void result) {
			// On the main thread the menu is rebuilt, then a host shown as previous fragment gets
			// message 2005 with obj true on its getHandler3 handler.
			super.onPostExecute(result);
			invalidateOptionsMenu();
			Fragment prevFragment = getPreviousFragment();
			if (prevFragment instanceof FragmentHost) {
				((FragmentHost) prevFragment).getHandler3()
						.sendMessage(Message.obtain(((FragmentHost) prevFragment).getHandler3(), 2005, true));
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Delegates so that the same completion steps run after every execution, including one
			// skipped because the lock was busy.
			onBackPressesDone(result);
		}
	}
}
