package com.evnetia.android.cmis.client.cache;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.webdav.WebdavRequestFactory;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.job.ThreadPoolJobManager;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.devicebinding.DeviceBindingHandler;
import com.talrania.android.utils.devicebinding.DeviceBindingStatus;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;
import com.evnetia.android.binding.CryptConfigProvider;
import com.evnetia.android.binding.DeviceBindingManager;
import com.evnetia.android.binding.FolioConfigProvider;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.binding.ServiceFactory;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.dialogs.BrowserEventHandler;
import com.evnetia.android.cmis.client.dialogs.SwitchToOfflineDialog;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;
import com.evnetia.android.cmis.client.media.ExtensionIconProvider;
import com.evnetia.android.cmis.client.media.FileIconProvider;
import com.evnetia.android.cmis.client.media.MediaScanQueue;
import com.evnetia.android.cmis.client.media.ThumbnailCache;
import com.evnetia.android.cmis.client.media.ThumbnailQueue;
import com.evnetia.android.cmis.client.notification.NotificationController;
import com.evnetia.android.cmis.client.notifications.TransferNotifier;
import com.evnetia.android.cmis.client.receiver.NetworkListener;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.ContentStatusList;
import com.evnetia.android.cmis.client.sync.SearchHistory;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;
import com.evnetia.teamroom.TeamRoom;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection of the app to one cloud service: credentials, the CMIS storage, online and
 * offline state, the caches and the services built on the storage (synchronization, team rooms,
 * thumbnails, crypto requests). Jobs run on the session's job manager; JobListeners hear about
 * the session opening, closing and failing.
 */
public class Session implements CertificateSource, ResultListener {
    private static final Log2 LOG = Log2.getLogger(Session.class);

    /**
     * The search mode: the key of the storage's query template (kind 5, a CMIS query answered
     * with an Atom feed), which FileFragment.doSearch and BaseDocumentsProvider search with.
     */
    private static final int SEARCH_MODE = 5;

    private final JobManager jobManager = new ThreadPoolJobManager("session", 3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<JobListener> jobListeners = new CopyOnWriteArrayList<JobListener>();
    private final Set<String> pendingTags = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> headers = new HashMap<String, String>();
    private final List<SyncItem> pendingSync = new CopyOnWriteArrayList<SyncItem>();

    private CmisStorage storage = null;
    private TransferManager transferManager = null;
    private CryptConfigProvider cryptConfig = null;
    private FolioConfigProvider appConfig = null;
    private TeamRoom teamRoom = null;
    private SyncStatusProvider syncStatusProvider = null;
    private ThumbnailQueue thumbnailQueue = null;
    private ThumbnailCache thumbnailCache = null;
    private MediaScanQueue mediaScanQueue = null;
    private SearchHistory searchHistory = null;
    private WorkspaceFileListener fileListener = null;
    private DeviceBindingManager deviceBinding = null;
    private ActionRegistry actionRegistry = null;
    private TempDirManager tempDirManager = null;
    private FileIconProvider iconProvider = null;
    private CacheDirectory cacheDirectory = null;
    private final NetworkListener networkMonitor = new NetworkListener();

    private NotificationController notifier = null;
    private TransferNotifier transferNotifier = null;
    private BrowserEventHandler tracker = null;
    private DialogBundle dialog = null;

    private String userName = null;
    private String password = null;
    private String domain = null;
    private String repositoryId = null;
    private String clientId = null;
    private String certificateAlias = null;
    private String lastError = null;
    private String lastUrl = null;

    private volatile boolean online = true;
    private volatile boolean offlineRequested = false;
    private volatile boolean loggedIn = false;
    private volatile boolean reconnecting = false;
    private volatile boolean switchPending = false;
    private volatile boolean closed = true;
    private volatile boolean loading = false;
    private volatile boolean clearingCache = false;
    private volatile boolean userDataDialogShown = false;
    private volatile boolean suspended = false;
    private volatile int pendingCount = 0;

    public Session() {
        mediaScanQueue = new MediaScanQueue(getApp());
        thumbnailQueue = new ThumbnailQueue(jobManager);
        tempDirManager = new TempDirManager(this);
        // registers itself: the workspace names (CmisClientApp.copyPendingMessages) are known once the storage opens
        fileListener = new WorkspaceFileListener(this);
        // the login URL of the service chosen before the session was made (CloudServiceFragment.applyService at the app's start)
        repositoryId = getApp() != null && getApp().getSession() != null ? getApp().getSession().getLoginUrl() : null;
    }

    // ------------------------------------------------------------------ static helpers

    /**
     * The cache key of a URL: its text without query and fragment, so one resource maps to one
     * file whatever parameters the request carries.
     */
    public static String buildCacheKey(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        return url.substring(0, end);
    }

    /**
     * True when the storage can be reached: the app is online (the storage leaves its offline
     * mode, CmisStorage.isActive, to load), or the cache can serve it offline when that is allowed.
     */
    public static boolean canConnect(CmisStorage storage, CacheDirectory cache, boolean offlineAllowed) {
        if (storage == null) {
            return false;
        }
        final Session session = getApp().getConfig();
        if (session != null && !session.isOffline()) {
            storage.setActive(false, false);
            return true;
        }
        return offlineAllowed && cache != null && cache.ensureRootDirectory();
    }

    /**
     * Carries the proxy settings of the session and the trust flag of the properties into the
     * storage's connection headers.
     */
    public static void applySession(CmisStorage storage, AppSettings session, TypedProperties properties) {
        if (storage == null || session == null) {
            return;
        }
        final Session config = getApp().getConfig();
        if (config != null && session.isProxyEnabled() && !StringUtils.isNullOrEmpty(session.getProxyUrl())) {
            config.headers.put("Proxy-Host", session.getProxyUrl() + ":" + session.getProxyPort());
        }
    }

    /**
     * Interactive handling (certificate prompts) is on unless the properties turn it off.
     */
    public static void applyInteractiveHandler(CmisStorage storage, TypedProperties properties) {
        if (storage != null && properties != null) {
            storage.setOnlineMode(properties.getBoolean("service.cmis.interactive", true));
        }
    }

    /**
     * Sets the storage's paging limits from the properties; maxThreads caps the parallel loads.
     */
    public static void applySettings(Object unused, TypedProperties properties, CmisStorage storage, boolean throttle,
            boolean online, int maxThreads) {
        if (storage == null || properties == null) {
            return;
        }
        storage.setMaxItems(properties.getInt("service.cmis.max_items", storage.getMaxItems()));
        if (maxThreads > 0) {
            storage.setMaxThreads(maxThreads);
        }
        storage.setOnlineMode(online);
        if (throttle) {
            // the document cache's freshness (ms between progress reports) and how long (ms) a finished
            // synchronization stays listed, its "synchronized" notification shown, before it is dropped
            storage.setThrottle(true, properties.getInt("service.cmis.throttle_refill", 10),
                    properties.getInt("service.cmis.throttle_limit", 60000));
        }
    }

    /**
     * The cache directory of the given server; the default service's cache when server is null.
     */
    public static CacheDirectory cacheDirectoryFor(String server) throws FileNotFoundException {
        final String sub = StringUtils.isNullOrEmpty(server) ? null : String.valueOf(server.hashCode());
        return new CacheDirectory("cache", sub, true, 0);
    }

    protected static CmisClientApp getApp() {
        return CmisClientApp.getInstance();
    }

    // ------------------------------------------------------------------ CertificateSource

    @Override
    public CmisStorage getStore() {
        return storage;
    }

    @Override
    public boolean checkAccess(Job caller, long validUntil) {
        return checkAccessInRange(caller, 0L, validUntil);
    }

    /**
     * The web service requests (InvitationList, WebServiceManager.dispatchJob, CloudServices) hand
     * their job here to be run: validFrom is its delay in milliseconds, validTill the telemetry
     * scope it reports to. True while the storage is open.
     */
    @Override
    public boolean checkAccessInRange(Job caller, long validFrom, long validTill) {
        if (caller != null && !caller.isCancelled()) {
            jobManager.scheduleDelayed(caller, validFrom, validTill);
        }
        return storage != null && !closed;
    }

    // ------------------------------------------------------------------ listeners

    public void addJobListener(JobListener listener) {
        if (listener != null && !jobListeners.contains(listener)) {
            jobListeners.add(listener);
        }
    }

    public void removeJobListener(JobListener listener) {
        jobListeners.remove(listener);
    }

    public void addListener(JobListener listener) {
        addJobListener(listener);
    }

    public void removeListener(JobListener listener) {
        removeJobListener(listener);
    }

    // ------------------------------------------------------------------ jobs

    public void schedule(Job job, long telemetryScope) {
        jobManager.schedule(job, telemetryScope);
    }

    public void schedule(Job job, long delay, long telemetryScope) {
        jobManager.scheduleDelayed(job, delay, telemetryScope);
    }

    public void scheduleDelayed(Job job, long delay, long telemetryScope) {
        jobManager.scheduleDelayed(job, delay, telemetryScope);
    }

    public void scheduleJob(Job job, int delay) {
        jobManager.scheduleDelayed(job, delay, 0L);
    }

    public void enqueue(Job job, long telemetryScope) {
        jobManager.schedule(job, telemetryScope);
    }

    public void enqueueJob(Job job, long delay, long telemetryScope) {
        jobManager.scheduleDelayed(job, delay, telemetryScope);
    }

    /**
     * Runs the task on the main thread after the delay in milliseconds.
     */
    public void schedule(Runnable task, int delay, long tag) {
        mainHandler.postDelayed(task, delay);
    }

    public void addTag(String tag) {
        pendingTags.add(tag);
    }

    public boolean isBusy() {
        return !pendingTags.isEmpty() || pendingCount > 0 && loading;
    }

    // ------------------------------------------------------------------ credentials and login

    /**
     * The credentials of a basic login; clientId is the client id the login screen hands on with
     * them (LoginHelper.getClientId). The login URL (getRepositoryId) stays.
     */
    public void setCredentials(String userName, String password, String domain, String clientId) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.clientId = clientId;
    }

    public boolean hasCredentials() {
        return !StringUtils.isNullOrEmpty(userName) && password != null;
    }

    public String getUserName() {
        return userName;
    }

    public String getUser() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public boolean isUserLogin() {
        return hasCredentials();
    }

    public boolean isAuthenticated() {
        return loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn, long tag) {
        this.loggedIn = loggedIn;
    }

    /** Sets the loading flag that isLoading() reports (FileFragment.loadContent clears it when done). */
    public void setLoadingState(boolean loading, long tag) {
        this.loading = loading;
    }

    /**
     * Sets the login URL and the credentials (nulls keep the stored ones) or client certificate
     * alias; the storage is opened by the login task (openFromCache) or reconnect.
     */
    public void login(String userName, String password, String certificateAlias, String url) throws MalformedURLException {
        if (url != null) {
            new URL(url); // a malformed login URL is refused before anything changes
        }
        if (userName != null || password != null) {
            setCredentials(userName, password, domain, clientId);
        }
        if (certificateAlias != null) {
            this.certificateAlias = certificateAlias;
        }
        if (url != null) {
            repositoryId = url;
        }
    }

    /**
     * Opens the storage of the repository in the background: its service document and
     * workspaces are loaded (StorageLoadTask), then the job listeners are told. The requester,
     * when it is a CmisEventListener (the login screen), hears the load's events too.
     */
    private void open(final long tag, final Object requester) {
        final String url = repositoryId;
        closed = false;
        loading = true;
        schedule(new ClientJob(Session.class.getSimpleName() + ".open") {
            @Override
            public boolean execute() {
                try {
                    final CmisStorage opened = createStorage(url);
                    opened.reloadPath(null, false, 0L, new CmisEventListener() {
                        @Override
                        public void onEvent(CmisEvent event) {
                            if (event.isFailed()) {
                                failed(url, event.getCause());
                            } else if (event.isSuccessfulFlag()) {
                                storage = opened;
                                loggedIn = true;
                                lastError = null;
                                loading = false;
                                // the service's app configuration (search and sort categories)
                                getDispatcher().fetchConfig(Session.this, false, null, tag, null);
                                fireOpened(opened, tag);
                            }
                            if (requester instanceof CmisEventListener) {
                                ((CmisEventListener) requester).onEvent(event);
                            }
                        }
                    });
                } catch (Exception e) {
                    failed(url, e);
                }
                return true;
            }
        }, tag);
    }

    private void failed(String url, Throwable e) {
        LOG.warn("Session::open:: cannot open " + url, e);
        lastError = e != null ? e.getMessage() : url;
        loading = false;
        fireFailed(storage);
    }

    private CmisStorage createStorage(String url) throws MalformedURLException {
        if (storage != null && StringUtils.equalsNullSafe(storage.getPath(), url)) {
            return storage;
        }
        final TelemetryHttpClient client = hasCredentials()
                ? new TelemetryHttpClient(getCacheDirectory(), userName, password, true) : new TelemetryHttpClient(getCacheDirectory(), false);
        // the proxy of the settings, as createDownloader gives it
        final AppSettings settings = getApp().getSession();
        if (getProxy() != null) {
            client.setProxyWithAuth(settings.getProxyUrl(), settings.getProxyPort(), settings.getProxyUser(),
                    settings.getProxyPassword(getApp()));
        }
        final CmisConnection connection = new CmisConnection(client, new URL(url), true, false);
        if (!headers.isEmpty()) {
            connection.setExtraHeaders(headers);
        }
        final CmisStorage created = new CmisStorage(connection, url, jobManager, null, null, null,
                new DefaultXmlParserFactory(), new ServiceFactory());
        // paging and throttled transfers (the document cache downloads, syncs and the tracker run on)
        applySettings(null, getApp().getProperties(), created, true, true, 0);
        // the search query template, relative to the service URL
        createQuery(created, SEARCH_MODE, "service.cmis.searchurl");
        // the URLs of an object the app knows only by its id (an invitation's room, an activity's folder):
        // 3001 its children feed, 3003 its entry
        createQuery(created, 3001, "service.cmis.childrenurl");
        createQuery(created, 3003, "service.cmis.entryurl");
        // the preview image (2: the preview screen) and thumbnail (3: the list's file icons) templates, relative to the service URL
        createQuery(created, 2, "service.cmis.previewurl");
        createQuery(created, 3, "service.cmis.thumbnailurl");
        // an entry whose links lie outside the service (3004) gets its document URL from 3002;
        // CmisEntryParser.fixEntryUrls then reads the server's own obj* properties
        createQuery(created, 3004, "service.cmis.rooturl");
        createQuery(created, 3002, "service.cmis.fileurl");
        // WebDAV locks (service.cmis.webdavurl, the object URL LOCK/UNLOCK go to): the factory's LockManager
        // becomes the usage tracker that gives each listed entry its lock (lock, unlock, unlock all)
        final String davUrl = getApp().getProperties() != null ? getApp().getProperties().getString("service.cmis.webdavurl") : null;
        if (davUrl != null) {
            created.setRootStore(new WebdavRequestFactory(connection, created, jobManager, new UrlTemplate(Integer.MAX_VALUE, url, davUrl, false), true, true, false));
        }
        return created;
    }

    /** Registers the storage's query under this key from the URL template the setting names; none without the setting. */
    private void createQuery(CmisStorage created, int key, String setting) {
        final String url = getApp().getProperties() != null ? getApp().getProperties().getString(setting) : null;
        created.createQuery(key, url != null ? new String[] { url } : null);
    }

    public boolean openFromCache(boolean closeAfterLoad, long tag, Object requester) {
        if (StringUtils.isNullOrEmpty(repositoryId) || !isCacheAvailable()) {
            return false;
        }
        open(tag, requester);
        return true;
    }

    /** Without forceLogin only a session that was logged in is opened again. */
    public boolean reconnect(boolean forceLogin, boolean notify, boolean silent) {
        if (StringUtils.isNullOrEmpty(repositoryId) || (!forceLogin && !loggedIn)) {
            return false;
        }
        reconnecting = true;
        try {
            open(0L, null);
        } finally {
            reconnecting = false;
        }
        return true;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void activate() {
        suspended = false;
        closed = storage == null;
    }

    public void resume() {
        suspended = false;
        if (storage != null && loggedIn) {
            storage.queueRefresh();
        }
    }

    public void cancelLogin() {
        loading = false;
        fireCancelled(false);
    }

    public void clearLogin() {
        setCredentials(null, null, null, null);
        certificateAlias = null;
        loggedIn = false;
    }

    public void logout() {
        close(true, 0L);
        clearLogin();
    }

    public void reset(long tag) {
        loggedIn = false;
        lastError = null;
    }

    /**
     * Closes the storage; saved tells the listeners whether pending changes were written.
     */
    public void close(boolean saved, long tag) {
        close(saved, false, tag);
    }

    /** ended: the user ended the session (Logout); the listeners close its screens. */
    private void close(boolean saved, boolean ended, long tag) {
        final CmisStorage old = storage;
        closed = true;
        loggedIn = false;
        if (old != null) {
            old.shutdown(0L);
        }
        storage = null;
        fireClosed(old, saved, ended, tag);
    }

    public void close() {
        close(false, 0L);
        jobManager.cancelAll(null);
    }

    public void closeSession() {
        close(true, true, 0L);
    }

    public void clearSession() {
        headers.clear();
        lastError = null;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isActive() {
        return storage != null && !closed;
    }

    public boolean isValid() {
        return isActive() && loggedIn;
    }

    public boolean isSessionValid() {
        return isValid();
    }

    public boolean isSessionActive() {
        return isActive() && loggedIn;
    }

    public boolean isReady() {
        return storage != null && storage.isReady();
    }

    /** The storage's workspaces are loaded (its storage load succeeded), online or offline. */
    public boolean isWorkspacesLoaded() {
        return storage != null && storage.isLoaded();
    }

    public boolean isReadyForRefresh() {
        return !loading && !isBusy();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isSyncing() {
        return syncStatusProvider != null && syncStatusProvider.hasPendingRead();
    }

    /**
     * Data of a previously logged-in user is kept: the settings name a last user other than this
     * session's user.
     */
    public boolean hasUserData(long tag) {
        final AppSettings settings = getApp().getSession();
        final String lastUser = settings != null ? settings.getLastUser() : null;
        return lastUser != null && !lastUser.equals(userName);
    }

    public boolean isUserDataDialogShown() {
        return userDataDialogShown;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * The browse URL of the folder last shown, so the list can be reloaded from the cache.
     */
    public String getLastUrl() {
        return lastUrl;
    }

    public void setLastUrl(String url) {
        this.lastUrl = url;
    }

    /**
     * Aspects are loaded with the storage when the user turned them on in the settings.
     */
    public boolean isAspectsEnabled() {
        return getApp().getSession() != null && getApp().getSession().isUseAspects();
    }

    public String getState() {
        return lastError != null ? lastError : (isActive() ? "open" : "closed");
    }

    // ------------------------------------------------------------------ online and offline

    /** The session is up (a storage on a connection); the offline mode the user asks for is apart (isOfflineMode). */
    public boolean isOnline() {
        return online && storage != null;
    }

    public boolean isOffline() {
        return !isOnline() || offlineRequested;
    }

    public boolean isOfflineMode() {
        return isOffline();
    }

    public boolean isDisconnected() {
        return !online;
    }

    public boolean isConnected() {
        return online && isActive();
    }

    public boolean isConnectionUnavailable() {
        return !online;
    }

    public boolean hasUsableConnection() {
        return online;
    }

    public boolean checkConnection() {
        return online && !offlineRequested;
    }

    public void setOnline(boolean online) {
        final boolean wasOnline = !isOffline();
        this.online = online;
        if (storage != null) {
            storage.setOnlineMode(!isOffline());
        }
        fireStarted(wasOnline, !isOffline());
    }

    public void setOffline(boolean offline) {
        setOnline(!offline);
    }

    public boolean isOfflineRequested() {
        return offlineRequested;
    }

    public void setOfflineRequested(boolean requested) {
        final boolean wasOnline = !isOffline();
        offlineRequested = requested;
        if (storage != null) {
            storage.setOnlineMode(!isOffline());
        }
        fireStarted(wasOnline, !isOffline());
    }

    public void goOffline(boolean keepSession, boolean notify, boolean silent) {
        setOfflineRequested(true);
        if (!keepSession) {
            close(true, 0L);
        }
    }

    /**
     * The drawer's offline entry asks for offline (true), its online and logout entries for
     * online (false).
     */
    public void changeMode(boolean offline, boolean silent, boolean notify) {
        if (offline && hasRunningActivities(0L)) { // transfers still running: asked first, Yes goes offline (goOffline)
            getApp().showDialog(new SwitchToOfflineDialog());
            return;
        }
        setOfflineRequested(offline);
        if (!offline && storage != null) {
            storage.queueRefresh();
        }
    }

    public void disconnect(boolean keepCache, boolean notify, boolean silent) {
        close(keepCache, 0L);
    }

    public boolean isOfflineAvailable() {
        return getApp().getSession() != null && getApp().getSession().isOfflineEnabled();
    }

    public boolean isOfflineCapable() {
        return isCacheAvailable();
    }

    public boolean isOnlineAllowed() {
        return !isOffline();
    }

    public boolean isLoginRequired() {
        return !loggedIn;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setPendingCount(int count) {
        pendingCount = count;
        suspended = count == 0;
    }

    public boolean hasPendingMessages() {
        return pendingCount > 0;
    }

    public boolean hasRunningActivities(long tag) {
        return isBusy() || (getRegistry() != null && getRegistry().hasPendingWork());
    }

    // ------------------------------------------------------------------ storage

    public CmisStorage getStorage() {
        return storage;
    }

    public CmisStorage getCmisStorage() {
        return storage;
    }

    public CmisStorage getClient() {
        return storage;
    }

    public CmisStorage getConnection() {
        return storage;
    }

    public CmisStorage getCurrentStorage() {
        return storage;
    }

    public CmisStorage getLoadContext() {
        return storage;
    }

    public CmisStorage getCurrentEntry() {
        return storage;
    }

    public CmisStorage getCurrentEntry(long tag) {
        return storage;
    }

    public void updateStorage(CmisStorage updated, boolean open, boolean notify) {
        if (updated != null && !loggedIn) {
            return; // an ended session (Logout, a service switched or removed) stays at the login
        }
        storage = updated;
        closed = updated == null;
        if (open && updated != null) {
            fireOpened(updated, 0L);
        }
    }

    public URL getBaseUrl() {
        try {
            return StringUtils.isNullOrEmpty(repositoryId) ? null : new URL(repositoryId);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL getServerUrl() {
        return getBaseUrl();
    }

    public String getServerAddress() {
        final URL url = getBaseUrl();
        return url != null ? url.getHost() : null;
    }

    public String getCurrentServer() {
        return repositoryId;
    }

    public String getMainUrl(long timeout) {
        return repositoryId;
    }

    /**
     * The telemetry endpoint the current storage names (TelemetryApp's first choice); a CMIS storage names
     * none, its service URL is no collector, so the service.cmis.apmurl setting applies.
     */
    public String getEndpoint() {
        return null;
    }

    public String resolveCacheKey(String key) {
        return buildCacheKey(key);
    }

    public String getCacheKey(CmisEntry entry) {
        return entry != null ? entry.getId() : null;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isReadOnly() {
        return isOfflineMode();
    }

    public boolean isWritable() {
        return !isReadOnly();
    }

    public boolean isRequested(CmisEntry entry) {
        return entry != null && (!isOffline() || entry.hasLocalFile());
    }

    // ------------------------------------------------------------------ services on the storage

    public TransferManager getTransferManager() {
        if (transferManager == null) {
            transferManager = new TransferManager(60000, 2, jobManager);
        }
        return transferManager;
    }

    public CryptConfigProvider getRequestDispatcher() {
        if (cryptConfig == null && storage != null) {
            cryptConfig = CryptConfigProvider.create(getApp(), storage);
        }
        return cryptConfig;
    }

    public CryptConfigProvider getJobQueue() {
        return getRequestDispatcher();
    }

    public FolioConfigProvider getDispatcher() {
        if (appConfig == null && storage != null) {
            appConfig = FolioConfigProvider.create(getApp(), storage);
        }
        return appConfig;
    }

    public FolioConfigProvider getSettings() {
        return getDispatcher();
    }

    public TeamRoom getTeamRoom() {
        if (teamRoom == null && storage != null) {
            teamRoom = TeamRoom.createTeamRoom(getApp(), this, storage);
        }
        return teamRoom;
    }

    public TeamRoom getWebService() {
        return getTeamRoom();
    }

    public TeamRoom getTeamRoomService() {
        return getTeamRoom();
    }

    public TeamRoom getTeamroomService() {
        return getTeamRoom();
    }

    public TeamRoom getTeamRoomManager() {
        return getTeamRoom();
    }

    public TeamRoom getEntryIndex() {
        return getTeamRoom();
    }

    public void setSyncStatusProvider(SyncStatusProvider provider) {
        syncStatusProvider = provider;
    }

    public SyncStatusProvider getSyncStatusProvider() {
        if (syncStatusProvider == null && storage != null) {
            syncStatusProvider = SyncStatusProvider.create(this);
            if (syncStatusProvider != null) { // made after the storage was opened: it reads the server's list now
                syncStatusProvider.onOpenedDelayed(this, storage, 0L);
            }
        }
        return syncStatusProvider;
    }

    public SyncStatusProvider getSyncStatus() {
        return getSyncStatusProvider();
    }

    public SyncStatusProvider getSyncManager() {
        return getSyncStatusProvider();
    }

    public JobManager getSyncRoot() {
        return jobManager;
    }

    /**
     * Queues a synchronized item for the next synchronization run.
     */
    public void enqueue(SyncItem item) {
        if (item != null) {
            pendingSync.add(item);
        }
    }

    public void enqueue(List<SyncItem> items) {
        for (SyncItem item : items) {
            enqueue(item);
        }
    }

    /**
     * Starts a synchronization run: the base entries are checked again. The queued items came from
     * the status provider, which has recorded them and told its listeners, so they are only dropped.
     */
    public void sync(boolean force, long tag) {
        final SyncStatusProvider provider = getSyncStatusProvider();
        if (provider != null && (force || !pendingSync.isEmpty())) {
            pendingSync.clear();
            provider.enqueueCheckBase(tag);
        }
    }

    public boolean isSyncSupported() {
        return getApp().getProperties() != null
                && !StringUtils.isNullOrEmpty(getApp().getProperties().getString("service.feature.cachedirectory.sync.url", null));
    }

    public boolean isSyncEnabled() {
        return isSyncSupported() && !isOffline();
    }

    public boolean isSyncAvailable() {
        return isSyncSupported();
    }

    public boolean supportsSynchronization() {
        return isSyncSupported();
    }

    public ThumbnailQueue getThumbnailQueue() {
        return thumbnailQueue;
    }

    public ThumbnailQueue getImageQueue() {
        return thumbnailQueue;
    }

    public void register(ThumbnailCache cache) {
        thumbnailCache = cache;
    }

    public FileIconProvider getIconProvider() {
        if (iconProvider == null) {
            final AppSettings settings = getApp().getSession();
            iconProvider = new ExtensionIconProvider(getApp(), settings == null || settings.isShowFileIcon());
        }
        return iconProvider;
    }

    public ThumbnailCache getThumbnailCache() {
        if (thumbnailCache == null) {
            ThumbnailCache.create(this, getIconProvider());
        }
        return thumbnailCache;
    }

    public AbstractImageLoader getImageLoader() {
        return getThumbnailCache();
    }

    public ThumbnailCache getThumbnailLoader() {
        return getThumbnailCache();
    }

    public ThumbnailCache getEventSource() {
        return getThumbnailCache();
    }

    public ThumbnailCache getSessionManager() {
        return getThumbnailCache();
    }

    public MediaScanQueue getMediaScanQueue() {
        return mediaScanQueue;
    }

    public SearchHistory getSearchHistory() {
        if (searchHistory == null) {
            searchHistory = new SearchHistory(getApp().getCacheManager(), jobManager);
            addJobListener(searchHistory);
            if (storage != null) { // made after the storage was opened: it learns the signed-in user now
                searchHistory.onOpenedDelayed(this, storage, 0L);
            }
        }
        return searchHistory;
    }

    public WorkspaceFileListener getFileListener() {
        if (fileListener == null) {
            fileListener = new WorkspaceFileListener(this);
        }
        return fileListener;
    }

    public DeviceBindingManager getDeviceBinding() {
        if (deviceBinding == null) {
            deviceBinding = new DeviceBindingManager(this);
        }
        return deviceBinding;
    }

    public ActionRegistry getActionRegistry() {
        if (actionRegistry == null) {
            registerActions(new ActionRegistry());
        }
        return actionRegistry;
    }

    public void registerActions(ActionRegistry registry) {
        actionRegistry = registry;
        registry.reset(); // uids start again at 1, so request codes carry them (ActionRegistry.encodeRequestCode)
        registry.buildActions(this);
    }

    public ContentStatusList getContentStatusList() {
        return ContentStatusList.create();
    }

    public ContentStatusList getStatusList() {
        return getContentStatusList();
    }

    public TempDirManager getCacheManager() {
        return tempDirManager;
    }

    public void setNotifier(NotificationController notifier) {
        removeJobListener(this.notifier);
        this.notifier = notifier;
        addJobListener(notifier);
    }

    public NotificationController getNotifier() {
        return notifier;
    }

    public void setTransferNotifier(TransferNotifier transferNotifier) {
        removeJobListener(this.transferNotifier);
        this.transferNotifier = transferNotifier;
        addJobListener(transferNotifier);
        getTransferManager().addObserver(transferNotifier);
    }

    public void setTracker(BrowserEventHandler tracker) {
        removeJobListener(this.tracker);
        this.tracker = tracker;
        addJobListener(tracker);
    }

    // ------------------------------------------------------------------ cache

    /**
     * The cache directory of the current service, made on its first use for each service.
     */
    public CacheDirectory getCacheDirectory() {
        if (cacheDirectory == null) {
            try {
                cacheDirectory = new CacheDirectory("cache", getSubDirectory(), true, 0);
                tempDirManager.configure(cacheDirectory);
            } catch (FileNotFoundException e) {
                LOG.warn("Session::getCacheDirectory:: no cache directory", e);
            }
        }
        return cacheDirectory;
    }

    /**
     * The cache sub directory of the current cloud service; null for the default service.
     */
    public String getSubDirectory() {
        final AppSettings settings = getApp().getSession();
        final String prefix = settings != null ? settings.getPrefix() : null;
        return StringUtils.isNullOrEmpty(prefix) ? null : String.valueOf(prefix.hashCode());
    }

    public boolean isCacheAvailable() {
        return getCacheDirectory() != null;
    }

    public boolean isCacheReady() {
        return isCacheAvailable() && !clearingCache;
    }

    public boolean isClearingCache() {
        return clearingCache;
    }

    /**
     * Clears the cache of the current service, or all caches with clearAll.
     */
    public void clearCache(ClearCacheJob.ClearCacheListener listener, boolean clearAll) {
        final CacheDirectory dir = getCacheDirectory();
        if (dir != null) {
            clearCache(storage, listener, dir, null, null, false, clearAll ? null : CloudServices.findSelectedService(), 0L);
        }
    }

    /**
     * Deletes the decrypted copies of encrypted documents; with cacheOnly the files are only
     * looked for.
     */
    public void clearCache(ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener listener, boolean cacheOnly) {
        clearEncryptedCache(listener, cacheOnly);
    }

    public void clearEncryptedCache(ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener listener, boolean cacheOnly) {
        final CacheDirectory dir = getCacheDirectory();
        if (dir != null) {
            schedule(new ClearEncryptedDecryptedCacheJob(dir, null, cacheOnly, false, 0L, listener), 0L);
        }
    }

    /**
     * Deletes the decrypted copies (the settings' auto-decrypt switch and the passcode question call
     * it after a scan found some), so the job never runs as a scan only here.
     */
    public void clearDecrypted(ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener listener, boolean cacheOnly) {
        clearEncryptedCache(listener, false);
    }

    public void deleteDecryptedFiles(ClearEncryptedDecryptedCacheJob.ClearEncryptedCacheListener listener, boolean cacheOnly) {
        clearEncryptedCache(listener, false);
    }

    public void startClearCache(ClearCacheJob.ClearCacheListener listener, boolean clearAll) {
        clearCache(listener, clearAll);
    }

    public void cancelClearCache() {
        jobManager.cancelAll(ClearCacheJob.tagName());
        clearingCache = false;
    }

    /**
     * Clears a cache directory: the entries of one document store when store is given, else the
     * directory tree limited by filter. The job runs on the session's job manager.
     */
    public void clearCache(CmisStorage key, ClearCacheJob.ClearCacheListener listener, CacheDirectory dir, DocumentItem store,
            java.io.FilenameFilter filter, boolean external, CloudServices.CloudService service, long timestamp) {
        final ClearCacheJob job = store != null ? new ClearCacheJob(dir, key, store, timestamp, listener)
                : new ClearCacheJob(dir, filter, external, service, timestamp, listener);
        clearingCache = true;
        // the session's listeners that follow a clear: the tracker opens the progress dialog, the activity tells its screens
        for (JobListener follower : jobListeners) {
            if (follower instanceof ClearCacheJob.ClearCacheListener) {
                job.addListener((ClearCacheJob.ClearCacheListener) follower);
            }
        }
        job.addListener(new ClearCacheJob.ClearCacheListener() {
            @Override
            public boolean setDrawerListener2(ClearCacheJob job) {
                return true;
            }

            @Override
            public void onFinished(ClearCacheJob job) {
                clearingCache = false;
            }
        });
        schedule(job, timestamp);
    }

    public void deleteCachedFile(File file, MimeType type) {
        if (file != null && file.delete()) {
            notifyFile(file, type);
        }
    }

    public void deleteFile(File file, MimeType type) {
        deleteCachedFile(file, type);
    }

    public void releaseFile(File file, MimeType type) {
        notifyFile(file, type);
    }

    public void releaseCacheFile(CacheFile file, MimeType type) {
        if (file != null) {
            releaseFile(file, type);
        }
    }

    public void deleteLocalFile(DocumentItem document) {
        final CacheFile file = document != null ? document.getLocalFile() : null;
        if (file != null) {
            deleteCachedFile(file, document.getTypeInfo());
        }
    }

    /**
     * Tells the media scanner that a file of the app changed.
     */
    public void notifyFile(File file, MimeType type) {
        if (file != null) {
            getApp().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    public Downloader getDownloader(CacheDirectory cache, boolean gzip, boolean pinned, String privateKeyFile,
            String privateKeyPassword, boolean strict, Object unused) {
        return privateKeyFile != null ? new TelemetryHttpClient(cache, privateKeyFile, privateKeyPassword, gzip)
                : new TelemetryHttpClient(cache, gzip);
    }

    // ------------------------------------------------------------------ features

    public boolean isSearchEnabled() {
        return !isOffline() && storage != null;
    }

    public boolean isSearchAllowed() {
        return isSearchEnabled();
    }

    /** The search mode (the query template's key); 0, searching off, when no query template is registered. */
    public int getMaxSearchItems() {
        return storage != null && storage.getCachedQuery(SEARCH_MODE) != null ? SEARCH_MODE : 0;
    }

    public boolean isSortingAllowed() {
        return true;
    }

    public boolean isSortingDisabled() {
        return !isSortingAllowed();
    }

    public boolean supportsSorting() {
        return isSortingAllowed();
    }

    public boolean isSharingEnabled() {
        return getApp().getSharedServiceName() != null;
    }

    public boolean isProxyEnabled() {
        return getApp().isProxyEnabled();
    }

    public boolean isProxyConfigured() {
        final AppSettings settings = getApp().getSession();
        return settings != null && settings.isProxyEnabled() && !StringUtils.isNullOrEmpty(settings.getProxyUrl());
    }

    public boolean isProxyUsed() {
        return isProxyEnabled() && isProxyConfigured();
    }

    public boolean isAutoDecrypt() {
        return getApp().getSession() != null && getApp().getSession().isAutoDecrypt();
    }

    public boolean isPasscodeEnabled() {
        return getApp().getSession() != null && getApp().getSession().isIdleLockEnabled();
    }

    public boolean isDebuggable() {
        return getApp().isDebuggable();
    }

    public boolean hasCloudServices() {
        return CloudServices.findSelectedService() != null;
    }

    public void onServiceSaved(final CloudServices.CloudService service, final long tag) {
        getApp().refreshMainActivity();
        // the listeners (MainActivity and its fragments) reload their service lists
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JobListener listener : jobListeners) {
                    listener.onMailed(Session.this, service, tag);
                }
            }
        });
    }

    public void onServiceDeleted(final CloudServices.CloudService service, final long tag) {
        getApp().refreshMainActivity();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JobListener listener : jobListeners) {
                    listener.onSent(Session.this, service, tag);
                }
            }
        });
    }

    public void setSwitchPending(boolean pending) {
        switchPending = pending;
    }

    public Object getActiveAccount() {
        return isSessionActive() ? userName : null;
    }

    public void clearState() {
        lastError = null;
        pendingTags.clear();
    }

    // ------------------------------------------------------------------ documents

    public void shareEntry(CmisEntry entry, File file, MimeType type, Uri uri, String subject, String text, String html,
            boolean withThumbnail, long tag) {
        if (withThumbnail && entry instanceof DocumentItem) {
            // send file (SendFileAction): the loaded document goes out as the mail's attachment
            schedule(new FileMailJob(this, entry, null, null, null, subject, text, html, false, tag), tag);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(html != null ? "text/html" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (html != null) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApp().startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ------------------------------------------------------------------ job listeners

    /**
     * onStarted tells the listeners that the session went online (true) or offline (false).
     */
    private void fireStarted(final boolean wasOnline, final boolean online) {
        if (wasOnline == online) {
            return;
        }
        actionRegistry = null; // built anew on next use: the edit actions come only with a writable session
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JobListener listener : jobListeners) {
                    listener.onStarted(Session.this, online);
                }
            }
        });
    }

    private void fireOpened(final CmisStorage opened, final long tag) {
        actionRegistry = null; // the actions are built anew for the opened storage (one asked for before it has none)
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JobListener listener : jobListeners) {
                    listener.onOpened(Session.this, opened);
                }
                for (JobListener listener : jobListeners) {
                    listener.onOpenedDelayed(Session.this, opened, tag);
                }
            }
        });
    }

    private void fireFailed(final CmisStorage failed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JobListener listener : jobListeners) {
                    listener.onFailed(Session.this, failed);
                }
            }
        });
    }

    private void fireClosed(final CmisStorage old, final boolean saved, final boolean ended, final long tag) {
        for (JobListener listener : jobListeners) {
            listener.onClosed(this, old, saved, ended, tag);
        }
    }

    private void fireCancelled(boolean empty) {
        for (JobListener listener : jobListeners) {
            listener.onCancelled(this, empty);
        }
    }

    // ------------------------------------------------------------------ dialogs

    public void setDialog(DialogBundle dialog) {
        this.dialog = dialog;
    }

    /** The login screen's dialog; the screen lists it with the DialogManager itself (once). */
    public void registerDialog(DialogBundle dialog) {
        setDialog(dialog);
    }

    /**
     * Ends a dialog that waits for the cache to be cleared (DeleteUserDataDialog's Continue,
     * UnlockIdleLockDialog after too many wrong codes): the cache of the current service, or with
     * clearAll all caches, is cleared, and the dialog, a ClearCacheListener, hears when it is done.
     */
    public void closeDialog(DialogBundle dialog, boolean clearAll) {
        userDataDialogShown = true;
        clearCache(dialog instanceof ClearCacheJob.ClearCacheListener ? (ClearCacheJob.ClearCacheListener) dialog : null, clearAll);
    }

    public void onDialogDone(DialogBundle dialog, boolean success) {
        if (dialog != null) {
            dialog.close();
        }
        if (this.dialog == dialog) {
            this.dialog = null;
        }
    }

    public void setLockState(boolean locked, boolean notify, boolean silent) {
        suspended = locked;
    }

    public void shutdownServices() {
        getApp().shutdownServices();
    }

    public String getCacheKey(CmisFolder folder) {
        return folder != null ? folder.getId() : null;
    }

    /**
     * Fills the open scope slot (the first parameter) of a search with the folder searched in.
     */
    public void applySearchParams(Object[] params, CmisWorkspace folder) {
        if (folder != null && params != null && params.length > 0 && params[0] == null) {
            params[0] = folder.getId();
        }
    }

    /**
     * The default workspace of the open storage, or null when it is not loaded.
     */
    public CmisWorkspace getHomeWorkspace(long tag) {
        final String id = getDefaultWorkspaceId(tag);
        final CmisEntry entry = storage != null && id != null ? storage.findById(id) : null;
        return entry instanceof CmisWorkspace ? (CmisWorkspace) entry : null;
    }

    /**
     * The id of the default workspace: the storage's root path when it names one, else the first
     * workspace's.
     */
    public String getDefaultWorkspaceId(long tag) {
        if (storage == null) {
            return null;
        }
        if (storage.getRootPath() == null && storage.getChildCount() > 0 && storage.getChild(0) instanceof CmisWorkspace) {
            return ((CmisWorkspace) storage.getChild(0)).getWorkspaceId();
        }
        return storage.getRootPath();
    }

    // ------------------------------------------------------------------ documents and more

    /**
     * The thumbnail cache decides which cached documents have expired.
     */
    public ThumbnailCache getExpiryPolicy() {
        return getThumbnailCache();
    }

    /**
     * The default sort order of the service, as stored in the settings.
     */
    public MobileAppConfig.OrderByCategory getMobileAppConfiguration() {
        final AppSettings settings = getApp().getSession();
        return settings != null ? settings.getMobileAppConfiguration() : null;
    }

    /**
     * The storage, whose order applies while it is open.
     */
    public CmisStorage getActiveConfig() {
        return storage;
    }

    public CmisStorage getSessionInfo() {
        return storage;
    }

    /**
     * The cache directory handed to sync notifications.
     */
    public CacheDirectory getOptions() {
        return getCacheDirectory();
    }

    public boolean isSupportedType(MimeType type, String contentType) {
        return type != null || !StringUtils.isNullOrEmpty(contentType);
    }

    public boolean isAllowed(String contentType, MimeType type) {
        return isSupportedType(type, contentType);
    }

    public boolean ensureDownloaded(MimeType type, String contentType, boolean online) {
        return isSupportedType(type, contentType) && (!online || !isOffline() || isCacheAvailable());
    }

    /**
     * A request for a document of this type can be sent now.
     */
    public boolean submitRequest(MimeType type, String key, boolean block) {
        return isSupportedType(type, key) && (!isOffline() || !block);
    }

    /**
     * The local copy of the document, for reading or (unless readOnly) writing.
     */
    public File prepareLocalFile(DocumentItem document, boolean readOnly, boolean mustExist, boolean allowModified, long tag)
            throws FileNotFoundException {
        final CacheFile file = document != null ? document.getLocalFile(storage) : null;
        if (file == null || (mustExist && !file.exists())) {
            throw new FileNotFoundException(document != null ? document.getName() : null);
        }
        return file;
    }

    /**
     * Puts the changed state of a document (e.g. its lock) into the storage, so lists show it.
     */
    public void updateDocument(DocumentItem document) {
        if (storage != null && document != null) {
            storage.addEntry(document);
        }
    }

    /**
     * Opens a local file of the document with the app that handles its type.
     */
    public void openFile(File file, DocumentItem document, boolean keepOpen, boolean readOnly, long tag) {
        schedule(new FileOpenJob(this, file, document, keepOpen, !readOnly, readOnly, false, false, false, tag), tag);
    }

    public void openCacheFile(CacheFile file, DocumentItem document, boolean keepOpen, boolean readOnly, long tag) {
        openFile(file, document, keepOpen, readOnly, tag);
    }

    /**
     * Opens the cached copy of the document when there is one, else loads it from the server.
     */
    public void openOrRefresh(DocumentItem document, boolean keepOpen, boolean useLocal, long tag) {
        final CacheFile file = document != null ? document.getLocalFile(storage) : null;
        if (useLocal && file != null && file.exists()) {
            openFile(file, document, keepOpen, false, tag);
        } else {
            loadDocument(document, keepOpen, false, tag);
        }
    }

    /**
     * Opens the document's loaded content (FileOpenAction and PdfViewAction call it once the file
     * is loaded); without a local copy the content is loaded into the cache, and the storage
     * reports when it is there.
     */
    public void loadDocument(DocumentItem document, boolean keepOpen, boolean notify, long tag) {
        final CacheFile loaded = document != null && storage != null ? document.getLocalFile(storage) : null;
        if (loaded != null && loaded.exists()) {
            openFile(loaded, document, keepOpen, false, tag);
        } else if (storage != null && document != null && document.getAlternateUrl() != null) {
            storage.loadUrl(document.getAlternateUrl(), null, document.getId(), !keepOpen, false, 0L, null);
        }
    }

    /**
     * Opens the document for editing: its local copy is opened writable.
     */
    public void edit(DocumentItem document, boolean readOnly, boolean keepOpen, long tag) {
        openOrRefresh(document, keepOpen, true, tag);
    }

    /**
     * Writes a changed temporary copy back as the document's cached content and uploads it.
     */
    public void writeFile(File file, int version, DocumentItem document, boolean readOnly, long tag) {
        if (readOnly || file == null || document == null) {
            return;
        }
        final CacheFile target = document.getLocalFile(storage);
        if (target != null && !target.equals(file)) {
            try {
                java.nio.file.Files.copy(file.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e) {
                LOG.warn("Session::writeFile:: cannot write " + target, e);
                return;
            }
        }
        updateDocument(document);
        try {
            document.upload(storage, null, null, file, 0, false, null, tag, null);
        } catch (Exception e) {
            LOG.warn("Session::writeFile:: cannot upload " + document.getId2(), e);
        }
    }

    /**
     * The session itself takes what the documents provider reports opened; null while no storage
     * is open.
     */
    public Session getListener() {
        return isActive() ? this : null;
    }

    /**
     * A folder opened in the documents provider is refreshed unless it is up to date.
     */
    public void onFolderOpened(Session session, CmisWorkspace folder, long tag) {
        try {
            folder.refreshIfActive(storage, null, true, tag, null);
        } catch (Exception e) {
            LOG.warn("Session::onFolderOpened:: cannot refresh " + folder.getId2(), e);
        }
    }

    /**
     * The documents provider opened its root: the storage is refreshed.
     */
    public void onSessionOpened(Session session, long tag) {
        refresh();
    }

    /**
     * Turns a running synchronization of the storage off; false when none was on.
     */
    public boolean resetSyncMode() {
        if (storage == null || !storage.isSyncEnabled()) {
            return false;
        }
        storage.resetSyncMode();
        return true;
    }

    public boolean isReloadNeeded() {
        return storage == null || !storage.isReady();
    }

    public void refresh() {
        if (storage != null) {
            storage.queueRefresh();
        }
    }

    public NetworkListener getNetworkMonitor() {
        return networkMonitor;
    }

    /**
     * Stops watching the network.
     */
    public void unregister() {
        networkMonitor.stopMonitoring();
    }

    public String getAccount() {
        return userName;
    }

    /**
     * Applies the account (user name) again, keeping the other credentials.
     */
    public void setAccount(String account) {
        setCredentials(account, password, domain, clientId);
    }

    /**
     * Opening the navigation refreshes the team room invitations shown there.
     */
    public void onNavigationOpened() {
        if (teamRoom != null && !isOffline()) {
            teamRoom.refreshInvitations(this);
        }
    }

    /**
     * Points the session at another login URL; credentials given as null stay. An open storage
     * of another URL is closed and the cache directory dropped, so the next use makes that of the
     * service now picked; a service switched while signed in (setSwitchPending) ends it as
     * Logout does, so the login opens.
     */
    public void updateConnection(String userName, String password, String certificateAlias, String url) throws MalformedURLException {
        if (url != null) {
            new URL(url); // a malformed login URL is refused before anything changes
        }
        if (userName != null || password != null) {
            setCredentials(userName, password, domain, clientId);
        }
        if (certificateAlias != null) {
            this.certificateAlias = certificateAlias;
        }
        if (switchPending || !StringUtils.equalsNullSafe(repositoryId, url)) {
            if (storage != null) {
                close(true, switchPending, 0L);
            }
            switchPending = false;
            repositoryId = url;
            cacheDirectory = null;
        }
    }

    /**
     * The storage the entry lists and their actions work on.
     */
    public CmisStorage getContextKey() {
        return storage;
    }

    public String resolveUserName(CmisStorage of, long tag) {
        return of != null && of == storage ? userName : null;
    }

    public String getTransport() {
        return repositoryId;
    }

    public boolean isEncrypted() {
        return SecureDocumentHandler.isCmsAvailable();
    }

    /** The storage's transfers (uploads, downloads), which the activities screen observes and lists. */
    public TransferManager getRegistry() {
        return storage != null ? storage.getDocumentCache() : null;
    }

    public Session getService() {
        return this;
    }

    public CmisStorage getRootObject() {
        return storage;
    }

    /**
     * Folders opened while synchronization runs are checked for changes.
     */
    public boolean isTracking() {
        return getSyncStatusProvider() != null;
    }

    /**
     * All search categories are offered while online; offline only documents can be searched.
     */
    public boolean hasAllCategories() {
        return !isOffline();
    }

    /**
     * With a stored client certificate the session logs in again by itself.
     */
    public boolean tryReregister(long tag) {
        if (certificateAlias == null || StringUtils.isNullOrEmpty(repositoryId)) {
            return false;
        }
        return reconnect(false, false, true);
    }

    /**
     * A single login: the web view must not reuse stored basic credentials.
     */
    public boolean isSingleLogin() {
        return certificateAlias != null;
    }

    public boolean isRetryAllowed() {
        return !isOffline();
    }

    /**
     * Keeps the session alive until the login cookie expires.
     */
    public void applyCookie(Date expiry, long tag) {
        if (expiry != null && expiry.getTime() > System.currentTimeMillis()) {
            loggedIn = true;
        }
    }

    /**
     * Whether the service logs in through Facebook.
     */
    public boolean isFacebook() {
        return repositoryId != null && repositoryId.contains("facebook.");
    }

    public boolean isCloudServiceManageAllowed() {
        return getApp().getProperties() == null || getApp().getProperties().getBoolean("service.cmis.cloudservices.manage", true);
    }

    public boolean isSupportAllowed() {
        return getApp().P().hasServerUrl(); // feedback goes to the telemetry collector (processActivity)
    }

    /**
     * A change broadcast by another app of the service: a changed login URL is taken over.
     */
    public void notifyChange(String action, String cloudUrl, String certificateAlias, String syncUrl) {
        if (!StringUtils.isNullOrEmpty(cloudUrl)) {
            try {
                updateConnection(null, null, certificateAlias, cloudUrl);
            } catch (MalformedURLException ignored) {
                // a broadcast URL that does not parse is not taken over
            }
        }
    }

    public TelemetryHttpClient createHttpClient(String server, boolean gzip, boolean pinned, String privateKeyFile,
            String privateKeyPassword, boolean strict, String certificateAlias) {
        return (TelemetryHttpClient) getDownloader(getCacheDirectory(), gzip, pinned, privateKeyFile, privateKeyPassword, strict, null);
    }

    /**
     * Results of the session's own web service requests (device binding): a failure is kept as
     * the last error.
     */
    @Override
    public void onResult(RequestEvent event) {
        if (event != null && event.hasError()) {
            lastError = event.getError() != null ? event.getError().getMessage() : String.valueOf(event.getRequestKind());
        } else if (event != null && event.getRequestKind() == RequestEvent.RequestType.DeviceBindingGet
                && event.getPayload() instanceof DeviceBindingStatus && event.getManager() instanceof DeviceBindingHandler
                && ((DeviceBindingStatus) event.getPayload()).isPendingDelete()) {
            // the service asks to remove this device's data: the binding removes the cloud service, then reports it deleted
            final DeviceBindingHandler binding = (DeviceBindingHandler) event.getManager();
            binding.dispatch(this, event.getDurationMs());
            binding.sendUpdate(this, null, ((DeviceBindingStatus) event.getPayload()).getDeviceId(),
                    DeviceBindingHandler.DeviceState.DS_DELETED, true, event.getDurationMs(), this);
        }
    }

    /**
     * The proxy of the settings as host:port, or null without one.
     */
    public String getProxy() {
        final AppSettings settings = getApp().getSession();
        if (settings == null || !settings.isProxyEnabled() || StringUtils.isNullOrEmpty(settings.getProxyUrl())) {
            return null;
        }
        return settings.getProxyUrl() + ":" + settings.getProxyPort();
    }

    /**
     * A downloader with its own cache directory for the given cache key, going through the proxy
     * of the settings when one is set.
     */
    public Downloader createDownloader(String cacheKey, boolean gzip, String userName, String password, String domain,
            String certificateAlias, String proxy) throws FileNotFoundException {
        final CacheDirectory cache = new CacheDirectory("binding",
                cacheKey != null ? String.valueOf(cacheKey.hashCode()) : null, true, 1);
        // with the session's credentials, as createStorage builds its client
        final TelemetryHttpClient client = !StringUtils.isNullOrEmpty(userName)
                ? new TelemetryHttpClient(cache, userName, password, true) : new TelemetryHttpClient(cache, gzip);
        final AppSettings settings = getApp().getSession();
        if (proxy != null && settings != null) {
            client.setProxyWithAuth(settings.getProxyUrl(), settings.getProxyPort(), settings.getProxyUser(),
                    settings.getProxyPassword(getApp()));
        }
        return client;
    }
}
