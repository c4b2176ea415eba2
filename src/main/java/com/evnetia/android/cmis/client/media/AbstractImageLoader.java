package com.evnetia.android.cmis.client.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.ImageView;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.download.HttpException;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches one image per key in overviews and gray placeholder bitmaps per drawable id in
 * bitmapCache; displayImage, hasEntryFor and clearCaches hold lock while using them.
 */
public abstract class AbstractImageLoader<T> implements ClearCacheJob.ClearCacheListener, JobListener {

    /**
     * Defines callback for notifying when an image has been loaded
     */
    public static interface ImageListener {

        void onLoaded(String key, String filePath);
    }

    /**
     * One cached image: the color original, its grayscale copy, the label and file name it came
     * from, and the time after which it is loaded again. An expiresAt of -1 means never loaded, so
     * the first expiry check already counts it as due.
     */
    protected static class CacheEntry {

        protected Bitmap original = null;
        protected Bitmap scaled = null;
        protected String label = null;
        protected String fileName;
        protected long expiresAt = -1;

        public CacheEntry() {
            super();
        }

        /**
         * Return bitmap with desired contrast (color)
         *
         * @param contrasted output image shall have contrast or not
         * @return the bitmap
         */
        public Bitmap getBitmap(boolean contrasted) {
            // Contrasted callers get the color original; the others get the grayscale copy,
            // falling back to the original while no copy exists.
            if (contrasted || scaled == null) {
                return original;
            } else {
                return scaled;
            }
        }

        /**
         * Free memory manually when using native bitmaps
         */
        public void recycle() {
            // A field is cleared only when this call recycled it; a bitmap already recycled
            // elsewhere stays referenced.
            if (original != null && !original.isRecycled()) {
                original.recycle();
                original = null;
            }

            if (scaled != null && !scaled.isRecycled()) {
                scaled.recycle();
                scaled = null;
            }
        }

        /**
         * Specifies that loading thumbnail has temporarily failed.<br/>
         * So it will be tried once again in a short amount of time
         *
         * @param cause the exception raised
         */
        public void markFailed(Throwable cause) {
            if (cause != null) {
                HttpException ex = HttpException.findHttpException(cause);
                // Timeouts and status 2001 retry after ViewUtils.MIN_REFRESH_TIMEOUT; every other
                // failure, including a null cause, retries after one minute.
                if (ex != null && (ex.isRequestTimeout() || ex.getStatusCode() == 2001)) {
                    this.expiresAt = System.currentTimeMillis() + ViewUtils.minRefreshTimeout;
                    return;
                }
            }
            // otherwise retry after one minute
            this.expiresAt = System.currentTimeMillis() + 60_000;
        }

        /**
         * Sets the new bitmap and updates the expiry
         *
         * @param bitmap the loaded bitmap
         * @param resource the image data to be submitted
         *
         * @return true if the label of the image changed, otherwise false
         */
        public boolean update(Bitmap bitmap, ImageResource resource) {
            // Both bitmap and resource are needed to replace the image; otherwise the old bitmap
            // stays and an expiry is set only if none was set before.
            if (bitmap != null && resource != null) {
                boolean modified = false;
                original = bitmap;
                fileName = resource.getFile().getName();
                final String label_ = resource.getLabel();
                // A null label always counts as a change, so listeners are told even when the
                // label stays null.
                if (label_ == null || !StringUtils.equalsNullSafe(label, label_)) {
                    modified = true;
                }
                label = resource.getLabel();
                expiresAt = computeExpiry(resource);
                if (original != null) {
                    // The grayscale copy is rebuilt from the new original so the two bitmaps stay
                    // in step.
                    scaled = ViewUtils.toGrayscale(original);
                }
                return modified;
            } else if (expiresAt <= 0) {
                expiresAt = computeExpiry(resource);
            }
            // The grayscale copy is rebuilt even when nothing new was loaded; an entry without an
            // original keeps its previous copy.
            if (original != null) {
                scaled = ViewUtils.toGrayscale(original);
            }
            return false;
        }

        /**
         * See if thumb matches this filename
         *
         * @param fileName file name to compare
         * @return true if the thumb matches, otherwise false
         */
        public boolean matches(String fileName) {
            // Never matches while no file has been loaded into this entry.
            return this.fileName != null && this.fileName.equals(fileName);
        }
    }

    /**
     * The file's own expiry is kept only if it is positive and not older than its modification
     * date; otherwise six hours from now. Example: expires 5000 and modified 8000 gives max 8000,
     * which differs from 5000, so six hours apply. A missing resource or file, or any exception,
     * gives one minute.
     */
    private static long computeExpiry(ImageResource image) {
        long tmpExpiresAt;
        try {
            if (image == null || image.getFile() == null) {
                tmpExpiresAt = System.currentTimeMillis() + 60_000L;
            } else {
                tmpExpiresAt = image.getFile().getExpiresDate();
                long changedAt = image.getFile().getModifiedDate();
                if (tmpExpiresAt <= 0 || Math.max(tmpExpiresAt, changedAt) != tmpExpiresAt) {
                    // six hours
                    tmpExpiresAt = System.currentTimeMillis() + 21_600_000L;
                }
            }
        } catch (Exception ex) {
            tmpExpiresAt = System.currentTimeMillis() + 60_000L;
        }
        return tmpExpiresAt;
    }

    /**
     * Read from the application instance when this class is loaded, so CmisClientApp must exist
     * before any loader class is used.
     */
    public static final int CONTENT_LINE_SIZE = CmisClientApp.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.content_line);

    /**
     * Stays null until onOpenedDelayed finds cached query 4; while null, nothing is cached or
     * looked up.
     */
    protected SparseArray<CacheEntry> overviews = null;
    /**
     * Grayscale placeholders keyed by drawable resource id, decoded once and shared by all views.
     */
    private final SparseArray<Bitmap> bitmapCache = new SparseArray<>(20);
    protected final ReentrantLock lock = new ReentrantLock();
    protected final WeakSet<ImageListener> listeners = new WeakSet<>();
    protected final Session dispatcher;
    protected FileIconProvider callback;

    public abstract int getPlaceholderResId(Context context, T key, boolean contrasted);

    protected abstract CacheEntry getEntry(T key, long flags);

    /**
     * Removes all the entries from the cache, but will not recycle the
     * bitmaps.
     *
     * @see {@link #clearAll()}
     */
    public void clearEntries() {
        // Bitmaps are not recycled because views may still be showing them.
        clearCaches(false);
    }

    protected AbstractImageLoader(Session dispatcher, FileIconProvider callback) {
        this.callback = callback;
        this.dispatcher = dispatcher;
        // Registers itself at once, so dispatcher must not be null.
        dispatcher.addListener(this);
    }

    /**
     * Removes all caches, so that all previous images need to be reloaded.
     *
     * @param recycle on true all bitmaps are recycled as well
     */
    private void clearCaches(boolean recycle) {
        lock.lock();
        try {
            if (overviews != null) {
                // Only clearAll recycles; clearEntries just drops the references.
                if (recycle) {
                    for (int i = 0; i < overviews.size(); i++) {
                        overviews.valueAt(i).recycle();
                    }
                }
                overviews.clear();
            }

            if (recycle) {
                for (int i = 0; i < bitmapCache.size(); i++) {
                    if (!bitmapCache.valueAt(i).isRecycled()) {
                        bitmapCache.valueAt(i).recycle();
                    }
                }
            }
            bitmapCache.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onOpened(Session dispatcher, CmisStorage storage) {

    }

    @Override
    public void onOpenedDelayed(Session dispatcher, CmisStorage storage, long flags) {
        // Existing entries survive while query 4 stays cached; without it the whole cache is
        // dropped.
        if (storage.getCachedQuery(4) != null) {
            if (overviews == null) {
                overviews = new SparseArray<>(30);
            }
        } else {
            overviews = null;
        }
    }

    @Override
    public void onSaved(Session dispatcher, CmisStorage storage, String archiveId, long flags) {

    }

    @Override
    public void onClosed(Session dispatcher, CmisStorage storage, boolean archived, boolean canceled, long flags) {

    }

    @Override
    public void onMailed(Session dispatcher, CloudServices.CloudService service, long flags) {

    }

    @Override
    public void onSent(Session dispatcher, CloudServices.CloudService service, long flags) {
        // do nothing
    }

    @Override
    public void onFailed(Session dispatcher, CmisStorage storage) {
        // A failed storage drops all entries without recycling their bitmaps.
        clearEntries();
    }

    @Override
    public void onStarted(Session dispatcher, boolean changed) {

    }

    @Override
    public void onCancelled(Session dispatcher, boolean changed) {

    }

    @Override
    public boolean setDrawerListener2(ClearCacheJob clearCache) {
        return true;
    }

    @Override
    public void onFinished(ClearCacheJob job) {
        // Only detached clear-cache jobs drop the entries.
        if (job.isDetached()) {
            clearEntries();
        }
    }

    /**
     * Add a new image listener for external callbacks
     *
     * @param listener the new listener to add
     */
    public void addListener(ImageListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Removes a image listener
     *
     * @param listener the previous added listener to remove
     */
    public void removeListener(ImageListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Can be used to add listeners from a previous image loader, which already
     * informed them and for these queried images, still the connection shall be
     * kept for backward propagation.
     *
     * @param copyFrom image loader whose listeners are copied
     */
    public void addListenersFrom(AbstractImageLoader<?> copyFrom) {
        // The copied listeners are held in the WeakSet here as well.
        if (copyFrom != null && copyFrom.listeners != null) {
            for (ImageListener loader : copyFrom.listeners) {
                addListener(loader);
            }
        }
    }

    /**
     * @param context android context
     * @param view image view
     * @param key item key
     * @param contrasted use real or gray colors
     * @param flags flags
     *
     * @return true if the image loader has an entry to be displayed, otherwise false
     */
    public boolean displayImage(Context context, ImageView view, T key, boolean contrasted, long flags) {
        // The lock covers getEntry, which may start a load, as well as the placeholder cache.
        lock.lock();
        try {
            if (view != null) {
                CacheEntry entry = getEntry(key, flags);
                Bitmap image;
                // Returns true only when a cached bitmap is shown; any placeholder path returns
                // false.
                if (entry != null && (image = entry.getBitmap(contrasted)) != null) {
                    view.setImageBitmap(image);
                    return true;
                } else if (callback != null) {
                    // A resource id of 0 means no placeholder, and the view keeps what it showed
                    // before.
                    final int mime = getPlaceholderResId(context, key, contrasted);
                    if (mime != 0) {
                        if (contrasted) {
                            view.setImageResource(mime);
                        } else {
                            Bitmap cached = bitmapCache.get(mime);
                            if (cached != null) {
                                view.setImageBitmap(cached);
                            } else {
                                // If the gray decode fails, the color resource is shown and
                                // nothing is cached, so the next call tries again.
                                Bitmap gray = ViewUtils.decodeGrayBitmap(context, mime);
                                if (gray != null) {
                                    bitmapCache.put(mime, gray);
                                    view.setImageBitmap(gray);
                                } else {
                                    view.setImageResource(mime);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Checks whether any cached entry was loaded from the given file name
     *
     * @param filename file name to look for
     * @return true if an entry matches, otherwise false
     */
    public boolean hasEntryFor(String filename) {
        lock.lock();
        try {
            if (overviews != null) {
                int size = overviews.size();
                for (int i = 0; i < size; ++i) {
                    if (overviews.valueAt(i).matches(filename)) {
                        return true;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Recycles and removes all the bitmaps
     */
    public void clearAll() {
        clearCaches(true);
    }
}
