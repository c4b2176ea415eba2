/*
 * Loads a single CMIS entry from the repository while holding the entry's lock, parses it, and
 * reports the outcome to listeners as a ProgressEvent. If the job's entry is a plain CmisEntry and
 * parsing yields a different entry, the job switches to the parsed entry and moves the lock to it.
 * Folders also get their cache file rewritten. Failures and lock conflicts become error events;
 * when a listener consumes one, execute returns false with a delay.
 */
package com.talrania.android.utils.cache.job;

import java.io.FileNotFoundException;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.CmisEntryParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.download.HttpException;

public class EntryLoader extends UrlCacheJob {

	public EntryLoader(CmisStorage storage, CmisEntry entry, String label, long startTime, CmisEventListener listener) {
		super(buildCacheKey(entry), storage, entry, label, startTime, listener);
	}
	
	public static String buildCacheKey(CmisEntry entry) {
		return buildName(EntryLoader.class, entry);
	}
	
	@Override
	public boolean execute() throws RepositoryException, InterruptedException {
		super.execute();

        EventLogger functionsLog = ServiceRegistry.getInstance().getLoad();
        long startTime = Telemetry.getInstance().logBytes(0, hash);
        try {
            functionsLog.logWithArgs(startTime, 1001L,
                    (byte) 50, (byte) 1, getEntry().getId2());
            if (getEntry().tryLock()) {
                try {
		            CmisConnection.CachedStreamResult streamResult = null;
                    try {
                        // A cancelled job reports a 1001 HttpException for the entry's self URL
                        // and still returns true, ending the job.
                        if (isCancelled()) {
                            fireEvent(new ProgressEvent(this, new RepositoryException(this,
                                    new HttpException(1001, this.getEntry().getSelfUrl()))), startTime);
                        } else {
                            getEntry().setDirty(true);
                            streamResult = manager.getConfig().getEntryWithActions(manager, getEntry(), startTime,  this);
                            // A missing result or input stream is raised as FileNotFoundException,
                            // so it goes through the same error handling as a failed request.
                            if (streamResult == null || streamResult.getInputStream() == null) {
                                throw new FileNotFoundException("Entry file not found: " + getEntry());
                            } else {
                                CmisEntryParser parser = new CmisEntryParser(manager, getEntry(), startTime);
                                manager.getTaskRunner().createParser().parse(streamResult.getInputStream(), parser);
                                // The switch applies only when the job's entry class is exactly
                                // CmisEntry and the parser returned a different entry. The new
                                // entry is locked before the old one is released, and the outer
                                // finally unlocks whichever entry is current. If the new entry
                                // cannot be locked, the job keeps the old one.
                                if (getEntry().getClass().equals(CmisEntry.class)) {
                                    if (!getEntry().equals(parser.getEntry())) {
                                        CmisEntry next = parser.getEntry();
                                        if (next.tryLock()) {
                                            CmisEntry oldEntry = getEntry();
                                            try {
                                                setEntry(next);
                                            } finally {
                                                oldEntry.unlock();
                                            }
                                        }
                                    }
                                }
                                // A failed folder cache write is logged and does not fail the
                                // load.
                                if (getEntry() instanceof CmisFolder) {
                                    try {
                                        ((CmisFolder) getEntry()).writeCache(manager);
                                    } catch (Throwable t) {
                                        logger.warn(t, t);
                                    }
                                }
                                getEntry().setDirty(false);
                                // The event passes true, whether the stream was not served from
                                // cache, and the stream's read-only flag.
                                fireEvent(new ProgressEvent(this, true, !streamResult.isFromCache(), streamResult.isReadOnly()), startTime);
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        // The stream is closed here only on failure, and any close error is
                        // ignored.
                        if (streamResult != null && streamResult.getInputStream() != null) {
                            try {
                                streamResult.getInputStream().close();
                            } catch (Exception e2) {
                                // Ignore
                            }
                        }

                        // HTTP errors are not logged. Every failure clears the dirty flag and
                        // reaches listeners as a RepositoryException; a consuming listener's
                        // progress becomes the delay, or 5000 when negative.
                        if (!(e instanceof HttpException)) {
                            logger.warn(e, e);
                        }

                        getEntry().setDirty(false);
                        ProgressEvent pe = null;
                        if (e instanceof RepositoryException) {
                            pe = new ProgressEvent(this, e);
                        } else {
                            pe = new ProgressEvent(this, new RepositoryException(this, e));
                        }
                        fireEvent(pe, startTime);
                        if (pe.isConsumed()) {
                            setDelay(pe.getProgress() >= 0 ? pe.getProgress() : 5000);
                            return false;
                        } else {
                            return true;
                        }
                    }
                } finally {
                    getEntry().unlock();
                }
            } else {
                // When tryLock fails, nothing is fetched. If a listener consumes the lock event,
                // false is returned with the same 5000 default delay.
                ProgressEvent pe = new ProgressEvent(this,
                        new RepositoryException.JobLockedException(this));
                fireEvent(pe, startTime);
                if (pe.isConsumed()) {
                    setDelay(pe.getProgress() >= 0 ? pe.getProgress() : 5000);
                    return false;
                } else {
                    return true;
                }
            }
		} finally {
            functionsLog.log(startTime, 1001L,
                    (byte) 50, (byte) 2);
            Telemetry.getInstance().end(startTime);
		}
	}

	@Override
	public CacheJob.Operation getOperation() {
		return CacheJob.Operation.loadEntry;
	}

}
