/*
 * Reads images, music and videos from MediaStore on both external and internal volumes and groups
 * each kind into MediaBucket lists by parent directory. It also holds the shared selection list,
 * the multi-select flag and the ThumbnailLoader that both adapters use. The bucket lists start
 * null: initImages, initAudio or initVideos must run before the matching load method, since
 * readBuckets adds to the list it is given. Each load queries the external volume first, then the
 * internal one, so rows from both land in the same bucket when they share a parent directory.
 */
package com.talrania.android.utils.ui.view.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Video.VideoColumns;

import com.talrania.android.utils.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class MediaLoader {

    /**
     * One MediaStore row copied out of a cursor; equality and hashing rest only on the content URI
     * string.
     */
    public static class MediaItem implements Serializable {
        protected final long         id;
        private final String         path;
        private final String         mimeType;
        private final String         displayName;
        private final long           size;
        // 0/1 images, 2/3 audio, 4/5 video; even values are external storage
        private final int            mediaType;
        private final String         uri;

        /**
         * Cursor columns must follow the projection order used by all three queries: 0 _ID, 1
         * MIME_TYPE, 2 DATA, 3 DISPLAY_NAME, 4 SIZE. mediaType must be assigned before the URI is
         * built because getContentUri reads it; type 0 with id 42 gives the external images
         * content URI with "42" appended.
         */
        protected MediaItem(final int mediaType, final Cursor cursor) {
            this.id = cursor.getLong(0);
            this.path = cursor.getString(2);
            this.mimeType = cursor.getString(1);
            this.displayName = cursor.getString(3);
            this.size = cursor.getLong(4);
            this.mediaType = mediaType;
            this.uri = Uri.withAppendedPath(getContentUri(this), String.valueOf(id)).toString();
        }

        public String getPath() {
            return path;
        }

        public boolean isImage() {
            return (mediaType == 0) || (mediaType == 1);
        }

        public boolean isAudio() {
            return (mediaType == 2) || (mediaType == 3);
        }

        public boolean isVideo() {
            return (mediaType == 4) || (mediaType == 5);
        }

        public boolean isExternal() {
            return (mediaType == 0) || (mediaType == 2) || (mediaType == 4);
        }

        /**
         * Kept as a String, which unlike android.net.Uri is Serializable, and parsed again on each
         * call.
         */
        public Uri getUri() {
            return Uri.parse(uri);
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (!(o instanceof MediaItem))
                return false;

            // An item with a null URI is equal only to itself.
            if ((uri == null) || (((MediaItem) o).uri == null))
                return false;

            return uri.equals(((MediaItem) o).uri);
        }

        public String getPath2() {
            return path;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing the same URI string, so items work as list and hash keys.
            return uri.hashCode();
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * A list of items that share a parent directory, with an initial capacity of 200; a null name
     * is replaced by the directory's name, so a null name needs a non-null directory.
     */
    public static class MediaBucket extends ArrayList<MediaItem> {
        private String       name;
        private final File   directory;

        public MediaBucket(final String name, final File directory) {
            super(200);
            this.name = name;
            this.directory = directory;
            if (this.name == null) {
                this.name = this.directory.getName();
            }
        }

        public String getName() {
            return name;
        }

        public File getDirectory() {
            return directory;
        }
    }

    /**
     * Buckets whose directory equals this File get the localized StrCamera name; File.equals
     * compares path strings, so another spelling of the same folder does not match.
     */
    private static final File       cameraDir    = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera");
    private ArrayList<MediaBucket>  images       = null;
    private ArrayList<MediaBucket>  audio        = null;
    private ArrayList<MediaBucket>  videos       = null;
    /**
     * Selection shared by the grid adapter and the activity; contains uses MediaItem.equals, so
     * matching is by content URI.
     */
    private final ArrayList<MediaItem> selected     = new ArrayList<MediaItem>(10);
    private boolean                 multiSelect  = true;
    private final ThumbnailLoader   thumbnailLoader = new ThumbnailLoader();

    public MediaLoader(final boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Sorted by _ID ascending, which puts the highest _ID last in each bucket, the item
     * BucketAdapter uses as the folder preview.
     */
    private Cursor queryImages(final Context context, final Uri uri) {
        final String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE };
        final String order = MediaStore.Images.ImageColumns._ID;
        return context.getContentResolver().query(uri, projection, null, null, order);
    }

    /**
     * Each row's DATA path gives a parent directory, found by a linear scan of the list or added
     * as a new bucket; paths with no parent go into a bucket named "/". Example: "/x/y/a.jpg"
     * joins or creates a bucket with directory /x/y named "y". A null cursor adds nothing; the
     * cursor is closed after the last row.
     */
    private void readBuckets(final Context context, final Cursor cursor, final ArrayList<MediaBucket> mediaList, final int filter) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final File parent = new File(cursor.getString(2)).getParentFile();
                    MediaBucket bucket = null;
                    if (parent == null) {
                        for (final MediaBucket b : mediaList) {
                            if (b.getName().equals("/")) {
                                bucket = b;
                                break;
                            }
                        }
                        if (bucket == null) {
                            bucket = new MediaBucket("/", null);
                            mediaList.add(bucket);
                        }
                    } else {
                        for (final MediaBucket b : mediaList) {
                            if ((b.getDirectory() != null) && b.getDirectory().equals(parent)) {
                                bucket = b;
                                break;
                            }
                        }
                        if (bucket == null) {
                            if (parent.equals(cameraDir)) {
                                bucket = new MediaBucket(context.getString(R.string.StrCamera), parent);
                            } else {
                                bucket = new MediaBucket(null, parent);
                            }
                            mediaList.add(bucket);
                        }
                    }
                    bucket.add(new MediaItem(filter, cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private Cursor queryVideos(final Context context, final Uri uri) {
        final String[] projection = { VideoColumns._ID, VideoColumns.MIME_TYPE, VideoColumns.DATA, VideoColumns.DISPLAY_NAME, VideoColumns.SIZE };
        final String order = VideoColumns._ID;
        return context.getContentResolver().query(uri, projection, null, null, order);
    }

    /**
     * Types 0 and 1 map to images and 2 and 3 to audio; every other value falls through to the
     * video URIs, even values choosing the external volume.
     */
    public static Uri getContentUri(final MediaItem media) {
        if (media.isImage()) {
            return media.isExternal() ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        if (media.isAudio()) {
            return media.isExternal() ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }
        return media.isExternal() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
    }

    private Cursor queryAudio(final Context context, final Uri uri) {
        final String[] projection = { AudioColumns._ID, AudioColumns.MIME_TYPE, AudioColumns.DATA, AudioColumns.DISPLAY_NAME, AudioColumns.SIZE };
        final String order = AudioColumns._ID;
        // Only rows whose IS_MUSIC column is non-zero are returned.
        final String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0";
        return context.getContentResolver().query(uri, projection, selection, null, order);
    }

    /**
     * Sets the worker's stop flag; nothing resets it, so this loader's thumbnail thread cannot run
     * again afterwards.
     */
    public void release() {
        thumbnailLoader.stop();
    }

    /**
     * Items get type 0 from the external query and 1 from the internal; calling it again without
     * initImages appends the same rows a second time.
     */
    public void loadImages(final Context context) {
        readBuckets(context, queryImages(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), images, 0);
        readBuckets(context, queryImages(context, MediaStore.Images.Media.INTERNAL_CONTENT_URI), images, 1);
    }

    public boolean isSelected(final MediaItem image) {
        return selected.contains(image);
    }

    protected ThumbnailLoader getThumbnailLoader() {
        return thumbnailLoader;
    }

    public void loadAudio(final Context context) {
        readBuckets(context, queryAudio(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), audio, 2);
        readBuckets(context, queryAudio(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI), audio, 3);
    }

    public void loadVideos(final Context context) {
        readBuckets(context, queryVideos(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), videos, 4);
        readBuckets(context, queryVideos(context, MediaStore.Video.Media.INTERNAL_CONTENT_URI), videos, 5);
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public ArrayList<MediaItem> getSelected() {
        return selected;
    }

    public ArrayList<MediaBucket> getImages() {
        return images;
    }

    public ArrayList<MediaBucket> getAudio() {
        return audio;
    }

    public ArrayList<MediaBucket> getVideos() {
        return videos;
    }

    /**
     * True once initImages has run, even if no image was found.
     */
    public boolean hasImages() {
        return images != null;
    }

    public boolean hasAudio() {
        return audio != null;
    }

    public boolean hasVideos() {
        return videos != null;
    }

    public void initImages() {
        images = new ArrayList<MediaBucket>(20);
    }

    public void initAudio() {
        audio = new ArrayList<MediaBucket>(20);
    }

    public void initVideos() {
        videos = new ArrayList<MediaBucket>(20);
    }
}
