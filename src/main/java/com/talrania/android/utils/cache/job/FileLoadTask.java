/*
 * Loads a document's content through the manager's configuration, guarding the document with its
 * own lock and reporting every outcome to the job's listener as a ProgressEvent. execute first
 * runs the base job step, then checks for cancellation, takes the document lock, loads content
 * while the document is marked dirty, and releases the lock in a finally block. When a listener
 * consumes an error or lock-busy event, the retry wait is set from the event's progress value and
 * execute returns false; otherwise execute returns true. The loaded result stays available through
 * getResult unless a failed load clears it.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.EntryFilter;
import com.talrania.android.utils.cmis.CmisConnection.CacheEntryResult;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.download.HttpException;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileLoadTask extends UrlCacheJob {

    /**
     * Set by a load; reset to null when a load fails after producing an InputStream.
     */
    private CacheEntryResult result = null;
    /**
     * Optional filter for the success event; null means every success event is fired.
     */
    private final EntryFilter listener3;
    /**
     * Crypto service passed to loadContent.
     */
    private final CryptoService storage;

    public FileLoadTask(CmisStorage manager, DocumentItem e, String bindTag, EntryFilter listener3, CryptoService storage,
               long delay, CmisEventListener listener) {
        super(buildName(e), manager, e, bindTag, delay, listener);
        this.listener3 = listener3;
        this.storage = storage;
    }

    static String buildName(DocumentItem file) {
        return buildName(FileLoadTask.class, file);
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        // Fallback wait of 5000 ms, used when a listener consumes an event but leaves its progress
        // negative.
        long defaultDelay = 5L * 1000L;
        // The telemetry id ties all events and lock calls of this run together and is ended in the
        // outer finally on every path.
        long id = Telemetry.getInstance().logBytes(0L, hash);
        try {
            super.execute();
            DocumentItem file = getFile();
            // A cancel before locking is reported as an error event with code 1001 and the
            // document's alternate URL, and the job finishes.
            if (isCancelled()) {
                RepositoryException error = new RepositoryException(this,
                        new HttpException(1001, file.getAlternateUrl()));
                ProgressEvent event = new ProgressEvent(this, error);
                fireEvent(event, id);
                return true;
            }
            // If the document lock is already taken, the else branch reports a JobLockedException
            // instead.
            if (file.tryLock()) {
                try {
                    file.lockEntry(false, id);
                } catch (Exception e) {
                    // A lock failure is reported only when the manager is not active; with an
                    // active manager the exception is dropped and loading goes ahead.
                    if (! manager.isActive()) {
                        ProgressEvent event;
                        if (e instanceof RepositoryException.EntryLockException) {
                            event = new ProgressEvent(this, (RepositoryException) e);
                        } else {
                            logger.error(e, e);
                            event = new ProgressEvent(this, new RepositoryException.EntryLockException(file, e));
                        }
                        fireEvent(event, id);
                        // An unconsumed lock error ends the job and frees the lock; a consumed one
                        // lets loading continue.
                        if (! event.isConsumed()) {
                            file.releaseLock(false, id);
                            file.unlock();
                            return true;
                        }
                    }
                }
                try {
                    if (! isCancelled()) {
                        ProgressEvent event;
                        // The document stays dirty only while loadContent runs; every later branch
                        // clears the flag.
                        file.setDirty(true);
                        result = manager.getConfig().loadContent(manager, file, storage, id, this);
                        if ((result != null) && (result.getContent() != null)) {
                            file.setDirty(false);
                            // The second flag is true when the content did not come from the
                            // cache.
                            event = new ProgressEvent(this, true, (! result.isFromCache()), result.isReadOnly());
                            if ((listener3 == null) || listener3.matches(event)) {
                                fireEvent(event, id);
                            }
                        } else {
                            // A null result or null content is turned into an error, which the
                            // catch below handles like any other load failure.
                            throw new FileNotFoundException("Cache file not found");
                        }
                    } else {
                        file.setDirty(false);
                        RepositoryException error = new RepositoryException(this,
                                new HttpException(1001, file.getAlternateUrl()));
                        ProgressEvent event = new ProgressEvent(this, error);
                        fireEvent(event, id);
                    }
                } catch (Exception e) {
                    // Closes a stream the failed load left open, ignoring close errors, so the
                    // result never holds a half-used stream.
                    if ((result != null) && (result.getContent() != null)
                            && (result.getContent() instanceof InputStream)) {
                        try {
                            ((InputStream) result.getContent()).close();
                        } catch (Exception ignored) {
                        }
                        result = null;
                    }
                    // HttpException failures are reported through the event only, without a log
                    // entry.
                    if (! (e instanceof HttpException)) {
                        logger.error(e, e);
                    }
                    file.setDirty(false);
                    ProgressEvent event;
                    if (e instanceof RepositoryException) {
                        event = new ProgressEvent(this, (RepositoryException) e);
                    } else {
                        event = new ProgressEvent(this, new RepositoryException(this, e));
                    }
                    fireEvent(event, id);
                    if (event.isConsumed()) {
                        // Example: progress 2000 waits 2000 ms, while progress -1 falls back to
                        // 5000 ms.
                        setDelay((event.getProgress() >= 0) ? event.getProgress() : defaultDelay);
                        return false;
                    }
                } finally {
                    // Runs on every exit from the load block, including the retry return, so the
                    // lock is never kept between runs.
                    file.releaseLock(false, id);
                    file.unlock();
                }
            } else {
                ProgressEvent event = new ProgressEvent(this,
                        new RepositoryException.JobLockedException(this));
                fireEvent(event, id);
                if (event.isConsumed()) {
                    setDelay((event.getProgress() >= 0) ? event.getProgress() : defaultDelay);
                    return false;
                }
            }
        } finally {
            Telemetry.getInstance().end(id);
        }
        return true;
    }

    public DocumentItem getFile() {
        return (DocumentItem) getEntry();
    }

    public CacheEntryResult getResult() {
        return result;
    }

    @Override
    public Operation getOperation() {
        return Operation.loadFile;
    }

}
