/*
 * Logs an uncaught throwable with its thread and writes a heap dump when the app is debuggable. It
 * then passes the throwable on to the handler it replaced.
 */
package com.talrania.android.utils.logging;

import android.os.Debug;
import android.os.Environment;

import com.talrania.android.utils.BaseApplication;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Uncaught exception handler that logs the failure and then delegates to the previous handler.
 *
 */
public class UncaughtExceptionWrapper implements UncaughtExceptionHandler
{
    private final UncaughtExceptionHandler defaultHandler;
    private final Log2 logger;

    public UncaughtExceptionWrapper(UncaughtExceptionHandler previousHandler, Log2 logger)
    {
        this.defaultHandler = previousHandler;
        this.logger = logger;
    }

    private BaseApplication getConfig()
    {
        return BaseApplication.getInstance();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Any Throwable from logging or dumping is swallowed, so the previous handler still runs.
        try
        {
            logger.error("UncaughtExceptionWrapper::uncaughtException: failed in thread: " + thread, ex);
            if (getConfig().isDebuggableApp())
            {
                // The dump goes to memdump.hprof at the top of external storage.
                Debug.dumpHprofData(Environment.getExternalStorageDirectory().getPath() + "/memdump.hprof");
            }
        }
        catch (Throwable e) {}

        // Call the previous handler afterwards
        if (defaultHandler != null)
        {
            // Skipped when no previous handler was given.
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
