/*
 * Adds the skip count and page size of a paged load to a ProgressEvent; each public constructor
 * fixes which completion flags the event carries.
 */
package com.talrania.android.utils.cmis.event;

import com.talrania.android.utils.cache.job.CacheJob;

public class PagedLoadEvent extends ProgressEvent
{
    protected final int skipCount;
    protected final int pageSize;

    /**
     * Marks the event both successful and failed at 100 percent, with cached and finished both
     * false.
     */
    public PagedLoadEvent(CacheJob task, int skipCount, int pageSize, Throwable failure)
    {
        super(task, 100, 0, 0, 0, false, false, true, true, failure);
        this.skipCount = skipCount;
        this.pageSize = pageSize;
    }

    /**
     * All flags are false, so this reports progress only, and LoadFuture just marks it consumed.
     */
    public PagedLoadEvent(CacheJob task, int skipCount, int pageSize, int progressPercent, int bytesPerSecond, long bytesRead, long bytesTotal)
    {
        this(task, progressPercent, bytesPerSecond, bytesRead, bytesTotal, skipCount, pageSize, false, false, false, false, null);
    }

    /**
     * Arguments arrive as finished then cached, but the protected constructor takes cached before
     * finished; keep that order when editing the mapping.
     */
    public PagedLoadEvent(CacheJob task, int skipCount, int pageSize, boolean finished, boolean cached, boolean successful)
    {
        this(task, 100, 0, 0, 0, skipCount, pageSize, cached, finished, successful, false, null);
    }

    protected PagedLoadEvent(CacheJob task, int progressPercent, int bytesPerSecond, long bytesRead, long bytesTotal, int skipCount, int pageSize, boolean cached, boolean finished, boolean successful, boolean failed, Throwable cause)
    {
        super(task, progressPercent, bytesPerSecond, bytesRead, bytesTotal, cached, finished, successful, failed, cause);
        this.skipCount = skipCount;
        this.pageSize = pageSize;
    }
}
