package com.talrania.android.utils.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Main (UI) thread helpers.
 */
public class ThreadUtils
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isUiThread()
        {
        return Looper.myLooper() == Looper.getMainLooper();
        }

    /**
     * Runs the task right away on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable task)
        {
        if (isUiThread())
            {
            task.run();
            }
        else
            {
            mainHandler.post(task);
            }
        }
}
