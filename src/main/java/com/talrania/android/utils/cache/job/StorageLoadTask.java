/*
 * Loads a storage's workspace from its cached document and then refreshes its collections. execute
 * fetches the stream for the configured URL and parses it with WorkspaceParser into the manager.
 * It then starts refreshChildren, with this task as listener, for the root collection and for
 * every item without a refresh time. pendingEntries tracks the loads still in flight: onEvent
 * removes each one once it reports success while not dirty. When the list is empty, either execute
 * or onEvent clears the loading state, stores the result and fires one completion ProgressEvent.
 * HTTP errors that carry a redirect location are collected, turn the result to FALSE, and reach
 * event receivers through the static helpers.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.HttpException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.xml.sax.SAXException;

/**
 * Task to load a CMIS storage from its cache file.
 */
public class StorageLoadTask extends UrlCacheJob implements CmisEventListener {

    /**
     * Also passed to the superclass constructor.
     */
    protected static final String TAG = StorageLoadTask.class.getSimpleName();
    /**
     * Shared by the start loop in execute and by onEvent, so completion is checked against a fully
     * registered pending list. Because the lock is reentrant, a callback made on the same thread
     * inside refreshChildren sees a hold count of 2.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Taken from fetchFolders and handed to WorkspaceParser.
     */
    private final boolean forced;
    /**
     * Null when nothing is tracked or completion has already fired. A non-null empty list means
     * completion is due.
     */
    private ArrayList<CmisEntry> pendingEntries = null;
    /**
     * Holds only HttpExceptions with a non-empty redirect location. Any entry here makes the
     * stored result FALSE.
     */
    private ArrayList<HttpException> loadErrors = null;

    public StorageLoadTask(CmisStorage manager, String taskName, boolean fetchFolders, long delay, CmisEventListener listener) {
        super(TAG, manager, manager, taskName, delay, listener);
        this.forced = fetchFolders;
    }

    /**
     * Also true for events that do not come from a StorageLoadTask, because loadErrorsOf returns
     * null for those.
     */
    public static boolean hasNoLoadErrors(CmisEvent evt) {
        final List<HttpException> errors = loadErrorsOf(evt);
        return (errors == null || errors.isEmpty());
    }

    /**
     * Only an ObjectEvent whose getSource2 is a StorageLoadTask yields a list, and that list is a
     * copy.
     */
    public static List<HttpException> loadErrorsOf(CmisEvent evt) {
        if (evt != null && evt instanceof ObjectEvent) {
            CacheJob source = ((ObjectEvent) evt).getSource2();
            if (source instanceof StorageLoadTask) {
                return ((StorageLoadTask) source).getLoadErrors();
            }
        }
        return null;
    }

    @Override
    public void onEvent(final CmisEvent evt) {
        long hash = 0L;
        lock.lock();
        try {
            switch (evt.getLoadingSource()) {
                case loadDirectory: {
                    // Only events carrying one of the messages passed to CmisItem.refreshChildren count
                    // here. Other events skip to the completion check below.
                    if (!"LoadWorkpacesForStorage".equals(evt.getMessage())
                            && !"LoadStorageForAspects".equals(evt.getMessage())
                            && !"LoadStorageAfterClearCache".equals(evt.getMessage())) {
                        break;
                    }
                    // A failure is recorded only when its cause chain holds an HttpException with
                    // a redirect location.
                    if (evt.isFailed()) {
                        HttpException httpException = HttpException.findHttpException(evt.getCause());
                        if (httpException != null && !StringUtils.isNullOrEmpty(httpException.getRedirectLocation())) {
                            if (loadErrors == null) {
                                loadErrors = new ArrayList<HttpException>();
                            }
                            loadErrors.add(httpException);
                        }
                    }
                    if (evt.isSuccessfulFlag()) {
                        final CmisEntry entry = evt.getObject();
                        // dirty entries stay pending
                        if (!entry.isDirty()) {
                            // Entries this task never registered are ignored.
                            if (pendingEntries != null && pendingEntries.contains(entry)) {
                                pendingEntries.remove(entry);
                            }
                        }
                    } else {
                        // An event without the success flag is marked consumed, and its entry
                        // stays pending.
                        evt.setConsumed(true);
                    }
                }
                break;
                default: {
                    break;
                }
            }
            // Completion fires once, when the last pending collection reports. Setting the list to
            // null keeps later events from firing it again. Callbacks made while execute still
            // starts loads leave completion to execute.
            if (pendingEntries != null && lock.getHoldCount() == 1) {
                if (pendingEntries.isEmpty()) {
                    // Telemetry is tied to the source job's hash when the event has a source;
                    // otherwise the hash stays 0.
                    if ((evt instanceof ObjectEvent && ((ObjectEvent) evt).getSource2() != null)) {
                        hash = Telemetry.getInstance().logBytes(0L, ((ObjectEvent) evt).getSource2().getHash());
                    }
                    try {
                        manager.setLoading(false);
                        // TRUE unless a redirect error was collected.
                        manager.setResult(loadErrors == null || loadErrors.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
                        fireEvent(new ProgressEvent(this, true, false, false), hash);
                    } finally {
                        Telemetry.getInstance().end(hash);
                    }
                    pendingEntries = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public CacheJob.Operation getOperation() {
        return CacheJob.Operation.loadStorage;
    }

    @Override
    public boolean execute() {
        // Paired with the end call in the outermost finally.
        long hash = Telemetry.getInstance().logBytes(0L, this.hash);
        try {
            manager.queueRefresh();
            // With the "ReloadAfterBack" label and a storage that already has children, nothing is
            // loaded and completion fires at once.
            if (getLabel() != null && getLabel().equals("ReloadAfterBack")) {
                if (manager.getChildCount() > 0) {
                    fireEvent(new ProgressEvent(this, true, false, false), hash);
                    return true;
                }
            }
            manager.setLoading(true);

            InputStream stream = null;
            try {
                try {
                    // This task is passed as listener. A null result goes to the catch below as a
                    // FileNotFoundException.
                    final CmisConnection.CachedStreamResult streamResult = manager.getConfig().getByUrl(manager, manager.getConfig().getUrl(), hash, this);
                    if (streamResult == null) {
                        throw new FileNotFoundException("Cache file not found");
                    }
                    try {
                        stream = streamResult.openStream();
                        if (stream == null) {
                            throw new FileNotFoundException("Cache file not found");
                        }
                        // Parsing fills the manager; the child count check below relies on that. A
                        // SAXException is rethrown with the stream's content type appended to its
                        // message.
                        manager.getTaskRunner().createParser().parse(stream, new WorkspaceParser(manager, forced));
                    } catch (SAXException ex) {
                        throw new RepositoryException(this, ex.getMessage() + " [" + streamResult.getContentType() + "]", ex);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                                // Nulling the stream keeps the outer finally from closing it a
                                // second time.
                                stream = null;
                            } catch (Exception ex) {
                                // ignore
                            }
                        }
                    }

                    // The config URL becomes the alternate URL only when none is set yet.
                    if (manager.getAlternateUrl() == null) {
                        manager.setAlternateUrl(manager.getConfig().getUrl());
                    }
                    // A parse that produced no collections is an error and goes to the catch path.
                    if (manager.getChildCount() == 0) {
                        throw new RepositoryException(this, "No root collection found!");
                    }
                    // Callbacks on other threads wait here until every load is registered.
                    lock.lock();
                    try {
                        boolean hasChanges = false;
                        // With "PreLoadStorageAtInit", no collection is refreshed, so completion
                        // fires at once with TRUE.
                        if (!"PreLoadStorageAtInit".equals(getLabel())) {
                            Iterator<CmisEntry> iterator = manager.iterator();
                            while (iterator.hasNext()) {
                                CmisEntry entry = iterator.next();
                                if (!(entry instanceof CmisItem)) {
                                    continue;
                                }
                                // the root collection is always loaded, others only without a refresh time
                                if (!(entry.getAlternateUrl() != null && entry.getAlternateUrl().toString().contains("root"))) {
                                    if (entry.getRefreshTime() != -1L) {
                                        continue;
                                    }
                                }
                                try {
                                    // Set before the load, so even a load that throws counts as
                                    // started; its entry is then dropped from the pending list.
                                    hasChanges = true;
                                    if (pendingEntries == null) {
                                        pendingEntries = new ArrayList<CmisEntry>();
                                    }
                                    pendingEntries.add(entry);

                                    ((CmisItem) entry).refreshChildren(manager,
                                            getLabel() != null ? getLabel() : "LoadWorkpacesForStorage",
                                            true,
                                            hash,
                                            this);
                                } catch (Exception ex) {
                                    logger.error(ex, ex);
                                    // A load that threw is not awaited.
                                    pendingEntries.remove(entry);
                                }
                            }
                        }
                        // No load was started, so the storage counts as loaded successfully.
                        if (!hasChanges) {
                            manager.setLoading(false);
                            manager.setResult(Boolean.TRUE);
                            fireEvent(new ProgressEvent(this, true, false, false), hash);
                        } else if (pendingEntries != null && pendingEntries.isEmpty()) {
                            manager.setLoading(false);
                            manager.setResult(loadErrors == null || loadErrors.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
                            fireEvent(new ProgressEvent(this, true, false, false), hash);
                            pendingEntries = null;
                        }
                    } finally {
                        lock.unlock();
                    }
                    // Returns true even while loads are still pending; onEvent then fires
                    // completion later.
                    return true;
                } catch (Exception ex) {
                    if (!(ex instanceof HttpException)) {
                        logger.error(ex, ex);
                    }
                    ProgressEvent evt = null;
                    manager.setLoading(false);
                    final HttpException httpException = HttpException.findHttpException(ex);
                    // A redirect error is recorded, and a plain completion event is fired instead
                    // of an error.
                    if (httpException != null && !StringUtils.isNullOrEmpty(httpException.getRedirectLocation())) {
                        if (loadErrors == null) {
                            loadErrors = new ArrayList<HttpException>();
                        }
                        loadErrors.add(httpException);
                        evt = new ProgressEvent(this, true, false, false);
                    }

                    if (evt == null) {
                        if (ex instanceof RepositoryException) {
                            evt = new ProgressEvent(this, ex);
                        } else {
                            evt = new ProgressEvent(this, new RepositoryException(this, ex));
                        }
                    }
                    fireEvent(evt, hash);
                    // A consumed event asks for another run after its progress value, or after
                    // 10000 ms when that is negative.
                    if (evt.isConsumed()) {
                        this.setDelay(evt.getProgress() >= 0 ? evt.getProgress() : 10000L);
                        return false;
                    }
                    return true;
                }
            } finally {
                // Reached with an open stream only when an exception skipped the inner close.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        } finally {
            Telemetry.getInstance().end(hash);
        }
    }

    /**
     * @return a copy of the load errors, empty if there are none
     */
    public List<HttpException> getLoadErrors() {
        // Callers get a copy, so later errors do not change a list already returned.
        List<HttpException> result = new ArrayList<HttpException>();
        if (loadErrors != null) {
            result.addAll(loadErrors);
        }
        return result;
    }

}
