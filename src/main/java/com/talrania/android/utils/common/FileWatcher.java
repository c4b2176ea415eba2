/*
 * Watches one directory for files closed after writing and reports each such file as a Uri to the
 * registered ActivityCallback. Events arrive on FileObserver's own thread, so the listener is read
 * and written under this object's lock.
 */
package com.talrania.android.utils.common;

import android.net.Uri;
import android.os.FileObserver;

import com.talrania.android.utils.logging.Log2;

import java.io.File;

public class FileWatcher extends FileObserver
{

    private static final Log2 log = Log2.getLogger(FileWatcher.class);

    private final String basePath;

    /**
     * Name of the last file reported; it suppresses repeat callbacks for the same file.
     */
    private String lastName;

    private ActivityCallback listener;

    public FileWatcher(String path)
        {
        super(path, FileObserver.CLOSE_WRITE);
        this.basePath = path;
        }

    private synchronized ActivityCallback getListener()
        {
        return this.listener;
        }

    public void register()
        {
        super.startWatching();
        }

    public synchronized void setListener(ActivityCallback listener)
        {
        this.listener = listener;
        }

    public void unregister()
        {
        super.stopWatching();
        }

    @Override
    public synchronized void onEvent(int event, String name) 
        {
        final ActivityCallback c = this.getListener();

        if (c != null && name != null)
            {
            // Only CLOSE_WRITE for a name that differs, ignoring case, from the previous one is
            // reported, so rewriting a.jpg twice gives one callback until some other file is
            // written.
            if (event==FileObserver.CLOSE_WRITE 
                    && (this.lastName==null || !name.equalsIgnoreCase(this.lastName)))
                {
                this.lastName = name;
                // Plain string concatenation, so the constructor's path needs a trailing separator
                // for the Uri to point inside the directory.
                c.onFileChanged(Uri.fromFile(new File(this.basePath + name)));
                }
            }
        }

}
