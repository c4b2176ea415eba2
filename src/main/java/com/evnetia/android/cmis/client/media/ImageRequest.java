/*
 * Carries one image or file load from the storage layer to a QueueCallback. It listens for load
 * events and turns a successful result into an ImageResource. It then either hands itself to the
 * owning ThumbnailQueue for bitmap decoding or reports the resource straight to the callback. The
 * request id, session, source entry and target size travel with it into the queue, where execute
 * reads loadedFile and targetSize and then calls release. Each callback and enqueue runs inside a
 * telemetry scope that is ended in a finally block.
 */
package com.evnetia.android.cmis.client.media;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.FileLoadTask;
import com.talrania.android.utils.cache.job.ImageLoadTask;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.download.CacheFile;

import java.io.FileNotFoundException;

public class ImageRequest implements CmisEventListener {

    protected final int requestId;
    /**
     * Telemetry bytes taken from the load flags; ThumbnailQueue.execute logs them to open the
     * scope for decoding this request.
     */
    protected final byte[] keyBytes;
    protected ThumbnailQueue.QueueCallback listener;
    private ThumbnailQueue owner;
    protected CmisEntry source;
    protected CmisStorage session;
    protected final int targetSize;
    /**
     * Set by onEvent on success and read later by ThumbnailQueue.execute; stays null until a
     * usable result arrives.
     */
    protected ImageResource loadedFile = null;

    public ImageRequest(int requestId, CmisStorage session, CmisEntry source, long flags, ThumbnailQueue.QueueCallback listener, ThumbnailQueue owner, int targetSize) {
        super();
        this.listener = listener;
        this.requestId = requestId;
        this.source = source;
        this.session = session;
        this.targetSize = targetSize;
        this.owner = owner;
        this.keyBytes = Telemetry.getInstance().readBytes(flags);
    }

    /**
     * Called once the queue has delivered or failed the request, so the finished request keeps no
     * session, entry, callback or resource alive.
     */
    protected void release() {
        this.listener = null;
        this.owner = null;
        this.session = null;
        this.source = null;
        this.loadedFile = null;
    }

    @Override
    public void onEvent(CmisEvent event) {
        // Events from every other operation are ignored, so one listener serves both the image
        // path and the plain file download path.
        if (event.getLoadingSource() == CacheJob.Operation.loadUrlImage || event.getLoadingSource() == CacheJob.Operation.loadFile) {
            if (event.isFailed()) {
                long eventLogId = 0;
                if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null) {
                    // The scope id stays 0 unless the event names its task; end is called for the
                    // id either way.
                    eventLogId = Telemetry.getInstance().logBytes(0, ((ObjectEvent) event).getSource2().getHash());
                }
                try {
                    listener.onFailed(requestId, event.getSession(), event.getObject(), event.getCause(), eventLogId);
                } finally {
                    Telemetry.getInstance().end(eventLogId);
                }
            } else if (event.isSuccessfulFlag()) {
                if (event.getLoadingSource() == CacheJob.Operation.loadUrlImage) {
                    ImageLoadTask task = (ImageLoadTask) (((ObjectEvent) event).getSource2());
                    // Only a result whose source kind equals requestId is taken; otherwise
                    // loadedFile keeps its previous value, which on a first event is null and
                    // leads to the failure branch below.
                    if (task.getSource().getKind() == requestId) {
                        loadedFile = task.getImage();
                    }
                } else if (event.getLoadingSource() == CacheJob.Operation.loadFile) {
                    FileLoadTask task = (FileLoadTask) (((ObjectEvent) event).getSource2());
                    // A file result keeps the cached file and whether it came from cache, while a
                    // byte[] result keeps the bytes with the file label and type; any other
                    // content leaves loadedFile unchanged.
                    if (task.getResult().getContent() instanceof CacheFile) {
                        loadedFile = new ImageResource(null, (CacheFile) task.getResult().getContent(),
                                task.getEntry().getAlternateUrl(), task.getResult().isFromCache());
                    } else if (task.getResult().getContent() instanceof byte[]) {
                        loadedFile = new ImageResource((byte[]) task.getResult().getContent(), null,
                                task.getFile().getLabel(), task.getFile().getTypeInfo(),
                                task.getEntry().getAlternateUrl());
                    }
                }
                // A resource with neither bytes nor a file cannot be decoded, so it is reported as
                // missing instead of being passed on.
                if (loadedFile == null || (loadedFile.getData() == null && loadedFile.getFile() == null)) {
                    long eventLogId = 0;
                    if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null) {
                        eventLogId = Telemetry.getInstance().logBytes(0, ((ObjectEvent) event).getSource2().getHash());
                    }
                    try {
                        listener.onFailed(requestId, event.getSession(), event.getObject(), new FileNotFoundException("No cache file found"), eventLogId);
                    } finally {
                        Telemetry.getInstance().end(eventLogId);
                    }
                } else {
                    // Enqueue for loading thumbnail in background thread
                    long eventLogId = 0;
                    if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null) {
                        eventLogId = Telemetry.getInstance().logBytes(0, ((ObjectEvent) event).getSource2().getHash());
                    }
                    // Cacheable callbacks receive a decoded Bitmap produced on the queue's run;
                    // all others get the raw resource now, with a null bitmap.
                    if (listener.isCacheable()) {
                        try {
                            owner.enqueue(this, eventLogId);
                        } finally {
                            Telemetry.getInstance().end(eventLogId);
                        }
                    } else {
                        try {
                            listener.onLoaded(requestId, event.getSession(), event.getObject(), loadedFile, null, eventLogId);
                        } finally {
                            Telemetry.getInstance().end(eventLogId);
                        }
                    }
                }
            }
        }
    }
}
