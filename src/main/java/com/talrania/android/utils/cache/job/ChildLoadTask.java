/*
 * Walks a folder tree breadth-first, one folder per run, and adds matching entries to a search.
 * sourceEntries serves as the work queue and count as its read position. Each loadCache call scans
 * the folder at count, loads it from cache if it is neither loaded nor dirty, appends its
 * subfolders to the queue, and adds new matches to the search. execute holds the search's tryLock
 * and the job lock around that call. It then decides whether to fire a PagedLoadEvent and advances
 * count. It returns false with a delay to be run again, or true to stop.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.PagedLoadEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.common.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Search job that walks the folder tree one folder per run and collects the entries matching the search.
 */
public class ChildLoadTask extends CmisSearchJob {

    /**
     * Time of the last notification. For LoadFuture listeners, execute uses it to space events at
     * least 200 ms apart, and resets it after each event fires.
     */
    private long startNanos = System.nanoTime();
    /**
     * A folder queued twice is scanned only on its first visit. The later visit leaves the chunk
     * empty, so loadCache returns 2 unless the limit is reached.
     */
    private final Set<CmisFolder> processedNodes = new HashSet<>();
    /**
     * Counts scanned folders that added nothing new. At 10, execute forces a notification, and it
     * resets the counter to 0 only when that notification actually fires.
     */
    private int failCount = 0;
    /**
     * Running sum of the child counts of every scanned folder.
     */
    private int totalChildren = 0;

    public ChildLoadTask(CmisStorage manager, CmisSearch search, String taskName, List<CmisFolder> entries, int loadFrom, int batchSize, boolean fetchFolders, long delay, CmisEventListener listener) {
        super(manager, search, taskName, entries, loadFrom, batchSize, fetchFolders, delay, listener);
    }

    /**
     * With search name "document", only DocumentItem entries qualify; any other name accepts every
     * entry type. The entry's name (getName2 for documents) must then contain the path, ignoring
     * case. For example, path "rep" matches "Report.pdf".
     */
    private boolean matchesTarget(CmisEntry entry, String path, String targetName) {
        return ((StringUtils.equalsNullSafe(targetName, "document") && entry instanceof DocumentItem) ||
                !StringUtils.equalsNullSafe(targetName, "document")) &&
                StringUtils.containsAnyIgnoreCase(entry instanceof DocumentItem ? ((DocumentItem) entry).getName2() : entry.getName(), new String[]{path});
    }

    /**
     * @return 1 when the search is complete, 2 when nothing new was found, 0 otherwise
     */
    private int loadCache(long hash) throws IOException, JSONException {
        CmisSearch filter = getSearch();
        // An empty queue, or a count past its end, means the whole tree has been walked.
        if (filter == null || sourceEntries == null || count >= sourceEntries.size()) {
            state.markDirty();
            filter.setRefreshTime(System.currentTimeMillis());
            return 1;
        }
        // The queue grows as subfolders are appended, so reading by index visits folders level by
        // level.
        final CmisFolder folder = sourceEntries.get(count);
        final Set<CmisEntry> chunk = new HashSet<>();

        if (processedNodes.add(folder)) {
            if (!folder.isLoaded() && !folder.isDirty()) {
                folder.loadFromCache(getManager(), 0L);
            }
            final String path = filter.getPath();
            final String targetName = filter.getSearchName();
            final int limit = filter.getMaxItems();
            // Counting starts from the search's existing result count, so the limit includes
            // earlier runs. With limit 10 and 8 results, the scan stops after two new matches.
            int newTotal = filter.getChildCount();
            if (matchesTarget(folder, path, targetName) && chunk.add(folder)) {
                newTotal++;
            }
            ArrayList<CmisEntry> sublist = folder.getChildren();
            totalChildren += sublist.size();
            for (CmisEntry ent : sublist) {
                // Subfolders are queued before the limit check, so a break leaves the children
                // after it neither queued nor matched.
                if (ent instanceof CmisFolder) {
                    sourceEntries.add((CmisFolder) ent);
                }
                if (matchesTarget(ent, path, targetName) && chunk.add(ent)) {
                    newTotal++;
                }
                // A negative limit means no limit.
                if (limit >= 0 && newTotal >= limit) {
                    break;
                }
            }
            if (!chunk.isEmpty()) {
                // Entries already in the results are dropped. If all of them were already present,
                // the folder counts as a failure.
                chunk.removeAll(filter.getChildren());
                if (!chunk.isEmpty()) {
                    filter.addEntries(new ArrayList<CmisEntry>(chunk));
                } else {
                    failCount++;
                }
            } else {
                failCount++;
            }
        }
        // Checked even for an already processed folder, so a full search finishes on any visit.
        if (filter.isLimitReached()) {
            state.markDirty();
            filter.setRefreshTime(System.currentTimeMillis());
            return 1;
        }
        // Returns 0 when new entries were added and 2 when none were.
        return chunk.isEmpty() ? 2 : 0;
    }

    @Override
    public boolean execute() {
        // Clears the previous run's delay. Every return that asks for another run sets a new one.
        this.setDelay(-1L);
        final CmisSearch filter = getSearch();
        if (filter == null) {
            return true;
        }
        EventLogger logger = ServiceRegistry.getInstance().getLoad();
        long hash = Telemetry.getInstance().logBytes(0L, this.hash);
        try {
            try {
                logger.log(hash, 1002L, (byte) 50, (byte) 1, filter.getSearchName(), filter.getName(), count, limit);
                // The thrown cancellation is handled by the catch below like any other failure.
                // Because isCancelled is true there, it never leads to a retry.
                if (isCancelled()) {
                    throw new RepositoryException.ActionCanceledException(this);
                }
                // the search is busy, retry shortly
                if (!filter.tryLock()) {
                    this.setDelay(100L);
                    return false;
                }
                try {
                    // Held while the folder is scanned and while count and depth are advanced.
                    lock.lock();
                    try {
                        filter.setLoading(true);
                        fireStatus(0, hash);
                        int loaded = loadCache(hash);
                        boolean done = loaded == 1;
                        boolean hasNewData = loaded != 2;
                        boolean synchError = failCount >= 10;
                        // LoadFuture listeners get throttled events; every other listener is
                        // notified on each run, subject only to the check that follows.
                        boolean async = !(getListener() instanceof LoadFuture);
                        boolean doNotify = async;
                        if (!doNotify) {
                            long deltaNanos = System.nanoTime() - startNanos;
                            long deltaMillies = TimeUnit.NANOSECONDS.toMillis(deltaNanos);
                            if (done) {
                                if (deltaMillies < 200) {
                                    // Spaces the final event at least 200 ms after the previous
                                    // one. For example, finishing 50 ms after it sleeps for 150
                                    // ms.
                                    Thread.sleep(200 - deltaMillies);
                                }
                                doNotify = true;
                            } else if (deltaMillies >= 200) {
                                doNotify = true;
                            }
                        }
                        // A forced run that found nothing new, with fewer than 10 failures, stays
                        // silent.
                        doNotify = doNotify && (hasNewData || synchError || !forced);
                        // True when another run is wanted: the run was forced and the search is
                        // not done, and either no event was sent or the listener is not a
                        // LoadFuture.
                        boolean currentPageDoNotify = forced && !done && (!doNotify || async);
                        ProgressEvent event = null;
                        if (doNotify) {
                            if (synchError) {
                                failCount = 0;
                            }
                            // Loading stays true only while further runs are expected.
                            filter.setLoading(currentPageDoNotify);
                            event = new PagedLoadEvent(this, getCount(), getLimit(), true, loaded == 2, true);
                            fireEvent(event, hash);
                            startNanos = System.nanoTime();
                            // Running again also needs a listener to have consumed the event.
                            currentPageDoNotify = currentPageDoNotify && event.isConsumed();
                        }
                        if (!done) {
                            this.depth += 1;
                            count++;
                        } else {
                            state.markDirty();
                        }
                        if (currentPageDoNotify) {
                            // A positive progress value on the consumed event becomes the delay
                            // before the next run; otherwise the next run has no delay.
                            if (event != null && event.getProgress() > 0) {
                                this.setDelay(event.getProgress());
                            } else {
                                this.setDelay(0L);
                            }
                            return false;
                        }
                        return true;
                    } finally {
                        lock.unlock();
                    }
                } finally {
                    filter.unlock();
                }
            } catch (Exception e2) {
                filter.setLoading(false);
                ObjectEvent event = e2 instanceof RepositoryException ? fireError(e2, hash) : fireError(new RepositoryException(this, e2), hash);
                // Retries only when a listener consumed the error and the job is not cancelled.
                // The delay is the event's progress, or 5000 ms when that is negative.
                if (event.isConsumed() && !isCancelled()) {
                    this.setDelay(event.getProgress() >= 0 ? event.getProgress() : 5000L);
                    return false;
                }
                return true;
            }
        } finally {
            logger.log(hash, 1002L, (byte) 50, (byte) 2);
            Telemetry.getInstance().end(hash);
        }
    }
}
