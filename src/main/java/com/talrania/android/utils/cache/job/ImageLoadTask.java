/*
 * Fetches an image for an entry from the URLs a UrlTemplate yields and keeps it for getImage.
 * execute runs the base step, checks for cancellation, optionally holds the entry's lock count
 * during the fetch, and then fires either success or an error event. A consumed error on a task
 * that is not cancelled sets a retry wait and returns false; every other outcome returns true.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.image.ImageResource;
import java.io.FileNotFoundException;

public class ImageLoadTask extends UrlCacheJob {

    private final UrlTemplate source;
    private ImageResource image = null;
    /**
     * Only changes the reported operation; set by the isSquare constructor.
     */
    private boolean iconMode = false;

    public ImageLoadTask(CmisStorage manager, CmisEntry e, UrlTemplate source, String bindTag,
            long delay, CmisEventListener listener) {
        super(keyFor(e, source), manager, e, bindTag, delay, listener);
        this.source = source;
    }

    public ImageLoadTask(CmisStorage manager, CmisEntry e, UrlTemplate source, String bindTag,
                 long delay, CmisEventListener listener, boolean isSquare) {
        super(keyFor(e, source), manager, e, bindTag, delay, listener);
        this.source = source;
        this.iconMode = isSquare;
    }

    /**
     * Chains to the first constructor, so iconMode stays false; the given image is preset until a
     * successful fetch replaces it.
     */
    public ImageLoadTask(CmisStorage manager, CmisEntry e, UrlTemplate source, String bindTag,
            ImageResource image, long delay, CmisEventListener listener) {
        this(manager, e, source, bindTag, delay, listener);
        this.image = image;
    }

    /**
     * Appends the template kind to the entry's job name, so one entry gets a separate name for
     * each template kind.
     */
    public static String keyFor(CmisEntry e, UrlTemplate source) {
        String template = String.valueOf(source.getKind());
        return buildName(ImageLoadTask.class, e) + "_" + template;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        long id = Telemetry.getInstance().logBytes(0L, hash);
        boolean locked = false;
        try {

            // The cancel exception is caught below; because the task is cancelled, it is reported
            // but never retried.
            if (isCancelled()) {
                throw new RepositoryException.ActionCanceledException(this);
            }
            // Optional sources hold the entry's lock count and announce status 0 before fetching;
            // the locked flag makes sure the count is released exactly once across success, catch
            // and finally.
            if (source.isOptional()) {
                getEntry().setLockCount(true);
                locked = true;
                fireStatus(0, id);
            }
            ImageResource result = manager.getConfig().
                    fetchImageFromUrls(source.iterator(manager, getEntry()), manager, getEntry(), id, null);
            if (result != null) {
                image = result;
            } else {
                // A missing image becomes an error event rather than a null success.
                throw new FileNotFoundException("Image not found");
            }
            // The count is released before fire, so listeners run after it has already dropped.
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
            if (event.isConsumed() && (! isCancelled())) {
                // A negative progress from the consuming listener falls back to 5000 ms.
                setDelay((event.getProgress() >= 0) ? event.getProgress() : 5L * 1000L);
                return false;
            }
        } finally {
            Telemetry.getInstance().end(id);
            if (locked) {
                getEntry().setLockCount(false);
            }
        }
        return true;
    }

    public UrlTemplate getSource() {
        return source;
    }

    public ImageResource getImage() {
        return image;
    }

    @Override
    public Operation getOperation() {
        return ((iconMode) ? Operation.loadIconImage : Operation.loadUrlImage);
    }

}
