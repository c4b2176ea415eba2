/*
 * Tracks navigation through a CMIS storage: history is a stack of opened items whose top is the
 * current entry, and entries and filteredEntries hold that entry's children, split by the optional
 * Filter and sorted by the optional EntryComparator. Navigation calls push or pop history and ask
 * items or the storage to reload, passing this object as the event listener, so results come back
 * through onEvent. onEvent sends failed events to dispatchPendingEvent and dispatchDirectoryEvent
 * and other events to dispatchCompletedEvent and dispatchLoadEvent; these update history and the
 * lists and report to the ResultListener. One reentrant lock guards the state, so locked methods
 * can call each other freely.
 */
package com.talrania.android.utils.filter;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.document.EntryComparator;
import com.talrania.android.utils.cmis.document.RootFolder;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.CacheLoader;
import com.talrania.android.utils.cache.job.TransferTask;
import com.talrania.android.utils.common.ListStack;
import com.talrania.android.utils.logging.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Maintains the current view of a CMIS storage as a stack of opened entries.
 * Listens to storage events and notifies the ResultListener about the changes.
 */
public class NavigationStack implements CmisEventListener, Iterable<CmisEntry> {

    /**
     * Shared logger; each catch around a listener callback logs the Throwable here as a warning
     * instead of rethrowing it.
     */
    protected static final Log2 LOG = Log2.getLogger(NavigationStack.class);

    /**
     * Stack of opened items; peek gives the current entry and get reads by index, with
     * out-of-range reads turned into null by getHistoryEntry.
     */
    private final ListStack<CmisItem> history;
    private CmisStorage storage;
    /**
     * Visible children of the current entry. refreshEntries replaces the reference instead of
     * editing the old list, while the clear calls elsewhere empty it in place; iterator, getEntry
     * and getEntryCount read only this list.
     */
    private List<CmisEntry> entries;
    /**
     * Children rejected by the filter; always empty after refreshEntries when no filter is set.
     * Several dispatchers look up event objects here as well as in entries before calling
     * onFilter.
     */
    private List<CmisEntry> filteredEntries;
    /**
     * Set to the current time by refreshEntries, clear, restoreStorage and the empty branch of
     * openEntry; setStorage alone resets it to 0.
     */
    private long lastUpdateTime = 0;
    private Filter filter = null;
    private EntryComparator comparator = null;
    /**
     * When false, setComparator discards any comparator and refreshEntries leaves both lists in
     * child order.
     */
    private boolean sorted = true;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Item whose load was requested but whose result is still pending. onEvent flags events about
     * it, and the dispatchers then push it onto history and rebuild the lists from it. It is
     * cleared by a successful result, by an unconsumed failure other than an image load, when it
     * is popped, and by setStorage.
     */
    private CmisItem activeEntry = null;
    /**
     * On push, the entry being covered if it is a CmisFolder; on pop, the popped entry if it is a
     * CmisFolder; otherwise null, including after a search is popped.
     */
    private CmisItem lastFolder = null;
    private ResultListener listener;

    /**
     * Registers this object with the storage so its events arrive in onEvent; setStorage moves
     * that registration and clear removes it.
     */
    public NavigationStack(CmisStorage storage, ResultListener listener) {
        this.storage = storage;
        setListener(listener);
        entries = new ArrayList<>(50);
        filteredEntries = new ArrayList<>(50);
        history = new ListStack<>(20);
        storage.addListener(this);
    }

    /**
     * Records lastFolder from the entry being covered, then pushes. When both the current top and
     * the new entry are searches, the old search is popped first, so consecutive searches never
     * stack; popEntry then reloads it and sets lastFolder to null. Example: history [F] with F a
     * folder; pushing search S1 gives lastFolder F and [F, S1]; pushing S2 then pops S1 and gives
     * [F, S2] with lastFolder null.
     */
    private void pushEntry(CmisItem entry) {
        lock.lock();
        try {
            CmisItem current = getCurrentEntry();
            if (current != null) {
                if (!(current instanceof CmisSearch && entry instanceof CmisSearch)) {
                    if (current instanceof CmisFolder) {
                        lastFolder = current;
                    } else {
                        lastFolder = null;
                    }
                } else {
                    popEntry();
                }
            } else {
                lastFolder = null;
            }
            history.push(entry);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reloads an item's children, with this object as the listener, unless the item is dirty or is
     * a search and force is false; in those two cases nothing is reloaded. When update is set, the
     * listener gets onRequest for the item either way. A null item instead empties both lists and
     * notifies, but only when the current entry is not dirty; otherwise nothing happens. The
     * String parameter and entry2 are only passed on to reloadChildren and the listener.
     */
    private void openEntry(CmisItem entry,
                           String scanSubFolders,
                           boolean async, boolean update,
                           boolean force,
                           long entry2) throws RepositoryException, InterruptedException {
        lock.lock();
        try {
            if (entry != null) {
                if (entry.isDirty() || (entry instanceof CmisSearch && !force)) {
                    if (update) {
                        notifyEntryLoaded(scanSubFolders, entry);
                    }
                    return;
                }
                entry.reloadChildren(getStorage(), scanSubFolders, async, entry2, this);
                if (update) {
                    notifyEntryLoaded(scanSubFolders, entry);
                }
            } else if (!isCurrentLocked()) {
                entries.clear();
                filteredEntries.clear();
                lastUpdateTime = System.currentTimeMillis();
                if (update) {
                    notifyEntryLoaded(scanSubFolders, entry);
                } else {
                    // Without update, the empty view is still reported, as onFlagChanged with
                    // false.
                    notifyFlagChanged(scanSubFolders, false);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reports one changed entry through onFilter; any Throwable from the listener is logged, so
     * event processing, often running with the lock held, carries on.
     */
    private void notifyEntry(CmisEntry entry, String scanSubFolders) {
        if (getListener() != null) {
            try {
                getListener().onFilter(scanSubFolders, entry);
            } catch (Throwable e) {
                LOG.warn(e, e);
            }
        }
    }

    /**
     * Handles failed events by loading source. Per-object operations call onFilter when the
     * affected object is a visible entry; for deepCacheDirectory that object is the CacheLoader's
     * current item when the loader is ready and has one, else the event object. loadUrlImage
     * failures are reported only while the storage is not active. Load and list failures go to
     * handleError only if not cancelled or already handled and the event concerns the active entry
     * or the current entry, or nothing is open; the answer becomes the consumed flag, which
     * onEvent uses to decide whether to drop activeEntry.
     */
    private void dispatchPendingEvent(CmisEvent o,
                                      CmisItem entry,
                                      boolean current, boolean activeEntry) {
        if (getListener() != null) {
            CmisEntry child = o.getObject();
            String msg = o.getMessage();
            CmisEntry item;
            switch (o.getLoadingSource()) {
                case deepCacheDirectory:
                    CacheJob job = null;
                    if (o instanceof ObjectEvent && (job = ((ObjectEvent) o).getSource2()) instanceof CacheLoader && ((CacheLoader) job).isReady()) {
                        item = ((CacheLoader) job).getCurrentItem();
                    } else {
                        item = null;
                    }
                    if (item != null) {
                        // A loader item was found, so the fall-through that would replace it with
                        // the event object is skipped.
                        break;
                    }
                // deepCacheDirectory falls through to here when no loader item was found.
                case upload:
                case delete:
                case setProperty:
                case rename:
                case loadUrlData:
                case loadFile:
                    item = child;
                    break;
                case loadUrlImage:
                    if (!getStorage().isActive() && entries.contains(child)) {
                        try {
                            getListener().onFilter(msg, child);
                        } catch (Throwable e) {
                            LOG.warn(e, e);
                        }
                    }
                    return;
                case loadDirectory:
                case loadEntry:
                case loadStorage:
                case searchUrl:
                case listLocked:
                    if (!o.isCancelled() && !o.isHandled() && (activeEntry || entry == null || current)) {
                        try {
                            o.setConsumed(getListener().handleError(o, o.getCause()));
                        } catch (Throwable e) {
                            LOG.warn(e, e);
                        }
                    }
                    return;
                default:
                    return;
            }
            // Only visible entries are checked; an object among the hidden entries is not reported
            // here.
            if (entries.contains(item)) {
                try {
                    getListener().onFilter(msg, item);
                } catch (Throwable e) {
                    LOG.warn(e, e);
                }
            }
        }
    }

    /**
     * Applies a successful load, or one with progress above zero, to the navigation state and
     * marks the event consumed. When the loaded item relates to the view (nothing open, current
     * entry, active entry, or alley set), it is pushed unless already current, the lists are
     * rebuilt from it, and the listener gets onFlagChanged for the current entry or onRequest for
     * a newly opened one. Unrelated items are handled only at the end.
     */
    private void dispatchResultEvent(CmisEvent o, CmisItem entry, boolean current, boolean activeEntry, boolean alley) {
        if (o.isSuccessfulFlag() || (o instanceof ObjectEvent && ((ObjectEvent) o).getProgressPercent() > 0)) {
            o.setConsumed(true);
            String msg = o.getMessage();
            CmisEntry obj = o.getObject();
            if (obj instanceof CmisItem) {
                CmisItem object = (CmisItem) obj;
                if (entry == null || current || activeEntry || alley) {
                    // Only a full success ends the pending state; a partial progress event keeps
                    // activeEntry, so later events for the item still count as navigation results.
                    if (o.isSuccessfulFlag() && activeEntry) {
                        this.activeEntry = null;
                    }
                    // Push only when the item is not already current, so repeated events for the
                    // open entry do not stack duplicates.
                    if (!current && (activeEntry || alley || entry == null)) {
                        pushEntry(object);
                    }
                    // The rebuild is skipped only when the item is current, not active, and the
                    // event is either not a ProgressEvent or a cached one.
                    if (!current || activeEntry || (o instanceof ProgressEvent && !((ProgressEvent) o).isCached())) {
                        refreshEntries(object);
                    }
                    if (getListener() != null) {
                        try {
                            if (current) {
                                // A successful cached ProgressEvent reports false; every other
                                // case, including partial progress, reports true.
                                if (!o.isSuccessfulFlag() || !(o instanceof ProgressEvent) || !((ProgressEvent) o).isCached()) {
                                    getListener().onFlagChanged(msg, true);
                                } else {
                                    getListener().onFlagChanged(msg, false);
                                }
                            } else {
                                getListener().onRequest(msg, object);
                            }
                        } catch (Throwable e) {
                            LOG.warn(e, e);
                        }
                    }
                } else if (o.isSuccessfulFlag() && getListener() != null && (entries.contains(object) || filteredEntries.contains(object) || "OpenEntryAfterLoad".equals(msg) || "LoadInvitationEntry".equals(msg))) {
                    try {
                        getListener().onFilter(msg, object);
                    } catch (Throwable e) {
                        LOG.warn(e, e);
                    }
                }
            }
        }
    }

    /**
     * Reports an opened or reloaded entry via onRequest; the entry may be null, as from the empty
     * branch of openEntry or from unwindHistory with an empty history.
     */
    private void notifyEntryLoaded(String scanSubFolders, CmisItem entry) {
        if (getListener() != null) {
            try {
                getListener().onRequest(scanSubFolders, entry);
            } catch (Throwable e) {
                LOG.warn(e, e);
            }
        }
    }

    /**
     * Forwards a message and a flag to onFlagChanged; notifyRefreshed uses it with a null message.
     */
    private void notifyFlagChanged(String scanSubFolders, boolean async) {
        if (getListener() != null) {
            try {
                getListener().onFlagChanged(scanSubFolders, async);
            } catch (Throwable e) {
                LOG.warn(e, e);
            }
        }
    }

    /**
     * Runs openEntry on the current entry; with an empty history that is the null branch of
     * openEntry, which clears the lists. The boolean p is openEntry's update flag.
     */
    private void reloadCurrent(String scanSubFolders, boolean async, boolean p, boolean force, long w1) throws RepositoryException, InterruptedException {
        lock.lock();
        try {
            CmisItem current = getCurrentEntry();
            openEntry(current, scanSubFolders, async, p, force, w1);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rebuilds entries and filteredEntries from an item's children. Without a filter, entries
     * becomes the list returned by getChildren and nothing is hidden; with one, each child is
     * tested and placed in the accepted or hidden list. Both lists are then sorted by the
     * comparator, or in natural order without one, unless sorting is off or the item is a search,
     * whose order is kept. Example: a filter accepting only folders, with children b.txt, C and A,
     * gives entries holding A and C in sorted order and hidden holding b.txt.
     */
    private void refreshEntries(CmisItem entry) {
        final List<CmisEntry> entries;
        final List<CmisEntry> hidden;
        if (filter == null) {
            entries = entry.getChildren();
            hidden = new ArrayList<>(0);
        } else {
            entries = new ArrayList<>(entry.getChildCount());
            hidden = new ArrayList<>(entry.getChildCount());
            try {
                for (CmisEntry child : entry) {
                    if (filter.accept(getStorage(), entry, child)) {
                        entries.add(child);
                    } else {
                        hidden.add(child);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // children changed while filtering, try again
                Thread.yield();
                // The retry repeats until a pass finishes without a concurrent change; returning
                // at once discards the partial lists from this pass.
                refreshEntries(entry);
                return;
            }
        }
        if (sorted && !(entry instanceof CmisSearch)) {
            if (!entries.isEmpty()) {
                if (this.comparator != null) {
                    Collections.sort(entries, comparator);
                } else {
                    Collections.sort(entries);
                }
            }
            if (!hidden.isEmpty()) {
                if (this.comparator != null) {
                    Collections.sort(hidden, comparator);
                } else {
                    Collections.sort(hidden);
                }
            }
        }
        // Assigned only here, after sorting, so readers under the lock see either the old split or
        // the complete new one.
        this.entries = entries;
        this.filteredEntries = hidden;
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Handles failed loadDirectory, searchUrl and listLocked events whose object is an item. It
     * gives up when the event is unrelated to the view, the item is a ready non-folder, or the
     * storage config says the cause should not be retried; otherwise the item is treated like a
     * successful result: pushed, its lists rebuilt and the listener notified. Giving up either
     * reports a listed item via onFilter or, when nothing is open or the current entry is a ready
     * non-folder and the load was not cancelled, goes back one level.
     */
    private void dispatchDirectoryEvent(CmisEvent obj, CmisItem entry, boolean current, boolean activeEntry) {
        String msg = obj.getMessage();
        CmisEntry child = obj.getObject();
        long x = 0;
        switch (obj.getLoadingSource()) {
            case loadDirectory:
            case searchUrl:
            case listLocked:
                if (child instanceof CmisItem) {
                    CmisItem item = (CmisItem) child;
                    if ((!activeEntry && entry != null && !current) || (!item.isFolder() && item.isReady()) || !this.getStorage().getConfig().shouldRetry(obj.getCause())) {
                        if (entry != null && (!current || entry.isFolder() || !entry.isReady() || obj.isCancelled())) {
                            if (getListener() != null && (entries.contains(item) || (filteredEntries.contains(item)))) {
                                try {
                                    getListener().onFilter(msg, item);
                                } catch (Throwable e) {
                                    LOG.warn(e, e);
                                }
                            }
                        } else {
                            // Clears consumed so that onEvent drops activeEntry for this failure
                            // when it concerned the active entry.
                            obj.setConsumed(false);
                            try {
                                if (hasPreviousEntries()) {
                                    if (obj instanceof ObjectEvent && ((ObjectEvent) obj).getSource2() != null) {
                                        // x is a telemetry handle from logBytes keyed by the job
                                        // source's hash; it stays 0 without a source, is passed to
                                        // goBack and is ended in the finally block.
                                        x = Telemetry.getInstance().logBytes(0, ((ObjectEvent) obj).getSource2().getHash());
                                    }
                                    try {
                                        goBack(true, true, x);
                                    } catch (Throwable error) {
                                        LOG.warn(error, error);
                                    } finally {
                                        Telemetry.getInstance().end(x);
                                    }
                                }
                            } catch (Throwable error) {
                                LOG.warn(error, error);
                            }
                        }
                        return;
                    }
                    if (!current && (activeEntry || entry == null)) {
                        pushEntry(item);
                    }
                    if (!current || (obj instanceof ProgressEvent && !((ProgressEvent) obj).isCached())) {
                        refreshEntries(item);
                    }
                    if (getListener() != null) {
                        try {
                            if (current) {
                                // Here a non-ProgressEvent or a cached one reports true, and an
                                // uncached ProgressEvent reports false.
                                if (!(obj instanceof ProgressEvent) || ((ProgressEvent) obj).isCached()) {
                                    getListener().onFlagChanged(msg, true);
                                } else {
                                    getListener().onFlagChanged(msg, false);
                                }
                            } else {
                                getListener().onRequest(msg, item);
                            }
                        } catch (Throwable e) {
                            LOG.warn(e, e);
                        }
                    }
                }
                return;
        }
    }

    /**
     * Signals that the current lists changed without a new entry, through onFlagChanged with a
     * null message.
     */
    private void notifyRefreshed(boolean async) {
        notifyFlagChanged(null, async);
    }

    /**
     * Routes non-failed load events to dispatchResultEvent, which acts only on success or progress
     * above zero. loadDirectory, loadStorage and searchUrl are skipped for the
     * PreLoadEntryForCurrentSearch message, and for the two storage-loading markers when the
     * object is not a CmisStorage. listLocked passes alley as true, so its item is pushed even
     * when unrelated to the view; other sources are ignored.
     */
    private void dispatchLoadEvent(CmisEvent o,
                                   CmisItem entry,
                                   boolean current, boolean activeEntry) {
        String msg = o.getMessage();
        CmisEntry obj = o.getObject();
        switch (o.getLoadingSource()) {
            case loadDirectory:
            case loadStorage:
            case searchUrl:
                // Precedence groups this as (neither storage marker, or a storage object) and not
                // the preload marker.
                if ((!"LoadWorkpacesForStorage".equals(msg) && !"LoadStorageForAspects".equals(msg) || obj instanceof CmisStorage) && !"PreLoadEntryForCurrentSearch".equals(msg)) {
                    dispatchResultEvent(o, entry, current, activeEntry, false);
                }
                break;
            case listLocked:
                dispatchResultEvent(o, entry, current, activeEntry, true);
                break;
        }
    }

    /**
     * Handles non-failed events while an entry is open; with an empty history it does nothing. On
     * success it reacts per operation: a delete of the current entry goes back and a rename flags
     * a change, changes inside the current entry rebuild its lists, unlocks reload a current root
     * folder, and per-object updates reach onFilter when the object is listed. Unsuccessful
     * ObjectEvents with zero progress are marked consumed and any listed object is reported.
     */
    private void dispatchCompletedEvent(CmisEvent o,
                                        CmisItem entry,
                                        boolean current, boolean activeEntry) {
        if (entry != null) {
            String msg = o.getMessage();
            CmisEntry obj = o.getObject();
            long x = 0;
            if (o.isSuccessfulFlag()) {
                switch (o.getLoadingSource()) {
                    case deepCacheDirectory:
                        CacheJob job = null;
                        CmisEntry item;
                        if (o instanceof ObjectEvent && (job = ((ObjectEvent) o).getSource2()) instanceof CacheLoader && ((CacheLoader) job).isReady()) {
                            item = ((CacheLoader) job).getCurrentItem();
                        } else {
                            item = null;
                        }
                        // A ready CacheLoader's current item stands in for the event object in the
                        // onFilter check at the end.
                        if (item != null) {
                            obj = item;
                        }
                        break;
                    case upload:
                        // A true result from onProgress ends handling here; otherwise, or without
                        // a listener, control falls through to the delete and rename handling.
                        if (getListener() != null) {
                            if (o instanceof ObjectEvent && ((ObjectEvent) o).getSource2() != null) {
                                x = Telemetry.getInstance().logBytes(0, ((ObjectEvent) o).getSource2().getHash());
                            }
                            try {
                                if (obj instanceof CmisItem && getListener().onProgress(msg, (CmisItem) obj, x)) {
                                    return;
                                }
                            } finally {
                                Telemetry.getInstance().end(x);
                            }
                        }
                    case delete:
                    case rename:
                        // The event concerns the open entry itself: a delete leaves it by going
                        // back, and a rename only flags the change.
                        if (entry.equals(obj)) {
                            if (o.getLoadingSource() == CacheJob.Operation.delete) {
                                if (o instanceof ObjectEvent && ((ObjectEvent) o).getSource2() != null) {
                                    x = Telemetry.getInstance().logBytes(0, ((ObjectEvent) o).getSource2().getHash());
                                }
                                try {
                                    goBack(true, true, x);
                                } catch (Exception e) {
                                    LOG.warn(e, e);
                                } finally {
                                    Telemetry.getInstance().end(x);
                                }
                            } else if (getListener() != null) {
                                try {
                                    getListener().onFlagChanged(msg, true);
                                } catch (Throwable e) {
                                    LOG.warn(e, e);
                                }
                            }
                            return;
                        }
                        // Both casts are unchecked, so an upload, delete or rename reaching here
                        // must come as an ObjectEvent whose source is a TransferTask.
                        CmisItem parentEntry = ((TransferTask) ((ObjectEvent) o).getSource2()).getParent();
                        // Rebuilds when the transfer's parent is the open entry, or when the
                        // object is already listed as visible or hidden.
                        if (parentEntry != null && entry.equals(parentEntry) || this.entries.contains(obj) || filteredEntries.contains(obj)) {
                            refreshEntries(entry);
                            if (getListener() != null) {
                                try {
                                    getListener().onFlagChanged(msg, true);
                                } catch (Throwable e) {
                                    LOG.warn(e, e);
                                }
                            }
                        }
                        return;
                    case setProperty:
                    case loadUrlData:
                    case loadFile:
                    case loadEntry:
                        break;
                    case loadUrlImage:
                        // Image loads matter here only with the SynchronizeEntry message and a
                        // listed object.
                        if ("SynchronizeEntry".equals(msg) && (getListener() != null && this.entries.contains(obj) || filteredEntries.contains(obj))) {
                            try {
                                getListener().onFilter(msg, obj);
                            } catch (Throwable e) {
                                LOG.warn(e, e);
                            }
                        }
                        return;
                    case searchUrl:
                        if (getListener() != null && obj instanceof CmisSearch) {
                            try {
                                getListener().onFilter(msg, obj);
                            } catch (Throwable e) {
                                LOG.warn(e, e);
                            }
                        }
                        return;
                    case unlockAll:
                    case unlock:
                        if (getListener() != null) {
                            try {
                                // For a root folder the current entry is reloaded asynchronously
                                // with update off, so openEntry sends no onRequest.
                                if (entry instanceof RootFolder) {
                                    if (o instanceof ObjectEvent && ((ObjectEvent) o).getSource2() != null) {
                                        x = Telemetry.getInstance().logBytes(0, ((ObjectEvent) o).getSource2().getHash());
                                    }
                                    try {
                                        reloadCurrent(o.getMessage(), true, false, false, x);
                                    } finally {
                                        Telemetry.getInstance().end(x);
                                    }
                                } else if (o.getLoadingSource() == CacheJob.Operation.unlock) {
                                    if (entries.contains(obj) || filteredEntries.contains(obj)) {
                                        getListener().onFilter(msg, obj);
                                    }
                                } else {
                                    getListener().onFlagChanged(msg, false);
                                }
                            } catch (Throwable e) {
                                LOG.warn(e, e);
                            }
                        }
                        return;
                    default:
                        return;
                }
                // Shared tail for deepCacheDirectory, setProperty, loadUrlData, loadFile and
                // loadEntry.
                if (getListener() != null && this.entries.contains(obj)
                        || filteredEntries.contains(obj)) {
                    try {
                        getListener().onFilter(msg, obj);
                    } catch (Throwable e) {
                        LOG.warn(e, e);
                    }
                }
            } else {
                // A non-failed but unsuccessful ObjectEvent with zero progress is consumed, and a
                // listed object of one of these operations is reported.
                if (getListener() != null
                        && o instanceof ObjectEvent && ((ObjectEvent) o).getProgressPercent() == 0) {
                    o.setConsumed(true);
                    switch (o.getLoadingSource()) {
                        case deepCacheDirectory:
                        case upload:
                        case delete:
                        case setProperty:
                        case rename:
                        case loadUrlData:
                        case loadFile:
                        case loadDirectory:
                        case loadEntry:
                        case unlock:
                            if (getListener() != null && entries.contains(obj) || filteredEntries.contains(obj)) {
                                try {
                                    getListener().onFilter(msg, obj);
                                } catch (Throwable e) {
                                    LOG.warn(e, e);
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Pops the current entry and updates state for it: activeEntry is cleared if it was popped, a
     * popped search is reloaded and the storage's findSearch is called with two nulls, and
     * lastFolder becomes the popped entry when it is a folder, else null. Returns the popped item;
     * a null result skips the bookkeeping.
     */
    private CmisItem popEntry() {
        CmisItem entry;
        lock.lock();
        try {
            entry = history.pop();
            if (entry != null) {
                if (activeEntry != null && activeEntry.equals(entry)) {
                    activeEntry = null;
                }
                if (entry instanceof CmisSearch) {
                    CmisStorage cmisStorage = getStorage();
                    ((CmisSearch) entry).reload(cmisStorage);
                    if (cmisStorage != null) {
                        cmisStorage.findSearch((String) null, (String) null);
                    }
                    this.lastFolder = null;
                } else if (entry instanceof CmisFolder) {
                    this.lastFolder = entry;
                } else {
                    this.lastFolder = null;
                }
            }
        } finally {
            lock.unlock();
        }
        return entry;
    }

    /**
     * Returns true when any history entry is a CmisSearch, scanning from the highest index down
     * and stopping at the first match.
     */
    private boolean hasFolderInHistory() {
        boolean alley = false;
        for (int i = getHistorySize() - 1; i >= 0; i--) {
            if (getHistoryEntry(i) instanceof CmisSearch) {
                alley = true;
                break;
            }
        }
        return alley;
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * An ArrayIndexOutOfBoundsException from the stack yields null instead of propagating; the
     * read is made under the lock.
     */
    public CmisItem getHistoryEntry(int position) {
        lock.lock();
        try {
            return history.get(position);
        } catch (ArrayIndexOutOfBoundsException ex) {
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Delegates to the storage's getHandler with the given path.
     */
    public RootFolder findDirectory(String path) {
        return getStorage().getHandler(path);
    }

    /**
     * Starts a storage search after removing up to five earlier searches from history, each
     * together with every entry above it. The result becomes activeEntry, so when its load event
     * arrives dispatchResultEvent pushes it onto history. calledFrom is the storage's max item
     * count while it is active, else -1. Example: history [Root, S1, F1] pops F1, then S1, leaving
     * [Root] and ending the loop.
     */
    public CmisSearch openDirectory(String url,
                                    int objectType,
                                    String folderPath,
                                    String name,
                                    Callable<List<CmisFolder>> dialogs,
                                    long dialog,
                                    ResultListener children,
                                    Object[] searchId) {
        CmisSearch search = null;
        lock.lock();
        int i = 5;
        try {
            try {
                // The counter caps the loop at five rounds, and a stack index error ends it early.
                while (hasFolderInHistory() && i > 0) {
                    while (hasPreviousEntries() && !(getCurrentEntry() instanceof CmisSearch)) {
                        popEntry();
                    }
                    if (getCurrentEntry() instanceof CmisSearch) {
                        popEntry();
                    }
                    i--;
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            int calledFrom = -1;
            if (getStorage().isActive()) {
                calledFrom = getStorage().getMaxItems();
            }
            search = getStorage().search(url, objectType, folderPath, name, dialogs, calledFrom, dialog, this, searchId);
            if (search != null) {
                activeEntry = search;
            }
        } finally {
            lock.unlock();
        }
        return search;
    }

    /**
     * Replaces the filter and, when an entry is open, rebuilds the split at once and notifies with
     * true; a null filter makes every child visible.
     */
    public void setFilter(Filter filter) {
        lock.lock();
        try {
            this.filter = filter;
            CmisItem currentFolder = getCurrentEntry();
            if (currentFolder != null) {
                refreshEntries(currentFolder);
                notifyRefreshed(true);
            }
        } finally {
            lock.unlock();
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Pops history until item is the current entry or only the bottom entry remains, so an item
     * not in history leaves just the bottom entry. The lists are cleared when nothing is open or
     * when both the current entry and item are ready or not folders, and are rebuilt from the
     * current entry otherwise. With updateStorage, the current entry is reloaded under the message
     * ReloadAfterBack with update on; the boolean scanSubFolders is passed as reloadCurrent's
     * async flag.
     */
    public void navigateTo(CmisItem item,
                           boolean scanSubFolders,
                           boolean updateStorage, long w1) throws RepositoryException,
            InterruptedException {
        lock.lock();
        try {
            while (hasPreviousEntries() && !getCurrentEntry().equals(item)) {
                popEntry();
            }
            CmisItem currentFolder = getCurrentEntry();
            if (currentFolder == null || (currentFolder.isReady() || !currentFolder.isFolder())
                    && (item.isReady() || !item.isFolder())) {
                entries.clear();
                filteredEntries.clear();
            } else {
                refreshEntries(currentFolder);
            }
            if (updateStorage) {
                reloadCurrent("ReloadAfterBack", scanSubFolders, true, false, w1);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * While sorting is on, stores the comparator and re-sorts both lists at once, using natural
     * order for null; a search's lists are left as they are. The listener is notified only when a
     * non-empty list was re-sorted, and with both lists empty it returns early. While sorting is
     * off, the comparator is discarded and the listener notified only if one had been set.
     */
    public void setComparator(EntryComparator comparator) {
        boolean modified = false;
        lock.lock();
        try {
            if (this.sorted) {
                this.comparator = comparator;
                if (!(getCurrentEntry() instanceof CmisSearch)) {
                    if (!entries.isEmpty()) {
                        if (comparator != null) {
                            Collections.sort(entries, comparator);
                        } else {
                            Collections.sort(entries);
                        }
                        modified = true;
                    }
                    if (!filteredEntries.isEmpty()) {
                        if (comparator != null) {
                            Collections.sort(filteredEntries, comparator);
                        } else {
                            Collections.sort(filteredEntries);
                        }
                        modified = true;
                    } else if (!modified) {
                        return;
                    }
                }
            } else {
                if (this.comparator != null) {
                    modified = true;
                }
                this.comparator = null;
            }
            if (modified) {
                notifyRefreshed(false);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Entry point for storage events. It computes two flags: current when the event object is the
     * open entry or any DocumentItem, and activeEntry when it is the pending item. Failed events
     * pass through dispatchPendingEvent, then dispatchDirectoryEvent; others pass through
     * dispatchCompletedEvent, then dispatchLoadEvent. Both dispatchers of a pair run, and each
     * acts on the loading sources it handles. All of this runs under the lock, so listener
     * callbacks are made while it is held.
     */
    @Override
    public void onEvent(CmisEvent obj) {
        boolean current = false;
        boolean activeEntry = false;
        lock.lock();
        try {
            CmisItem entry = getCurrentEntry();
            CmisEntry child = obj.getObject();
            if (entry != null && child != null && (entry.equals(child) || child instanceof DocumentItem)) {
                current = true;
            }
            if (this.activeEntry != null && child != null && this.activeEntry.equals(child)) {
                activeEntry = true;
            }
            if (obj.isFailed()) {
                dispatchPendingEvent(obj, entry, current, activeEntry);
                dispatchDirectoryEvent(obj, entry, current, activeEntry);
                // A failure that no handler consumed ends the pending load, except for image
                // loads, so a later event for this item is no longer treated as a navigation
                // result.
                if (activeEntry && !obj.isConsumed() && obj.getLoadingSource() != CacheJob.Operation.loadUrlImage) {
                    this.activeEntry = null;
                }
            } else {
                dispatchCompletedEvent(obj, entry, current, activeEntry);
                dispatchLoadEvent(obj, entry, current, activeEntry);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Pops back to the bottom entry, empties the lists and makes that entry the active one, then
     * force-opens the storage itself with update on, so the listener receives onRequest with the
     * storage. If the storage is dirty, openEntry skips the reload and only notifies.
     */
    public void restoreStorage(String folder, long w1) throws RepositoryException,
            InterruptedException {
        lock.lock();
        try {
            while (hasPreviousEntries()) {
                popEntry();
            }
            entries.clear();
            filteredEntries.clear();
            lastUpdateTime = System.currentTimeMillis();
            activeEntry = getCurrentEntry();
            openEntry(getStorage(), folder, true, true, true, w1);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reloads the current entry without onRequest; force allows a search to be reloaded, which
     * openEntry otherwise skips.
     */
    public void loadDirectory(String scanSubFolders,
                              boolean async, boolean force, long w1) throws RepositoryException,
            InterruptedException {
        reloadCurrent(scanSubFolders, async, false, force, w1);
    }

    /**
     * Notifies only when the flag changes. Turning sorting off drops the comparator through
     * setComparator, which may also notify; turning it on does not re-sort the current lists,
     * which are next sorted by refreshEntries.
     */
    public void setSorted(boolean sorted) {
        boolean modified = false;
        lock.lock();
        try {
            if (this.sorted != sorted) {
                modified = true;
            }
            this.sorted = sorted;
            if (!this.sorted) {
                setComparator(null);
            }
            if (modified) {
                notifyRefreshed(false);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resets history and lists and reopens the storage in one of three ways, by child count. An
     * unloaded or childless storage is reloaded unless dirty; a single child is refreshed
     * directly; with more children the storage itself is pushed, its lists built at once and
     * onRequest sent. The first two paths report load errors to handleError as a new loadStorage
     * event and end with a refresh notice. sw is a telemetry handle made from the current user,
     * bracketed by logWithArgs before the request and log in the finally block, then ended.
     */
    public void refreshStorage(boolean cached, String scanSubFolders) {
        lock.lock();
        try {
            history.clear();
            entries.clear();
            filteredEntries.clear();
            if (!getStorage().isLoaded() || getStorage().getChildCount() == 0) {
                // A dirty storage is not reloaded here, but the refresh notice below is still
                // sent.
                if (!getStorage().isDirty()) {
                    EventLogger stats = getApplication().getStatsManager().getCmisBrowser();
                    long sw = Telemetry.logText(0, getApplication().getStatsManager().getCurrentUser());
                    try {
                        stats.logWithArgs(sw, 1000L, (byte) 50, (byte) 1,
                                getStorage().getPath(),
                                getStorage().isLoaded(),
                                getStorage().isFolder(),
                                getStorage().isDirty(),
                                getStorage().getChildCount());
                        getStorage().reloadPath(scanSubFolders, cached, sw, this);
                    } catch (Exception e) {
                        LOG.warn(e, e);
                        if (getListener() != null) {
                            getListener().handleError(new CmisEvent(CacheJob.Operation.loadStorage,
                                    getStorage(), getStorage(), scanSubFolders, e), e);
                        }
                    } finally {
                        stats.log(sw, 1000L, (byte) 50, (byte) 2);
                        Telemetry.end(sw);
                    }
                }
                notifyRefreshed(true);
            } else if (getStorage().getChildCount() == 1) {
                // a single child: open it directly
                EventLogger stats = getApplication().getStatsManager().getCmisBrowser();
                long sw = Telemetry.logText(0, getApplication().getStatsManager().getCurrentUser());
                try {
                    stats.logWithArgs(sw, 1000L, (byte) 50, (byte) 1,
                            getStorage().getPath(),
                            getStorage().isLoaded(),
                            getStorage().isFolder(),
                            getStorage().isDirty(),
                            getStorage().getChildCount());
                    // The single child is expected to be a CmisWorkspace. History stays empty until
                    // its load result arrives.
                    CmisWorkspace root = (CmisWorkspace) getStorage().getChild(0);
                    root.refreshChildren(getStorage(), scanSubFolders, true, sw, this);
                } catch (Exception e) {
                    LOG.warn(e, e);
                    if (getListener() != null) {
                        getListener().handleError(new CmisEvent(CacheJob.Operation.loadStorage,
                                getStorage(), getStorage(), scanSubFolders, e), e);
                    }
                } finally {
                    stats.log(sw, 1000L, (byte) 50, (byte) 2);
                    Telemetry.end(sw);
                }
                notifyRefreshed(true);
            } else {
                pushEntry(getStorage());
                refreshEntries(getStorage());
                notifyEntryLoaded(scanSubFolders, getStorage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Opens an item. A folder or a not-ready item is navigated into: pushed unless already
     * current, its children reloaded, its lists built and onRequest sent, returning true even for
     * a duplicate. A ready non-folder is only loaded in place as activeEntry and reported via
     * onFilter, returning false, and nothing is done when it is already the loaded active entry.
     * Before that, while a search is open, an item whose workspace no longer holds its id is
     * removed from storage. A null item returns false.
     */
    public boolean tryOpenEntry(CmisItem item,
                                String scanSubFolders,
                                boolean async, long w1) throws RepositoryException, InterruptedException {
        lock.lock();
        try {
            if (item == null) return false;
            if (getCurrentEntry() instanceof CmisSearch && item.getId2() != null && item.getWorkspaceId() != null) {
                CmisEntry parent = getStorage().findChild(item.getWorkspaceId());
                if (parent instanceof CmisItem && ((CmisWorkspace) parent).findById(item.getId2()) == null) {
                    getStorage().removeEntry(item);
                }
            }
            if (item.isFolder() || !item.isReady()) {
                //don't push duplicates
                if (history.isEmpty() || !getCurrentEntry().equals(item) || "PushDirectoryAtOpen".equals(scanSubFolders)) {
                    // Reaching here means history was empty, the item differs from the current
                    // entry, or the message PushDirectoryAtOpen asked for a push anyway.
                    activeEntry = item;
                    pushEntry(item);
                    if(!(item instanceof CmisSearch)) {
						if (item instanceof CmisWorkspace) {
							// Children are reloaded only for clean entries, and for a CmisWorkspace
							// only when the storage is also clean. Searches are never reloaded
							// here.
							if (!getStorage().isDirty() && !item.isDirty()) {
								item.reloadChildren(getStorage(), scanSubFolders, async, w1, this);
							}
						} else if (!item.isDirty()) {
							item.reloadChildren(getStorage(), scanSubFolders, async, w1, this);
						}
					}
                }
                // Runs even when no push happened, so reopening the current entry still rebuilds
                // the lists and sends onRequest.
                refreshEntries(item);
                notifyEntryLoaded(scanSubFolders, item);
                return true;
            } else {
                // The two conditions reduce to this: the item is the active entry and already
                // loaded, in which case nothing is reloaded.
                if (activeEntry != null && activeEntry.equals(item) &&
                        (!activeEntry.equals(item) || activeEntry.isLoaded())) {
                    return false;
                }
                this.activeEntry = item;
                if(!(item instanceof CmisSearch)){
					if (item instanceof CmisWorkspace){
						if(!getStorage().isDirty() && !item.isDirty()) {
							item.reloadChildren(getStorage(), scanSubFolders, async, w1, this);
							notifyEntry(item, scanSubFolders);
						}
					}else if(!item.isDirty()) {
						item.reloadChildren(getStorage(), scanSubFolders, async, w1, this);
						notifyEntry(item, scanSubFolders);
					}
				}
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true when the storage is unchanged, and false after switching and resetting all
     * state (also from a closed session's storage to the next session's equal one). lastUpdateTime
     * 0 marks that nothing has been loaded yet.
     */
    public boolean setStorage(CmisStorage storage) {
        if (!this.storage.equals(storage) || this.storage.isDestroyed()) {
            lock.lock();
            try {
                // Moving the listener registration stops events from the old storage from reaching
                // onEvent. Filter, comparator and sorted flag are kept across the switch.
                this.storage.removeListener(this);
                this.storage = storage;
                storage.addListener(this);
                history.clear();
                entries.clear();
                filteredEntries.clear();
                lastUpdateTime = 0;
                activeEntry = null;
                lastFolder = null;
            } finally {
                lock.unlock();
            }
            return false;
        }
        return true;
    }

    /**
     * Steps back one level, then keeps popping past entries whose id the storage no longer finds,
     * stopping at the bottom entry, which is never checked. A lone search counts as a move though
     * it is not popped, so its lists are rebuilt and, with update, the listener notified. When
     * nothing can move, a refresh notice with false is sent and false returned. The long is passed
     * to reloadCurrent unchanged. Example: [Root, F1, F2] with F1 deleted pops F2, finds F1
     * missing, pops it and stops at Root.
     */
    public boolean goBack(boolean async, boolean update,
                          long entry) throws RepositoryException, InterruptedException {
        CmisItem entry2;
        lock.lock();
        try {
            entry2 = getCurrentEntry();
            boolean hasPrevious = hasPreviousEntries();
            boolean moved = entry2 instanceof CmisSearch || hasPrevious;
            if (hasPrevious) {
                popEntry();
                entry2 = getCurrentEntry();
                // skip entries that are no longer present in the storage
                while (hasPreviousEntries() && getStorage().findById(entry2.getId2()) == null) {
                    popEntry();
                    entry2 = getCurrentEntry();
                }
            }
            if (moved) {
                if (entry2 == null || (!entry2.isFolder() && entry2.isReady())) {
                    entries.clear();
                    filteredEntries.clear();
                } else {
                    refreshEntries(entry2);
                }
                if (update) {
                    reloadCurrent(null, async, true, false, entry);
                }
                return true;
            } else {
                notifyRefreshed(false);
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    public ResultListener getListener() {
        return listener;
    }

    /**
     * Reads the visible list only; any position outside it, negative ones included, gives null.
     */
    public CmisEntry getEntry(int position) {
        lock.lock();
        try {
            if (position >= 0 && position < this.entries.size()) {
                return entries.get(position);
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    public CmisStorage getStorage() {
        return storage;
    }

    public CmisItem getCurrentEntry() {
        lock.lock();
        try {
            return history.peek();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the entry one below the top; with fewer than two entries the lookup fails and null is
     * returned, as for any other exception.
     */
    public CmisItem getPreviousEntry() {
        lock.lock();
        try{
            return history.get(getHistorySize()-2);
        }catch (Exception ex1){
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the current entry's workspace id, or null when nothing is open.
     */
    public String getCurrentPath(){
        String path = null;
        lock.lock();
        try{
            if(getCurrentEntry() != null){
                path = getCurrentEntry().getWorkspaceId();
            }
            return path;
        }finally {
            lock.unlock();
        }
    }

    public CmisWorkspace getCurrentFolder() {
        CmisWorkspace root = null;
        lock.lock();
        try {
            // Returns the first CmisWorkspace by history index. If there is none, the entry with the
            // current workspace id is looked up in storage and cast to CmisWorkspace.
            int size = getHistorySize();
            for (int i = 0; i < size; i++) {
                CmisItem entry = getHistoryEntry(i);
                if (entry instanceof CmisWorkspace) {
                    root = (CmisWorkspace) entry;
                    break;
                }
            }
            if (root == null) {
                String parentId = getCurrentPath();
                if(parentId != null) {
                    root = (CmisWorkspace) getStorage().findChild(parentId);
                }
            }
        } finally {
            lock.unlock();
        }
        return root;
    }

    public CmisItem getLastFolder() {
        lock.lock();
        try{
            return lastFolder;
        }finally {
            lock.unlock();
        }
    }

    public int getHistorySize() {
        lock.lock();
        try {
            return this.history.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<CmisEntry> iterator() {
        // Iterates the visible entries only, over whatever list the field holds at the call,
        // without taking the lock.
        return entries.iterator();
    }

    /**
     * True only with at least two entries, so loops guarded by it never pop the bottom entry.
     */
    public boolean hasPreviousEntries() {
        lock.lock();
        try {
            return getHistorySize() > 1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Protected, so a subclass can supply the application whose stats manager refreshStorage uses
     * for telemetry.
     */
    protected BaseApplication getApplication() {
        return BaseApplication.getInstance();
    }

    /**
     * True when the open entry is a folder and the storage itself reports being a folder.
     */
    public boolean canRefresh() {
        CmisItem entry = getCurrentEntry();
        return entry != null && entry.isFolder() && getStorage().isFolder();
    }

    /**
     * Reads the open entry's dirty flag; openEntry does not clear the view while it is set. False
     * when nothing is open.
     */
    public boolean isCurrentLocked() {
        lock.lock();
        try {
            CmisItem entry = getCurrentEntry();
            if (entry != null) {
                return entry.isDirty();
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * True when an entry is open and the storage is loaded.
     */
    public boolean isLoaded() {
        return !(getCurrentEntry() == null || !getStorage().isLoaded());
    }

    /**
     * Detaches from the storage before taking the lock, then empties both lists and pops every
     * entry, the bottom one included, so each pop's bookkeeping, such as reloading popped
     * searches, still runs.
     */
    public void clear() {
        getStorage().removeListener(this);
        lock.lock();
        try {
            this.entries.clear();
            this.filteredEntries.clear();
            while (!history.isEmpty()) {
                popEntry();
            }
            lastUpdateTime = System.currentTimeMillis();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Counts visible entries only; hidden ones are in getHiddenEntries.
     */
    public int getEntryCount() {
        lock.lock();
        try {
            return this.entries.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Empty only when both the visible and the hidden list are empty.
     */
    public boolean isEmpty() {
        lock.lock();
        try {
            return this.entries.isEmpty() && this.filteredEntries.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the hidden list held at the time of the call, read without the lock.
     */
    public List<CmisEntry> getHiddenEntries() {
        return filteredEntries;
    }

    /**
     * Removes up to five searches from history while keeping the entries opened above each: those
     * are popped, the search is popped and removed from the storage's children, and the kept
     * entries are pushed back in their original order. The lists are then rebuilt from the new
     * current entry and onRequest sent, possibly with null. Returns false only when the storage
     * has no default search, changing nothing. Example: [Root, S, F1, F2] becomes [Root, F1, F2].
     */
    public boolean unwindHistory() {
        if(getStorage().getDefaultSearch() == null){
            return false;
        }
        boolean ret;
        lock.lock();
        try {
            ret = true;
            int i = 5;
            try {
                while (hasFolderInHistory() && i > 0) {
                    List<CmisItem> entries = new ArrayList<>();
                    while (hasPreviousEntries() && !(getCurrentEntry() instanceof CmisSearch)) {
                        entries.add(popEntry());
                    }
                    if (getCurrentEntry() instanceof CmisSearch) {
                        CmisItem search = popEntry();
                        getStorage().removeChild(search);
                    }
                    // Entries were collected top first, so reversing restores their original order
                    // before they are pushed back.
                    Collections.reverse(entries);
                    for (CmisItem item : entries) {
                        pushEntry(item);
                    }
                    i--;
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            if (getCurrentEntry() != null) {
                refreshEntries(getCurrentEntry());
            }
            notifyEntryLoaded(null, getCurrentEntry());
        } finally {
            lock.unlock();
        }
        return ret;
    }
}
