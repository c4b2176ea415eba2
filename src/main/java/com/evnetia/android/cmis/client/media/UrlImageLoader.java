/*
 * Caches bitmaps for image URLs, downloaded through the current storage of the session dispatcher.
 * getEntry looks up or creates the entry for a URL and, once it has expired, starts a loadUrl with
 * this loader as listener. onEvent then decodes the result into the entry or marks it failed, and
 * tells registered ImageListeners when the entry's label changed. Entries live in the inherited
 * overviews array, keyed by URL hash code, and each access to it here holds the inherited lock. A
 * new entry starts with expiresAt -1 and no bitmap, so the first lookup of a URL starts a load
 * whenever the dispatcher has a storage.
 */
package com.evnetia.android.cmis.client.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrania.android.utils.cmis.CmisConnection.CacheEntryResult;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.UrlLoadTask;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.download.CacheFile;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Date;

public class UrlImageLoader extends AbstractImageLoader<URL> implements CmisEventListener {

    /**
     * Decodes a file result from its path and a byte[] result from memory; a positive targetSize
     * is used as both width and height for files. Other content, or a null result, yields null.
     */
    private Bitmap decodeBitmap(CacheEntryResult result, int targetSize) {
        Bitmap bitmap = null;
        if (result != null) {
            if (result.getContent() instanceof CacheFile) {
                final CacheFile imageFile = (CacheFile) result.getContent();
                if (targetSize > 0) {
                    bitmap = ViewUtils.decodeSampledBitmap(imageFile.getAbsolutePath(), targetSize, targetSize);
                } else {
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                }
            } else if (result.getContent() instanceof byte[]) {
                byte[] data = (byte[]) result.getContent();
                if (targetSize > 0) {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inScaled = false;
                    decodeOptions.inTargetDensity = targetSize;
                    decodeOptions.inPurgeable = true;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
                } else {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        }
        return bitmap;
    }

    @Override
    public int getPlaceholderResId(Context context, URL key, boolean contrasted) {
        // 0 means no placeholder: displayImage only sets a placeholder for a nonzero resource id.
        return 0;
    }

    protected int keyOf(URL key) {
        // URLs with equal hash codes share one cache entry.
        return key.hashCode();
    }

    /**
     * @param key the image url
     * @param flags flags
     * @return the cache entry of the url, or null if there is no cache or no url
     */
    @Override
    protected CacheEntry getEntry(URL key, long flags) {
        CacheEntry entry = null;
        this.lock.lock();
        try {
            if (overviews != null && key != null) {
                final int keyHash = keyOf(key);
                if ((entry = overviews.get(keyHash)) == null) {
                    entry = new CacheEntry();
                    overviews.put(keyHash, entry);
                }
                // Reloads only an expired entry, and only if it has no bitmap yet or the storage
                // is inactive; an entry that already has a bitmap in an active storage keeps it
                // past expiry.
                if (entry.expiresAt <= System.currentTimeMillis() && this.dispatcher.getStorage() != null && (entry.original == null || !this.dispatcher.getStorage().isActive())) {
                    boolean cached = false;
                    Date modifiedAt = null;
                    try {
                        // The old cached file is taken out of storage. Its modified date is sent
                        // with the request whenever a file was returned, but cached is true only
                        // if that file exists and is complete.
                        CacheFile oldCache = this.dispatcher.getStorage().removeCachedFile(key);
                        cached = oldCache != null && oldCache.exists() && !oldCache.isPartial();
                        modifiedAt = oldCache != null ? new Date(oldCache.getModifiedDate()) : null;
                    } catch (FileNotFoundException ex) {
                        // load without a cached version
                    }
                    // Results arrive later in onEvent, so the entry returned below may still have
                    // no bitmap.
                    this.dispatcher.getStorage().loadUrl(key, modifiedAt, null, cached, true, 0, this);
                }
            }
        } finally {
            this.lock.unlock();
        }
        return entry;
    }

    @Override
    public void onEvent(CmisEvent event) {
        if (event.isFailed()) {
            switch (event.getLoadingSource()) {
                case loadUrl:
                    if (event instanceof ObjectEvent) {
                        CacheJob task = ((ObjectEvent) event).getSource2();
                        if (task instanceof UrlLoadTask) {
                            this.lock.lock();
                            try {
                                CacheEntry entry = overviews.get(keyOf(((UrlLoadTask) task).getUrl()));
                                if (entry != null) {
                                    // Sets a retry time, so a later getEntry reloads the entry:
                                    // after ViewUtils.minRefreshTimeout for timeouts or status
                                    // 2001, otherwise after one minute.
                                    entry.markFailed(event.getCause());
                                }
                            } finally {
                                this.lock.unlock();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (event.isSuccessfulFlag()) {
            switch (event.getLoadingSource()) {
                case loadUrl:
                    if (event instanceof ObjectEvent) {
                        CacheJob task = ((ObjectEvent) event).getSource2();
                        if (task instanceof UrlLoadTask) {
                            URL key = ((UrlLoadTask) task).getUrl();

                            CacheEntryResult content = ((UrlLoadTask) task).getResult();
                            if (content != null) {
                                boolean newExpiry;
                                this.lock.lock();
                                try {
                                    final int keyHash = keyOf(((UrlLoadTask) task).getUrl());
                                    CacheEntry entry = overviews.get(keyHash);
                                    // The entry is recreated if it was removed, for example by
                                    // clearEntries, while the load was running.
                                    if (entry == null) {
                                        entry = new CacheEntry();
                                        overviews.put(keyHash, entry);
                                    }

                                    // Decoded with CONTENT_LINE_SIZE, the content line dimension
                                    // in pixels, as the target size.
                                    Bitmap image = decodeBitmap(content, CONTENT_LINE_SIZE);
                                    ImageResource imageLoaded = null;
                                    // Only a file result yields an ImageResource. For byte[]
                                    // content it stays null, so update keeps the previous bitmap,
                                    // sets an expiry only if none was set, and returns false.
                                    if (content.getContent() instanceof CacheFile) {
                                        final CacheFile imageFile = (CacheFile) content.getContent();
                                        imageLoaded = new ImageResource(null, imageFile, key, false);
                                    }

                                    // update returns true when the new label is null or differs
                                    // from the stored one.
                                    newExpiry = entry.update(image, imageLoaded);
                                } finally {
                                    this.lock.unlock();
                                }

                                // Listeners are called after the lock is released. Each gets a
                                // null key and the URL's external form, and errors are swallowed
                                // so one listener cannot stop the others.
                                if (newExpiry) {
                                    // notify listeners to update the view
                                    for (ImageListener listener : this.listeners) {
                                        if (listener != null) {
                                            try {
                                                listener.onLoaded(null, key.toExternalForm());
                                            } catch (Throwable error) {
                                                // nothing to do
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected UrlImageLoader() {
        super(null, null);
    }
}
