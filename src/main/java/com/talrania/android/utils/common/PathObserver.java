package com.talrania.android.utils.common;

import android.net.Uri;
import android.os.FileObserver;

import java.io.File;

/**
 * Reports files written into one directory (not below it) to the listener, like MediaObserver does
 * for media rows.
 */
public class PathObserver extends FileObserver
{
    private final String path;

    private ActivityCallback listener;

    private String lastPath;

    public PathObserver(String path)
        {
        super(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.path = path;
        }

    public synchronized void setListener(ActivityCallback listener)
        {
        this.listener = listener;
        }

    private synchronized ActivityCallback getListener()
        {
        return this.listener;
        }

    public void register()
        {
        startWatching();
        }

    public void unregister()
        {
        stopWatching();
        }

    @Override
    public void onEvent(int event, String name)
        {
        final ActivityCallback c = getListener();
        if (c != null && name != null)
            {
            File file = new File(this.path, name);
            String filePath = file.getAbsolutePath();
            // the same file is not reported twice in a row
            if (file.exists() && (this.lastPath == null || !filePath.equalsIgnoreCase(this.lastPath)))
                {
                this.lastPath = filePath;
                c.onFileChanged(Uri.fromFile(file));
                }
            }
        }
}
