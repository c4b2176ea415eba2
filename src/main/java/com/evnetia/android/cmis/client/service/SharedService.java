/*
 * Exposes a binder through which a bound client can read and change the selected cloud service,
 * the stored services, administration settings and cookies, and can start a sync. Each binder
 * method first checks how the app's shared permission is declared on the device. When it is not
 * signature-level or not found, the method returns null, false or nothing. Methods that change
 * state call refreshView. refreshView refreshes the main screen's previous fragment when that
 * fragment is a FragmentHost, and otherwise refreshes the session config. Each call is wrapped in
 * start and end telemetry events keyed by the id from Telemetry.logBytes.
 */
package com.evnetia.android.cmis.client.service;

import android.support.v4.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Handler;
import android.os.IBinder;

import com.app.telemetry.Telemetry;
import com.app.telemetry.EventLogger;
import com.google.common.base.Objects;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AdministrationFragment.AdministrationSettings;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.SamlLoginFragment;
import com.evnetia.android.cmis.client.service.sharedaccess.SharedAccess;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;
import com.evnetia.android.cmis.client.dialogs.RemoveCloudServiceDialog;
import com.evnetia.cookie.Entry;

import java.util.List;

/**
 * Gives other applications access to the client's cloud services and entries.
 */
public class SharedService extends Service {
	private static final Log2 log = Log2.getLogger(SharedService.class);

	public static String ACCESS_ACTION = "com.evnetia.android.cmis.client.service.SHARED_ACCESS";
	public static String SERVICE_NAME = "com.evnetia.android.cmis.client.service.SharedService";

	/** The binder handed out to bound clients */
	private final IBinder binder = new SharedAccess.Stub() {
		// The name is looked up again from the app on every check rather than cached.
		private String permissionName() {
			return getApp().getSharedServiceName();
		}

		// This inspects the permission's declaration, not the calling package. The level must
		// equal PROTECTION_SIGNATURE exactly, so signature combined with extra flags compares
		// unequal and is refused. A declaration with any other level is logged with its owning
		// package.
		private boolean checkPermission() {
			boolean result = false;
			try {
				PermissionInfo permissionInfo = getPackageManager().getPermissionInfo(permissionName(), 0);
				if (permissionInfo.protectionLevel == PermissionInfo.PROTECTION_SIGNATURE)
					result = true;
				else
					log.warn("permission " + permissionName() + " hijacked by package: " + permissionInfo.packageName);
			} catch (PackageManager.NameNotFoundException e) {
				// Permission is not known...
				result = false;
			}
			return result;
		}

		/**
		 * @return the active FragmentHost, if possible, null otherwise
		 */
		private FragmentHost getActiveFragment() {
			// instanceof also rejects a null result, so there is no separate null check.
			ScreenBase activity = getApp().findComponent(MainActivity.class);
			if (activity instanceof MainActivity) {
				// The previous fragment, not the current one, is the one that receives refreshes.
				Fragment fragment = ((MainActivity) activity).getPreviousFragment();
				if (fragment instanceof FragmentHost) {
					return (FragmentHost) fragment;
				}
			}
			return null;
		}

		private void refreshView() {
			FragmentHost fragment = getActiveFragment();
			if (fragment != null) {
				fragment.onHostRefresh();
			} else {
				// With no host fragment, the session config is refreshed instead, but only if one
				// exists.
				if (getApp().getConfig() != null) getApp().getConfig().refresh();
			}
		}

		@Override
		public CloudService getLocalEntry(byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			// Every binder method follows this shape. A call with 1 comes first, and the call with
			// 2 plus Telemetry.end sit in finally, so they run on every exit: early returns after a
			// refused check, the null-argument returns and exceptions. Each method uses its own
			// number from 1001 to 1013 in both calls.
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1006L, (byte) 50, (byte) 1, new Object[0]);

				if (!checkPermission())
					return null;
				// The selected service is returned as is, including null if none is selected.
				return CloudServices.findSelectedService();
			} finally {
				sensor.log(s, 1006L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public void submitEntry(CloudService entry, byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1007L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission() || entry == null)
					return;
				// Objects.equal handles nulls. Resubmitting the current selection does nothing,
				// and the view refreshes only when switchService reports success.
				if (!Objects.equal(CloudServices.findSelectedService(), entry)) {
					if (CloudServiceFragment.switchService(getApp(), entry, false, s))
						refreshView();
				}
			} finally {
				sensor.log(s, 1007L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public void applyUpdate(AdministrationSettings info, byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1011L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission() || info == null)
					return;
				// A fresh snapshot is read from the app and compared with the incoming settings;
				// equal settings skip both applyTo and the refresh. Any exception, including one
				// from applyTo, is swallowed, so the caller sees a normal return.
				AdministrationSettings current = AdministrationSettings.fromClient(getApp());
				if (!Objects.equal(current, info)) {
					info.applyTo(getApp(), s);
					refreshView();
				}
			} catch (Exception e) {
				// Do nothing
			} finally {
				sensor.log(s, 1011L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}

		}

		@Override
		public void broadcastUpdate(String action, String cloudUrl, String syncUrl, byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1004L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission())
					return;
				Session config = getApp().getConfig();
				if (config != null) {
					// The session is notified before the fragment, and null is passed as the third
					// argument.
					config.notifyChange(action, cloudUrl, null, syncUrl);
				}
				FragmentHost activeFragment = getActiveFragment();
				if (activeFragment != null) {
					// The handler is fetched for any host fragment, but only a SamlLoginFragment
					// gets the message. It arrives 200 ms later as what=5, with action, cloudUrl
					// and syncUrl in that order.
					Handler handler = activeFragment.getHandler3();
					if (activeFragment instanceof SamlLoginFragment) {
						handler.sendMessageDelayed(handler.obtainMessage(5, new String[] { action, cloudUrl, syncUrl }), 200L);
					}
				}
			} catch (Exception e) {
				// Do nothing
			} finally {
				sensor.log(s, 1004L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public void saveEntries(List<Entry> entries, byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1003L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission() || entries == null)
					return;

				// Stored cookies are loaded without the excluded names. When the list equals the
				// incoming one, nothing is written.
				List<Entry> existingEntries = Entry.loadCookies(getApplicationContext(), Entry.EXCLUDED_COOKIE_NAMES);
				if (Objects.equal(existingEntries, entries))
					return;

				if (existingEntries != null) {
					// removeAll changes the caller's list in place, keeping only entries not
					// already stored (matched by equals). For example, sending A, B, C while A and
					// B are stored applies only C.
					entries.removeAll(existingEntries);
				}
				// If every incoming entry already exists, no cookies are applied and there is no
				// refresh.
				if (!entries.isEmpty()) {
					Entry.applyCookies(getApp().getCookieManager(), entries);
					refreshView();
				}
			} catch (Exception e) {
				// Do nothing
			} finally {
				sensor.log(s, 1003L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public boolean hasAccess(int syncMode, byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1001L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission())
					return false;
				// Only sync mode 1 grants access; 0 or 2 return false even after the permission
				// check passes.
				return syncMode == 1;
			} finally {
				sensor.log(s, 1001L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public List<CloudService> loadEntries(byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1005L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission())
					return null;
				// Exceptions from listing are not caught here and propagate to the caller.
				return CloudServices.listServices();
			} finally {
				sensor.log(s, 1005L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public void publishEntry(CloudService entry, byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1008L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission() || entry == null)
					return;
				// A service is saved from the entry's name, server, proxy and unsecure fields,
				// with true and the telemetry id passed along.
				CloudServices.saveService(getApp().getConfig(), true, entry.getName(), entry.getServer(), entry.isProxy(), entry.isUnsecure(), s);
			} finally {
				sensor.log(s, 1008L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public List<Entry> loadSharedEntries(byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1002L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission())
					return null;
				// A load failure returns null, the same result as a refused permission, so callers
				// cannot tell the two apart.
				return Entry.loadCookies(getApplicationContext(), Entry.EXCLUDED_COOKIE_NAMES);
			} catch (Exception e) {
				return null;
			} finally {
				sensor.log(s, 1002L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public void shareEntry(CloudService entry, byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1009L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission() || entry == null)
					return;
				// The entry is handed to the remove-cloud-service handler with true and the
				// telemetry id.
				RemoveCloudServiceDialog.handleRemoveCloudService(getApp().getConfig(), getApp(), true, entry, s);
			} finally {
				sensor.log(s, 1009L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public AdministrationSettings getSyncInfo(byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1010L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission())
					return null;
				return AdministrationSettings.fromClient(getApp());
			} catch (Exception e) {
				return null;
			} finally {
				sensor.log(s, 1010L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public boolean isConnected(byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1012L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission())
					return false;
				Session config = getApp().getConfig();
				// Connected means a config exists and reports ready. A missing config or any
				// exception gives false.
				return config != null && config.isReady();
			} catch (Exception e) {
				return false;
			} finally {
				sensor.log(s, 1012L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
		}

		@Override
		public boolean requestSync(byte[] clientInfo) {
			EventLogger sensor = getServiceRegistry().getSharedService();
			Telemetry.getInstance();
			long s = Telemetry.logBytes(0L, clientInfo);
			try {
				sensor.log(s, 1013L, (byte) 50, (byte) 1, new Object[0]);
				if (!checkPermission())
					return false;
				Session config = getApp().getConfig();
				if (config != null) {
					// Returns true once sync returns. A missing config or a caught exception falls
					// through to the false below, after the finally block has logged.
					config.sync(true, s);
					return true;
				}
			} catch (Exception e) {
				// Do nothing, just don't crash
			} finally {
				sensor.log(s, 1013L, (byte) 50, (byte) 2);
				Telemetry.end(s);
			}
			return false;
		}
	};

	/**
	 * getStatsManager is called on every binder call, not once.
	 */
	protected ServiceRegistry getServiceRegistry() {
		// The returned registry supplies the EventLogger that each binder method writes its start
		// and end events to.
		return getApp().getStatsManager();
	}

	protected CmisClientApp getApp() {
		// Every helper here reads the app singleton afresh, so binder calls see the current
		// instance.
		return CmisClientApp.getInstance();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets this same binder instance, whatever the intent.
		return binder;
	}
}
