/*
 * Turns asynchronous job events into a blocking result for one operation kind. onEvent and
 * tryCompleteFrom both funnel into complete, which stores the result and failure under the
 * object's lock, runs one callback and wakes waiters through the WaitSignal. awaitFinished loops
 * on that signal and rethrows any stored failure. When the job is cancelled or has a completion
 * time, it pulls the result straight from the job. getResult yields the entry only after a
 * non-null result has been stored.
 */
package com.talrania.android.utils.cmis.event;

import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.logging.Log2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LoadFuture implements CmisEventListener
{
    protected static final Log2 LOG = Log2.getLogger(LoadFuture.class);
    private final WaitSignal waitSignal = new WaitSignal();
    private CmisEntry result;
    private Throwable failure;
    private final Uri uri;
    private final CancellationSignal cancellationSignal;
    private boolean finished = false;
    protected final CacheJob.Operation operation;
    private Runnable startedCallback = null;
    private Runnable finishedCallback = null;

    public LoadFuture(CacheJob.Operation operation, Uri uri, CancellationSignal cancellationSignal)
    {
        this.operation = operation;
        this.uri = uri;
        this.cancellationSignal = cancellationSignal;
    }

    private static BaseApplication onDiscard()
    {
        return BaseApplication.getInstance();
    }

    /**
     * finished becomes true only for a non-null result, so a failure with no entry leaves the
     * future unfinished and awaitFinished rethrows it instead. The finished callback runs only
     * when a failure is present; every other completion runs the started callback. The URI change
     * is announced only when onDiscard is true, as it is for events but not for job polling.
     * Waiters are woken after the lock is released.
     */
    protected void complete(CmisEntry result, Throwable failure, boolean onDiscard)
    {
        synchronized (this)
        {
            this.failure = failure;
            if (failure != null && finishedCallback != null)
                finishedCallback.run();
            else if (startedCallback != null)
                startedCallback.run();
            this.result = result;
            finished = hasResult();
        }
        if (onDiscard)
            onDiscard().notifyUriChanged(uri);
        waitSignal.signal();
    }

    @Override
    public void onEvent(CmisEvent event)
    {
        // Only events whose loading source is the same object as this operation are handled; a
        // null operation ignores all events.
        if (operation != null && operation == event.getLoadingSource())
        {
            // Any event flagged failed or successful completes the future. A progress-only event
            // such as ObjectEvent(job, 40) has neither flag and is only marked consumed.
            if (event.isFailed() || event.isSuccessfulFlag())
            {
                Throwable failure = event.isFailed() ? event.getCause() : null;
                CmisEntry entry = event.getObject();
                complete(entry, failure, true);
            }
            else
                event.setConsumed(true);
        }
    }

    public void setStartedCallback(Runnable startedCallback)
    {
        this.startedCallback = startedCallback;
    }

    protected boolean isFinished()
    {
        return finished;
    }

    public boolean awaitFinished( BaseJob task ) throws Throwable
    {
        return awaitFinished(10, task);
    }

    public void setFinishedCallback(Runnable finishedCallback)
    {
        this.finishedCallback = finishedCallback;
    }

    protected boolean hasResult()
    {
        return result != null;
    }

    /**
     * When the job's listener is another LoadFuture, its failure and result are copied; that
     * result is null unless the other future has finished. Otherwise the job's own entry is taken.
     * Tasks that are not CacheJobs are never completed from.
     */
    public boolean tryCompleteFrom(BaseJob task)
    {
        boolean isDone;
        if (task instanceof CacheJob)
        {
            CacheJob loadTask = (CacheJob) task;
            synchronized (this) {
                CmisEventListener listener = loadTask.getListener();
                Throwable failure = null;
                CmisEntry result = null;
                if (listener instanceof LoadFuture) {
                    failure = ((LoadFuture) listener).getFailure();
                    result = ((LoadFuture) listener).getResult();
                } else
                    result = loadTask.getEntry();

                complete(result, failure, false);
                isDone = isFinished();
            }
        }
        else
            isDone = false;
        return isDone;
    }

    /**
     * Used by awaitFinished to keep waiting on a cancelled job that still lists this future as an
     * extra listener.
     */
    protected boolean isWaitingOn(BaseJob task)
    {
        if (task instanceof CacheJob)
        {
            CacheJob loadTask = (CacheJob) task;
            if (loadTask.hasExtraListener(this))
                return true;
        }
        return false;
    }

    /**
     * sleepTimeInSec serves both as the wait per round and as the overall deadline. With 10, each
     * await lasts up to 10000 ms, and the deadline is 10000 ms after the start.
     */
    private boolean awaitFinished(int sleepTimeInSec, BaseJob task) throws Throwable
    {
        long startTime = SystemClock.elapsedRealtime();
        long time = startTime + TimeUnit.SECONDS.toMillis(sleepTimeInSec);
        boolean isFinished;
        synchronized (this) {
            isFinished = isFinished();
        }
        // The loop runs only while uri is null; with a non-null uri, the current finished state is
        // returned without waiting.
        while (!isFinished && uri == null)
        {
            // With a task, the loop keeps waiting past the deadline; only a null task times out on
            // this branch.
            if( task != null || SystemClock.elapsedRealtime() < time )
            {
                waitSignal.await(TimeUnit.SECONDS.toMillis(sleepTimeInSec));
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                synchronized( this )
                {
                    Throwable failure = getFailure();
                    if (failure != null) {
                        throw failure;
                    } else {
                        boolean isCancelled = task != null && task.isCancelled();
                        // A CacheJob counts as done once its completion time is zero or more.
                        boolean isDone = task != null && task instanceof CacheJob && ((CacheJob) task).getCompletionTime() >= 0;
                        isFinished = isFinished();
                        if( ! isFinished && (isCancelled || isDone) )
                        {
                            isFinished = tryCompleteFrom(task);
                            if( !isFinished && isCancelled ) {
                                // A cancelled job that no longer lists this future ends the wait.
                                // If it still does, a cancellation signal decides on API 16 and
                                // above; otherwise the deadline is enforced.
                                isFinished = isWaitingOn(task) == false;
                                if (!isFinished) {

                                    if (cancellationSignal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        isFinished = cancellationSignal.isCanceled();
                                    } else {

                                        if ( SystemClock.elapsedRealtime() >= time) {
                                            throw new TimeoutException("Failed to wait until finished within " + sleepTimeInSec + " seconds.");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
                throw new TimeoutException("Failed to wait until finished within " + sleepTimeInSec + " seconds.");
        }
        return isFinished;
    }

    public Throwable getFailure()
    {
        return failure;
    }

    public CmisEntry getResult()
    {
        CmisEntry result = null;
        synchronized( this ) {
            if (isFinished())
                result = this.result;
        }
        return result;
    }
}
