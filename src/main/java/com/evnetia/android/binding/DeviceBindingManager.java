/*
 * Keeps one DeviceBinding per cloud service in a map and passes session job events on to each of
 * them. The constructor builds a downloader and a binding for every listed service, using the
 * default service when the list is empty. It keeps the bindings that create returns, resets them
 * all and registers the manager as a job listener on the session. All reads and writes of the map
 * happen while holding the map's lock, and this includes passing on each callback. onMailed adds
 * or reconnects the given service's binding before passing the event on, and onSent removes it
 * first, so the removed binding does not receive that event.
 */
package com.evnetia.android.binding;

import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages one {@link DeviceBinding} per {@link CloudServices.CloudService}.
 */
public class DeviceBindingManager implements JobListener {

    private final static Log2 logger = Log2.getLogger(DeviceBindingManager.class);

    /**
     * Keyed by service, so lookups depend on the service's equals and hashCode; the HashMap is
     * guarded by synchronizing on itself.
     */
    private final Map<CloudServices.CloudService, DeviceBinding> bindings =
                        new HashMap<CloudServices.CloudService, DeviceBinding>();

    /**
     * With a null config nothing is built and nothing is registered; with a null service list the
     * manager still registers but holds no bindings.
     */
    public DeviceBindingManager(Session config) {
        List<CloudServices.CloudService> services = CloudServices.listServices();
        if (config != null && services != null) {
            synchronized (bindings) {
                // The default service is added to the list instance returned by listServices.
                if (services.isEmpty()) {
                    services.add(CloudServices.defaultService());
                }
                for (CloudServices.CloudService service : services) {
                    try {
                        // The cache key is built from null when the service's server is the
                        // current URL, and from the server otherwise.
                        String mainUrl = CloudServiceFragment.isCurrentUrl(getSession(), service.getServer()) ? null : service.getServer();

                        // Passes true here, whereas addBinding passes false in the same position.
                        Downloader downloader =
                                config.createDownloader(Session.buildCacheKey(mainUrl), true, config.getUserName(),
                                        config.getPassword(), config.getDomain(),
                                        config.getCertificateAlias(), config.getProxy());
                        DeviceBinding binding = DeviceBinding
                                .create(getSession(), config, service, downloader);
                        // Services whose configuration lacks the binding properties get no entry.
                        if (binding != null) {
                            bindings.put(service, binding);
                        }
                    } catch (FileNotFoundException e) {
                        // A missing cache provider skips only this service; the loop continues
                        // with the rest.
                        logger.warn("DeviceBindingManager::DeviceBindingManager::" +
                                " can not find CacheProvider", e);
                    }
                }

                // Clears pending updates on every binding, then syncs each of them.
                resetAll(config);
            }
        }

        // Registered outside the lock, and only after the initial bindings exist.
        if (config != null) {
            config.addJobListener(this);
        }
    }

    protected CmisClientApp getSession() {
        return CmisClientApp.getInstance();
    }

    /**
     * Runs a full sync on every binding in the map.
     */
    public void refreshAll(Session config) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().syncAll(config, null, config);
            }
        }
    }

    /**
     * Sends a get on every binding, passing the timeout through.
     */
    public void refreshAllSince(Session config, long timeout) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().sendGet(config, null, false, timeout, config);
            }
        }
    }

    // JobListener implementation

    @Override
    public void onOpened(Session session, CmisStorage storage) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onOpened(session, storage);
            }
        }
    }

    @Override
    public void onOpenedDelayed(Session session, CmisStorage storage, long timeout) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onOpenedDelayed(session, storage, timeout);
            }
        }
    }

    @Override
    public void onSaved(Session session, CmisStorage server, String path, long timeout) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onSaved(session, server, path, timeout);
            }
        }
    }

    @Override
    public void onClosed(Session session, CmisStorage storage, boolean modified, boolean nested,
                         long timeout) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onClosed(session, storage, modified, nested, timeout);
            }
        }
    }

    /**
     * Refreshes only bindings whose server occurs in the folder URL, ignoring case; a folder or
     * URL that is null does nothing.
     */
    public void refreshMatching(Session config, CmisWorkspace folder, long timeout) {
        if (folder != null && folder.getUrl() != null) {
            synchronized (bindings) {
                for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                    // A plain substring test, so the URL matches wherever the server text appears
                    // in it.
                    if (StringUtils.containsAnyIgnoreCase(folder.getUrl().toString(),
                                    new String[] { binding.getKey().getServer() } )) {
                        binding.getValue().sendGet(config, null, false, timeout, config);
                    }
                }
            }
        }
    }

    /**
     * Adds or reconnects the binding before passing the event on, so that binding receives the
     * event too.
     */
    @Override
    public void onMailed(Session session, CloudServices.CloudService service, long timeout) {
        synchronized (bindings) {
            if (service != null) {
                addBinding(session, service);
            }
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onMailed(session, service, timeout);
            }
        }
    }

    @Override
    public void onStarted(Session config, boolean initial) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onStarted(config, initial);
            }
        }
    }

    /**
     * Returns true only when an existing binding was reconnected; a newly created binding, a
     * service without configuration, or a failure returns false.
     */
    public boolean addBinding(Session config, CloudServices.CloudService service) {
        boolean added = false;
        if (service != null) {
            synchronized (bindings) {
                try {
                    String mainUrl = CloudServiceFragment.isCurrentUrl(getSession(), service.getServer()) ? null : service.getServer();
                    Downloader downloader =
                        config.createDownloader(Session.buildCacheKey(mainUrl), false, config.getUserName(),
                                 config.getPassword(), config.getDomain(),
                                 config.getCertificateAlias(), config.getProxy());

                    // An existing binding keeps its state; its pending updates are cleared before
                    // initConnection gives it the new downloader.
                    DeviceBinding binding = bindings.get(service);
                    if (binding != null) { // reuse the existing binding with the new connection
                        binding.clearPendingUpdates();
                        binding.initConnection(downloader);
                        added = true;
                    } else {
                        binding = DeviceBinding.create(getSession(), config, service, downloader);
                        if (binding != null) {
                            bindings.put(service, binding);
                        }
                    }

                    // When trySet reports false, a full sync runs instead.
                    if (binding != null && !binding.trySet(config, null, false, config)) {
                        binding.syncAll(config, null, config);
                    }

                } catch (FileNotFoundException e) {
                    // The downloader is created before any map access, so on this failure the map
                    // is left unchanged.
                    logger.warn("DeviceBindingManager::addDeviceBindingWebService:: can not find CacheProvider", e);
                }
            }
        }
        return added;
    }

    /**
     * Returns true only when the service had a binding; that binding's listeners are then cleared,
     * which also drops its candidate id.
     */
    public boolean removeBinding(CloudServices.CloudService service) {
        boolean removed = false;
        if (service != null) {
            synchronized (bindings) {
                DeviceBinding removedBinding = bindings.remove(service);
                if (removedBinding != null) {
                    removed = true;
                }
                if (removed) {
                    removedBinding.clearListeners();
                }
            }
        }
        return removed;
    }

    /**
     * Clears pending updates without removing any binding.
     */
    public void releaseAll() {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().clearPendingUpdates();
            }
        }
    }

    /**
     * Each call takes the lock separately, so another thread may run between the release and the
     * refresh.
     */
    public void resetAll(Session config) {
        releaseAll();
        refreshAll(config);
    }

    @Override
    public void onFailed(Session session, CmisStorage storage) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onFailed(session, storage);
            }
        }
    }

    @Override
    public void onSent(Session session, CloudServices.CloudService service, long timeout) {
        // The lock is reentrant, so the synchronized block inside removeBinding succeeds while
        // this one is held.
        synchronized (bindings) {
            if (service != null) {
                removeBinding(service);
            }
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onSent(session, service, timeout);
            }
        }
    }

    @Override
    public void onCancelled(Session session, boolean filesPending) {
        synchronized (bindings) {
            for (Map.Entry<CloudServices.CloudService, DeviceBinding> binding : bindings.entrySet()) {
                binding.getValue().onCancelled(session, filesPending);
            }
        }
    }

}
