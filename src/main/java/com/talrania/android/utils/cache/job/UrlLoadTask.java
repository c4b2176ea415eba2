/*
 * Loads a single URL into the cache through the manager's configuration, with no entry attached,
 * and keeps the cache result for getResult. The job name is derived from the URL. Errors follow
 * the same consume-to-retry rule as the other URL tasks.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.CmisConnection.CacheEntryResult;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import java.net.URL;
import java.util.Date;

public class UrlLoadTask extends UrlCacheJob {

    private CacheEntryResult result = null;
    private final URL url;
    /**
     * Conditional date handed to fetchCachedResult together with the ifModified flag.
     */
    private final Date lastModified;
    private final boolean ifModified;

    /**
     * Presets the result with the flag false; a successful run replaces it.
     */
    public UrlLoadTask(CmisStorage manager, URL url, Date ifModSinceDate, String bindTag,
               CacheEntryResult result, long delay, CmisEventListener listener) {
        this(manager, url, ifModSinceDate, bindTag, false, delay, listener);
        this.result = result;
    }

    public UrlLoadTask(CmisStorage manager, URL url, Date ifModSinceDate, String bindTag,
            boolean refresh, long delay, CmisEventListener listener) {
        // No entry is passed to the base job; the URL alone is used to build the task's name.
        super(urlKey(url), manager, null, bindTag, delay, listener);
        this.url = url;
        this.lastModified = ifModSinceDate;
        this.ifModified = refresh;
    }

    /**
     * The name is built from the URL rather than from an entry.
     */
    static public String urlKey(URL url) {
        return buildName(UrlLoadTask.class, url);
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        long id = Telemetry.getInstance().logBytes(0L, hash);
        try {
            if (isCancelled()) {
                throw new RepositoryException.ActionCanceledException(this);
            }
            // The URL, the date and the flag go to the fetch unchanged.
            result = manager.getConfig().
                    fetchCachedResult(url, manager, lastModified, ifModified, id, null);
            fire(id);
            return true;
        } catch (Exception e) {
            ObjectEvent event;
            if (e instanceof RepositoryException) {
                event = fireError((RepositoryException) e, id);
            } else {
                event = fireError(new RepositoryException(this, e), id);
            }
            // A consumed error on a live task sets the wait from the event's progress and returns
            // false, e.g. progress -1 gives 5000 ms; otherwise the task ends with true.
            if (event.isConsumed() && (! isCancelled())) {
                setDelay((event.getProgress() >= 0) ? event.getProgress() : 5L * 1000L);
                return false;
            }
            return true;
        } finally {
            Telemetry.getInstance().end(id);
        }
    }

    public URL getUrl() {
        return url;
    }

    public CacheEntryResult getResult() {
        return result;
    }

    @Override
    public Operation getOperation() {
        return Operation.loadUrl;
    }

}
