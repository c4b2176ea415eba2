/*
 * Sends a logout request for each entry held by a CmisStorage. Each URL is rendered from the
 * storage's cached query template and fetched through the configured transport with caching turned
 * off. execute first waits for the storage to stop being dirty, keeps it marked dirty while the
 * requests run, and clears the flag on both success and failure. A failure becomes a
 * ProgressEvent, and a listener that consumes it turns the run into a delayed retry.
 */
package com.talrania.android.utils.cache.job;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.HttpException;

public class CmisLogoutJob extends UrlCacheJob {
    protected static final String tag = CmisLogoutJob.class.getSimpleName();

    public CmisLogoutJob(CmisStorage manager, long delay, CmisEventListener listener) {
        super(tag, manager, manager, null, delay, listener);
    }

    @Override
    public Operation getOperation() {
        return Operation.loadLogout;
    }

    @Override
    public boolean execute() throws RepositoryException {
        // The telemetry id is keyed by the job hash, passed to the transport and to the events,
        // and closed in the finally block.
        long uuid = Telemetry.getInstance().logBytes(0L, this.hash);
        try {
            if (this.manager.isDirty()) {
                // wait at most 100 x 100 ms for the storage to become idle
                boolean locked = this.manager.isDirty();
                int attempts = 0;
                // The wait is capped at 100 sleeps of 100 ms, about ten seconds; after that, or
                // after an interrupt, the logout goes ahead even if the storage is still dirty.
                while (locked && attempts++ < 100) {
                    try {
                        Thread.sleep(100);
                        locked = this.manager.isDirty();
                    } catch (IllegalMonitorStateException | InterruptedException ignored) {
                        break;
                    }
                }

            }

            // This check sits outside the inner try, so an empty storage throws straight out of
            // execute instead of being turned into a ProgressEvent.
            if (this.manager.getChildCount() == 0) {
                throw new RepositoryException(this, "No root collection found!");
            }
            try {
                // The storage stays dirty while the requests run, so anything polling isDirty,
                // like the loop above, holds off until this finishes.
                this.manager.setDirty(true);
                for (CmisEntry entry : this.manager) {
                    UrlTemplate template = this.manager.getCachedQuery(11);
                    String url = null;
                    if (template != null) {
                        try {
                            // Building a URL from the rendered string checks its form; a malformed
                            // result leaves url null, and the check below then skips this entry.
                            url = new URL(template.renderEntry(0, this.manager, entry).toString()).toString();
                        } catch (MalformedURLException x) {
                            // fail silently
                            url = null;
                        }
                    }
                    if (!StringUtils.isNullOrEmpty(url)) {
                        // set the headers
                        Map<String, String> headers = new HashMap<>(10);
                        // Add any request settings
                        if (this.manager.getConfig().getExtraHeaders() != null) {
                            headers.putAll(this.manager.getConfig().getExtraHeaders());
                        }
                        // never serve the logout from a cache
                        headers.put("Cache-Control", "no-store,no-cache");
                        // request the content
                        try {
                            // An HttpException for one entry is only logged and the loop moves on,
                            // so the job label ends up as the last URL tried.
                            this.manager.getConfig().getTransport().fetchUrlString(url, headers, uuid).isCached();
                        } catch (HttpException x) {
                            logger.error("CmisLogoutJob::execute:: failed to logout for entry:" + entry, x);
                        }

                        // set the label
                        this.setLabel(url);
                    }
                }
                this.manager.setDirty(false);
                // Notify progress
                fireEvent(new ProgressEvent(this, true, false, false), uuid);
            } catch (Exception x) {
                // print the exception
                if (!(x instanceof HttpException))
                    logger.error(x, x);
                // clear the dirty state
                this.manager.setDirty(false);
                // A non-repository exception is wrapped, so the listener always receives a
                // RepositoryException.
                ProgressEvent event = x instanceof RepositoryException
                    ? new ProgressEvent(this, ((RepositoryException) x))
                    : new ProgressEvent(this, new RepositoryException(this, x));

                // queue the event
                fireEvent(event, uuid);
                // For a consumed event the retry delay is the event progress when it is at least
                // 0, otherwise 10000 ms; for example, progress -1 gives a ten-second retry. An
                // unconsumed error falls through and returns true.
                if (event.isConsumed()) {
                    // set the delay for retry
                    setDelay((event.getProgress() >= 0 ? event.getProgress() : 10000L));
                    // return false
                    return false;
                }
            }

        } finally {
            Telemetry.getInstance().end(uuid);
        }
        // return true
        return true;
    }
}
