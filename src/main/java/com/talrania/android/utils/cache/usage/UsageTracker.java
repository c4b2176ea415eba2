/*
 * Creates per-entry usages and manages them: holds a listener, reacts to job updates, expiry and
 * errors, reports retry policy and load state, and lists usages, optionally only those in use.
 */
package com.talrania.android.utils.cache.usage;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.job.Job;

import java.util.List;

public interface UsageTracker
{
    Usage createUsage(CmisEntry entry, long timestamp);
    Listener getListener();
    void expire(long timestamp);
    void setListener(Listener listener);
    void onUpdate(Job job, long timestamp);
    boolean handleError(Throwable t);
    boolean isRetryable(boolean forFiles);
    void setLastTouched(long timestamp);
    LoadState findState(CmisEntry entry, long timestamp);
    List<Usage> getUsages(boolean inUseOnly);
}
