/*
 * Fetches data for an entry from the URLs a UrlTemplate yields and stores the cache result for
 * getResult. The flow matches the image task: base step, cancel check, optional hold on the
 * entry's lock count, fetch, then fire on success or an error event that may ask for a retry.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.CmisConnection.CacheEntryResult;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;

public class UrlDataLoadTask extends UrlCacheJob {

    private CacheEntryResult result = null;
    private final UrlTemplate source;
    /**
     * Taken from the refresh argument and passed to fetchFromUrls on each run.
     */
    private final boolean reuse;

    /**
     * Presets the result with refresh false; a later successful run overwrites it.
     */
    public UrlDataLoadTask(CmisStorage manager, CmisEntry e, UrlTemplate source, String bindTag,
               CacheEntryResult result, long delay, CmisEventListener listener) {
        this(manager, e, source, bindTag, false, delay, listener);
        this.result = result;
    }

    public UrlDataLoadTask(CmisStorage manager, CmisEntry e, UrlTemplate source, String bindTag,
            boolean refresh, long delay, CmisEventListener listener) {
        super(keyFor(e, source), manager, e, bindTag, delay, listener);
        this.source = source;
        this.reuse = refresh;
    }

    /**
     * Same naming scheme as the image task's key but built from this class, so image and data
     * tasks for one entry never share a name.
     */
    static String keyFor(CmisEntry e, UrlTemplate source) {
        String template = String.valueOf(source.getKind());
        return buildName(UrlDataLoadTask.class, e) + "_" + template;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        long id = Telemetry.getInstance().logBytes(0L, hash);
        boolean locked = false;
        try {
            if (isCancelled()) {
                throw new RepositoryException.ActionCanceledException(this);
            }
            // For optional sources the entry's lock count is held during the fetch. It is released
            // once, on success, in the catch or in finally, whichever comes first.
            if (source.isOptional()) {
                getEntry().setLockCount(true);
                locked = true;
                fireStatus(0, id);
            }
            // The returned result is stored as is, including null, and reported through fire.
            result = manager.getConfig().fetchFromUrls(source.iterator(manager, getEntry()), manager, getEntry(), reuse, id, null);
            if (locked) {
                getEntry().setLockCount(false);
                locked = false;
            }
            fire(id);
            return true;
        } catch (Exception e) {
            if (locked) {
                getEntry().setLockCount(false);
                locked = false;
            }
            ObjectEvent event;
            if (e instanceof RepositoryException) {
                event = fireError((RepositoryException) e, id);
            } else {
                event = fireError(new RepositoryException(this, e), id);
            }
            // Retries only when a listener consumed the error and the task is not cancelled; the
            // wait is the event's progress, or 5000 ms when that is negative.
            if (event.isConsumed() && (! isCancelled())) {
                setDelay((event.getProgress() >= 0) ? event.getProgress() : 5L * 1000L);
                return false;
            }
            // Unconsumed errors and cancels end the task.
            return true;
        } finally {
            Telemetry.getInstance().end(id);
            if (locked) {
                getEntry().setLockCount(false);
            }
        }
    }

    public CacheEntryResult getResult() {
        return result;
    }

    @Override
    public Operation getOperation() {
        return Operation.loadUrlData;
    }

}
