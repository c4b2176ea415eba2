/*
 * Builds a CmisEvent from a cache job, taking its operation, manager, entry and label, and keeps
 * the job so that silence, cancellation and loading source are read from it live. Percent progress
 * lives in its own field, which the completion and failure constructors set to 100.
 */
package com.talrania.android.utils.cmis.event;

import com.talrania.android.utils.cache.job.CacheJob;

public class ObjectEvent extends CmisEvent
{
    protected final CacheJob job;
    protected int progress = 0;

    public ObjectEvent(CacheJob job)
    {
        this(job, 100, true, false, null);
    }

    /**
     * Counts as successful only at exactly 100, so ObjectEvent(job, 99) carries neither flag.
     */
    public ObjectEvent(CacheJob job, int progress)
    {
        this(job, progress, progress == 100, false, null);
    }

    /**
     * Both flags are set, so LoadFuture records cause as the failure.
     */
    public ObjectEvent(CacheJob job, Throwable cause)
    {
        this(job, 100, true, true, cause);
    }

    protected ObjectEvent(CacheJob job, int progress, boolean successful, boolean failed, Throwable cause)
    {
        super(job.getOperation(), job.getManager(), job.getEntry(), job.getLabel(), successful, failed, cause);
        this.job = job;
        this.progress = progress;
    }

    @Override
    public boolean isSilent()
    {
        return job.isSilent();
    }

    @Override
    public boolean isCancelled()
    {
        return job.isCancelled();
    }

    @Override
    public CacheJob.Operation getLoadingSource()
    {
        return job.getOperation();
    }

    public CacheJob getSource2()
    {
        return job;
    }

    public CmisEventListener getSourceItem()
    {
        return getSource2().getListener();
    }

    public int getProgressPercent()
    {
        return progress;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + job.getOperation() + " " + job.getEntry().getName() + " " + progress + "%";
    }
}
