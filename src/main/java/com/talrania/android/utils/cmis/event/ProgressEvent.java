/*
 * Extends ObjectEvent with byte counts, transfer rate, a cached flag and a completion flag for
 * transfer progress. The public constructors fix different combinations of the successful and
 * failed flags, which listeners such as LoadFuture use to tell a final event from a progress tick.
 */
package com.talrania.android.utils.cmis.event;

import com.talrania.android.utils.cache.job.CacheJob;

public class ProgressEvent extends ObjectEvent
{
    protected final long bytesRead;
    protected final long bytesTotal;
    protected final int bytesPerSecond;
    protected final boolean complete;
    protected final boolean cached;

    /**
     * Successful only at exactly 100 percent; finished is stored separately and does not affect
     * the flags.
     */
    public ProgressEvent(CacheJob job, int progressPercent, boolean cached, boolean finished)
    {
        this(job, progressPercent, 0, 0, 0, cached, finished, progressPercent == 100, false, null);
    }

    public ProgressEvent(CacheJob job, int progressPercent, int bytesPerSecond, long bytesRead, long bytesTotal)
    {
        this(job, progressPercent, bytesPerSecond, bytesRead, bytesTotal, false, false, false, false, null);
    }

    /**
     * Sets failed without successful, so toString prints the progress line rather than the failure
     * text.
     */
    public ProgressEvent(CacheJob job, int progressPercent, int bytesPerSecond, long bytesRead, long bytesTotal, Throwable cause)
    {
        this(job, progressPercent, bytesPerSecond, bytesRead, bytesTotal, false, false, false, true, cause);
    }

    public ProgressEvent(CacheJob job, Throwable cause)
    {
        this(job, 100, 0, 0, 0, false, false, true, true, cause);
    }

    /**
     * The last parameter is ignored; the event is at 100 percent, not finished, and carries no
     * failure.
     */
    public ProgressEvent(CacheJob job, boolean successFlag, boolean cached, boolean unused)
    {
        this(job, 100, 0, 0, 0, cached, false, successFlag, false, null);
    }

    protected ProgressEvent(CacheJob job, int progressPercent, int bytesPerSecond, long bytesRead, long bytesTotal, boolean cached, boolean finished, boolean successful, boolean failed, Throwable cause)
    {
        super(job, progressPercent, successful, failed, cause);
        this.bytesRead = bytesRead;
        this.bytesTotal = bytesTotal;
        this.bytesPerSecond = bytesPerSecond;
        this.cached = cached;
        this.complete = finished;
    }

    public int getBytesPerSecond()
    {
        return bytesPerSecond;
    }

    public long getBytesRead()
    {
        return bytesRead;
    }

    public long getBytesTotal()
    {
        return bytesTotal;
    }

    public boolean isCached()
    {
        return cached;
    }

    public boolean isComplete()
    {
        return complete;
    }

    /**
     * Successful events print success or failure text according to the failed flag; other events
     * print percent and rate, such as 40% (1024 bytes/s). A null entry prints as unnamed.
     */
    @Override
    public String toString()
    {
        String name = getObject() != null ? getObject().getName() : "unnamed";
        return isSuccessfulFlag() ? (isFailed() ? ProgressEvent.class.getSimpleName() + " " + getSession().getName() + " " + name + " failed - " + getCause() : ProgressEvent.class.getSimpleName() + " " + getSession().getName() + " " + name + " successful") : ProgressEvent.class.getSimpleName() + " " + getSession().getName() + " " + name + " " + progress + "% (" + bytesPerSecond + " bytes/s)";
    }
}
