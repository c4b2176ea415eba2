/*
 * Tracks three concurrent queues: file-transfer tasks (local tasks for uploads, remote tasks for
 * file loads), deep-cache directory requests, and pending page loaders. enqueue wraps each
 * non-silent cache job in a Task or SyncRequest, queues it and passes it once through scheduleTask
 * or scheduleDirectory. onEvent matches each repository event to its queued entry, updates
 * progress and reschedules it when something meaningful changed. The two schedule methods abort or
 * cancel finished entries, or set up a delayed CancelJob through the executor, or throttle
 * repeats, and then notify the weakly held observers. Cancelling by id searches tasks, then
 * directory requests, then pending loaders.
 */
package com.talrania.android.utils.task;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.CacheLoader;
import com.talrania.android.utils.cache.job.FileLoadTask;
import com.talrania.android.utils.cache.job.UploadJob2;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.logging.Log2;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferManager implements CmisEventListener, Iterable<Task> {
    private static final Log2 LOG = Log2.getLogger(TransferManager.class);
    /**
     * A value of -1 makes both schedule methods abort or cancel finished entries at once;
     * Integer.MAX_VALUE skips the delayed CancelJob; any other value is passed to scheduleDelayed
     * as its second argument.
     */
    private int maxConcurrent = -1;
    private final WeakSet<TransferObserver> observers = new WeakSet<>();
    private final ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<SyncRequest> directoryTasks = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<PageLoader> pendingTasks = new ConcurrentLinkedQueue<>();
    protected final AtomicInteger nextId = new AtomicInteger(0);
    /**
     * Throttle window: a running entry updated less than this many milliseconds ago is not
     * reported to observers again.
     */
    private int freshnessMillis;
    private final JobManager executor;

    /**
     * Delayed job that cancels the transfer with the given id when it runs.
     */
    private static class CancelJob extends BaseJob {

        /**
         * The id is looked up across all three queues when the job runs, so one job type serves
         * tasks, directory requests and pending loaders.
         */
        private final int id;
        private final TransferManager manager;

        protected CancelJob(TransferManager manager, int id) {
            // The job name carries the id, for example id 7 yields a name ending in "_7".
            super(CancelJob.class.getName() + "_" + id);
            this.id = id;
            this.manager = manager;
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException {
            super.execute();
            manager.cancelById(id);
            return true;
        }
    }

    public TransferManager(int freshnessMillis, int maxConcurrentTransferTasks, JobManager executor) {
        this.freshnessMillis = freshnessMillis;
        this.maxConcurrent = maxConcurrentTransferTasks;
        this.executor = executor;
    }

    /**
     * Only local (upload) tasks are compared, and the first one whose filter equals the entry in
     * queue order is returned.
     */
    private Task.LocalTask findUploadByKey(CmisEntry entry) {
        for (Task task : tasks) {
            if (task.isLocal() && task.getFilter().equals(entry)) {
                return (Task.LocalTask) task;
            }
        }
        return null;
    }

    private Task.LocalTask findUploadForEvent(CmisEvent event) {
        if (event instanceof ObjectEvent) {
            return (Task.LocalTask) findTaskForJob(((ObjectEvent) event).getSource2());
        }
        return findUploadByKey(event.getObject());
    }

    /**
     * Counts non-cancelled local tasks; with excludeUnscheduled set, complete and stopped ones are
     * also left out.
     */
    public int countIdle(boolean excludeUnscheduled) {
        int ret = 0;
        for (Task task : tasks) {
            if (!task.isCancelled() && task.isLocal() && (!excludeUnscheduled || (!task.isComplete() && !task.isStopped()))) {
                ++ret;
            }
        }
        return ret;
    }

    public Task findTaskByEntry(CmisEntry entry) {
        for (Task task : tasks) {
            if (task.getFilter().equals(entry)) {
                return task;
            }
        }
        return null;
    }

    /**
     * A null url or a task with a null filter never matches, so null is returned rather than an
     * exception.
     */
    public Task findTaskByUrl(String url) {
        if (url != null) {
            for (Task job : tasks) {
                if (job.getFilter() != null) {
                    if (StringUtils.equalsNullSafe(url, job.getFilter().getId2())) {
                        return job;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the created wrapper, or null when the job is silent or its class does not fit its
     * operation, for example an upload that is not an UploadJob2.
     */
    public Object enqueue(final CacheJob job) {
        Task task = null;
        Object ret = null;
        if (! job.isSilent()){
            switch (job.getOperation()) {
                case upload: {
                    if (job instanceof UploadJob2) {
                        ret = task = new Task.LocalTask(this, (UploadJob2) job);
                    }
                    break;
                }
                case loadFile: {
                    if (job instanceof FileLoadTask) {
                        ret = task = new Task.RemoteTask(this, (FileLoadTask) job);
                    }
                    break;
                }
                case deepCacheDirectory: {
                    ret = new SyncRequest(this, (CacheLoader) job);
                    directoryTasks.add((SyncRequest) ret);
                    scheduleDirectory((SyncRequest) ret);
                    // Returns early so a directory request is kept only in directoryTasks and
                    // never reaches the task queue below.
                    return ret;
                }
            }
            if (ret != null) {
                tasks.add(task);
                scheduleTask(task);
            }
        }
        return ret;
    }

    /**
     * Only the first match is acted on, searching tasks before directory requests before pending
     * loaders; an unknown id does nothing.
     */
    public void cancelById(int id) {
        Task job = findTaskById(id);
        if (job != null) {
            job.abort();
        } else {
            SyncRequest req = findDirectoryTaskById(id);
            if (req != null) {
                req.cancel();
            } else {
                PageLoader promise = findPendingTaskById(id);
                if (promise != null) {
                    promise.cancel();
                }
            }
        }
    }

    /**
     * New limits only affect later schedule calls; delayed CancelJobs already handed to the
     * executor keep their earlier value.
     */
    public void setLimits(int freshnessMillis, int maxConcurrentTransferTasks) {
        this.freshnessMillis = freshnessMillis;
        maxConcurrent = maxConcurrentTransferTasks;
    }

    protected void removeDirectoryTask(SyncRequest task) {
        directoryTasks.remove(task);
        // Scheduling after removal still lets observers see the request's final state even though
        // it is no longer listed.
        scheduleDirectory(task);
    }

    protected void removePendingTask(PageLoader task){
        pendingTasks.remove(task);
    }

    protected void removeTask(Task task) {
        tasks.remove(task);
        // As with directory requests, observers are notified of the task after it has left the
        // queue.
        scheduleTask(task);
    }

    public void addObserver(TransferObserver listener) {
        observers.add(listener);
    }

    @Override
    public void onEvent(CmisEvent event) {
        boolean changed = false;
        Task job = null;
        // Download and upload events resolve a task that is updated after the switch; directory
        // and delete events are handled entirely inside it.
        switch (event.getLoadingSource()) {
            case loadFile: {
                job = findTaskForEvent(event);
                break;
            }
            case upload: {
                job = findUploadForEvent(event);
                break;
            }
            case deepCacheDirectory:
                CacheLoader source = (CacheLoader) ((ObjectEvent) event).getSource2();
                SyncRequest task = findDirectoryTaskByRequest(source);
                if (task != null) {
                    if (event.getCause() != null) {
                        task.getException();
                        task.reportError(event.getCause());
                    }
                    // A failed directory load is rescheduled and marked unconsumed unless its
                    // loader was cancelled or is aborting.
                    if (event.isFailed()) {
                        if (!source.isCancelled() && !source.isAborting()) {
                            event.setConsumed(false);
                            scheduleDirectory(task);
                        }
                    } else if (event.isSuccessfulFlag()) {
                        // An auto-retrying request refreshes its stats before being rescheduled; a
                        // successful request that is neither auto-retrying nor paused is not
                        // rescheduled.
                        if (task.isAutoRetry()) {
                            task.refreshStats();
                            scheduleDirectory(task);
                        } else if (task.isPaused()) {
                            scheduleDirectory(task);
                        }
                    } else {
                        scheduleDirectory(task);
                    }
                }
                break;
            case delete: {
                // A deleted object aborts whichever task's filter equals it, whether upload or
                // download.
                Task entryTask = findTaskByEntry(event.getObject());
                if (entryTask != null) {
                    entryTask.abort();
                }
                break;
            }

        }
        if (job != null) {
            // State and downloaded bytes are captured before updateProgress so the change test can
            // compare old against new.
            final int oldState = job.getState();
            final long oldDownloaded = job.getDownloaded();
            boolean cached = false;
            if (event instanceof ProgressEvent) {
                ProgressEvent ev = (ProgressEvent) event;
                job.updateProgress(ev.getProgressPercent(), ev.getBytesRead(), ev.getBytesTotal());
                job.setAttempts(ev.getBytesPerSecond());
                cached = ev.isCached();
                // For example, old state 40, event percent 40 and bytes total unchanged give false
                // here, leaving the post-update check below to decide.
                changed = (oldState != (ev.getProgressPercent())) || (100 == ev.getProgressPercent()) || (oldDownloaded != ev.getBytesTotal());
            } else {
                // Events that are not ProgressEvent are cast to ObjectEvent and update only the
                // percentage, with both byte counts set to zero.
                job.updateProgress(((ObjectEvent) event).getProgressPercent(), 0, 0);
            }
            if (! changed) {
                changed = (job.getState() != oldState) || (job.getState() == 100) || (job.getDownloaded() != oldDownloaded);
            }
            job.setError(event.getCause());

            // A successful cached event marks the task retryable, which makes scheduleTask abort
            // it once it is complete or stopped.
            if (event.isSuccessfulFlag() && cached) {
                job.setRetryable(true);
                changed = true;
            } else if (event.isFailed() || event.isSuccessfulFlag()) {
                changed = true;
            }
            if (changed) {
                scheduleTask(job);
            }
        }
    }

    public boolean isTaskQueueEmpty() {
        return tasks.isEmpty();
    }

    public int countQueued(boolean excludeUnscheduled) {
        int ret = 0;
        for (Task task : tasks) {
            // Mirror of countIdle for remote (download) tasks.
            if (!task.isCancelled() && !task.isLocal() && (!excludeUnscheduled || (!task.isComplete()) && !task.isStopped())) {
                ++ret;
            }
        }
        return ret;
    }

    public SyncRequest findDirectoryTaskByKey(CmisEntry key) {
        for (SyncRequest job : directoryTasks) {
            if (job.getInfo().equals(key)) {
                return job;
            }
        }
        return null;
    }

    /**
     * Queues the folder's deep-cache request again, when one is listed for it; a ready one is
     * left as it is (CacheLoader.requeue).
     */
    public void refreshDirectory(CmisEntry folder, long txId) {
        SyncRequest request = findDirectoryTaskByKey(folder);
        if (request != null && request.getJob() != null) {
            try {
                request.getJob().requeue(txId);
            } catch (Exception e) {
                LOG.warn(e, e);
            }
        }
    }

    public Task findTaskById(int id) {
        for (Task task : tasks) {
            if (task.getId() == id) {
                return task;
            }
        }
        return null;
    }

    public Task findTaskForEvent(CmisEvent event) {
        if (event instanceof ObjectEvent) {
            return findTaskForJob(((ObjectEvent) event).getSource2());
        }
        return findTaskByEntry(event.getObject());
    }

    public Task findTaskForJob(CacheJob job) {
        for (Task task : tasks) {
            if (task.getSource().equals(job)) {
                return task;
            }
        }
        return null;
    }

    /**
     * A paused or interrupted request that is neither cancelled nor retrying is either cancelled
     * at once (interrupted, no executor, or limit -1, with no observer call) or given a delayed
     * CancelJob before observers hear of it; a retrying request with no error updated within
     * freshnessMillis is skipped, for example one updated 500 ms ago with a 1000 ms window.
     */
    protected void scheduleDirectory(SyncRequest request) {
        long hash = 0;
        if (!request.isCancelled() && !request.isRetrying()
                && (request.isPaused() || request.isInterrupted())) {
            if (request.isInterrupted() || executor == null || maxConcurrent == -1) {
                request.cancel();
                return;
            }
            if (maxConcurrent != Integer.MAX_VALUE) {
                if (request.getJob() != null) {
                    Telemetry time = Telemetry.getInstance();
                    // The telemetry handle is obtained only when the request has a job; otherwise
                    // 0 is used and is still passed to scheduleDelayed and end.
                    hash = time.logBytes(0L, request.getJob().getHash());
                }
                try {
                    executor.scheduleDelayed(new CancelJob(this, request.getId()), maxConcurrent, hash);
                } catch (Exception e) {
                    LOG.warn(e, e);
                    // If the delayed cancel cannot be scheduled the request is cancelled
                    // immediately and observers are not notified.
                    request.cancel();
                    return;
                } finally {
                    // end runs whether scheduling succeeded or threw, closing the handle opened
                    // above.
                    Telemetry.getInstance().end(hash);
                }
            }
        } else if (request.isRetrying() && !request.isInterrupted() && !request.isCancelled() && request.getException() == null
                && request.getLastUpdate() > System.currentTimeMillis() - freshnessMillis) {
            // updated recently enough, skip notifying observers
            return;
        }
        // This timestamp is what the freshness test compares against on the next call.
        request.setLastUpdate(System.currentTimeMillis());
        for (TransferObserver observer : observers) {
            try {
                if (null != observer) {
                    observer.onDirectoryChanged(this, request);
                }
            } catch (Throwable e) {
                LOG.error(e, e);
            }
        }
    }

    public void addPendingTask(final PageLoader task) {
        pendingTasks.add(task);
    }

    /**
     * A complete or stopped, non-cancelled task is aborted at once when retryable, stopped,
     * without executor or with limit -1; otherwise an error-free complete task gets a delayed
     * CancelJob. A running task with progress above zero and no error that started within
     * freshnessMillis is not reported again.
     */
    protected void scheduleTask(final Task task) {
        long hash = 0;
        if ((task.isComplete() || task.isStopped()) && !task.isCancelled()) {
            if (task.isRetryable() || task.isStopped()
                    || executor == null || maxConcurrent == -1) {
                task.abort();
                return;
            }

            // Complete tasks that carry an error get no delayed CancelJob and are only reported to
            // observers.
            if (maxConcurrent != Integer.MAX_VALUE && task.isComplete() && task.getError() == null) {
                if (task.getSource() != null) {
                    Telemetry time = Telemetry.getInstance();
                    hash = time.logBytes(0L, task.getSource().getHash());
                }
                try {
                    executor.scheduleDelayed(new CancelJob(this, task.getId()), maxConcurrent, hash);
                } catch (Exception e) {
                    LOG.warn(e, e);
                    task.abort();
                    return;
                } finally {
                    Telemetry.getInstance().end(hash);
                }
            }
        } else if (task.getState() > 0 && !task.isComplete() && !task.isStopped()
                   && !task.isCancelled() && task.getError() == null
                   && task.getStartTime() > System.currentTimeMillis() - freshnessMillis) {
            // updated recently enough, skip notifying observers
            return;
        }

        // Resetting the start time here is what makes the freshness throttle above measure time
        // since the last notification.
        task.setStartTime(System.currentTimeMillis());

        for (TransferObserver observer : observers) {
            try {
                if (null != observer) {
                    observer.onTaskChanged(this, task);
                }
            } catch (Throwable e) {
                LOG.error(e, e);
            }
        }
    }

    public void removeObserver(TransferObserver listener) {
        observers.remove(listener);
    }

    public boolean isDirectoryQueueEmpty() {
        return directoryTasks.isEmpty();
    }

    /**
     * Without exclusion the raw queue size is returned, cancelled requests included.
     */
    public int countDirectory(boolean excludeUnscheduled) {
        if (!excludeUnscheduled) {
            return directoryTasks.size();
        }
        int ret = 0;
        for (SyncRequest task : directoryTasks) {
            if (!task.isCancelled() && !task.isPaused() && !task.isInterrupted()) {
                ++ret;
            }
        }
        return ret;
    }

    public SyncRequest findDirectoryTaskById(int id) {
        for (SyncRequest request : directoryTasks) {
            if (request.getId() == id) {
                return request;
            }
        }
        return null;
    }

    /**
     * Compares by the request's job, so a request whose getJob() is null would throw here.
     */
    protected SyncRequest findDirectoryTaskByRequest(CacheJob request) {
        for (SyncRequest job : directoryTasks) {
            if (job.getJob().equals(request)) {
                return job;
            }
        }
        return null;
    }

    public void dropPendingTask(PageLoader task) {
        pendingTasks.remove(task);
    }

    /**
     * True if any task is still running, any directory request is retrying and not interrupted,
     * paused or cancelled, or any pending loader has not finished loading.
     */
    public boolean hasPendingWork() {
        for (Task job : tasks) {
            if (!job.isStopped() && !job.isComplete() && !job.isCancelled()) {
                return true;
            }
        }
        for (SyncRequest job : directoryTasks) {
            if (!(job.isInterrupted() || job.isPaused() || job.isCancelled())
                    && job.isRetrying()) {
                return true;
            }
        }
        for (PageLoader job : pendingTasks) {
            if (!job.isLoaded()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tasks.size();
    }

    public PageLoader findPendingTaskById(int id) {
        for (PageLoader pending : pendingTasks) {
            if (pending.getId() == id) {
                return pending;
            }
        }
        return null;
    }

    /**
     * Returns the oldest non-cancelled remote task in insertion order, which may already be
     * complete or stopped.
     */
    public Task findNextQueued() {
        for (Task task : tasks) {
            if (!task.isLocal() && !task.isCancelled()) {
                return task;
            }
        }
        return null;
    }

    public void removePendingTaskById(int id) {
        for (PageLoader pending : pendingTasks) {
            if (pending.getId() == id) {
                dropPendingTask(pending);
                break;
            }
        }
    }

    /**
     * Same as findNextQueued but for local (upload) tasks.
     */
    public Task findNextRunnable() {
        for (Task task : tasks) {
            if (task.isLocal() && !task.isCancelled()) {
                return task;
            }
        }
        return null;
    }

    public SyncRequest findFirstDirectory() {
        for (SyncRequest task : directoryTasks) {
            if (!task.isCancelled()) {
                return task;
            }
        }
        return null;
    }

    public Iterator<SyncRequest> directoryIterator() {
        return directoryTasks.iterator();
    }

    /**
     * Every entry is cancelled but none is removed here; incomplete tasks get requestStop and
     * unloaded loaders get stop before their cancel, while non-paused directory requests get start
     * before cancel.
     */
    public void cancelAll() {
        for (Task job : tasks) {
            if (! job.isComplete()) {
                job.requestStop();
            }
            job.abort();
        }
        for (SyncRequest job : directoryTasks) {
            if (!job.isPaused()) {
                job.start();
            }
            job.cancel();
        }
        for (PageLoader job : pendingTasks) {
            if (!job.isLoaded()) {
                job.stop();
            }
            job.cancel();
        }
    }

    /**
     * The ConcurrentLinkedQueue iterator is weakly consistent: it never throws
     * ConcurrentModificationException but may miss tasks added or removed during iteration.
     */
    @Override
    public Iterator<Task> iterator() {
        return tasks.iterator();
    }
}
