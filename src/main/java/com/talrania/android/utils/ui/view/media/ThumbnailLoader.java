/*
 * Supplies thumbnails to ThumbnailListener callbacks in two stages. loadThumbnail runs on the
 * caller's thread: for images and videos it looks up thumbnails MediaStore already stores and
 * delivers the first that opens through setDrawable; failing that it sets a placeholder and queues
 * a request. A background thread, started on demand, takes requests from the queue under the lock,
 * decodes a bitmap from the file path and delivers it through setBitmap on that worker thread,
 * which is why the listeners post their view changes. Audio only ever receives a placeholder.
 */
package com.talrania.android.utils.ui.view.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;

import com.talrania.android.utils.R;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.view.media.MediaLoader.MediaItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ThumbnailLoader implements Runnable {

    protected static interface ThumbnailListener {
        public abstract void setPlaceholder(final MediaItem image, final int resId);

        public abstract void setBitmap(final MediaItem image, final Bitmap bitmap);

        public abstract void setDrawable(final MediaItem image, final Drawable drawable);
    }

    private static class ThumbnailRequest {
        protected final ThumbnailListener listener;

        protected final MediaItem         item;

        public ThumbnailRequest(final ThumbnailListener listener, final MediaItem item) {
            this.listener = listener;
            this.item = item;
        }
    }

    /**
     * The queue and the thread field are only touched while holding lock.
     */
    private final LinkedList<ThumbnailRequest> queue      = new LinkedList<ThumbnailRequest>();
    private final ReentrantLock                lock       = new ReentrantLock();
    private Thread                             thread     = null;
    /**
     * Volatile because the worker reads it in its loop without taking the lock.
     */
    private volatile boolean                   stopped    = false;
    /**
     * Target width and height in pixels for decoded image files; 72 until an adapter sets it.
     */
    private int                                thumbnailSize = 72;

    protected ThumbnailLoader() {

    }

    /**
     * The worker exits at its next loop check after the current decode; later requests are still
     * queued but start no thread.
     */
    protected void stop() {
        stopped = true;
    }

    protected void setThumbnailSize(final int size) {
        thumbnailSize = size;
    }

    /**
     * Returns true only when a stored thumbnail was delivered synchronously; false means a
     * placeholder was set and, for images and videos, a background decode was queued.
     */
    protected boolean loadThumbnail(final Context context, final ThumbnailListener listener, final MediaItem media) {
        Uri contentUri = null;
        Cursor cursor = null;
        if (media.isImage()) {
            contentUri = media.isExternal() ? MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
            final String[] proj = { BaseColumns._ID };
            final String sel = Thumbnails.IMAGE_ID + "=?";
            // Thumbnail rows for this image id come in descending KIND order, so rows with higher
            // KIND values are tried first.
            cursor = context.getContentResolver().query(contentUri, proj, sel, new String[] { String.valueOf(media.id) }, Thumbnails.KIND + " DESC");
        } else if (media.isVideo()) {
            contentUri = media.isExternal() ? Video.Thumbnails.EXTERNAL_CONTENT_URI : Video.Thumbnails.INTERNAL_CONTENT_URI;
            final String[] proj = { BaseColumns._ID };
            final String sel = Video.Thumbnails.VIDEO_ID + "=?";
            cursor = context.getContentResolver().query(contentUri, proj, sel, new String[] { String.valueOf(media.id) }, Thumbnails.KIND + " DESC");
        } else {
            // Audio gets a fixed placeholder and is never queued.
            listener.setPlaceholder(media, R.drawable.tab_audio);
            return false;
        }
        boolean foundThumbnail = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Stops at the first row whose stream opens; a FileNotFoundException moves on to
                // the next row.
                do {
                    try {
                        final InputStream in = context.getContentResolver().openInputStream(Uri.withAppendedPath(contentUri, String.valueOf(cursor.getLong(0))));
                        try {
                            final Drawable thumb = Drawable.createFromStream(in, null);
                            listener.setDrawable(media, thumb);
                            foundThumbnail = true;
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                    }
                } while (!foundThumbnail && cursor.moveToNext());
            }
            cursor.close();
            if (foundThumbnail) {
                return true;
            }
        }
        // The placeholder shows until the worker delivers a bitmap, or stays if decoding fails.
        if (media.isImage()) {
            listener.setPlaceholder(media, R.drawable.tab_image);
        } else if (media.isVideo()) {
            listener.setPlaceholder(media, R.drawable.tab_video);
        }
        // Adding and checking the thread under the same lock the worker uses to see an empty queue
        // and clear thread means a request can't be left queued with no worker: either the live
        // worker takes it or a new thread starts.
        lock.lock();
        try {
            queue.addLast(new ThumbnailRequest(listener, media));
            if (!stopped) {
                if ((thread == null) || !thread.isAlive()) {
                    thread = new Thread(this, ThumbnailLoader.class.getSimpleName());
                    thread.start();
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    @Override
    public void run() {
        while (!stopped) {
            ThumbnailRequest request = null;
            lock.lock();
            try {
                if (queue.isEmpty()) {
                    // Cleared under the lock before exiting so the next loadThumbnail sees no
                    // thread and starts one.
                    thread = null;
                    return;
                }
                request = queue.removeFirst();
            } finally {
                lock.unlock();
            }
            final MediaItem media = request.item;
            // Any Throwable from decoding or the callback is swallowed so one bad file does not
            // end the worker.
            try {
                Bitmap thumbnail = null;
                if (media.isImage()) {
                    // Images are decoded from the file path sampled toward thumbnailSize square;
                    // videos use ThumbnailUtils at MICRO_KIND.
                    thumbnail = ViewUtils.decodeSampledBitmap(media.getPath2(), thumbnailSize, thumbnailSize);
                } else if (media.isVideo()) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(media.getPath2(), MediaStore.Video.Thumbnails.MICRO_KIND);
                }
                // A null bitmap gives no callback, leaving the placeholder in place.
                if (thumbnail != null) {
                    request.listener.setBitmap(media, thumbnail);
                }
            } catch (Throwable e) {
            }
        }
    }
}
