/*
 * Acts as the root item for a CMIS repository connection, holding its tree of entries and sending
 * its loading work to job queues. Listing, URL, data and image loads are built by the TaskFactory
 * in rootStore and go through runTask, which picks a JobManager by job type, merges a job with a
 * queued one that has the same tag, and runs the job inline when no queue exists. When a caller
 * asks for a reset, cached copies are checked first, and a complete hit is fired at once as a task
 * around the cached file. Query templates are kept in the page cache under integer keys and
 * rendered into URLs for searches, images and data loads. The same object tracks activation and
 * load state, schedules expiry checks and forwards connectivity and address events to its
 * listeners.
 */
package com.talrania.android.utils.cmis.document;

import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.atom.CmisEntryParser;
import com.talrania.android.utils.cmis.atom.PropertyParser;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cache.usage.DefaultUsageTracker;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.ExpiryCheckTask;
import com.talrania.android.utils.cache.job.FileLoadTask;
import com.talrania.android.utils.cache.job.ImageLoadTask;
import com.talrania.android.utils.cache.job.ReloadDirectoryJob;
import com.talrania.android.utils.cache.job.StorageLoadTask;
import com.talrania.android.utils.cache.job.TaskFactory;
import com.talrania.android.utils.cache.job.DefaultTaskFactory;
import com.talrania.android.utils.cache.job.UnlockAllTask;
import com.talrania.android.utils.cache.job.UrlDataLoadTask;
import com.talrania.android.utils.cache.job.UrlLoadTask;
import com.talrania.android.utils.queue.TaskQueue;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.common.Lifecycle;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.image.ImageMarker;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.job.cancel.CancelListener;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.net.AddressResolverListener;
import com.talrania.android.utils.net.ConnectivityListener;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.CacheStore;
import com.talrania.android.utils.download.FileCache;
import com.talrania.android.utils.webservice.WebServiceJob;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestFactory;
import com.talrania.android.utils.xml.XmlParserFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Two collections hold children. The entries added through addEntry and reached by iterating this
 * object are handled by the superclass. The children list holds root folders, documents and
 * searches, and the lookup and delete methods here search both.
 */
public class CmisStorage extends CmisItem implements
        ConnectivityListener, AddressResolverListener, Lifecycle {
    private static final Log2 LOG = Log2.getLogger(CmisStorage.class);
    /**
     * Saved by scheduleSync and read again by setActive when the storage goes inactive, so an
     * expiry check is only rescheduled after scheduleSync has been given a non-null listener.
     */
    private ExpiryCheckTask.ExpiryListener expiryListener;

    private transient CmisConnection config = null;
    /**
     * Gets every event passed to notifyListeners and to the connectivity and address callbacks,
     * and a TransferManager is added here while throttling is on.
     */
    private transient final WeakSet<CmisEventListener> listeners = new WeakSet<>();
    /**
     * Searched by findInChildren, findSearch and findFirstSearch, and changed by addChild,
     * removeChild, createDocument, createSearch and getHandler.
     */
    private transient final ArrayList<CmisItem> children = new ArrayList<>();
    private transient XmlParserFactory taskRunner = null;
    private transient FscRequestFactory session = null;

    /**
     * Four queues chosen by runTask and queueFor. The constructor fills any missing queue from
     * another one, so only defaultQueue itself can be null, and then runTask runs jobs inline.
     */
    private transient JobManager defaultQueue = null;
    private transient JobManager urlDataQueue = null;
    private transient JobManager uploadQueue = null;
    private transient JobManager imageQueue = null;

    private int maxItems = -1;
    private int maxThreads = 5;
    /**
     * Read through isSyncEnabled (any non-zero value) and isSyncAlways (exactly 2). setOnlineMode
     * writes 2 for true and 1 for false, and resetSyncMode writes 0.
     */
    private int syncMode = 0;
    private int syncDepth = -1;

    /**
     * Set only by shutdown and read only through isDestroyed.
     */
    private transient boolean destroyed = false;
    /**
     * Taken when the object is built and used by matches as the start of its time budget.
     */
    private transient final long startMillis = System.currentTimeMillis();
    private transient boolean active = false;
    /**
     * Changed only through updateLoadState. isReady needs it together with active.
     */
    private transient boolean loaded = false;
    private transient boolean aclEnabled = false;
    public String repositoryId = "";

    public String rootPath = null;
    /**
     * Created, retuned or dropped by setThrottle. When present, findCachedResponse hands jobs to
     * it before running them.
     */
    private transient TransferManager documentCache = null;
    /**
     * Created by setFileCache. onAddressResolved runs its queued work against this storage.
     */
    private transient TaskQueue fileCache = null;
    /**
     * Builds the storage, URL, data, image and logout jobs that this class runs. copyFrom can
     * replace it, and shutdown sets it to null after expiring it.
     */
    private transient TaskFactory rootStore = null;
    /**
     * Query templates by integer key, shared by reference when copyFrom copies another storage.
     */
    private transient SparseMap<UrlTemplate> pageCache = new SparseMap<>(20);

    /**
     * The url becomes both the id and the path, since getPath returns getId. A malformed url ends
     * the constructor with MalformedURLException before the task factory is built.
     */
    public CmisStorage(CmisConnection config, String url, JobManager defaultQueue, JobManager urlDataQueue,
                       JobManager uploadQueue, JobManager imageQueue, XmlParserFactory taskRunner,
                       FscRequestFactory session) throws MalformedURLException {
        super(null);
        this.config = config;
        this.taskRunner = taskRunner;
        this.session = session;
        setDefaultQueue(defaultQueue);
        // Missing queues fall back to the default queue, upload and image queues to the data queue
        this.urlDataQueue = urlDataQueue;
        if (this.urlDataQueue == null) {
            this.urlDataQueue = getDefaultQueue();
        }
        this.uploadQueue = uploadQueue;
        if (this.uploadQueue == null) {
            this.uploadQueue = this.urlDataQueue;
        }
        this.imageQueue = imageQueue;
        if (this.imageQueue == null) {
            this.imageQueue = this.urlDataQueue;
        }
        // A null url leaves the alternate URL unset but is still stored as path and id.
        if (url != null) {
            setAlternateUrl(new URL(url));
        }
        setPath(url);
        setId(url);
        // The usage tracker is given this storage. enqueueAction only runs when the factory
        // reports a tracker.
        rootStore = new DefaultTaskFactory(config, new DefaultUsageTracker(this), false);
    }

    /**
     * Gives no queues, so all four queues stay null and runTask executes every job inline on the
     * calling thread.
     */
    public CmisStorage(CmisConnection config, String url, XmlParserFactory taskRunner, FscRequestFactory session)
            throws MalformedURLException {
        this(config, url, null, null, null, null, taskRunner, session);
    }

    public String getPath() {
        return getId();
    }

    public CmisConnection getConfig() {
        return config;
    }

    public XmlParserFactory getTaskRunner() {
        return taskRunner;
    }

    public FscRequestFactory getSession() {
        return session;
    }

    /**
     * Each listener is called in turn. A Throwable from one is logged and the loop goes on, so one
     * broken listener cannot keep the others from the event.
     */
    public void notifyListeners(CmisEvent evt) {
        for (CmisEventListener cmisEventListener : listeners) {
            if (cmisEventListener != null) {
                try {
                    cmisEventListener.onEvent(evt);
                } catch (Throwable ex) {
                    LOG.warn(ex, ex);
                }
            }
        }
    }

    /**
     * Uploads go to uploadQueue, URL images to imageQueue and URL data to urlDataQueue. A null
     * operation or any other operation uses the default queue.
     */
    private JobManager queueFor(CacheJob.Operation a) {
        JobManager result = getDefaultQueue();
        if (a != null) {
            switch (a) {
                case upload: {
                    result = uploadQueue;
                    break;
                }
                case loadUrlImage: {
                    result = imageQueue;
                    break;
                }
                case loadUrlData: {
                    result = urlDataQueue;
                    break;
                }
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Copies the listeners of the second job onto the first when both are CacheJobs or both are
     * WebServiceJobs, so callers of a job that is dropped for a duplicate are still told about the
     * job that runs. Mixed types are left alone.
     */
    private void linkTasks(Job old, Job queued) {
        if (old instanceof CacheJob && queued instanceof CacheJob) {
            ((CacheJob) old).addListenersFrom((CacheJob) queued);
        }

        if (old instanceof WebServiceJob && queued instanceof WebServiceJob) {
            ((WebServiceJob) old).addListenersFromJob((WebServiceJob) queued);
        }
    }

    private void setDefaultQueue(JobManager defaultQueue) {
        this.defaultQueue = defaultQueue;
    }

    /**
     * Passes the given tag, null in every call here, to cancelAll. A null manager is skipped.
     */
    private static void deleteFromQueue(JobManager manager, String hash) {
        if (manager != null) {
            manager.cancelAll(hash);
        }
    }

    /**
     * True only when both jobs are CacheJobs and either the second is cancelled or the first has a
     * LoadFuture listener while the second does not. runTask passes the incoming job first and the
     * queued job second, so a queued job gives way when it is cancelled or when a blocking
     * LoadFuture caller arrives for a job queued without one. A null second job always gives
     * false.
     */
    private boolean canReuse(Job old, Job queued) {
        return (old instanceof CacheJob &&
                queued instanceof CacheJob &&
                (queued.isCancelled() ||
                        (((CacheJob) old).getListener() instanceof LoadFuture &&
                                !(((CacheJob) queued).getListener() instanceof LoadFuture))));
    }

    /**
     * While active, loaded can only change to true. While inactive it follows the flag either way.
     * For example, active with loaded true and completed false changes nothing and returns false.
     * setActive sets active before calling here, so turning inactive clears loaded.
     */
    private boolean updateLoadState(boolean completed) {
        boolean modified = false;
        if (loaded != completed) {
            if (!isActive() || (isActive() && completed == true)) {
                loaded = completed;
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Returns the root folder handler, creating and registering it when it is missing.
     */
    public RootFolder getHandler(String repId) {
        RootFolder rf = null;
        try {
            RootFolder item = null;
            // The loop has no break, so the last RootFolder in the list wins. repId is used only
            // when a new folder has to be created, and any Throwable is logged and gives null.
            for (CmisItem o : children) {
                if (o != null && o instanceof RootFolder) {
                    item = (RootFolder)o;
                }
            }
            if (item == null) {
                item = new RootFolder(repId);
                children.add(item);
            }
            rf = item;
        }
        catch (Throwable e) {
            LOG.warn(e, e);
        }
        return rf;
    }

    /**
     * The expiry returned by config.updateExpiry is passed back whether or not scheduling works.
     * The check is scheduled at currentTime only when currentTime is not in the past and a
     * listener is given. Otherwise any pending check is removed by its task name. Errors from the
     * queue are ignored.
     */
    public long scheduleSync(long currentTime, int schedMode, long sched, ExpiryCheckTask.ExpiryListener expiryListener) {
        this.expiryListener = expiryListener;
        long expiryTime = config.updateExpiry(currentTime, schedMode);
        if (currentTime >= System.currentTimeMillis() && expiryListener != null) {
            try {
                getDefaultQueue().scheduleAt(new ExpiryCheckTask(this, expiryListener), new Date(currentTime), sched);
            } catch (Exception e) {}
        } else {
            try {
                getDefaultQueue().remove(ExpiryCheckTask.getTaskName());
            } catch (Exception e) {}
        }
        return expiryTime;
    }

    /**
     * Synchronized so that the lookup, abort and enqueue on documentCache happen as one step.
     */
    public synchronized Task findCachedResponse(CacheJob job) throws RepositoryException, InterruptedException {
        Task cached = null;
        if (documentCache != null) {
            cached = documentCache.findTaskForJob(job);
            // A finished or stopped transfer for the same job is aborted so that a new one can be
            // queued.
            if (cached != null && (cached.isComplete() || cached.isStopped())) {
                cached.abort();
            }
            else if (cached != null) {
                linkTasks(cached.getSource(), job);
                return cached;
            }
            // Only a Task result from enqueue is returned. Whether or not documentCache exists,
            // the job then goes through runJob, so without throttling the result is null.
            Object o = documentCache.enqueue(job);
            if (o != null && o instanceof Task) {
                cached = (Task) o;
            } else {
                cached = null;
            }
        }
        runJob(job);
        return cached;
    }

    /**
     * A null query leaves the cache unchanged. Otherwise the value returned by the cache's
     * putValue is passed back.
     */
    public UrlTemplate cacheResult(int key, UrlTemplate query) {
        return query != null ? getPageCache().putValue(key, query) : null;
    }

    public UrlTemplate createQuery(int key, String[] specs) {
        return createQueryCached(key, specs, true);
    }

    /**
     * Null or empty specs give null and store nothing. Unlike the three-argument createQuery,
     * nothing is registered with the file cache.
     */
    public UrlTemplate createQueryCached(int key, String[] specs, boolean sort) {
        if (specs != null && specs.length > 0) {
            return getPageCache().putValue(key,
                    new UrlTemplate(key, getPath(), specs, sort));
        }
        return null;
    }

    /**
     * An empty specs array still creates and stores a template, and only null gives null.
     */
    public UrlTemplate createQuery(int key, String[] specs, boolean sort) {
        UrlTemplate query = null;
        if (specs != null) {
            query = new UrlTemplate(key, getPath(), specs, sort);

            CacheStore cache = getCacheStore();
            // With a FileCache store, each literal prefix of the template is registered as a URL
            // filter before the template is cached.
            if (cache instanceof FileCache) {
                for (String filterPattern : query.getFirstLiterals()) {
                    ((FileCache) cache).addUrlFilter(filterPattern);
                }
            }
            query = cacheResult(key, query);
        }
        return query;
    }

    /**
     * The folder is added to children even when neither template exists or a URL is malformed, and
     * then only its id and constructor values are set.
     */
    public CmisFolder createDocument(String url, String contentUrl, String docid, String displayName) {
        CmisFolder folder = new CmisFolder(url, displayName, getPath());
        folder.setId(docid);
        // Stored templates 3001 and 3003 render the folder's alternate and self URLs. A missing
        // template skips that step.
        UrlTemplate specUrlTemplate = getCachedQuery(3001);
        if (specUrlTemplate != null) {
            try {
                // The content URL is put on the folder before rendering, so the template is
                // rendered against a folder that already has it. A malformed contentUrl ends the
                // step before rendering, and the alternate URL is left unset.
                folder.setAlternateUrl(new URL(contentUrl));
                CharSequence selfUrl = specUrlTemplate.renderEntry(0, this, folder);
                folder.setAlternateUrl(new URL(selfUrl.toString()));
            } catch (MalformedURLException e) {
            }
        }

        specUrlTemplate = getCachedQuery(3003);
        if (specUrlTemplate != null) {
            try {
                CharSequence selfUrl = specUrlTemplate.renderEntry(0, this, folder);
                folder.setSelfUrl(new URL(selfUrl.toString()));
            } catch (MalformedURLException e) {
            }
        }
        // Because it is added to children, findInChildren and deleteEntry can reach the folder
        // afterwards.
        children.add(folder);
        return folder;
    }

    /**
     * The LoadFuture is the job's listener and carries the start and finish callbacks and the
     * cancel signal. After the job is handed to runJob, tryCompleteFrom links the future to the
     * task and getResult supplies the entry to return.
     */
    @Override
    public CmisEntry loadChildren(CmisStorage parent, String path, Uri filter, CancellationSignal cancelSignal,
                                  Runnable started, Runnable finished, long waitForCompletion) throws Throwable {
        final LoadFuture result = new LoadFuture(CacheJob.Operation.loadStorage, filter, cancelSignal);
        result.setStartedCallback(started);
        result.setFinishedCallback(finished);

        // The cast relies on the first child being a CmisWorkspace. addEntry on this class admits no
        // other kind.
        boolean sitesRootSelected = getRootPath() == null && ((CmisWorkspace) getChild(0)).storageName().getRoot() != null;
        // The sites root counts as selected only when this storage has no root path and the first
        // workspace's storage name has a root.
        StorageLoadTask task = rootStore.createStorageLoad(this, path, sitesRootSelected, waitForCompletion, result);
        runJob(task);
        result.tryCompleteFrom(task);
        return result.getResult();
    }

    /**
     * Looks in the superclass's entries first and only then in the children list, so an entry in
     * both places is found through the superclass.
     */
    @Override
    protected CmisEntry findEntry(String path, List<String> parentFilter) {
        CmisEntry found = super.findEntry(path, parentFilter);
        return found != null ? found : findEntryByName(path);
    }

    /**
     * Looks up the template under key. A key with no template gives a null query, and so a null
     * search. This overload always resets.
     */
    public CmisSearch search(String path, int key, String matchExpr, String localId,
                             Callable<List<CmisFolder>> children, int kind, long waitMs, CmisEventListener listener, Object... args) {
        return searchAndLoad(path, getPageCache().valueAt(key), matchExpr, localId, true, children, kind, waitMs,
                listener, args);
    }

    public CmisSearch search(String path, int key, String matchExpr,
                             Callable<List<CmisFolder>> children, boolean reset, int kind, Object... args) {
        return createSearch(path, getPageCache().valueAt(key), matchExpr, children, reset, kind, args);
    }

    /**
     * Refreshing happens only for a search that is not up to date. A refresh failure is logged and
     * the search is still returned, possibly without children.
     */
    public CmisSearch searchAndLoad(String path, UrlTemplate query, String matchExpr, String filter, boolean reset,
                                    Callable<List<CmisFolder>> children, int kind, long waitMs, CmisEventListener listener, Object... args) {
        CmisSearch session = createSearch(path, query, matchExpr, children, reset, kind, args);
        // createSearch returns null for a null or malformed query, and then nothing is refreshed.
        if (session != null && !session.isUpToDate()) {
            try {
                session.refreshChildren(this, filter, true, waitMs, listener);
            } catch (Exception ex) {
                LOG.warn("CmisStorage::search:: failed: ", ex);
            }
        }
        return session;
    }

    /**
     * A null query or a rendered URL that is malformed gives null, and nothing is added to
     * children.
     */
    public CmisSearch createSearch(String path, UrlTemplate query, String matchExpr,
                                   Callable<List<CmisFolder>> children, boolean reset, int kind, Object... args) {
        CmisSearch session = null;
        if (query != null) {
            try {
                final URL url = new URL(query.render(0, args).toString());
                // The user comes from args[1] only when there are at least three args, and the
                // parent id always comes from the last arg. For example, {"a", "bob", "p7"} gives
                // user bob and parent p7, while {"a", "p7"} gives no user and parent p7.
                String user = (args != null && args.length > 2) ? args[1].toString() : null;
                String parentId = (args != null && args.length > 1) ? (String) args[args.length - 1] : null;
                // With reset, findSearch gets a null match expression, matches nothing, and drops
                // every search in children before a new one is made.
                session = findSearch(path, reset ? null : matchExpr);
                if (session == null) {
                    // A template of kind 5 marks the search as simple.
                    boolean simple = query.getKind() == 5;
                    session = new CmisSearch(path, url, matchExpr, user, parentId, kind, simple);
                    // Children from the callable are loaded only while the storage is active and
                    // the new search is empty. A failing callable is ignored and the search starts
                    // empty.
                    if (isActive() && !session.hasChildren()) {
                        if (children != null) {
                            try {
                                session.setChildren(children.call());
                            } catch (Exception ex) {
                            }
                        }
                    }
                    this.children.add(session);
                }
            } catch (MalformedURLException e) {
            }
        }
        return session;
    }

    /**
     * Every CmisSearch that is not the wanted one is reloaded, reset and removed from children, so
     * a lookup also prunes searches that are stale or do not match. The wanted one must have the
     * same title and workspace id and be fresh. There is no break, so the last match wins. A null
     * matchExpr matches nothing.
     */
    public CmisSearch findSearch(String workspaceId, String matchExpr) {
        CmisSearch best = null;
        if (children != null) {
            // The list is copied first because the loop removes items from this.children.
            ArrayList<CmisItem> children = new ArrayList<CmisItem>(this.children.size());
            children.addAll(this.children);
            for (CmisItem cmisItem : children) {
                if (cmisItem != null && cmisItem instanceof CmisSearch) {
                    if (matchExpr!= null && StringUtils.equalsNullSafe(matchExpr, cmisItem.getTitle()) &&
                        StringUtils.equalsNullSafe(workspaceId, cmisItem.getWorkspaceId()) &&
                        cmisItem.isFresh(null)) {
                            best = (CmisSearch) cmisItem;
                    }
                    else {
                        ((CmisSearch) cmisItem).reload(this);
                        cmisItem.reset();
                        this.children.remove(cmisItem);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Looks up the template under key and passes it on. A missing template gives null.
     */
    public ImageLoadTask loadImage(int key, CmisEntry ent, String md5, boolean reset, CancellationSignal signal,
                                   long wait, CmisEventListener listener) {
        return loadImage(getPageCache().valueAt(key), ent, md5, reset, signal, wait, listener);
    }

    /**
     * Returns the task that served the image, or null when there is no query or building the task
     * failed. Errors are logged, not thrown.
     */
    public ImageLoadTask loadImage(UrlTemplate query, CmisEntry ent, String md5, boolean reset, CancellationSignal signal,
                                   long wait, CmisEventListener listener) {
        ImageLoadTask taskResult = null;
        if (query != null) {
            try {
                // Each URL the template gives for the entry is checked against the cache. Only
                // complete, non-partial copies newer than the entry's latest date are used, and a
                // task that cannot be built is skipped.
                if (reset) {
                    Iterator<CharSequence> urls = query.iterator(this, ent);
                    while (urls.hasNext()) {
                        try {
                            URL url = new URL(urls.next().toString());

                            CacheFile ci = config.findCacheFile(url, this, ent.getLatestDate());
                            if (ci != null && ci.exists() && !ci.isPartial()) {
                                ImageResource res = new ImageResource(null, ci, url, false);
                                ImageLoadTask cachedTask;
                                try {
                                    cachedTask = new ImageLoadTask(this, ent, query, md5, res, wait, listener);
                                } catch (Throwable e) {
                                    LOG.warn(e);
                                    continue;
                                }
                                // Every complete cached copy is delivered, the last one is returned
                                taskResult = cachedTask;
                                try {
                                    taskResult.fire(wait);
                                } catch (Throwable e) {
                                    LOG.warn(e);
                                }
                            }
                        } catch (MalformedURLException e) {
                        }
                    }
                }
                // The factory job runs when reset is off or when no cached copy could be served.
                if (taskResult == null) {
                    taskResult = rootStore.createImageLoad(md5, query, ent, this, wait, listener);
                    // CancellationSignal is available from API 16, so cancellation is only hooked
                    // up there. On older devices the job runs without it.
                    if (signal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        signal.setOnCancelListener(new CancelListener(taskResult));
                    }
                    runJob(taskResult);
                }
            } catch (Exception ex) {
                LOG.warn(ex, ex);
            }
        }
        return taskResult;
    }

    public ImageMarker loadImageMarker(int key, CmisEntry ent, String md5, boolean reset, long wait,
           CmisEventListener listener) {
        return loadImageResource(getPageCache().valueAt(key), ent, md5, reset, wait, listener);
    }

    /**
     * Passes a null cancel signal. Gives null when no task came back, and otherwise whatever the
     * task holds at that moment, which for a queued load may not be filled yet.
     */
    public ImageResource loadImageResource(UrlTemplate query, CmisEntry ent, String md5, boolean reset, long wait,
                                   CmisEventListener listener) {
        ImageResource result = null;
        ImageLoadTask img = loadImage(query, ent, md5, reset, null, wait, listener);
        if (img != null) {
            result = img.getImage();
        }
        return result;
    }

    /**
     * Runs without forcing cancellation of a queued duplicate, so a same-tag job that is already
     * queued is kept unless canReuse allows replacing it.
     */
    public Job runJob(Job someJob) throws RepositoryException, InterruptedException {
        return runTask(someJob, false);
    }

    /**
     * Synchronized so that finding a job by tag and scheduling the new one cannot interleave with
     * another caller holding the same tag.
     */
    public synchronized Job runTask(Job someTask, boolean overrideCollisionCheck) throws RepositoryException, InterruptedException {
        JobManager queue = getDefaultQueue();

        // File loads always use the data queue, and directory reloads use the default queue even
        // though they are CacheJobs.
        if (someTask instanceof FileLoadTask) {
            queue = urlDataQueue;
        }
        else if (!(someTask instanceof ReloadDirectoryJob) && someTask instanceof CacheJob) {
            queue = queueFor(((CacheJob)someTask).getOperation());
        }

        Job result;
        if (queue != null) {
            // Jobs are merged by tag. The same instance found again is treated as no duplicate, so
            // the job is scheduled again and not linked to itself.
            Job oldTask = queue.get(someTask.getTag());
            if (oldTask == someTask) {
                oldTask = null;
            }
            // When forced, or when canReuse allows it, the queued duplicate is cancelled and the
            // new job is scheduled in its place.
            if (overrideCollisionCheck || canReuse(someTask, oldTask)) {
                if (oldTask != null) {
                    oldTask.cancel();
                    oldTask = null;
                }
            }

            // Only CacheJobs get a telemetry trace from their hash. Others are scheduled with 0.
            // The trace is ended in finally, even when schedule throws.
            if (oldTask == null) {
                long trace = 0L;
                if (someTask instanceof CacheJob) {
                    Telemetry.getInstance();
                    trace = Telemetry.logBytes(0L, ((CacheJob) someTask).getHash());
                }
                try {
                    queue.schedule(someTask, trace);
                }
                finally {
                    Telemetry.getInstance();
                    Telemetry.end(trace);
                }
                result = someTask;
            } else {
                // The queued job stays. It takes the new job's listeners, and the new job is
                // cancelled, so the caller gets back the queued instance.
                linkTasks(oldTask, someTask);
                someTask.cancel();
                result = oldTask;
            }
        } else {
            // Without a queue the job is executed inline until it reports completion
            while (!someTask.execute()) {
                // Between failed attempts the thread sleeps for the job's delay. A delay of zero
                // or less retries at once, and an interrupt ends the loop with
                // InterruptedException.
                if (someTask.getDelay() > 0) {
                    Thread.sleep(someTask.getDelay());
                }
            }
            result = someTask;
        }
        return result;
    }

    public CacheFile findCacheFile(int key, CmisEntry ent) {
        return findCacheFile(getPageCache().valueAt(key), ent);
    }

    public CacheFile loadCacheFile(int key, CmisEntry ent, String path, boolean reset, boolean sync, long wait,
                                   CmisEventListener listener) {
        return loadCacheFile(getPageCache().valueAt(key), ent, path, reset, sync, wait, listener);
    }

    /**
     * Tries the template's URLs in order and stops at the first one with a complete cached file. A
     * URL that is malformed is skipped, and any other error is logged and gives null.
     */
    public CacheFile findCacheFile(UrlTemplate query, CmisEntry ent) {
        CacheFile result = null;
        if (query != null) {
            try {
                Iterator<CharSequence> urls = query.iterator(this, ent);
                while (urls.hasNext()) {
                    try {
                        result = getCachedFile(new URL(urls.next().toString()), ent.getLatestDate());
                        if (result != null) {
                            break;
                        }
                    } catch (MalformedURLException e) {
                    }
                }
            } catch (Exception ex) {
                LOG.warn(ex, ex);
            }
        }
        return result;
    }

    /**
     * Returns a file only when reset finds a complete cached copy, which is also fired to the
     * listener through a UrlDataLoadTask. Otherwise the load is queued, null is returned, and the
     * data arrives only through the listener.
     */
    public CacheFile loadCacheFile(UrlTemplate query, CmisEntry ent, String path, boolean reset, boolean sync,
                                   long wait, CmisEventListener listener) {
        if (query != null) {
            try {
                if (reset) {
                    CacheFile result = findCacheFile(query, ent);
                    if (result != null && result.exists() && !result.isPartial()) {
                        try {
                            new UrlDataLoadTask(this, ent, query, path,
                                    new CmisConnection.CacheEntryResult(result, false, true, result.getContentType()),
                                    wait, listener).fire(wait);
                        } catch (Throwable e) {
                            LOG.warn(e);
                        }
                        return result;
                    }
                }

                // Reached when reset is off or nothing complete is cached. Errors while building
                // or running the job are logged, not thrown.
                Job main = rootStore.createUrlDataLoad(path, query, ent, this, sync, wait, listener);
                runJob(main);
            } catch (Exception ex) {
                LOG.warn(ex, ex);
            }
        }
        return null;
    }

    /**
     * Passes back only a file that exists and is complete. Partial downloads and missing files
     * give null, as does a null url.
     */
    public CacheFile getCachedFile(URL url, Date fetchAfter) {
        CacheFile result = null;
        if (url != null) {
            CacheFile temp = config.findCacheFile(url, this, fetchAfter);
            if (temp != null && temp.exists() && !temp.isPartial()) {
                result = temp;
            }
        }
        return result;
    }

    /**
     * Runs the job the factory builds through createLogout, so it follows the same queue choice
     * and duplicate-merging as every other job.
     */
    public void refresh(long wait, CmisEventListener listener) throws RepositoryException, InterruptedException {
        Job checkpoint = rootStore.createLogout(this, wait, listener);
        runJob(checkpoint);
    }

    /**
     * Only another CmisStorage has its settings copied. Any other entry goes to the superclass
     * copy.
     */
    @Override
    public void copyFrom(CmisEntry entity) {
        if (!(entity instanceof CmisStorage)) {
            super.copyFrom(entity);
        }
        else {
            CmisStorage docset = (CmisStorage)entity;
            setMaxItems(docset.getMaxItems());
            setMaxThreads(docset.getMaxThreads());
            setSyncMode(docset.getSyncMode());
            setSyncDepth(docset.getSyncDepth());
            setRepositoryId(docset.getRepositoryId());
            setRootPath(docset.getRootPath());

            // The other storage's readiness is used as the connected flag, so copying from a ready
            // storage cancels this storage's queued data and upload work when it activates.
            setActive(docset.isActive(), docset.isReady());
            setAclEnabled(docset.isAclEnabled());
            // The map is shared, not copied, so templates added later through either storage are
            // seen by both.
            setPageCache(docset.getPageCache());
            if (docset.getRootStore() != null) {
                setRootStore(docset.getRootStore());
            }
        }
    }

    @Override
    protected void onAttached(CmisStorage st) {
    }

    /**
     * This item cannot create entries or refresh one entry. Both calls throw
     * UnsupportedOperationException.
     */
    @Override
    public void createEntry(CmisStorage parent, CmisItem a, String site, String id, boolean miss, EntryComparator entryComparator,
                                  long wait, CmisEventListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshEntry(CmisStorage storage, CmisItem folder, String end, boolean pendingRef, long wait, CmisEventListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reloads the given site with the same sites-root rule as loadChildren. The incremental flag
     * is ignored.
     */
    @Override
    public void refreshChildren(CmisStorage parent, String site, boolean incremental, long wait, CmisEventListener listener) throws RepositoryException, InterruptedException {
        boolean sitesRootSelected = getRootPath() == null && ((CmisWorkspace) getChild(0)).storageName().getRoot() != null;
        reloadPath(site, sitesRootSelected, wait, listener);
    }

    @Override
    protected JSONObject toJson(List<CmisEntry> fields) {
        return null;
    }

    @Override
    protected void loadFromJson(CmisStorage storage, JSONObject json, long trace) {

    }

    /**
     * Any tick shuts the storage down, with the tick's wait as the timeout for expiring the
     * factory.
     */
    @Override
    public void onTick(long waitMillis) {
        shutdown(waitMillis);
    }

    public void addListener(CmisEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CmisEventListener listener) {
        listeners.remove(listener);
    }

    public void setRootStore(TaskFactory rootStore) {
        this.rootStore = rootStore;
    }

    public void setPageCache(SparseMap<UrlTemplate> pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * Runs only when the factory has a usage tracker. Errors from building or running the task are
     * logged.
     */
    public void enqueueAction(String action, long timeout, CmisEventListener listener) {
        if (rootStore.getUsageTracker() != null) {
            try {
                UnlockAllTask refresh = new UnlockAllTask(this, action, timeout, listener);
                runJob(refresh);
            } catch (Exception ex) {
                LOG.warn(ex, ex);
            }
        }
    }

    /**
     * Both arguments must be non-null, or nothing is filled. Each child adds its own entries.
     */
    public void fillPaths(HashMap<String,CmisEntry> result, List<String> visitedTables) {
        if (result != null && visitedTables != null) {
            for (CmisItem cmisEntries : children) {
                cmisEntries.fillMap(result, visitedTables);
            }
        }
    }

    /**
     * Uses the listener both as the job's listener and as the callback for the loaded result. The
     * job is run through runJob, so a queued job with the same tag may be reused.
     */
    public void reloadPath(String parentPath, boolean sitesRootSelected, long scheduleTime, CmisEventListener listener)
            throws RepositoryException, InterruptedException {
        StorageLoadTask task = rootStore.createStorageLoad(this, parentPath, sitesRootSelected, scheduleTime, listener);
        runJob(task);
    }

    /**
     * Queued file-cache work is run before listeners hear of the new address. Only listeners that
     * also implement AddressResolverListener are told, and a failure in one is logged.
     */
    @Override
    public void onAddressResolved(InetAddress result) {
        if (fileCache != null) {
            fileCache.runAll(this);
        }
        for (CmisEventListener l : listeners) {
            if (l != null && l instanceof AddressResolverListener) {
                try {
                    ((AddressResolverListener) l).onAddressResolved(result);
                }
                catch (Throwable ex) {
                    LOG.warn(ex, ex);
                }
            }
        }
    }

    /**
     * fetchUrl returns null when a cached copy was already served or the job could not be built,
     * and then nothing is run.
     */
    public void loadUrl(URL url, Date fetchAfter, String key, boolean reset, boolean sync, long wait, CmisEventListener listener) {
        BaseJob job = fetchUrl(url, fetchAfter, key, reset, sync, wait, listener);
        if (job != null) {
            try {
                runJob(job);
            } catch (Exception ex) {
                LOG.warn(ex, ex);
            }
        }
    }

    /**
     * A child needs both a self URL and an alternate URL. Duplicates, as judged by contains, are
     * refused, and false is returned.
     */
    public boolean addChild(CmisItem child) {
        boolean result = false;
        if (child != null && child.getSelfUrl() != null &&
            child.getAlternateUrl() != null && !children.contains(child)) {
            result = children.add(child);
        }
        return result;
    }

    /**
     * After the child is removed, each of its entries holding a session lock has the lock released
     * when no entry with that id can still be found in this storage. Locks on entries that are
     * still reachable are kept.
     */
    public boolean removeChild(CmisItem child) {
        boolean result = false;
        if (child != null && children.remove(child)) {
            for (CmisEntry collectionEntry : child) {
                if (collectionEntry.isSessionLocked() &&
                        findById(collectionEntry.getId()) == null) {
                    collectionEntry.releaseLock(this, null, null);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * The superclass's entries are added first, then those of every child.
     */
    @Override
    public void fillMap(HashMap<String,CmisEntry> result, List<String> visitedTables) {
        super.fillMap(result, visitedTables);
        fillPaths(result, visitedTables);
    }

    /**
     * Only folder-tree and children listing are allowed. Every other action is refused.
     */
    @Override
    public boolean isAllowed(AllowableAction cap) {
        boolean enabled = false;
        switch (cap) {
            case canGetFolderTree:
            case canGetChildren:
                enabled = true;
                break;
            default:
                break;
        }
        return enabled;
    }

    /**
     * The storage's own cache file is compared first. With no cache store the lookup throws, and
     * the check falls back to the superclass.
     */
    @Override
    public boolean isCacheFile(CmisStorage webstore, File localFile) {
        try {
            if (resolveCacheFile().equals(localFile)) {
                return true;
            }
        } catch (FileNotFoundException e) {
        }
        return super.isCacheFile(webstore, localFile);
    }

    public boolean isCached(File localFile) {
        return isCacheFile(this, localFile);
    }

    /**
     * Calls remove on the chosen queue with the tag and is true only when a job was removed, so a
     * true result also means that job is gone from the queue.
     */
    public boolean hasEntry(String tag, CacheJob.Operation op) {
        JobManager queue = queueFor(op);
        return (queue != null && queue.remove(tag) != null);
    }

    /**
     * Picks the data queue when dataIO is set and the default queue otherwise, then removes the
     * tag just as hasEntry does.
     */
    public boolean hasEntryIn(String tag, boolean dataIO) {
        JobManager queue = getDefaultQueue();
        if (dataIO) {
            queue = urlDataQueue;
        }
        return queue != null && queue.remove(tag) != null;
    }

    /**
     * True when there is no queue or no job with the tag. When a job exists, the result is whether
     * it is cancelled.
     */
    public boolean isWritable(String tag, CacheJob.Operation op) {
        boolean result = true;
        JobManager queue = queueFor(op);
        if (queue != null) {
            Job task = queue.get(tag);
            if (task != null) {
                result = task.isCancelled();
            }
        }
        return result;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onResolveFailed() {
        for (CmisEventListener cmisEventListener : listeners) {
            if (cmisEventListener != null && cmisEventListener instanceof AddressResolverListener) {
                try {
                    ((AddressResolverListener)cmisEventListener).onResolveFailed();
                }
                catch (Throwable ex) {
                    LOG.warn(ex, ex);
                }
            }
        }
    }

    public boolean isReady() {
        return loaded && isActive();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns true when active changed or the load state changed.
     */
    public boolean setActive(boolean enabled, boolean connected) {
        boolean changed = false;
        // Queues are only touched on a real change of active, so calling again with the same value
        // only updates the load state.
        if (active != enabled) {
            active = enabled;

            try {
                // Activating cancels queued work on the image and default queues. The data and
                // upload queues are cancelled too only when connected.
                if (active) {
                    if (connected) {
                        deleteFromQueue(urlDataQueue, null);
                        deleteFromQueue(uploadQueue, null);
                    }
                    deleteFromQueue(imageQueue, null);
                    deleteFromQueue(getDefaultQueue(), null);
                } else if (expiryListener != null) {
                    // The expiry check is only rescheduled when scheduleSync has stored a
                    // listener. It is set for the configured expiry while that is still ahead.
                    if (config.getExpiry() > System.currentTimeMillis()) {
                        // The scheduling call is wrapped in a logger call before and after and a
                        // Telemetry zone, and the zone is closed in finally even if scheduling
                        // throws.
                        EventLogger logger = getApplication().getStatsManager().getFunction();
                        long zone = Telemetry.logText(0L, getApplication().getStatsManager().getCurrentUser());
                        try {
                            logger.logWithArgs(zone, 1007L, (byte) 50, (byte) 1, new Object[0]);
                            getDefaultQueue().scheduleAt(new ExpiryCheckTask(this, expiryListener), new Date(config.getExpiry()), zone);
                        }
                        finally {
                            logger.log(zone, 1007L, (byte) 50, (byte) 2);
                            Telemetry.end(zone);
                        }
                    }
                    else if (config.getMaxAge() > 0) {
                        // Used when the configured expiry has passed. The check is put maxAge
                        // seconds from now, for example 60 gives now plus 60000 ms. With no
                        // positive maxAge nothing is scheduled.
                        EventLogger logger = getApplication().getStatsManager().getFunction();
                        long zone = Telemetry.logText(0L, getApplication().getStatsManager().getCurrentUser());
                        try {
                            logger.logWithArgs(zone, 1007L, (byte) 50, (byte) 1, new Object[0]);
                            long offset = System.currentTimeMillis() + config.getMaxAge() * 1000L;
                            getDefaultQueue().scheduleAt(new ExpiryCheckTask(this, expiryListener), new Date(offset), zone);
                        }
                        finally {
                            logger.log(zone, 1007L, (byte) 50, (byte) 2);
                            Telemetry.end(zone);
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
            // Set even when scheduling threw, because the exception above is swallowed.
            changed = true;
        }
        // A storage counts as loaded only while active and connected. Going inactive clears loaded
        // through updateLoadState.
        return updateLoadState(active && connected) || changed;
    }

    /**
     * Returns null for a null url, for a cache hit that was already fired, or when building the
     * job failed. It never runs the job it returns.
     */
    public BaseJob fetchUrl(URL url, Date fetchAfter, String key, boolean reset, boolean sync, long wait, CmisEventListener listener) {
        BaseJob job = null;
        if (url != null) {
            try {
                // A complete cached copy newer than fetchAfter is sent to the listener through a
                // UrlLoadTask, and no network job is built.
                if (reset) {
                    CacheFile file = getCachedFile(url, fetchAfter);
                    if (file != null && file.exists() && !file.isPartial()) {
                        try {
                            new UrlLoadTask(this, url, fetchAfter, key,
                                    new CmisConnection.CacheEntryResult(file, false, true, file.getContentType()),
                                    wait, listener).fire(wait);
                        } catch (Throwable e) {
                            LOG.warn(e);
                        }
                        job = null;
                        return job;
                    }
                }
                // The job is only built here. loadUrl or the caller must pass it to runJob.
                job = rootStore.createUrlLoad(key, url, fetchAfter, this, sync, wait, listener);
            }
            catch (Exception ex) {
                LOG.warn(ex, ex);
                job = null;
            }
        }
        return job;
    }

    /**
     * Refreshes only when the storage is not up to date and always refreshes itself, not the
     * docset that was passed in.
     */
    @Override
    public void refreshIfActive(CmisStorage docset, String site, boolean incremental, long scheduleTime, CmisEventListener monitor)
        throws RepositoryException, InterruptedException {
        if (!isUpToDate()) {
            refreshChildren(this, site, incremental, scheduleTime, monitor);
        }
    }

    public TransferManager getDocumentCache() {
        return documentCache;
    }

    /**
     * Enabling the first time creates a TransferManager on the default queue and registers it as a
     * listener. Enabling again only changes its limits, and disabling unregisters it and drops it.
     */
    public void setThrottle(boolean enabled, int refill, int limit) {
        if (enabled && documentCache == null) {
            documentCache = new TransferManager(refill, limit, getDefaultQueue());
            addListener(documentCache);
        }
        else if (enabled) {
            documentCache.setLimits(refill, limit);
        }
        else if (documentCache != null) {
            removeListener(documentCache);
            documentCache = null;
        }
    }

    /**
     * cacheDir is used only when the queue is created. Enabling again keeps the existing queue and
     * directory. Disabling clears the pending work before dropping it.
     */
    public void setFileCache(boolean enabled, File cacheDir) {
        if (enabled) {
            if (fileCache == null) {
                fileCache = new TaskQueue(cacheDir);
            }
        }
        else if (fileCache != null) {
            fileCache.clear();
            fileCache = null;
        }
    }

    public TaskQueue getFileCache() {
        return fileCache;
    }

    public TaskFactory getRootStore() {
        return rootStore;
    }

    public CacheStore getCacheStore() {
        return config != null ? config.getCache() : null;
    }

    private JobManager getDefaultQueue() {
        return defaultQueue;
    }

    public boolean isAclEnabled() {
        return aclEnabled;
    }

    /**
     * Holds the entry lock so that no other thread changes the entries while each one's URLs are
     * fixed against this storage.
     */
    public void applyToChildren() {
        lock.lock();
        try {
            for (CmisEntry entry : this) {
                CmisEntryParser.fixEntryUrls(entry, this);
            }
        }
        finally {
            lock.unlock();
        }
    }

    public SparseMap<UrlTemplate> getPageCache() {
        return pageCache;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public boolean isSyncEnabled() {
        return getSyncMode() != 0;
    }

    public boolean isSyncAlways() {
        return getSyncMode() == 2;
    }

    public void resetSyncMode() {
        setSyncMode(0);
    }

    public int getMaxItems() {
        return maxItems;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public int getSyncDepth() {
        return syncDepth;
    }

    /**
     * Removes the pending UnlockAllTask named for this storage from the default queue. It does not
     * schedule a new one.
     */
    public void queueRefresh() {
        if (getDefaultQueue() != null) {
            try {
                getDefaultQueue().remove(UnlockAllTask.nameFor(this));
            } catch (Exception ex) {
                LOG.warn(ex, ex);
            }
        }
    }

    /**
     * Looks up the cache entry for the connection's own URL. Without a cache store it throws
     * FileNotFoundException.
     */
    public CacheFile resolveCacheFile() throws FileNotFoundException {
        if (getCacheStore() == null) {
            throw new FileNotFoundException("Cache not enabled");
        }
        return getCacheStore().getEntry(config.getUrl());
    }

    public CacheFile getCacheFileOf(CmisEntry cmisEntry) throws FileNotFoundException {
        CacheFile result = null;
        if (getCacheStore() == null) {
            throw new FileNotFoundException("Cache not enabled");
        }
        else if (!(cmisEntry instanceof CmisFolder && isSyncEnabled())) {
            // Folders under an enabled sync mode get null. Other entries are looked up by their
            // alternate URL, and an entry without one also gives null.
            URL url = cmisEntry.getAlternateUrl();
            if (url != null) {
                result = getCacheStore().getEntry(url);
                // When the connection deletes invalid files, a partial file is deleted but the
                // same CacheFile object is still returned.
                if (config.isDeleteInvalid() && result != null && result.exists() && result.isPartial()) {
                    result.delete();
                }
            }
        }
        return result;
    }

    /**
     * Returns the cache entry for the URL. It deletes the file only when it is partial and the
     * connection deletes invalid files, so a complete file stays on disk.
     */
    public CacheFile removeCachedFile(URL key) throws FileNotFoundException {
        CacheFile result = null;
        if (getCacheStore() == null) {
            throw new FileNotFoundException("Cache not enabled");
        }
        if (key != null) {
            result = getCacheStore().getEntry(key);
            if (config.isDeleteInvalid() && result != null && result.exists() && result.isPartial()) {
                result.delete();
            }
        }
        return result;
    }

    /**
     * Expires the factory with the given timeout, then sets it to null and marks the storage
     * destroyed, even when there was no factory.
     */
    public void shutdown(long timeout) {
        if (rootStore != null) {
            rootStore.expire(timeout);
        }
        rootStore = null;
        destroyed = true;
    }

    /**
     * Runs under the entry lock. Anything other than a CmisWorkspace is refused without reaching
     * the superclass, and otherwise the superclass's answer is returned.
     */
    @Override
    public boolean addEntry(CmisEntry entry) {
        lock.lock();
        try {
            // Only folder entries are accepted as direct children
            if (entry instanceof CmisWorkspace && super.addEntry(entry)) {
                return true;
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * True while the given time budget in milliseconds has not been used up.
     */
    @Override
    public boolean matches(int budget) {
        // The budget counts from when this storage was built, not from the call. For example, a
        // budget of 5000 after 3000 ms gives 2000, which is above zero, so true. After 6000 ms it
        // gives -1000, so false.
        long currentTimeMillis = startMillis;
        return budget - (int) (System.currentTimeMillis() - currentTimeMillis) > 0;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setAclEnabled(boolean aclEnabled) {
        this.aclEnabled = aclEnabled;
    }

    /**
     * Online mode maps to sync mode 2, so isSyncAlways is true. Offline maps to 1, which still
     * counts as sync enabled.
     */
    public void setOnlineMode(boolean onlineMode) {
        setSyncMode(onlineMode ? 2 : 1);
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * Forwards the change only to listeners that also implement ConnectivityListener. Each failure
     * is logged, so the rest are still called.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
        for (CmisEventListener cmisEventListener : listeners) {
            if (cmisEventListener != null && cmisEventListener instanceof ConnectivityListener) {
                try {
                    ((ConnectivityListener)cmisEventListener).onConnectivityChanged(connected);
                }
                catch (Throwable ex) {
                    LOG.warn(ex, ex);
                }
            }
        }
    }

    /**
     * Lookup in the page cache under key. A key with no template gives whatever the map returns
     * for a missing key.
     */
    public UrlTemplate getCachedQuery(int key) {
        return getPageCache().valueAt(key);
    }

    /**
     * Looks the file up again when there is none yet or when the one held has been deleted.
     * Without a cache store the field is set to null.
     */
    @Override
    public CacheFile getLocalFile(CmisStorage parent) {
        if (localFile == null || !localFile.exists()) {
            try {
                localFile = resolveCacheFile();
            } catch (FileNotFoundException e) {
                localFile = null;
            }
        }
        return localFile;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    /**
     * Passes the entry's id to deleteEntry, so the entry is removed from this storage and its
     * children, and the count from the superclass delete is returned.
     */
    public int indexOf(CmisEntry entry) {
        return deleteEntry(entry.getId());
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setSyncDepth(int syncDepth) {
        this.syncDepth = syncDepth;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * The visited list starts empty for each call, so every search is a new traversal.
     */
    public CmisEntry findEntryByName(String path) {
        return findInChildren(path, new ArrayList<String>(50));
    }

    /**
     * The count covers only what the superclass deleted. Matches removed from the children list by
     * name are not counted.
     */
    public int deleteEntry(String path) {
        int result = super.deleteEntries(this, path, new ArrayList<String>(50));
        for (CmisItem child : children) {
            CmisEntry slot = child.findChildByName(path);
            if (slot != null) {
                child.removeEntry(slot);
            }
        }
        return result;
    }

    /**
     * Counts matches from this storage down, with an empty visited list.
     */
    public int countMatching(String segment) {
        return super.countMatches(this, segment, new ArrayList<String>(50));
    }

    /**
     * Matches on the child's name, not its title or workspace id as findSearch does. A null id
     * returns the first search in children.
     */
    public CmisSearch findFirstSearch(String workspaceId) {
        CmisSearch first = null;
        for (CmisItem cmisItem : children) {
            if (cmisItem != null && cmisItem instanceof CmisSearch &&
                (workspaceId == null || StringUtils.equalsNullSafe(workspaceId, cmisItem.getName()))) {
                    first = (CmisSearch) cmisItem;
                    break;
            }
        }
        return first;
    }

    public CmisSearch getDefaultSearch() {
        return findFirstSearch(null);
    }

    /**
     * Clears this storage's cached state and resets each entry. Workspaces also reset their trees.
     */
    @Override
    public void reset() {
        cachedItems = null;
        cachedParent = null;
        syncing = false;
        ready = false;
        // The lock is taken only when there are entries to reset.
        if (size() > 0) {
            lock.lock();
            try {
                for (CmisEntry entry : this) {
                    if (entry instanceof CmisItem) {
                        ((CmisItem) entry).reset();
                    }

                    if (entry instanceof CmisWorkspace) {
                        ((CmisWorkspace) entry).resetTree();
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        // getLocalFile may look the cache file up just so its ETag can be cleared. The cache file
        // is then unset on the item.
        if (getLocalFile(null) != null) {
            getLocalFile(null).setETag(null);
        }
        setCacheFile(null);
        label = null;
        modifiedDate = null;
        changeDate = null;
        refreshTime = -1;
    }

    /**
     * Children are tried in list order and the first one that finds the path wins. A null path
     * gives null.
     */
    protected CmisEntry findInChildren(String path, List<String> parentFilter) {
        CmisEntry result = null;
        if (path != null) {
            for (CmisItem child : children) {
                result = child.findEntry(path, parentFilter);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first property value for path whose host equals the host of defaultHost,
     * compared with String.equals, so letter case matters. A malformed defaultHost gives null, and
     * malformed candidates are skipped. Every entry is cast to CmisWorkspace.
     */
    public String findMatchingUrl(String path, String defaultHost) {
        String url = null;
        if (path != null) {
            lock.lock();
            try {
                // A malformed defaultHost ends the search before any entry is read. The lock is
                // still released in finally.
                URL host = new URL(defaultHost);
                for (CmisEntry entry : this) {
                    PropertyParser.Property property = ((CmisWorkspace)entry).storageName().findProperty(path);
                    if (property != null) {
                        String candidate = property.getValue();
                        try {
                            URL parsed = new URL(candidate);
                            if (parsed.getHost().equals(host.getHost())) {
                                url = candidate;
                                break;
                            }
                        } catch (MalformedURLException e) {}
                    }
                }
            }
            catch (MalformedURLException ex) {

            } finally {
                lock.unlock();
            }
        }
        return url;
    }
}
