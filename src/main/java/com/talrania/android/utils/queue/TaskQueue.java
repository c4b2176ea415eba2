/*
 * Holds pending cache jobs for CMIS entries under one ReentrantLock. Jobs whose entry has an id
 * are grouped by that id's hashCode, and jobs without an id go in a flat list. enqueue admits jobs
 * and refuses duplicates. runAll hands each inactive job to dispatch, and removeFailed decides
 * from the error whether a failed job leaves the queue. The lookups walk the same two collections,
 * and every method that touches them takes the lock first.
 */
package com.talrania.android.utils.queue;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.CacheLoader;
import com.talrania.android.utils.cache.job.TransferTask;
import com.talrania.android.utils.cache.job.UploadJob2;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.HttpException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class TaskQueue {

    private static final Log2 LOG = Log2.getLogger(TaskQueue.class);

    /**
     * Buckets keyed by getId2().hashCode(), so entries whose ids share a hash code share one list;
     * removeFailed2 deletes a bucket once it is emptied.
     */
    private final SparseMap<List<CacheJob>> tasksByHash = new SparseMap<>(50);

    /**
     * Jobs whose entry has no id; lookups here match entries with equals instead of by hash.
     */
    private final List<CacheJob> unkeyedTasks = new ArrayList<>(20);
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * While null, createUploadFile returns null instead of a path.
     */
    private File cacheDir = null;

    public TaskQueue(File cacheDir) {
        setCacheDir(cacheDir);
    }

    /**
     * Calls reset2 on the job, then routes it by type: a CacheLoader is requeued on the calling
     * thread, an UploadJob2 or TransferTask goes to findCachedResponse, and any other job goes to
     * runJob.
     */
    private static void dispatch(CacheJob task, CmisStorage documentStorage) throws RepositoryException, InterruptedException {
        task.reset2();

        if (task instanceof CacheLoader) {
            // Traced tasks are requeued on the calling thread, wrapped in a trace
            Telemetry.getInstance();
            // The trace is keyed by the job's hash, and the finally block ends it even when
            // requeue throws.
            long traceId = Telemetry.logBytes(0L, task.getHash());
            try {
                ((CacheLoader) task).requeue(traceId);
            } finally {
                Telemetry.getInstance();
                Telemetry.end(traceId);
            }
        }
        else if (task instanceof UploadJob2 || task instanceof TransferTask) {
            documentStorage.findCachedResponse(task);
        }
        else {
            documentStorage.runJob(task);
        }
    }

    /**
     * With an id, only the bucket for that id's hash is searched and only the operation is
     * compared; without one, the entry must also be equal. Returns the first match, or null.
     */
    public TransferTask findTask(CmisEntry entry, CacheJob.Operation operation) {
        lock.lock();
        try {
            if (entry.getId2() != null) {
                List<CacheJob> tasks = tasksByHash.valueAt(entry.getId2().hashCode());
                if (tasks != null) {
                    for (CacheJob task : tasks) {
                        if (task.getOperation() == operation) {
                            // The cast assumes every queued task that matches is an TransferTask. Any
                            // other type throws ClassCastException here.
                            return (TransferTask) task;
                        }
                    }
                }
            }
            else {
                for (CacheJob task : unkeyedTasks) {
                    if (task.getOperation() == operation && task.getEntry().equals(entry)) {
                        return (TransferTask) task;
                    }
                }
            }

            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds only the path, without touching the disk. For id "a1" at time 1000 with relativePath
     * true, the name is "a11000true".hashCode() plus ".upload". A null id contributes the text
     * "null".
     */
    public File createUploadFile(CmisEntry entry, boolean relativePath) {
        return (cacheDir != null) ? new File(cacheDir, (entry.getId2() + String.valueOf(System.currentTimeMillis()) + relativePath).hashCode() + ".upload") : null;
    }

    public void clear() {
        lock.lock();
        try {
            tasksByHash.clear();
            unkeyedTasks.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A destroyed storage empties the queue first, so the emptiness check below then returns at
     * once. Each dispatch runs while the lock is held.
     */
    public void runAll(CmisStorage documentStorage) {
        if (documentStorage.isDestroyed()) {
            clear();
        }

        lock.lock();
        try {
            if (tasksByHash.isEmpty() && unkeyedTasks.isEmpty()) {
                return;
            }

            for (List<CacheJob> tasks : tasksByHash.values()) {
                for (CacheJob task : tasks) {
                    if (!task.isActive()) {
                        try {
                            dispatch(task, documentStorage);
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the thread's interrupt status,
                            // so it is set again here; the loop still goes on to the remaining
                            // jobs.
                            Thread.currentThread().interrupt();
                            reportDispatchError(e);
                        } catch (Exception e) {
                            // One job's failure is logged and does not stop the jobs after it.
                            reportDispatchError(e);
                        }
                    }
                }
            }

            for (CacheJob task : unkeyedTasks) {
                if (!task.isActive()) {
                    try {
                        dispatch(task, documentStorage);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        reportDispatchError(e);
                    } catch (Exception e) {
                        reportDispatchError(e);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private static void reportDispatchError(Exception e) {
        LOG.warn("Task dispatch failed", e);
    }

    /**
     * Sets the cache directory where upload files will be saved
     *
     * @param cacheDir The cache directory
     */
    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Only delete, rename, setProperty and upload jobs are accepted; any other operation returns
     * false. Duplicates are detected with contains, that is, equals.
     */
    public boolean enqueue(CacheJob task) {
        lock.lock();
        try {
            switch (task.getOperation()) {
                case delete:
                case rename:
                case setProperty:
                case upload:
                    if (task.getEntry().getId2() != null) {
                        int hash = task.getEntry().getId2().hashCode();

                        List<CacheJob> tasks = tasksByHash.valueAt(hash);

                        if (tasks != null) {
                            if (!tasks.contains(task)) {
                                tasks.add(task);
                                return true;
                            }
                            return false;
                        }

                        // The first job for a hash creates its bucket.
                        tasks = new ArrayList<>(10);
                        tasks.add(task);

                        tasksByHash.putValue(hash, tasks);

                        return true;
                    }

                    if (!unkeyedTasks.contains(task)) {
                        unkeyedTasks.add(task);
                        return true;
                    }

                    // A duplicate unkeyed job falls through to the false return.
                    break;
            }

            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false, leaving the job queued, when the error is one of the retryable HTTP failures.
     * With a null error, a cancelled job, or an error that carries no HttpException, remove stays
     * true.
     */
    public boolean removeFailed(CacheJob task, Throwable error) {
        lock.lock();
        try {
            boolean remove = true;

            if (error != null && !task.isCancelled()) {
                // Network, unavailable, timeout and 2001 failures keep the task queued
                HttpException ex = HttpException.findHttpException(error);
                if (ex != null) {
                    remove = !(ex.isNetworkError() || ex.isServiceUnavailable() || ex.isRequestTimeout() || ex.getStatusCode() == 2001);
                }
            }

            if (!remove) {
                return false;
            }

            // True only when the job was not in the unkeyed list, its entry has an id, and
            // removeFailed2 took it out of a bucket. A job removed from the unkeyed list therefore
            // yields false.
            return !unkeyedTasks.remove(task) && task.getEntry().getId2() != null && removeFailed2(task);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called only from removeFailed while the lock is held. It removes the job from its hash
     * bucket and drops the bucket when it empties, so no empty lists remain in the map.
     */
    private boolean removeFailed2(CacheJob task) {
        int hash = task.getEntry().getId2().hashCode();
        List<CacheJob> tasks = tasksByHash.valueAt(hash);

        if (tasks != null && tasks.remove(task)) {
            if (tasks.isEmpty()) {
                tasksByHash.delete(hash);
            }

            return true;
        }

        return false;
    }

    /**
     * Searches keyed buckets before the unkeyed list and returns the first UploadJob2 that reports
     * owning the file, or null.
     */
    public UploadJob2 findByFile(File file) {
        lock.lock();
        try {
            for (List<CacheJob> tasks : tasksByHash.values()) {
                for (CacheJob task : tasks) {
                    if (task instanceof UploadJob2 && ((UploadJob2) task).isUploadFile(file)) {
                        return (UploadJob2) task;
                    }
                }
            }

            for (CacheJob task : unkeyedTasks) {
                if (task instanceof UploadJob2 && ((UploadJob2) task).isUploadFile(file)) {
                    return (UploadJob2) task;
                }
            }

            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same matching rules as findTask but collects every match. The result is a new list built
     * under the lock, and it is null rather than empty when nothing matches.
     */
    public List<TransferTask> findAll(CmisEntry entry, CacheJob.Operation operation) {
        List<TransferTask> copyTasks;

        lock.lock();
        try {
            copyTasks = new ArrayList<>(10);

            if (entry.getId2() != null) {
                List<CacheJob> tasks = tasksByHash.valueAt(entry.getId2().hashCode());

                if (tasks != null) {
                    for (CacheJob task : tasks) {
                        if (task.getOperation() == operation) {
                            // A matching job of another type would throw ClassCastException here,
                            // as in findTask.
                            copyTasks.add((TransferTask) task);
                        }
                    }
                }
            }
            else {
                for (CacheJob task : unkeyedTasks) {
                    if (task.getOperation() == operation && task.getEntry().equals(entry)) {
                        copyTasks.add((TransferTask) task);
                    }
                }
            }

            if (copyTasks.isEmpty()) {
                copyTasks = null;
            }
        } finally {
            lock.unlock();
        }

        return copyTasks;
    }

    /**
     * Determines if there are any tasks are pending execution. A task is determined as pending if its cancel flag has not been enabled.
     *
     * @return {@code true} if there is a pending task in the queue.
     */
    public boolean hasPending() {
        // Checks the unkeyed list before the buckets; only the cancel flag is consulted, so active
        // jobs also count as pending.
        lock.lock();
        try {
            for (CacheJob task : unkeyedTasks) {
                if (!task.isCancelled()) {
                    return true;
                }
            }

            for (List<CacheJob> tasks : tasksByHash.values()) {
                for (CacheJob task : tasks) {
                    if (!task.isCancelled()) {
                        return true;
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }

        return false;
    }
}
