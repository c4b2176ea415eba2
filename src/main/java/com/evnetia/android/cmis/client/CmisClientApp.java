/*
 * Holds the app-wide state of the client: stored settings (AppSettings), a Session built in
 * onCreate together with its notifiers and tracker, the merged XML properties, and an idle-lock
 * timer. onCreate builds these in a fixed order: properties, then settings, logging level, session
 * refresh, telemetry and app-config defaults, and last the Session. Until that order completes,
 * the getters can return null. errorMessageId maps failures from anywhere in the app to string
 * resources, and extractErrorInfo supplies the detail shown with them. The idle lock runs through
 * checkSessionState, validateSession, startTimer and activateSession, which compare the last
 * recorded activity time with the settings' idle timeout and show an unlock dialog once it has
 * passed; a touch service feeds pauseTimer with activity.
 */
package com.evnetia.android.cmis.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ReportAttachments;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.common.DocumentsUtils;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.logging.Level2;
import com.talrania.android.utils.logging.LogHelper;
import com.talrania.android.utils.logging.UncaughtExceptionWrapper;
import com.talrania.android.utils.net.AddressResolverListener;
import com.talrania.android.utils.net.ConnectivityListener;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.Alert.ErrorKind;
import com.talrania.android.utils.ui.activities.FeedbackActivity;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.ui.base.Alertable;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.talrania.android.utils.useragent.ExpiryPolicy;
import com.talrania.android.utils.useragent.UserAgentSource;
import com.talrania.android.utils.webservice.KeyService;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.webservice.messages.ApiErrorException;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.evnetia.android.offline.OfflineStatus;
import com.evnetia.android.binding.UserDataProvider;
import com.evnetia.android.cmis.client.activities.DialogActivity;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.CacheLoader;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AbstractLoginFragment;
import com.evnetia.android.cmis.client.fragments.BaseFragment;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.RootedDeviceFragment;
import com.evnetia.android.cmis.client.fragments.SamlLoginFragment;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.loading.BaseDocumentsProvider;
import com.evnetia.android.cmis.client.notification.NotificationController;
import com.evnetia.android.cmis.client.notification.PermissionNotification;
import com.evnetia.android.cmis.client.notifications.TransferNotifier;
import com.evnetia.android.cmis.client.receiver.NetworkListener;
import com.evnetia.android.cmis.client.service.OnTouchService;
import com.evnetia.android.cmis.client.service.SharedService;
import com.evnetia.android.cmis.client.sync.CloudDatabase;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.dialogs.BrowserEventHandler;
import com.evnetia.android.cmis.client.dialogs.SessionTimeoutDialog;
import com.evnetia.android.cmis.client.dialogs.UnlockIdleLockDialog;
import com.evnetia.android.cmis.client.navigation.CloseMenuController;
import com.evnetia.android.cmis.client.navigation.MainMenuController;
import com.evnetia.android.cmis.client.navigation.MainNavigationDrawer;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.cmis.apm.TelemetryApp;
import com.evnetia.cookie.CacheProvider;
import com.evnetia.cookie.Timer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Implements the permission-result callback so that the overlay request sent with code 1 by
 * requestOverlayPermission comes back to onRequestPermissionsResult here.
 */
public class CmisClientApp extends BaseApplication implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created by screenshotDirectories during onCreate and null before that point, which the null
     * checks in refreshSession and initDebugFlag allow for.
     */
    protected AppSettings session;
    /**
     * Set once by createConfig in onCreate; it stays null if an earlier step of onCreate threw,
     * hence the getConfig() != null checks throughout.
     */
    protected Session config = null;
    protected CloudDatabase cacheManager = null;

    private OfflineStatus account = null;
    /**
     * Last code passed to setStatus; nothing in this class reads it back.
     */
    private int status = 0;
    /**
     * Volatile so that a change made on one thread is seen at once by threads calling
     * isFileCacheEnabled.
     */
    private volatile boolean fileCacheEnabled = true;
    /**
     * Created on the first call to getHttpClient and reused afterwards.
     */
    private com.app.telemetry.Sender listener = null;
    private TypedProperties properties;
    /**
     * Idle-lock countdown; startTimer replaces it once it reports stopped, and pauseTimer records
     * pings on it.
     */
    private Timer timer;
    private NotificationController notifier;
    private TransferNotifier dispatcher;
    /**
     * True while the unlock dialog opened by activateSession is up, and reset by onAppResume;
     * isInForeground reports this flag, so activateSession will not open a second dialog.
     */
    private boolean overlayShown;
    /**
     * Starts as an empty map in onCreate; setParameters replaces it, and copyPendingMessages
     * returns this same map object.
     */
    private Map<String, String> parameters;
    /**
     * Paired with pendingUrl: set together by setPendingRefresh and read by onAppResume to restart
     * all screens on that URL.
     */
    private boolean pendingRefresh;
    private String pendingUrl;
    /**
     * Set only by startTouchService; shutdownServices uses it both to stop the same service and as
     * the sign that the service was started.
     */
    private Intent serviceIntent;
    /**
     * Built in onCreate but registered only by startTouchService; on a broadcast whose
     * MESSAGE_EXTRA is true it calls pauseTimer, which counts as user activity.
     */
    private BroadcastReceiver touchReceiver;
    private BrowserEventHandler tracker;

    /**
     * Publishes this object as the shared instance as soon as the platform constructs it, before
     * onCreate, so getInstance works from then on; the cast in getInstance relies on this
     * assignment.
     */
    protected CmisClientApp() {
        BaseApplication.instance = this;
    }

    public static CmisClientApp getInstance() {
        return (CmisClientApp) BaseApplication.instance;
    }

    /**
     * Tries to remove the cookie for the specified domain and path.
     *
     * @param manager the cookie manager
     * @param url     the url
     * @param domain  the domain is not a host but a domain parameter of a cookie
     * @return if the cookie has been deleted
     */
    private boolean deleteCookie(final CookieManager manager, final String url, final String domain) {
        boolean changed = false;

        if (manager != null) {
            // Overwrites the FSC cookie with an empty value and an expiry in the past, with or
            // without a Domain attribute, then compares the cookie header for the URL before and
            // after. Only a change counts as a deletion, so a cookie that was not there yields
            // false.
            final String before = manager.getCookie(url);

            manager.setCookie(url, !StringUtils.isNullOrEmpty(domain) ? "FSC=; Path=/; Expires=Thu, 01 Jan 1970 00:00:01 GMT; Secure; HttpOnly; Domain=" + domain : "FSC=; Path=/; Expires=Thu, 01 Jan 1970 00:00:01 GMT; Secure; HttpOnly");

            changed = !StringUtils.equalsNullSafe(before, manager.getCookie(url));
        }
        return changed;
    }

    /**
     * Applies the stored settings at start-up. Old preference keys are migrated first, then the
     * stored cloud service URL becomes the settings prefix under the settings lock. The cloud
     * service screen opens when either that URL or the login URL is missing.
     */
    private void refreshSession() {
        if (session != null) {
            session.migrateDeprecatedPreferences(this);

            String url = session.getCloudServiceUrl();
            if (StringUtils.isNullOrEmpty(url)) {
                CloudServiceFragment.openService(this, 0L);
            } else {
                // Unlocking in finally keeps the lock from staying held if setPrefix throws.
                session.lock();
                try {
                    session.setPrefix(url);
                } finally {
                    session.unlock();
                }

                // The login URL is read only after the prefix has been set to the service URL.
                if (StringUtils.isNullOrEmpty(session.getLoginUrl())) {
                    CloudServiceFragment.openService(this, 0L);
                }
            }
        }
    }

    private boolean isSessionExpired() {
        // The last activity is the later of the window-time and elapsed-time marks, both on the
        // elapsedRealtime clock. The idle timeout is multiplied by 1000 to compare in
        // milliseconds. Example: a timeout of 300 gives 300000 ms; a last mark at 1000000 ms and
        // now at 1400000 ms give 400000 ms elapsed, which counts as expired. The second clause
        // applies when no mark was ever made (0) and the clock is still below the timeout.
        final long currentTime = SystemClock.elapsedRealtime();
        final long lastActivity = Math.max(getLastWindowTime(), getLastElapsedTime());
        final long elapsedTime = currentTime - lastActivity;
        final long idleTimeout = getSession() != null ? (getSession().getIdleTimeout() * 1000) : -1;
        return (elapsedTime > idleTimeout) ||
                (lastActivity == 0 && currentTime < idleTimeout);
    }

    /**
     * Without the draw-over-apps permission, posts a notification that requests it with code 1,
     * which onRequestPermissionsResult matches. When the permission is already held, starts the
     * touch service at once.
     */
    private void requestOverlayPermission() {
        if (!canDrawOverlays(this)) {
            String title = getString(R.string.StrPermissionSystemAlertWindowTitle);
            String message = MessageFormat.format(getString(R.string.StrPermissionSystemAlertWindowText),
                    getString(R.string.StrPermissionSystemAlertWindow));

            PermissionNotification request = new PermissionNotification(getNotifier(), this,
                    new String[]{"android.permission.SYSTEM_ALERT_WINDOW"}, 1, title, message);

            getNotifier().postNotification(request);
        } else {
            startTouchService();
        }
    }

    private void startTouchService() {
        serviceIntent = new Intent(this, OnTouchService.class);
        startService(serviceIntent);

        // Registration goes through the local broadcast manager, so only the app's own broadcasts
        // reach touchReceiver; shutdownServices unregisters it there.
        LocalBroadcastManager.getInstance(this).registerReceiver(touchReceiver, new IntentFilter(OnTouchService.REQUEST_PROCESSED_ACTION));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    @Override
    public boolean isDebuggable() {
        // Here this means an idle lock is enabled in the settings; every idle-lock method below is
        // gated on it.
        return getSession() != null && getSession().isIdleLockEnabled();
    }

    @Override
    public boolean isInForeground() {
        return overlayShown;
    }

    /**
     * Off while a detached cache clearing runs, so the offline mode cannot be entered on a cache
     * being emptied.
     */
    public boolean isFileCacheEnabled() {
        return fileCacheEnabled;
    }

    public void setFileCacheEnabled(boolean enabled) {
        this.fileCacheEnabled = enabled;
    }

    /**
     * The documents provider started the login for this URI of its own: once logged in, the
     * provider's views of it are told to load again. A null URI tells nothing.
     */
    public void setNotificationUri(String uri) {
        if (uri != null) {
            getContentResolver().notifyChange(android.net.Uri.parse(uri), null);
        }
    }

    /**
     * No screen of the app is shown (all paused or stopped).
     */
    public boolean isPaused() {
        return getTopActivity() == null;
    }

    /**
     * The session is gone or closing, so screens should not start new loads.
     */
    public boolean isClosing() {
        return getConfig() == null || !getConfig().isActive();
    }

    /**
     * The session is opening or loading its storage.
     */
    public boolean isLoading() {
        return getConfig() != null && getConfig().isLoading();
    }

    @Override
    protected Class<?> getDialogActivityClass() {
        return DialogActivity.class;
    }

    @Override
    protected Class<?> getErrorActivityClass() {
        return FeedbackActivity.class;
    }

    @Override
    public String getFeedbackEmail() {
        // Read from the properties merged in onCreate.
        return getProperties().getProperty("service.cmis.overviewtype");
    }

    @Override
    public KeyService getErrorReporter() {
        return UserDataProvider.getInstance2();
    }

    @Override
    public UserAgentSource getCrashHandler() {
        return CacheProvider.getInstance3();
    }

    @Override
    public ExpiryPolicy getSettings() {
        // Returns the session's expiry policy only when a session exists and its policy is an
        // ExpiryPolicy; otherwise null.
        return getConfig() != null && getConfig().getExpiryPolicy() instanceof ExpiryPolicy ? getConfig().getExpiryPolicy() : null;
    }

    @Override
    public java.lang.Class<? extends com.evnetia.android.cmis.client.loading.BaseDocumentsProvider> getDocumentsProviderClass() {
        return BaseDocumentsProvider.class;
    }

    protected void screenshotDirectories()  {
        // Must run before refreshSession and the logger check in onCreate, both of which read the
        // settings created here.
        session = new AppSettings(this);
    }

    public CloudServices.CloudService initDebugFlag() {
        // Builds an unsaved entry, with id -1, for the public cloud service. Its values are read
        // while the settings prefix is switched to the public service URL. The saved prefix is
        // restored in the inner finally before the outer finally unlocks, so the switch and its
        // undo happen within one hold of the lock, and the restore runs even if a read throws.
        // Without settings, the entry gets the app name, an empty URL and both flags false.
        CloudServices.CloudService p = null;

        if (getSession() != null) {
            final AppSettings session = getSession();

            session.lock();
            try {
                final String savedUrl = session.getPrefix();
                try {
                    session.setPrefix(session.getPublicCloudServiceUrl());

                    final String serviceName = session.getPublicCloudServiceName();
                    // An empty or missing stored name falls back to the app name.
                    final String name = StringUtils.isNullOrEmpty(serviceName) ? getString(R.string.StrAppName) : serviceName;
                    final String url = session.getPublicCloudServiceUrl();
                    final boolean isProxyAllowed = session.isProxyAllowedByCloudService();
                    final boolean isTrustServer = session.isTrustServer();
                    final long lastAccess = System.currentTimeMillis();

                    p = new CloudServices.CloudService(-1L, name, url, isProxyAllowed, isTrustServer, lastAccess);
                } finally {
                    session.setPrefix(savedUrl);
                }
            } finally {
                session.unlock();
            }
        } else {
            final String name = getString(R.string.StrAppName);
            final String url = "";
            final boolean isProxyAllowed = false;
            final boolean isTrustServer = false;
            final long lastAccess = System.currentTimeMillis();

            p = new CloudServices.CloudService(-1L, name, url, isProxyAllowed, isTrustServer, lastAccess);
        }

        return p;
    }

    protected TypedProperties setupFileObservers() throws IOException {
        // Loads the base resource first and then the second one into the same object; an
        // IOException from either load propagates to the catch in onCreate.
        final TypedProperties properties = new TypedProperties();
        properties.loadFromXML(getResources().openRawResource(R.raw.base));
        properties.loadFromXML(getResources().openRawResource(R.raw.properties));

        return properties;
    }

    public void setupMediaObservers() {
        // Starts the telemetry HTTP client; onCreate calls this after refreshSession.
        P().initHttpClient();
    }

    public TelemetryApp P() {
        // Each call goes through TelemetryApp.initFeedback().
        return TelemetryApp.initFeedback();
    }

    public void isAccessibilityActive() {
        // Copies the default mobile app configuration from the properties into MobileAppConfig,
        // passing 2 and 1 as the fallbacks for platform and type.
        final TypedProperties properties = getProperties();

        final int folioPlatform = properties.getInt("service.folio.mobileapp.configuration.platform", 2);
        final int folioAllowedVersions = properties.getInt("service.folio.mobileapp.configuration.type", 1);
        final int[] defaultLoginMethods = properties.getIntArray("service.folio.mobileapp.configuration.default.loginmethods");
        final int[] allowedClasses = properties.getIntArray("service.folio.mobileapp.configuration.default.allowedclassesdef");

        MobileAppConfig.setDefaultVersion(folioPlatform);
        MobileAppConfig.setDefaultMandatoryVersion(folioAllowedVersions);
        MobileAppConfig.setDefaultLoginMethods(defaultLoginMethods);
        MobileAppConfig.setDefaultAllowedClasses(allowedClasses);
    }

    public Map<String, String> copyPendingMessages() {
        return parameters;
    }

    public CloudDatabase getCacheManager() {
        // Fetched from CloudDatabase on first use and kept for later calls.
        if (cacheManager == null) {
            cacheManager = CloudDatabase.getInstance(this);
        }
        return cacheManager;
    }

    /**
     * The last status code a failed security or lock step reported (1 crypto setup, 14 locked).
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public OfflineStatus getAccount() {
        return account;
    }

    public boolean isTrustServer() {
        // Either source is enough to trust the server; the property falls back to false.
        return getSession().isTrustServer() || getProperties().getBoolean("service.cmis.trustserver", false);
    }

    public boolean isProxyEnabled() {
        return getProperties().getBoolean("service.net.proxy_enabled", false);
    }

    /**
     * Overridable factory that onCreate calls once; onCreate then wires the notifiers and the
     * tracker into the returned Session.
     */
    protected Session createConfig() {
        return new Session();
    }

    public NotificationController getNotifier() {
        return notifier;
    }

    public TransferNotifier getDispatcher() {
        return dispatcher;
    }

    @Override
    public int errorMessageId(final Throwable error, final ErrorKind kind) {
        // A RepositoryException that has a cause is judged by that cause, so a wrapped HTTP
        // failure is found by the checks below.
        final Throwable cause = (error instanceof RepositoryException && error.getCause() != null ? error.getCause() : error);

        // Tested on the original error, before any unwrapping.
        if (error instanceof RepositoryException.JobLockedException) {
            return R.string.StrErrActionLocked;
        }

        // Null when no HttpException is found for the cause, which sends control to the non-HTTP
        // branch.
        final HttpException httpError = HttpException.findHttpException(cause);

        if (error instanceof RepositoryException.EntryLockException) {
            // A lock failure reads as a locked entry when the current entry's usage tracker
            // accepts the cause or the server answered precondition failed; otherwise it reads as
            // a failed attempt to lock.
            return (getConfig() != null && getConfig().getCurrentEntry() != null && getConfig().getCurrentEntry().getRootStore().getUsageTracker() != null && getConfig().getCurrentEntry().getRootStore().getUsageTracker().handleError(cause)) || (httpError != null && httpError.isPreconditionFailed()) ? R.string.StrErrEntryLocked : R.string.StrErrLockEntry;
        }
        if (httpError != null) {
            if (getConfig() != null) {
                // Refreshes the connection state before hasUsableConnection is read just below.
                getConfig().checkConnection();
            }
            // An offline error or an unusable connection takes precedence over every status check
            // that follows; the text then depends on whether offline mode is on.
            if (httpError.isOfflineError() || (getConfig() != null && !getConfig().hasUsableConnection())) {
                return getConfig() != null && getConfig().isOfflineMode() ? R.string.StrErrCannotLoadInOfflineMode : R.string.StrErrConnectionClosed;
            }
            if (httpError.isPreconditionFailed()) {
                // Precondition failed means the server entry changed only for uploads and deletes;
                // for any other kind it is shown as an authentication failure.
                return kind == ErrorKind.File_Upload || kind == ErrorKind.File_Delete ? R.string.StrErrServerEntryChanged : R.string.StrErrBasicAuthenticationFailed;
            }
            // Order matters here. A 430 on a network action and a 403 on login get their own texts
            // before the general case below maps 403, 430, 407 and 401 to an authentication
            // failure.
            if (httpError.isStatus430() && kind == ErrorKind.Network) {
                return R.string.StrErrForbiddenSSL;
            }
            if (httpError.isForbidden() && kind == ErrorKind.Login) {
                return R.string.StrErrForbidden;
            }
            if (httpError.isForbidden() || httpError.isStatus430() || httpError.isProxyAuthRequired() || httpError.isUnauthorized()) {
                return R.string.StrErrBasicAuthenticationFailed;
            }
            if (httpError.isRequestTimeout()) {
                // The timeout text names the proxy only when the session uses one.
                return getConfig() != null && getConfig().isProxyUsed() ? R.string.StrErrProxyTimeout : R.string.StrErrConnectionTimeout;
            }
            if (httpError.isServiceUnavailable() || httpError.isServerError()) {
                return R.string.StrErrServiceNotAvailable;
            }
            if (httpError.isNotFound()) {
                // The four file kinds get the file-not-found text; all other kinds get the generic
                // resource text.
                return kind == ErrorKind.File || kind == ErrorKind.File_Loading || kind == ErrorKind.File_Delete || kind == ErrorKind.File_Upload ? R.string.StrErrFileNotFound : R.string.StrErrResourceNotFound;
            }
            if (httpError.isRedirect()) {
                // A redirect is treated as a timed-out session; addPendingMessage turns this
                // string into the session timeout dialog.
                return R.string.StrErrSessionTimeout;
            }
            if (httpError.isNotAcceptable() || httpError.isUnsupportedMediaType()) {
                return R.string.StrErrResponseNotAcceptable;
            }
            if (httpError.getStatusCode() == 2002 || (httpError.getCause() != null && httpError.getCause() instanceof OutOfMemoryError)) {
                return R.string.StrErrEmptyDiskSpace;
            }
            if (httpError.getStatusCode() == 2001) {
                return R.string.StrErrCannotLoadInOfflineMode;
            }

            // After all status checks, the current entry's usage tracker can still claim the cause
            // as a lock problem.
            if (getConfig() != null && getConfig().getCurrentEntry() != null && getConfig().getCurrentEntry().getRootStore().getUsageTracker() != null && getConfig().getCurrentEntry().getRootStore().getUsageTracker().handleError(cause)) {
                return R.string.StrErrEntryLocked;
            }
            if (httpError.isNetworkError()) {
                return R.string.StrErrConnectionLost;
            }
        } else {
            // Without an HTTP error: a parse failure reads as an unacceptable response, an API
            // error with a message returns 0 in place of a string id, and an unspecified
            // repository failure reads as a locked entry.
            if (cause instanceof SAXException) {
                return R.string.StrErrResponseNotAcceptable;
            } else if (cause instanceof ApiErrorException && cause.getMessage() != null) {
                return 0;
            } else if (cause instanceof RepositoryException.UnspecifiedException) {
                return R.string.StrErrEntryLocked;
            }
        }
        // Fallbacks shared by both branches. An IOException as the cause, or as the cause's direct
        // cause, means a lost connection. An OutOfMemoryError first frees memory through
        // onLowMemory. Anything else is passed to the base class.
        if (cause instanceof IOException || (cause != null && cause.getCause() != null && cause.getCause() instanceof IOException)) {
            return R.string.StrErrConnectionLost;
        } else if (cause instanceof OutOfMemoryError) {
            onLowMemory();
            return R.string.StrErrOutOfMemory;
        } else {
            return super.errorMessageId(error, kind);
        }
    }

    @Override
    public void addPendingMessage(final Alertable message) {
        // A request answered with a redirect (the session timed out) shows the timeout dialog, once, in place of the message.
        if (message instanceof Alert && ((Alert) message).getCode() == R.string.StrErrSessionTimeout) {
            synchronized (SessionTimeoutDialog.class) { // answers redirected on several threads at once
                // The dialog is registered with the manager before it opens, so a thread that gets
                // the lock afterwards finds the key and adds nothing.
                if (!DialogManager.containsDialog(new SessionTimeoutDialog.SessionTimeoutKey())) {
                    SessionTimeoutDialog dialog = new SessionTimeoutDialog();
                    DialogManager.addDialog(dialog);
                    openDialog(dialog, true);
                }
            }
        } else {
            super.addPendingMessage(message);
        }
    }

    public NavigationDrawer getNavigationDrawer(final MainActivity parent) {
        // isDebugMode off uses createFallbackHelper, which a subclass may override; on uses
        // CloseMenuController.
        if (!isDebugMode()) {
            return createFallbackHelper(parent);
        } else {
            return new CloseMenuController(parent);
        }
    }

    public void setLastWindowTime(long time) {
        // Hands the time to telemetry's reInitApm; no field in this class stores it.
        P().reInitApm(time);
    }

    public void setAccount(OfflineStatus account) {
        this.account = account;
    }

    public void setParameters(Map<String, String> attrs) {
        this.parameters = attrs;
    }

    /**
     * Synchronized so that the flag and the URL are written as one pair.
     */
    public synchronized void setPendingRefresh(boolean pendingRestart, String pendingUrl) {
        this.pendingRefresh = pendingRestart;
        this.pendingUrl = pendingUrl;
    }

    public boolean clearCookies(final String perspective) {
        // No base class clears cookies: true unless a session cookie below could not be removed.
        boolean cookiesCleared = true;
        // Stays null unless onCreate set a manager for the SAML login screen; then the method
        // returns true without touching any cookie.
        CookieManager manager = getCookieManager();
        if (manager != null) {
            try {
                final URL url = new URL(perspective);
                // parts[0] is used as the host, from which the domain walk starts.
                final String[] parts = FileUtils.splitHostAndPath(url.toURI());
                if (parts != null) {
                    manager.getCookie(perspective);
                    // Walk up the domain hierarchy until the session cookie could be removed
                    for (String domain = "." + parts[0], path = FileUtils.stripFirstLabel(domain); !StringUtils.equalsNullSafe(domain, path) && !(this.deleteCookie(manager, perspective, path) || this.deleteCookie(manager, perspective, null)); domain = path, path = FileUtils.stripFirstLabel(path)) {
                        cookiesCleared = false;
                    }
                }
            } catch (MalformedURLException ignored) {
            } catch (URISyntaxException ignored) {
            }
        }
        return cookiesCleared;
    }

    public AppSettings getSession() {
        return session;
    }

    /**
     * The public cloud service (never stored in the list) and the stored cloud services, as server
     * URL to name, in the order they are listed.
     */
    public Map<String, String> getRepositories() {
        // The insertion order of LinkedHashMap keeps the public service first. A stored service
        // with the same server URL replaces its name but keeps that first position.
        final Map<String, String> repositories = new java.util.LinkedHashMap<String, String>();
        final CloudServices.CloudService standard = CloudServices.defaultService();
        if (standard != null && standard.getServer() != null) {
            repositories.put(standard.getServer(), standard.getName());
        }
        for (CloudServices.CloudService service : CloudServices.listServices()) {
            repositories.put(service.getServer(), service.getName());
        }
        return repositories;
    }

    public Session getConfig() {
        return config;
    }

    public TypedProperties getProperties() {
        return properties;
    }

    public void resetUi() {
        if (getConfig() != null) {
            // Session state is cleared before the top screen, cast to UiCallback, is asked to
            // refresh; with no screen shown, only the clearing happens.
            getConfig().clearState();
        }
        UiCallback ui = (UiCallback) getTopActivity();
        if (ui != null) {
            ui.onRefresh();
        }
    }

    public void updateSyncProvider() {
        // Roots-changed notifications are sent only from KitKat, the release that introduced
        // document providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DocumentsUtils.notifyRootsChanged(getContentResolver(), getDocumentsProviderClass());
        }
    }

    public Class<? extends BaseFragment> getDefaultActivityClass() {
        // Debug mode starts on RootedDeviceFragment; otherwise on the login screen chosen by
        // getLegacyActivityClass.
        return isDebugMode() ? RootedDeviceFragment.class : getLegacyActivityClass();
    }

    public Class<? extends AbstractLoginFragment> getLegacyActivityClass() {
        return SamlLoginFragment.class;
    }

    public Class<? extends android.support.v4.app.Fragment> getPreferenceActivityClass() {
        return FileFragment.class;
    }

    public String getStartUrl() {
        return null;
    }

    public String getServiceAction() {
        return SharedService.SERVICE_NAME;
    }

    public java.lang.String getSharedServiceName() {
        return SharedService.ACCESS_ACTION;
    }

    public void refreshMainActivity() {
        // The screen is taken once on the calling thread. The drawer refresh then runs on the main
        // thread, directly when already on it, since views may only be touched there.
        if (getTopActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getTopActivity();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (activity != null && activity.getDrawerHelper() != null) {
                        activity.getDrawerHelper().refreshAdapters();
                    }
                }
            };
            if (!FileUtils.isMainThread()) {
                FileUtils.runOnMainThread(runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void onAppResume() {
        final Session config = getConfig();
        // A restart happens only when setPendingRefresh supplied both a true flag and a non-empty
        // URL and the session reports it is ready. All screens close and the URL is opened.
        if (config != null && config.isReadyForRefresh() && this.pendingRefresh && !StringUtils.isNullOrEmpty(this.pendingUrl)) {
            finishAllActivities();

            openUri(this.pendingUrl);
        }

        // Clearing the dialog flag lets a later activateSession show the unlock dialog again; the
        // fresh mark makes idle time count from this resume.
        overlayShown = false;
        markElapsedRealtime();
        updateSyncProvider();
    }

    public void checkSessionState() {
        // With the idle lock on: when expired, activateSession tries to show the unlock dialog,
        // and the activity mark is refreshed only if that succeeded, so an unshown dialog leaves
        // the session still expired at the next check. When not expired, the timer is started and
        // the mark refreshed. pauseTimer then records a ping in both cases.
        if (isDebuggable()) {
            boolean markTimer = true;
            if (isSessionExpired()) {
                markTimer = activateSession();
            } else {
                startTimer();
            }
            if (markTimer)
                markElapsedRealtime();
            pauseTimer();
        }
    }

    public boolean validateSession() {
        // Like checkSessionState, but it marks the last elapsed time and never starts the timer.
        // It returns false only when the session expired and no unlock dialog was shown, and true
        // whenever the lock is off.
        boolean markTimer = true;
        if (isDebuggable()) {
            if (isSessionExpired()) {
                markTimer = activateSession();
            }
            if (markTimer)
                markLastElapsedTime();
            pauseTimer();
        }
        return markTimer;
    }

    public void startTimer() {
        if (isDebuggable()) {
            // Every call with the lock on also requests the overlay permission, or starts the
            // touch service when the permission is held.
            requestOverlayPermission();

            double idleTimeout = getSession().getIdleTimeout();
            // A new countdown replaces the old one only when none exists or the current one
            // reports stopped, so repeated calls keep a single running timer.
            if (timer == null) {
                timer = new Timer(idleTimeout);
                timer.start();
            } else if (isTimeoutReached()) {
                timer = new Timer(idleTimeout);
                timer.start();
            }
        }
    }

    public void pauseTimer() {
        // Records a ping on the running timer; touchReceiver calls this for each processed touch.
        if (isDebuggable() && timer != null) {
            timer.updateLastPing();
        }
    }

    public void shutdownServices() {
        // The elapsed-time mark is taken before the timer stops, so idle time counts from
        // shutdown.
        markElapsedRealtime();

        if (timer != null) {
            timer.stopTimer();
        }

        // The receiver and the service are released only if startTouchService ran; until then
        // serviceIntent is null.
        if (touchReceiver != null && serviceIntent != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(touchReceiver);
            stopService(serviceIntent);
        }
    }

    /**
     * Synchronized so that two threads cannot both pass the overlayShown check and open two unlock
     * dialogs. Returns false while the dialog is already up; otherwise openDialog's result becomes
     * both the flag and the return value. With the lock off it returns true and shows nothing.
     */
    public synchronized boolean activateSession() {
        boolean result = true;

        if (isInForeground()) {
            result = false;
        }
        if (isDebuggable() && result) {
            overlayShown = openDialog(new UnlockIdleLockDialog(), true);
            result = overlayShown;
        }
        return result;
    }

    public boolean isTimeoutReached() {
        // Reports only the timer's stopped state; without the idle lock this is always false.
        if (isDebuggable()) {
            return timer.isStopped();
        } else {
            return false;
        }
    }

    protected NavigationDrawer createFallbackHelper(MainActivity parent) {
        return new MainNavigationDrawer(parent);
    }

    @Override
    public Object extractErrorInfo(final Throwable cause, final ErrorKind kind) {
        // For repository errors only the Invitation kind gets a detail: the error type's id is
        // looked up among invitations, and the entry's subject is used. HTTP errors give the app
        // name for Login, the invitation subject for Invitation when the error is also a
        // RepositoryException, and for Network the URL-decoded host, or the whole URL when the
        // host is empty. A detail left null falls back to the base class.
        Object details = null;
        if (cause instanceof RepositoryException) {
            switch (kind) {
                case Invitation:
                    if (getConfig() != null) {
                        final CmisEntry cmisType = ((RepositoryException) cause).getType();
                        if (cmisType != null) {
                            final TeamRoomEntry entry = getConfig().getEntryIndex().findInvitation(cmisType.getId2());
                            if (entry != null) {
                                details = entry.getSubject();
                            }
                        }
                    }
            }
        } else if (cause instanceof HttpException) {
            switch (kind) {
                case Login:
                    details = getString(R.string.StrAppName);
                    break;
                case Invitation:
                    if (getConfig() != null && cause instanceof RepositoryException) {
                        final CmisEntry cmisType = ((RepositoryException) cause).getType();
                        if (cmisType != null) {
                            final TeamRoomEntry entry = getConfig().getEntryIndex().findInvitation(cmisType.getId2());
                            if (entry != null) {
                                details = entry.getSubject();
                            }
                        }
                    }
                    break;
                case Network:
                    if (((HttpException) cause).getUrl() != null) {
                        String host = ((HttpException) cause).getUrl().getHost();
                        if (StringUtils.isNullOrEmpty(host)) {
                            details = ((HttpException) cause).getUrl();
                        } else {
                            details = StringUtils.urlDecode(host);
                        }
                    }
                    break;

            }
        }
        if (details == null) {
            details = super.extractErrorInfo(cause, kind);
        }
        return details;
    }

    @Override
    protected String formatMessage(final Alertable alert) {
        // File alerts get a title with the app name put into it; every other kind gets the plain
        // error title.
        if (alert.getKind().equals(ErrorKind.File)) {
            return MessageFormat.format(getString(R.string.StrErrAlertTitle), getString(R.string.StrAppName));
        }
        return getString(R.string.StrError);
    }

    @Override
    public void registerComponent(final ScreenBase base) {
        super.registerComponent(base);
        if (getConfig() != null) {
            // After the base class records the screen, the session is given the current number of
            // active components.
            getConfig().setPendingCount(activeComponents.size());
        }
    }

    @Override
    public boolean processActivity(Activity activity, Uri uri) {
        // Acts only when telemetry has a server URL. It opens a telemetry event for the current
        // user and attaches files from the URI, or screenshots of the screen when there are none.
        // It then logs two entries under the event, opens the feedback screen with the screen
        // info, attachments and system info, and ends the event. The return value says whether a
        // report was made.
        boolean success = false;
        if (P().hasServerUrl()) {
            getSensorListener().reset();
            getSensorListener().reset();

            final com.app.telemetry.EventLogger logger = P().getFeedback();
            long eventId = com.app.telemetry.Telemetry.logText(0L, P().getCurrentUser());

            ArrayList<com.app.telemetry.Attachment> attachments = ReportAttachments.uriAttachments(uri, activity);
            if (attachments == null || attachments.isEmpty()) {
                attachments = ReportAttachments.activityScreenshots(activity);
            }

            com.app.telemetry.Attachment systemInfo = ReportAttachments.systemInfoAttachment(this);

            logger.log(eventId, 1000L, (byte) 50, (byte) 1, "", attachments);
            logger.log(eventId, 1000L, (byte) 50, (byte) 2);

            showFeedback(FeedbackActivity.createArguments(ReportAttachments.getActivityInfo(activity), attachments, systemInfo));

            com.app.telemetry.Telemetry.end(eventId);

            success = true;
        }

        return success;
    }

    public NavigationDrawer createDefaultHelper(MainActivity parent) {
        return new MainMenuController(parent);
    }

    public void setProgressVisible(final boolean visible) {
        // Session state is cleared before the top screen learns whether loading is shown.
        if (getConfig() != null) {
            getConfig().clearState();
        }

        UiCallback ui = (UiCallback) getTopActivity();
        if (ui != null) {
            ui.onLoadingChanged(visible);
        }
    }

    public void updateUiLock(boolean lockUi) {
        ScreenBase activity = getTopActivity();

        // When a session exists, its connection check overrides the passed flag. A failed check
        // tells the top screen the address failed to resolve; a working connection reports it as
        // resolved.
        if (getConfig() != null) {
            lockUi = !getConfig().checkConnection();
        }
        if (activity != null && activity instanceof AddressResolverListener) {
            if (lockUi) {
                ((AddressResolverListener) activity).onResolveFailed();
            } else {
                ((AddressResolverListener) activity).onAddressResolved(null);
            }
        }
    }

    public void setOffline(final boolean enable) {
        final UiCallback callback = (UiCallback) getTopActivity();

        // The session switches mode only when it has a current entry or a screen is shown; the top
        // screen hears of the change only if it listens for connectivity.
        if (getConfig() != null && (getConfig().getCurrentEntry() != null || callback != null)) {
            getConfig().setOffline(enable);
        }

        if (callback != null && callback instanceof ConnectivityListener) {
            ((ConnectivityListener) callback).onConnectivityChanged(enable);
        }
    }

    @Override
    protected boolean isSensorRegistrationEnabled() {
        return getConfig() != null && getSession().isShakeSupported();
    }

    @Override
    protected boolean isSensorEnabled() {
        return getConfig() != null && getSession().isScreenshotSupported();
    }

    @Override
    public ServiceRegistry getStatsManager() {
        return P();
    }

    @Override
    public com.app.telemetry.Sender getHttpClient() {
        // Created on first request and shared from then on.
        if (listener == null) {
            listener = new CacheLoader();
        }
        return listener;
    }

    @Override
    public void onDestroyApp() {
        // The session is closed and the settings flushed after the base class finishes its own
        // shutdown.
        super.onDestroyApp();
        if (getConfig() != null) {
            getConfig().close();
        }
        if (getSession() != null) {
            getSession().flush();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DialogManager.setDefaultTheme(R.style.DefaultDialogTheme);

        // Before Lollipop, the WebView cookie store needs a CookieSyncManager instance before
        // CookieManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        // Cookies are set up only for the SAML login screen; a subclass returning another login
        // screen leaves the cookie manager unset.
        if (getLegacyActivityClass() == SamlLoginFragment.class) {
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            setCookieManager(manager);
        }
        // Each later step depends on the properties loaded first. A failure anywhere is logged and
        // queued as an internal alert, and fields assigned after that point stay null, so
        // getConfig() and getNotifier() may return null afterwards.
        try {
            properties = setupFileObservers();
            screenshotDirectories();

            // An enabled logger setting forces full logging. Otherwise the level comes from
            // service.log.level, matched case-insensitively by full name or initial; an unknown
            // value leaves the level unchanged.
            String logLevel = null;
            if (getSession().isLoggerEnabled()) {
                logLevel = "all";
            }
            if (logLevel == null) {
                logLevel = properties.getProperty("service.log.level");
            }
            if (logLevel != null) {
                if (logLevel.equalsIgnoreCase("all") || logLevel.equalsIgnoreCase("verbose") || logLevel.equalsIgnoreCase("v")) {
                    LogHelper.setLevel(Level2.ALL2);
                } else if (logLevel.equalsIgnoreCase("debug") || logLevel.equalsIgnoreCase("d")) {
                    LogHelper.setLevel(Level2.DEBUG2);
                } else if (logLevel.equalsIgnoreCase("info") || logLevel.equalsIgnoreCase("i")) {
                    LogHelper.setLevel(Level2.INFO2);
                } else if (logLevel.equalsIgnoreCase("warning") || logLevel.equalsIgnoreCase("warn") || logLevel.equalsIgnoreCase("w")) {
                    LogHelper.setLevel(Level2.CONFIG);
                } else if (logLevel.equalsIgnoreCase("error") || logLevel.equalsIgnoreCase("e")) {
                    LogHelper.setLevel(Level2.WARN2);
                }
            }
            refreshSession();

            setupMediaObservers();
            isAccessibilityActive();

            if (!getResources().getBoolean(R.bool.atMostMarshmallow)) {
                registerReceiver(new NetworkListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

            // The Session must exist before the following lines, which hand it the notifiers and
            // tracker and give the settings its mobile app configuration.
            config = createConfig();
            session.setMobileAppConfiguration(getConfig().getMobileAppConfiguration());
            notifier = new NotificationController();
            getConfig().setNotifier(notifier);
            dispatcher = new TransferNotifier();
            getConfig().setTransferNotifier(dispatcher);
            tracker = new BrowserEventHandler();
            getConfig().setTracker(tracker);
            parameters = new HashMap<String, java.lang.String>();

            touchReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getBooleanExtra(OnTouchService.MESSAGE_EXTRA, false)) {
                        pauseTimer();
                    }
                }
            };
        } catch (Throwable e) {
            LOG.error("CmisClientApp::onCreate: Could not load provider configuration...", e);
            addPendingMessage(new Alert(Alert.ErrorKind.Internal, e));
        }
        // Installed even after a failed start-up; the wrapper receives the previous default
        // handler and the log.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionWrapper(Thread.getDefaultUncaughtExceptionHandler(), LOG));
    }

    @Override
    public void onLowMemory() {
        // The current entry's resources are freed and the expiry policy cleared before the base
        // class handles low memory; errorMessageId also calls this method on an OutOfMemoryError.
        if (getConfig() != null) {
            if (getConfig().getCurrentEntry() != null) {
                getConfig().getCurrentEntry().releaseResources();
            }
            if (getConfig().getExpiryPolicy() != null) {
                getConfig().getExpiryPolicy().clearAll();
            }
        }

        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, the code requestOverlayPermission uses, is handled. On a grant, the touch
        // service starts and the permission notification is cancelled; on a denial, a long toast
        // names the missing permission.
        switch (requestCode) {
            case 1: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTouchService();
                    getNotifier().cancelNotification(14);
                } else {
                    String message = MessageFormat.format(getString(R.string.StrPermissionSystemAlertWindowFailed), getString(R.string.StrPermissionSystemAlertWindow));
                    showToast(message, 0, Toast.LENGTH_LONG);
                }
                return;
            }
        }
    }
}
