/*
 * Reports the newest image added to the media store, under optional path prefixes, each time the
 * observed content Uri changes. The constructor builds a fixed SQL selection once; each change
 * fills in a time bound, queries, and passes the newest existing file to the listener unless it is
 * the file reported last. new Handler() binds to the constructing thread's Looper, so construction
 * has to happen on a thread that has one.
 */
package com.talrania.android.utils.common;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore.Images.ImageColumns;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MediaObserver extends ContentObserver
{

    private static final Log2 log = Log2.getLogger(MediaObserver.class);

    private final Uri uri;

    private final String selection;

    /**
     * Slot 0 is the date bound written on every change; slots from 1 on hold the path prefixes.
     * Because onChange writes into this shared array, overlapping calls would share slot 0.
     */
    private final String[] selectionArgs;

    private String lastPath;

    private ActivityCallback listener;

    public MediaObserver(Uri uri, List<String> paths)
        {
        super(new Handler());

        this.uri = uri;

        final int count = paths!=null?paths.size():0;
        StringBuilder selection = new StringBuilder();
        selectionArgs = new String[1+count];

        // if paths are provided, only files below those paths match; otherwise, all files match
        selection.append(ImageColumns.DATE_ADDED + ">?");
        // For paths /sdcard/DCIM/ and /sdcard/Pictures/ the selection becomes date_added>? AND
        // (_data like ? OR _data like ?), with arguments /sdcard/DCIM/% and /sdcard/Pictures/%,
        // which are prefix matches.
        if (count>0)
            {
            selection.append(" AND (");
            for (int index=0; index<count; ++index)
                {
                String path = paths.get(index);
                if (index > 0)
                    {
                    selection.append(" OR ");
                    }
                selection.append(ImageColumns.DATA + " like ?");
                selectionArgs[index+1] = path + "%";
                }
            selection.append(")");
            }
        this.selection = selection.toString();
        }

    private synchronized ActivityCallback getListener()
        {
        return this.listener;
        }

    public void register()
        {
        // The true flag also delivers changes on URIs below the registered one.
        getContext().getContentResolver().registerContentObserver(this.uri, true, this);
        }

    public synchronized void setListener(ActivityCallback listener)
        {
        this.listener = listener;
        }

    public void unregister()
        {
        getContext().getContentResolver().unregisterContentObserver(this);
        }

    public BaseApplication getContext()
        {
        return BaseApplication.getInstance();
        }

    @Override
    public void onChange(boolean selfChange) 
        {
        // The Uri passed here is null, which the two-argument form ignores, so only callbacks
        // carrying a Uri lead to a query.
        this.onChange(selfChange, null);
        }

    @Override
    public void onChange(boolean selfChange, Uri uri) 
        {
        final ActivityCallback c = this.getListener();

        if (c != null && uri != null)
            {
            final String[] projection = { 
                ImageColumns.DATA,
                ImageColumns.DATE_ADDED
                };

            // DATE_ADDED holds epoch seconds, so the bound is seconds. Subtracting 5 admits rows
            // added up to five seconds before the change arrived.
            final long now = (new Date()).getTime()/1000 - 5; // minus 5 sec lag

            selectionArgs[0] = String.valueOf(now);
            Cursor cursor = null;
            try
                {
                // The query runs against the Uri of the change, not the registered one. Descending
                // date order makes the first row the newest.
                cursor = this.getContext().getContentResolver().query(uri, projection, selection, selectionArgs, ImageColumns.DATE_ADDED + " DESC");
                if (cursor != null && cursor.moveToFirst())
                    {
                    File file = new File(cursor.getString(0));
                    if (file != null && file.exists())
                        {
                        String path = file.getAbsolutePath();
                        // The case-insensitive comparison with the last path keeps repeated
                        // notifications for one image down to a single callback.
                        if (this.lastPath==null || !path.equalsIgnoreCase(this.lastPath))
                            {
                            this.lastPath = path;
                            c.onFileChanged(Uri.fromFile(file));
                            }
                        }
                    }
                } 
            catch (Exception e) 
                {
                // Failures are logged and dropped; the cursor is still closed below.
                log.warn("Media query failed for " + uri, e);
                } 
            finally 
                {
                if (cursor != null)
                    {
                    cursor.close();
                    }
                }
            }
        }
}
