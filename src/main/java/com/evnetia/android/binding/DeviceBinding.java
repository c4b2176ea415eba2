/*
 * Binds this device to one cloud service through a device-binding server, built by the static
 * factory and driven by the DeviceBindingHandler base class through the overridden hooks. create
 * looks up the service's saved login URL under the prefix from buildKey. It returns an instance
 * only when that URL and all five binddevice properties are non-empty, and null otherwise. During
 * binding, onBindStart computes a candidate id into cacheId when the session stores none for this
 * prefix, onBindSuccess persists and clears it, and onBindFailure clears it, while isOnline
 * reports whether a candidate is held. The JobListener callbacks resync after a close without
 * modifications and send a get, wrapped in telemetry events, on the initial start; updatePending
 * is set by onUnbind, reset by initConnection and reported through isBusy.
 */
package com.evnetia.android.binding;

import android.content.Context;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.devicebinding.DeviceBindingHandler;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.dialogs.RemoveCloudServiceDialog;

import java.util.Map;

/**
 * Wrapper for communications with the device binding server of one cloud service.
 */
public class DeviceBinding extends DeviceBindingHandler implements JobListener {

    /**
     * Candidate device id, held from onBindStart until the bind succeeds, fails or listeners are
     * cleared; while it is non-null isOnline returns true and getDeviceId can fall back to it.
     */
    protected String cacheId = null;
    /**
     * Set by onUnbind and cleared by initConnection; the base class reads it through isBusy.
     */
    private boolean updatePending = false;

    /**
     * The service this binding serves; getTag and dispatch tolerate null, and it is passed
     * unchanged to buildKey.
     */
    private final CloudServices.CloudService binding;

    /**
     * Protected so that instances come from create, which first checks that the configuration is
     * complete.
     */
    protected DeviceBinding(CloudServices.CloudService binding, Downloader connection, String cacheKey,
                            SparseMap<UrlTemplate> urlTemplates, int repeat,
                            SparseMap<UrlTemplate.RawText> messageTemplates) {
        super(connection, cacheKey, urlTemplates, repeat, messageTemplates);
        this.binding = binding;
    }

    /**
     * Gives the prefix under which the session stores per-service values: the opened matching
     * service's server plus an underscore, otherwise the given service's server plus an
     * underscore, or an empty string when both are null; e.g. server S yields "S_".
     */
    private static String buildKey(CmisClientApp session, CloudServices.CloudService service) {
        String cacheKey = "";
        CloudServices.CloudService matching = CloudServiceFragment.filterOpenedService(session, service);
        if (matching != null) {
            cacheKey = matching.getServer() + "_";
        } else if (service != null) {
            // the default service's values are kept under its own address too (the settings' prefix
            // while it is open), not under the prefix of whichever service is open
            cacheKey = service.getServer() + "_";
        }
        return cacheKey;
    }

    /**
     * The connection cache key comes from config.resolveCacheKey applied to the saved login URL,
     * and both URL templates below share it.
     */
    public static DeviceBinding create(CmisClientApp dispatcher, Session config,
                                       CloudServices.CloudService service, Downloader connection) {
        DeviceBinding deviceBinding = null;
        // the service's saved login URL (the login screen saves it before binding) is the binding's endpoint
        String key = dispatcher.getSession().getSavedLoginUrlForPrefix(buildKey(dispatcher, service));
        // Without a saved login URL for this service's prefix no binding is built and null is
        // returned.
        if (!StringUtils.isNullOrEmpty(key)) {
            String cacheKey = config.resolveCacheKey(key);
            TypedProperties properties = dispatcher.getProperties();

            String publicUrl = properties.getProperty("service.feature.binddevice.publicurl");
            // The "" default still fails the non-empty check below, so a missing status URL and an
            // empty one are treated alike.
            String statusUrl = properties.getProperty("service.feature.binddevice.url", "");

            String setUrl = properties.getProperty("service.feature.binddevice.set");
            String getUrl = properties.getProperty("service.feature.binddevice.get");
            String updateUrl = properties.getProperty("service.feature.binddevice.update");

            // Every one of the five properties is required; if any is missing or empty, create
            // returns null.
            if (!StringUtils.isNullOrEmpty(publicUrl) &&
                !StringUtils.isNullOrEmpty(statusUrl) &&
                !StringUtils.isNullOrEmpty(setUrl) &&
                !StringUtils.isNullOrEmpty(getUrl) &&
                !StringUtils.isNullOrEmpty(updateUrl)) {

                // Message slots 0, 1 and 2 hold the set, get and update texts in that order.
                SparseMap<UrlTemplate.RawText> messageTemplates =
                        new SparseMap<UrlTemplate.RawText>(10);
                messageTemplates.putValue(0,
                        new UrlTemplate.RawText(setUrl));
                messageTemplates.putValue(1,
                        new UrlTemplate.RawText(getUrl));
                messageTemplates.putValue(2,
                        new UrlTemplate.RawText(updateUrl));

                // repeat interval is configured in seconds
                int repeat = properties.getInt("service.feature.binddevice.repeat", -1);
                // Converts to milliseconds, e.g. 30 becomes 30000; zero and the default -1 pass
                // through unchanged.
                if (repeat > 0) {
                    repeat *= 1000;
                }

                // URL slot 0 is the status URL and slot 1 the public URL, both under the same
                // cache key.
                SparseMap<UrlTemplate> urlTemplates =
                        new SparseMap<UrlTemplate>();
                urlTemplates.putValue(0,
                        new UrlTemplate(0,
                                cacheKey, statusUrl, false));
                urlTemplates.putValue(1,
                        new UrlTemplate(1,
                                cacheKey, publicUrl, false));

                deviceBinding = new DeviceBinding(service, connection, cacheKey,
                                        urlTemplates, repeat, messageTemplates);
            }
        }
        return deviceBinding;
    }

    /**
     * Returns the protocol's cache only when it is a CacheDirectory, and null when there is no
     * protocol or the cache is of another type; the result goes to Session.canConnect.
     */
    private CacheDirectory getFileJob() {
        return (getProtocol() != null && getProtocol().getCache() instanceof CacheDirectory) ?
                    ((CacheDirectory) getProtocol().getCache()) : null;
    }

    // DeviceBindingHandler implementation

    @Override
    protected String getTag() {
        // Concatenating with "" gives a string in both branches, so a missing service yields an
        // empty tag rather than null.
        return "" + ((binding != null) ? binding.hashCode() : ""); // cloud service basis for the tag
    }

    /**
     * Does nothing when the connection cannot be made or the storage lock is already taken;
     * tryLock does not wait.
     */
    @Override
    protected synchronized void onStart(long timeout) {
        CmisStorage storage = getConnection();
        if (Session.canConnect(storage, getFileJob(), false)) {
            if (storage.tryLock()) {
                try {
                    // Storage counts as empty when it has not been loaded, or when it is loaded
                    // but has no children.
                    boolean emptyPubSpaces = !storage.isLoaded()
                                                ||
                                             storage.getChildCount() == 0;

                    // Skipped when the storage is already active, so only idle, empty storage is
                    // reloaded.
                    if (emptyPubSpaces && !storage.isActive()) {
                        // The operation name is passed only for a first load; reloading a loaded
                        // but empty storage passes null.
                        String operation = !storage.isLoaded() ? "LoadWorkpacesForStorage" : null;
                        try {
                            storage.reloadPath(operation, true, timeout, null);
                            // Marks the storage inactive after the reload; an exception from
                            // either call is logged and swallowed so the lock is still released.
                            storage.setActive(false, true);
                        } catch (Exception e) {
                            logger.warn(e, e);
                        }
                    }

                } finally {
                    // Releases the lock taken by tryLock even when the body throws.
                    storage.unlock();
                }
            }
        }
    }

    /**
     * Runs the service-removal handling for this binding, then updates the storage with whether
     * the service is open, then refreshes the main activity; without a service nothing happens.
     */
    @Override
    public void dispatch(CertificateSource config, long timeout) {
        if (binding != null) {
            RemoveCloudServiceDialog.handleRemoveCloudService(config, getSession(), false, binding, timeout);
            // Uses the given config when it is a Session, otherwise the app's current config;
            // updateStorage is skipped if that is null.
            Session session =
                        (config instanceof Session) ?
                                ((Session) config) :
                                getSession().getConfig();
            boolean isServiceOpen = CloudServiceFragment.isServiceOpen(getSession(), binding);
            if (session != null) {
                session.updateStorage(getConnection(), isServiceOpen, false);
            }
            getSession().refreshMainActivity();
        }
    }

    /**
     * After the base class sets up the connection, copies the session's headers, session,
     * interactive handler and settings onto the storage and marks it active.
     */
    @Override
    protected void initConnection(Downloader remote) {
        super.initConnection(remote);

        CmisStorage storage = getConnection();
        if (storage != null) {
            // try to copy headers
            Map<String, String> headers = null;

            // Headers are copied only when both the app session and its config exist; otherwise
            // the storage keeps its own.
            if (getSession() != null && getSession().getConfig() != null) {
                headers = getSession().getConfig().getHeaders();
            }
            if (headers != null) {
                storage.getConfig().setExtraHeaders(headers);
            }

            // These calls take their values from the app's session and properties, so the storage
            // matches the app configuration.
            Session.applySession(storage, getSession().getSession(), getSession().getProperties());
            Session.applyInteractiveHandler(storage, getSession().getProperties());
            Session.applySettings(null, getSession().getProperties(),
                               storage, true, true, 0);
            storage.setActive(true, true);
        }

        // Reset even when there is no storage, so a fresh connection is never reported as busy.
        updatePending = false;
    }

    // JobListener implementation


    @Override
    public void onOpened(Session config, CmisStorage server) {
    }

    @Override
    public void onOpenedDelayed(Session config, CmisStorage server, long timeout) {
    }

    @Override
    public void onSaved(Session config, CmisStorage server, String path, long timeout) {
    }

    /**
     * Only a close without modifications clears pending updates and resyncs; a modified close is
     * ignored here.
     */
    @Override
    public void onClosed(Session config, CmisStorage server, boolean modified, boolean nested,
                         long timeout) {
        if (!modified) {
            clearPendingUpdates();
            syncAll(config, null, config);
        }
    }

    @Override
    public void onMailed(Session config, CloudServices.CloudService service, long timeout) {
    }

    @Override
    public void onStarted(Session config, boolean initial) {
        // Only the initial start sends a get; later starts do nothing.
        if (initial) {
            EventLogger eventLogger = getSession().getStatsManager().getWebService();
            long logId = Telemetry.logText(0L, getSession().getStatsManager().getCurrentUser());
            try {
                eventLogger.logWithArgs(logId, 1021L, (byte) 50, (byte) 1, new Object[0]);

                sendGet(config, null, true, logId, config);
            } finally {
                // Logged in finally, so the closing event and Telemetry.end run even when sendGet
                // throws.
                eventLogger.log(logId, 1021L, (byte) 50, (byte) 2);
                Telemetry.end(logId);
            }
        }
    }

    @Override
    public void onFailed(Session config, CmisStorage server) {
    }

    @Override
    public void onSent(Session config, CloudServices.CloudService service, long timeout) {
    }

    @Override
    public void onCancelled(Session config, boolean filesPending) {
    }

    @Override
    protected BaseApplication getApp() {
        return getSession();
    }

    /**
     * Also discards the candidate id, so isOnline turns false.
     */
    @Override
    public void clearListeners() {
        super.clearListeners();
        cacheId = null;
    }

    @Override
    protected boolean isOnline() {
        return cacheId != null;
    }

    /**
     * Computes a new id only when the session has no binding stored under this service's prefix;
     * otherwise cacheId is left unchanged.
     */
    @Override
    protected void onBindStart() {
        if ((getSession() != null && getSession().getSession() != null) &&
            StringUtils.isNullOrEmpty(getSession().getSession().
                                                getDeviceBindingForPrefix(buildKey(getSession(), binding)))) {

            cacheId = getSession().getSession().computeDeviceBinding(getSession());
        }
    }

    /**
     * Persists the candidate through setDeviceBinding and then clears it; nothing happens when no
     * candidate is held.
     */
    @Override
    protected void onBindSuccess() {
        if (getSession() != null && getSession().getSession() != null &&
            cacheId != null) {

            getSession().getSession().setDeviceBinding(cacheId);
            cacheId = null;
        }
    }

    @Override
    protected void onBindFailure() {
        cacheId = null;
    }

    @Override
    protected boolean isBusy() {
        return updatePending;
    }

    @Override
    protected void onUnbind() {
        updatePending = true;
    }

    /**
     * Prefers the id stored under this service's prefix; when it is null or empty, returns
     * cacheId, which may itself be null.
     */
    @Override
    public String getDeviceId() {
        String deviceId = null;
        if (getSession() != null && getSession().getSession() != null) {
            deviceId = getSession().getSession().getDeviceBindingForPrefix(buildKey(getSession(), binding));
        }
        // fall back to the locally created id
        return StringUtils.isNullOrEmpty(deviceId) ? cacheId : deviceId;
    }

    /**
     * The token is the last user saved under this service's prefix, or null when the app has no
     * session.
     */
    @Override
    protected String getDeviceToken() {
        return (getSession() != null && getSession().getSession() != null) ?
                getSession().getSession().getLastUserForPrefix(buildKey(getSession(), binding)) :
                null;
    }

    /**
     * Fetched from CmisClientApp on every call rather than stored in a field.
     */
    protected CmisClientApp getSession() {
        return CmisClientApp.getInstance();
    }

}
