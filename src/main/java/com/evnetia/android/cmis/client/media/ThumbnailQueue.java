/*
 * Decodes loaded image resources into Bitmaps in a background job and reports them through
 * QueueCallback. ImageRequest objects created by requestImage, requestThumbnail or downloadFile
 * start the storage loads. When a cacheable load succeeds, the request calls enqueue, which adds
 * it to pending and, if no run is active, schedules this job on the executor or, without one, runs
 * execute in a loop on the calling thread. Each execute call decodes one request and returns false
 * while more work may follow, true once the queue is empty or cancelled. The running flag and the
 * pending list are shared by callers and the job and change only under queueLock.
 */
package com.evnetia.android.cmis.client.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.ImageLoadTask;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.ui.view.ZoomImageView;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.Session;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements a queue for loading in background thread
 */
public class ThumbnailQueue extends ClientJob {

    public interface QueueCallback {

        boolean isCacheable();

        void onLoaded(int requestId, CmisStorage session, CmisEntry source, ImageResource file, Bitmap image, long flags);

        void onFailed(int requestId, CmisStorage session, CmisEntry source, Throwable cause, long flags);
    }

    /**
     * Recycles the view's current bitmap unless it is already recycled; any error from recycling
     * is swallowed, so callers need not check its state first.
     */
    public static void recycleBitmap(ZoomImageView image) {
        if (image != null && image.getBitmap() != null && !image.getBitmap().isRecycled()) {
            try {
                image.getBitmap().recycle();
            } catch (Throwable ex) {
                // ignored
            }
        }
    }

    /**
     * Runs this job; when null, enqueue decodes synchronously on the caller's thread instead.
     */
    private final JobManager executor;
    /**
     * Requests waiting for decoding; execute takes from the end, so the most recently enqueued
     * request is served first.
     */
    private final ArrayList<ImageRequest> pending = new ArrayList<>(20);
    private final ReentrantLock queueLock = new ReentrantLock();
    /**
     * True while a run is scheduled or in progress; keeps enqueue from starting a second run.
     */
    private boolean running = false;
    /**
     * Fallback decode size, used only when a request has no positive target size of its own; the
     * default -1 leaves such images at full size.
     */
    private int targetSize = -1;

    /**
     * Creates a new thumbnail queue with an executor.
     * @param executor image loading executor
     */
    public ThumbnailQueue(JobManager executor) {
        super(ThumbnailQueue.class.getSimpleName());
        this.executor = executor;
    }

    /**
     * Blocking variant that goes through requestThumbnail with checkOnly set and returns only the
     * resulting thumbnail file.
     */
    public ImageResource loadBitmap(int requestId, CmisStorage session, CmisEntry source, boolean thumb, int maxDim, CancellationSignal signal, Uri uri, long flags) throws Throwable {
        return requestThumbnail(requestId, session, source, thumb, maxDim, true, signal, uri, flags).getThumbnailFile();
    }

    public ThumbnailRequest requestThumbnail(int requestId, CmisStorage session, CmisEntry source, boolean thumb, int maxDim, boolean checkOnly, CancellationSignal signal, Uri uri, long flags) throws Throwable {
        // The ThumbnailRequest is the QueueCallback of the ImageRequest, so the outcome of the
        // load reaches the same object that awaitFinished is called on.
        ThumbnailRequest request = new ThumbnailRequest(uri, signal, checkOnly, maxDim);
        request.awaitFinished(session.loadImage(requestId, source, null, thumb, signal, flags, new ImageRequest(requestId, session, source, flags, request, this, maxDim)));
        return request;
    }

    public void setTargetSize(int targetSize) {
        this.targetSize = targetSize;
    }

    public void requestImage(int requestId, CmisStorage session, CmisEntry source, boolean thumb, int maxDim, long flags, ThumbnailQueue.QueueCallback listener) {
        // Returns at once and reports through listener only, with no cancellation signal.
        session.loadImage(requestId, source, null, thumb, null, flags, new ImageRequest(requestId, session, source, flags, listener, this, maxDim));
    }

    public void downloadFile(CmisStorage storage, DocumentItem item, Session cache, int maxDimension, long flags, QueueCallback listener) throws RepositoryException, InterruptedException {
        // File downloads use -2 as request id; the ImageRequest becomes the listener of the load
        // task, so its onEvent handles the loadFile result.
        ImageRequest request = new ImageRequest(-2, storage, item, flags, listener, this, maxDimension);
        CryptoService cryptoService;
        // Encrypted items need a crypto service from the storage session; plain items pass null.
        if (item.isEncryptionSet()) {
            cryptoService = storage.getSession().createRequest(item, flags);
        } else {
            cryptoService = null;
        }
        item.loadTask(storage, "browser.file.download", cache.getMediaScanQueue(), cryptoService, flags, request);
    }

    void enqueue(ImageRequest listener, long flags) {
        queueLock.lock();
        try {
            // probably previously canceled
            if (!running && isCancelled()) {
                // A job that was cancelled and is not running must be reset before new work is
                // taken, otherwise execute would stop at once on the cancelled state.
                reset2();
            }

            pending.add(listener);

            if (!running) {
                try {
                    running = true;
                    if (executor != null) {
                        // The constructor registers this job under the same simple name that is
                        // removed here before scheduling.
                        executor.remove(ThumbnailQueue.class.getSimpleName());
                        executor.schedule(this, flags);
                    } else {
                        // Drains the queue on this thread while queueLock is held; the lock is
                        // reentrant, so execute can take it again, and each call decodes one
                        // request.
                        while (!execute()) {
                            // one request per run; repeat until the queue is drained
                        }
                    }
                } catch (Exception ex) {
                    // If scheduling or a synchronous run throws, the new request is failed and
                    // removed so it is never decoded later, and running is cleared so the next
                    // enqueue can start again.
                    running = false;
                    listener.listener.onFailed(listener.requestId, listener.session, listener.source, ex, flags);
                    pending.remove(listener);
                }
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Drops a queued image load of the entry; true when one was queued.
     */
    public boolean cancelRequest(int requestId, CmisStorage session, CmisEntry source) {
        // Returns whether the session holds an image-load entry under the key built from the
        // source and the cached query of requestId; isLoadable builds the same key.
        return session.hasEntry(ImageLoadTask.keyFor(source, session.getCachedQuery(requestId)), CacheJob.Operation.loadUrlImage);
    }

    public boolean isLoadable(int requestId, CmisStorage session, CmisEntry source) {
        try {
            // Any error while building the key or asking the session counts as not loadable.
            return session.isWritable(ImageLoadTask.keyFor(source, session.getCachedQuery(requestId)), CacheJob.Operation.loadUrlImage);
        } catch (Throwable error) {
            return false;
        }
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        ImageRequest file = null;
        queueLock.lock();
        try {
            // An empty or cancelled queue ends the run: running is cleared so the next enqueue
            // schedules a new one, and true tells the caller no work is left.
            if (pending.isEmpty() || isCancelled()) {
                isCancelled();
                running = false;
                return true;
            } else {
                running = true;
            }

            // Last in, first out: with A, B and C enqueued in that order, C is decoded first and A
            // last.
            file = pending.remove(pending.size() - 1);
        } finally {
            queueLock.unlock();
        }

        if (file != null) {
            EventLogger logger = getStore().getFunction();
            // Opens a telemetry scope from the request's key bytes; the outer finally closes it
            // whatever the outcome.
            final long flags = Telemetry.getInstance().logBytes(0, file.keyBytes);
            try {
                try {
                    logger.logWithArgs(flags, 1050, (byte) 50, (byte) 1, this.getClass().getSimpleName());
                    Bitmap image = null;
                    if (file.loadedFile != null) {
                        logger.logWithArgs(flags, 1050, (byte) 50, (byte) 0, this.getClass().getSimpleName(), "url: " + file.loadedFile.getUrl());
                        CacheFile imageFile = file.loadedFile.getFile();
                        if (imageFile != null && imageFile.exists() && !imageFile.isPartial()) {
                            final int size;
                            // Size precedence is the request's target size, then the queue's
                            // targetSize, then full resolution; for example, a request with 0 on a
                            // queue set to 256 passes 256 as both width and height.
                            if (file.targetSize > 0) {
                                size = file.targetSize;
                                image = ViewUtils.decodeSampledBitmap(imageFile.getAbsolutePath(), size, size);
                            } else if (this.targetSize > 0) {
                                size = this.targetSize;
                                image = ViewUtils.decodeSampledBitmap(imageFile.getAbsolutePath(), size, size);
                            } else {
                                FileInputStream fileInputStream = new FileInputStream(imageFile);
                                try {
                                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                                    // With inScaled false the pixels keep the file's own size,
                                    // without density scaling.
                                    decodeOptions.inScaled = false;
                                    image = BitmapFactory.decodeStream(fileInputStream, null, decodeOptions);
                                } finally {
                                    if (fileInputStream != null) {
                                        try {
                                            fileInputStream.close();
                                        } catch (Exception ex) {
                                            // ignored
                                        }
                                    }
                                }
                            }
                        } else {
                            // A missing or partial file falls back to the in-memory bytes, if
                            // there are any.
                            byte[] data = file.loadedFile.getData();
                            if (data != null) {
                                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                                decodeOptions.inScaled = false;
                                if (file.targetSize > 0) {
                                    decodeOptions.inTargetDensity = file.targetSize;
                                }
                                decodeOptions.inPurgeable = true;
                                image = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
                            }
                        }
                    }
                    // When decoding yields no bitmap, neither callback method is called; the
                    // request is only released.
                    if (image != null) {
                        // a 1x1 image means that no content is available
                        if (image.getHeight() == 1 && image.getWidth() == 1) {
                            file.listener.onFailed(file.requestId, file.session, file.source, new Exception("No content overview image available - just 1x1"), flags);
                        } else {
                            file.listener.onLoaded(file.requestId, file.session, file.source, file.loadedFile, image, flags);
                        }
                    }
                    file.release();
                    if (!isCancelled()) {
                        // After setting a 100 ms delay, false reports that the queue is not
                        // finished; the synchronous loop in enqueue then calls execute again at
                        // once.
                        setDelay(100);
                        return false;
                    }
                } catch (Exception ex) {
                    // A decoding error fails only this request; execution then falls through,
                    // clears running and returns true, so requests still pending wait for the next
                    // enqueue.
                    file.listener.onFailed(file.requestId, file.session, file.source, ex, flags);
                    file.release();
                }
            } finally {
                logger.log(flags, 1050, (byte) 50, (byte) 2);
                Telemetry.getInstance().end(flags);
            }
        }
        queueLock.lock();
        try {
            running = false;
        } finally {
            queueLock.unlock();
        }
        return true;
    }

    @Override
    public void cancel() {
        // After the base cancel, running is cleared, so a later enqueue finds a stopped, cancelled
        // queue and resets it before adding work.
        super.cancel();

        queueLock.lock();
        try {
            running = false;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Clears all the pending image requests
     */
    public void clearQueue() {
        queueLock.lock();
        try {
            // Dropped requests are neither released nor reported to their callbacks.
            pending.clear();
            running = false;
        } finally {
            queueLock.unlock();
        }
    }

    @Override
    protected void reset2() {
        super.reset2();
    }

}
