/*
 * Drives a login screen: it reads its launch arguments, starts a login job or a reconnect, reacts
 * to the session's success, failure and load-error callbacks, and keeps an online/offline flag in
 * step with cache availability, adding alerts to the app's pending messages. submitCredentials and
 * reloadIfCalledFromTask enqueue a ReloadTask, whose execute calls loadFromCache with a telemetry
 * id rebuilt from bytes captured at enqueue time. loadFromCache then reports back through onEvent,
 * onOpenedDelayed or onFailed, each of which clears loginInProgress and sends a handler message.
 * Public methods in this class guard each step with telemetry begin/end entries keyed by a long
 * id. Subclasses supply error display, result handling, sync and credential entry.
 */
package com.evnetia.android.cmis.client.fragments;

import android.os.Bundle;
import android.os.Message;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.evnetia.android.binding.UserDataProvider;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.AppVersionChecker;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.UiCallback;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.dialogs.DeleteUserDataDialog;
import com.evnetia.android.offline.OfflineStatus;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cache.job.StorageLoadTask;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.HttpException;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.menu.ActionHandler;

import java.io.FileNotFoundException;
import java.util.List;

public abstract class AbstractLoginFragment extends BaseFragment implements CmisEventListener {

	protected static final Log2 log = Log2.getLogger(AbstractLoginFragment.class);

	/**
	 * Read from the launch arguments in setupViews and cleared again in onPause, so a
	 * close-after-login request is honoured at most once per arguments bundle.
	 */
	private boolean closeAfterLogin = false;
	private String notificationUri = null;
	/**
	 * True from startLoginTask until a callback or a failed loadFromCache clears it.
	 */
	private boolean loginInProgress = false;
	protected boolean online;
	/**
	 * Set before a DeleteUserDataDialog is shown, so the dialog appears at most once until
	 * setNotified(false) resets it.
	 */
	protected boolean notified = false;

	/**
	 * Set after the one-time logout cleanup in setupViews and reset in onResume, so that cleanup
	 * runs once per resume.
	 */
	protected boolean cleanedUp = false;
	/**
	 * Once true, startSyncThread starts no further update-check threads.
	 */
	protected boolean syncDone = false;

	/**
	 * When non-zero, setupViews derives its telemetry id from this handle's bytes instead of from
	 * the current user name.
	 */
	protected long sessionHandle = 0;

	/**
	 * Drops the cached certificate client and turns SAML autologin on only if no autologin value
	 * is stored yet and a certificate string is present; an explicitly stored value is left
	 * untouched.
	 */
	private void refreshSession() {
		StatusWebViewClient.releaseCachedCertClient();
		AppSettings appSettings = getClientApp().getSession();
		if (!appSettings.hasAutologinSamlValue() && !StringUtils.isNullOrEmpty(appSettings.getSamlCertificate())) {
			appSettings.setAutologinSaml(true);
		}
	}

	/**
	 * Closing is only requested when the app is in the background, so a foreground user stays on
	 * screen.
	 */
	private boolean shouldCloseAfterLogin() {
		return closeAfterLogin && !getClientApp().isInForeground();
	}

	/**
	 * Returns false only when user data exists and the connection is present, inactive and
	 * resolves a cache file; in that case the delete-data dialog may be shown instead. A
	 * FileNotFoundException leaves the result true. On the other paths that reach it, the
	 * configured user name is stored as the last user.
	 */
	private boolean needsRelogin(final long id) {
		boolean needsRelogin = true;
		AppSettings appSettings = getClientApp().getSession();
		final String user = getClientApp().getConfig().getUserName();
		if (!getServiceHandle().hasUserData(id)) {
			appSettings.setLastUser(user);
		} else {
			try {
				if (getServiceHandle().getConnection() == null || !getServiceHandle().getConnection().isActive()) {
					if (getServiceHandle().getConnection() != null && getServiceHandle().getConnection().resolveCacheFile() != null) {
						if (!notified && !getServiceHandle().isUserDataDialogShown()) {
							notified = true;
							getMainActivity().showDialog(new DeleteUserDataDialog(AbstractLoginFragment.this));
						}
						needsRelogin = false;
					} else {
						appSettings.setLastUser(user);
					}
				}
			} catch (FileNotFoundException e) {
			}
		}
		return needsRelogin;
	}

	@Override
	public void setupViews() {
		final EventLogger eventLogger = getSettings().getNavigation();
		final long id;
		// Bytes are read for the handle and re-logged under a fresh id, so the id ended in the
		// finally block is this method's own.
		if (sessionHandle != 0) {
			Telemetry.ensureInitialized();
			final byte[] sepKey = Telemetry.readBytes(sessionHandle);
			Telemetry.ensureInitialized();
			id = Telemetry.logBytes(0, sepKey);
		} else {
			id = Telemetry.logText(0, getSettings().getCurrentUser());
		}

		try {
			eventLogger.logWithArgs(id, 1002L, (byte) 50, (byte) 1, "ALoginFragment");
			final Bundle args = getArguments();
			if (args != null && args.containsKey("ALoginFragmentCloseAfterLogin")) {
				closeAfterLogin = args.getBoolean("ALoginFragmentCloseAfterLogin", false);
				notificationUri = args.getString("ALoginFragmentNotificationUri", null);
			}
			boolean loginIntent = false;
			if (getServiceHandle() != null) {
				// A login is intended only when a session exists and no user data is stored for
				// this id.
				loginIntent = (hasSession() ? !getServiceHandle().hasUserData(id) : false);
				if (loginIntent) {
					final UiCallback uiCallback =
							(UiCallback) getClientApp().getTopActivity();
					// A null top activity still allows the login; only a locked main activity
					// blocks it.
					loginIntent = !(uiCallback != null && getMainActivity().isLocked());
					if (loginIntent) {
						getClientApp().setNotificationUri(notificationUri);
						getMainActivity().applyFragmentState(getArguments(), true, shouldCloseAfterLogin());
					}
				} else {
					getMainActivity().setMenuHelper((ActionHandler) null);

					invalidateMenu();

					if (!cleanedUp) {
						getMainActivity().closeNavigationMenu();

						getServiceHandle().setLoggedIn(false, id);
						getServiceHandle().reset(id);

						final AppSettings appSettings = getClientApp().getSession();
						if (appSettings != null && appSettings.isClearAllEnabled()) {
							getClientApp().getConfig().clearCache((ClearCacheJob.ClearCacheListener) null, false);
							appSettings.setLastUser(null);
							appSettings.writePreferences2();
						}
						cleanedUp = true;
					}

					if (!getServiceHandle().isCacheAvailable()) {
						online = false;
						getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, ResourceIds.StringResources.StrErrCacheNotAvailable));
						getMainActivity().onRefresh();
					} else {
						online = true;
					}
				}
			}

		} finally {
			eventLogger.log(id, 1002L, (byte) 50, (byte) 2);
			Telemetry.end(id);
		}
	}

	/**
	 * Walks the current thread's stack, skipping the first three frames, and starts at most one
	 * login task when any remaining frame's class name contains the dialog's class name;
	 * exceptions from starting are swallowed.
	 */
	public void reloadIfCalledFromTask(long id) {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		// only reload when a DeleteUserDataDialog is among the callers
		for (int i = 3, count = stackTraceElements.length; i < count; i++) {
			StackTraceElement stackTraceElement = stackTraceElements[i];
			if (stackTraceElement.getClassName().contains(DeleteUserDataDialog.class.getName())) {
				try {
					startLoginTask(false, id);
				} catch (final Exception ex) {
				}
				break;
			}
		}
	}

	@Override
	public void onEvent(CmisEvent event) {
		if (event.isFailed()) {
			getServiceHandle().cancelLogin();
			loginInProgress = false;
			getHandler3().sendEmptyMessage(1003);

			if (!event.isConsumed()) {
				event.setHandled(true);
				onError(event.getCause());
			}

			startSyncThread(0);
		} else if (event.isSuccessfulFlag() && !StorageLoadTask.hasNoLoadErrors(event)) {
			handleResults(StorageLoadTask.loadErrorsOf(event));
		}
	}

	@Override
	public void onOpenedDelayed(final Session session, final CmisStorage storage, final long sessionKey) {
		super.onOpenedDelayed(session, storage, sessionKey);

		// loginNow returns false only when needsRelogin said no relogin is needed; fragment state
		// is then applied on the handler's thread via post.
		if (loginNow()) {
			loginInProgress = false;
			getHandler3().sendEmptyMessage(1002);
			startSyncThread(0);
			getHandler3().post(new Runnable() {
				@Override
				public void run() {
					getClientApp().setNotificationUri(notificationUri);
					getMainActivity().applyFragmentState(getArguments(), true, shouldCloseAfterLogin());
				}
			});
		}
	}

	/**
	 * Credentials are stored on the session before the login task is enqueued; any throwable ends
	 * the attempt with message 1003 and onError.
	 */
	protected void submitCredentials(final String username, final String password,
			final String domain, final String repositoryid) {
		final EventLogger eventLogger = getSettings().getLogin();
		final long id = Telemetry.logText(0, getSettings().getCurrentUser());
		try {
			eventLogger.logWithArgs(id, 1000L, (byte) 50, (byte) 1, new Object[0]);
			getServiceHandle().setCredentials(username, password, domain, repositoryid);

			startLoginTask(false, id);
		} catch (final Throwable ex) {
			getHandler3().sendEmptyMessage(1003);
			onError(ex);
		} finally {
			eventLogger.log(id, 1000L, (byte) 50, (byte) 2);
			Telemetry.end(id);
		}
	}

	protected abstract void onError(Throwable throwable);

	/**
	 * Sends 1001 to mark the start; the matching end message is 1002 or 1003 from the callbacks.
	 */
	protected void startLoginTask(boolean closeAfterLogin, long id) {
		// The flag is set before enqueuing and is cleared by onEvent, onOpenedDelayed,
		// onFailed or a failed loadFromCache.
		loginInProgress = true;
		getHandler3().sendEmptyMessage(1001);
		getServiceHandle().enqueue(new ReloadTask(this, closeAfterLogin, id), id);
	}

	public abstract boolean handleResults(List<HttpException> httpExceptions);

	/**
	 * Returns true whenever the login proceeds, whether or not an account had to be created; it
	 * returns false only for a non-silent call where needsRelogin reports no relogin is needed. In
	 * silent mode refreshSession runs twice: once here and once below.
	 */
	public boolean login(boolean silent) {
		boolean onTransferCompleteCalled = false;
		final EventLogger eventLogger = getSettings().getLogin();
		final long id = Telemetry.logText(0, getSettings().getCurrentUser());
		try {
			eventLogger.logWithArgs(id, 1003L, (byte) 50, (byte) 1, new Object[0]);

			if (silent) {
				final AppSettings appSettings = getClientApp().getSession();
				appSettings.setLastUser(getClientApp().getConfig().getUserName());
				refreshSession();
			}

			if (!silent && !needsRelogin(id)) {
				return onTransferCompleteCalled;
			}

			refreshSession();

			// Without an account, an offline account is built on another thread after resetting
			// the user-data provider; its telemetry id is built from bytes read for the outer id.
			if (getClientApp().getAccount() == null) {
				FileUtils.runInThread(new Runnable() {
					@Override
					public void run() {
						Telemetry.ensureInitialized();
						final byte[] key = Telemetry.readBytes(id);
						Telemetry.ensureInitialized();
						final long sepKey = Telemetry.logBytes(0, key);
						try {
							UserDataProvider.resetInstance();
							getClientApp().setAccount(new OfflineStatus(sepKey));
						} finally {
							Telemetry.ensureInitialized();
							Telemetry.end(sepKey);
						}
					}
				}, true);
				onTransferCompleteCalled = true;
			} else {
				onTransferCompleteCalled = true;
			}
		} finally {
			eventLogger.log(id, 1003L, (byte) 50, (byte) 2);
			Telemetry.end(id);
		}
		return onTransferCompleteCalled;
	}

	@Override
	public void onHostBack() {
		setOnline(false);
	}

	/**
	 * Returns true only when the cache is ready, after activating the session; otherwise online
	 * reflects cache availability and an alert is queued.
	 */
	protected boolean ensureCacheReady() {
		boolean loggedIn = false;
		if (getServiceHandle() != null) {
			if (!getServiceHandle().isCacheReady()) {
				if (!getServiceHandle().isCacheAvailable()) {
					online = false;
					getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, ResourceIds.StringResources.StrErrCacheNotAvailable));
				} else {
					online = true;
					getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal));
				}
			} else {
				online = true;
				getServiceHandle().activate();
				loggedIn = true;
			}
		} else {
			log.error("CmisAdapter not initalized");
			getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal));
		}
		return loggedIn;
	}

	public boolean loginNow() {
		return login(false);
	}

	/**
	 * Short-circuit order matters: tryReconnect, which has side effects, runs only for an open
	 * session that has credentials.
	 */
	protected boolean canReconnect() {
		final Session service = getServiceHandle();
		return service != null && !service.isClosed() && service.hasCredentials() && tryReconnect();
	}

	public boolean tryReconnect() {
		boolean result = true;
		final Session service = getServiceHandle();
		if (service != null) {
			// The reconnecting flag is set before the attempt and not cleared here.
			service.setReconnecting(true);
			// Success needs both a true reconnect result and a non-null connection; only then are
			// sync and fragment-state application started.
			if (service.reconnect(true, true, true) && service.getConnection() != null) {

				startSyncThread(0);

				getHandler3().post(new Runnable() {
					@Override
					public void run() {
						getClientApp().setNotificationUri(notificationUri);
						getMainActivity().applyFragmentState(getArguments(), true, shouldCloseAfterLogin());
					}
				});
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	public boolean isLoginInProgress() {
		return loginInProgress;
	}

	public abstract void onLoginSuccess();

	protected abstract void onSyncRequested();

	/**
	 * The id's bytes are read on the calling thread so the worker can log under its own id. A
	 * checker that cannot be constructed sets syncDone so no later attempt is made; otherwise
	 * syncDone takes checkForUpdate's result, and a throwable from it leaves syncDone unchanged.
	 */
	protected void startSyncThread(final long id) {
		final EventLogger eventLogger = getSettings().getLogin();
		try {
			eventLogger.logWithArgs(id, 1010L, (byte) 50, (byte) 1, Boolean.valueOf(syncDone));
			if (!syncDone) {
				Telemetry.ensureInitialized();
				final byte[] h = Telemetry.readBytes(id);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Telemetry.ensureInitialized();
						final long id = Telemetry.logBytes(0, h);
						AppVersionChecker appVersionChecker;
						try {
							appVersionChecker = new AppVersionChecker(id);
						} catch (IllegalArgumentException ex) {
							syncDone = true;
							return;
						} catch (Throwable th) {
							log.warn(th, th);
							syncDone = true;
							return;
						} finally {
							// The worker's id is ended here, before checkForUpdate runs, and also
							// on both early returns.
							Telemetry.ensureInitialized();
							Telemetry.end(id);
						}
						try {
							syncDone = appVersionChecker.checkForUpdate(getMainActivity());
						} catch (Throwable ex) {
							log.warn(ex, ex);
						}

					}
				}).start();
			}
		} finally {
			eventLogger.log(id, 1010L, (byte) 50, (byte) 2);
		}
	}

	@Override
	public void onFailed(final Session service, CmisStorage storage) {
		loginInProgress = false;
		getHandler3().sendEmptyMessage(1003);
		startSyncThread(0);
		onLoginSuccess();
	}

	public abstract void performLogin(String username, String userdomain, String password, String directory);

	/**
	 * Called from ReloadTask.execute on the job thread. When openFromCache returns false, stored
	 * user data leads to the delete-data dialog (at most once, guarded by notified); otherwise
	 * online follows cache availability. Either way the attempt ends with 1003, as does any
	 * exception, which also goes to onError.
	 */
	protected void loadFromCache(boolean closeAfterLoad, long id) {
		startSyncThread(1);
		try {
			if (!getServiceHandle().openFromCache(closeAfterLoad, id, this)) {
				if (getServiceHandle().hasUserData(id)) {
					if (!notified && !getServiceHandle().isUserDataDialogShown()) {
						notified = true;
						getMainActivity().showDialog(new DeleteUserDataDialog(this, true));
					}
				} else {
					if (!getServiceHandle().isCacheAvailable()) {
						online = false;
						getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, ResourceIds.StringResources.StrErrCacheNotAvailable));
						getMainActivity().onRefresh();
					} else {
						online = true;
					}
				}
				loginInProgress = false;
				getHandler3().sendEmptyMessage(1003);
			}
		} catch (Exception e) {
			loginInProgress = false;
			getHandler3().sendEmptyMessage(1003);
			onError(e);
			startSyncThread(0);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Ensures a non-null bundle that holds at least one fixed entry before the superclass
		// saves it.
		if (outState == null) {
			outState = new Bundle();
		}
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns false for every message, including the two it acts on.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);

		boolean handled = false;
		switch (msg.what) {
			case 1005:
				startSyncThread(0);
				break;
			case 2005:
				// The sync request is ignored while the fragment is not visible.
				if (isVisible()) {
					onSyncRequested();
				}
				break;
		}

		return handled;
	}

	@Override
	public void setProgressVisible(boolean visible) {
		setOnline(!visible);
	}

	/**
	 * Returns true only when the flag actually changed.
	 */
	public boolean setNotified(boolean value) {
		if (this.notified != value) {
			this.notified = value;
			return true;
		}
		return false;
	}

	/**
	 * No-op when the value is unchanged. Going online reverts to offline with an alert and refresh
	 * if the cache is unavailable; a ready, available cache sends 1004, and an available but
	 * unready cache queues a generic alert and refreshes. Going offline always sends 1004, queues
	 * the cache-unavailable alert and refreshes.
	 */
	public void setOnline(boolean value) {
		if (online != value) {
			online = value;
			if (online) { // online
				if (getServiceHandle().isCacheReady()) {
					if (!getServiceHandle().isCacheAvailable()) {
						online = false;
						getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, ResourceIds.StringResources.StrErrCacheNotAvailable));
						getMainActivity().onRefresh();
					} else {
						getHandler3().sendEmptyMessage(1004);
					}
				} else {
					if (!getServiceHandle().isCacheAvailable()) {
						online = false;
						getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, ResourceIds.StringResources.StrErrCacheNotAvailable));
						getMainActivity().onRefresh();
					} else {
						getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal));
						getMainActivity().onRefresh();
					}
				}
			} else { // offline
				getHandler3().sendEmptyMessage(1004);
				getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, ResourceIds.StringResources.StrErrCacheNotAvailable));
				getMainActivity().onRefresh();
			}
		}
	}

	@Override
	public void onPause() {
		// The cleared values are written back into the arguments so a recreated fragment does not
		// close again or reuse the notification URI.
		Bundle args = getArguments();
		if (args != null && closeAfterLogin) {
			closeAfterLogin = false;
			notificationUri = null;
			args.putBoolean("ALoginFragmentCloseAfterLogin", closeAfterLogin);
			args.putString("ALoginFragmentNotificationUri", notificationUri);
			setArguments(args);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		cleanedUp = false;
		super.onResume();
	}

	/**
	 * Job that runs loadFromCache for the held fragment on the job queue's thread.
	 */
	private static class ReloadTask extends ClientJob {

		private final AbstractLoginFragment abstractLoginFragment;
		private final boolean closeAfterLoad;
		/**
		 * Captured at construction because the enqueuing caller may end its telemetry id before
		 * execute runs.
		 */
		protected final byte[] sepKey;

		protected ReloadTask(final AbstractLoginFragment abstractLoginFragment,
				final boolean closeAfterLoad, final long id) {
			super(ReloadTask.class.getSimpleName());
			this.abstractLoginFragment = abstractLoginFragment;
			this.closeAfterLoad = closeAfterLoad;

			Telemetry.ensureInitialized();
			this.sepKey = Telemetry.readBytes(id);
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException {
			super.execute();

			Telemetry.ensureInitialized();
			final long id = Telemetry.logBytes(0, sepKey);
			final EventLogger eventLogger = getStore().getFunction();
			try {
				eventLogger.logWithArgs(id, 1050L, (byte) 50, (byte) 1, getClass().getSimpleName());
				abstractLoginFragment.loadFromCache(closeAfterLoad, id);
			} finally {
				eventLogger.log(id, 1050L, (byte) 50, (byte) 2);
				Telemetry.ensureInitialized();
				Telemetry.end(id);
			}

			return true;
		}

	}

}
