/*
 * Produces screenshots as bitmaps by trying three sources in order: an image already at a given
 * Uri, a root shell running screencap into a temporary file, and finally drawing the activity's
 * own window views onto canvases. The window path reads the window manager's view list by
 * reflection, falls back to the decor view, and groups views into bitmaps under a limit. Each
 * stage swallows its own exceptions and returns null or an empty list, so capture() yields an
 * empty list when every source fails.
 */
package com.talrania.android.utils.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.ReflectionUtils;
import com.talrania.android.utils.helper.ViewUtils;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ImageLoader extends ReflectionUtils
{

    /**
     * Returns null for a null context or on any failure, including a missing su binary or a
     * refused root request.
     */
    private static Bitmap captureViaShell(Context ctx)
        {
        Bitmap result = null;
 
        if (ctx != null)
            {
            Process sh = null;
            try
                {
                File img = File.createTempFile("screenshot", ".jpg", FileUtils.createTempDirectory("screencap"));
                img.deleteOnExit();
 
                sh = Runtime.getRuntime().exec("su", null,null);
                OutputStream os = sh.getOutputStream();
                // The command goes to the su process's standard input; closing the stream ends the
                // input so waitFor() can return.
                os.write(("/system/bin/screencap -p " + img.getAbsolutePath()).getBytes("ASCII"));
                os.flush();
                os.close();
                sh.waitFor();
 
                // The image is loaded through the same MediaStore route as a given Uri, and the
                // temp file is deleted whether or not loading worked.
                result = loadBitmap(ctx, Uri.fromFile(img));
                img.delete();
                } 
            catch (Exception e) 
                {
                // intentionally nothing to do here
                }
            finally
                {
                if (sh != null)
                    {
                    // Destroying in finally ends the su process even when writing or waiting
                    // threw.
                    sh.destroy();
                    }
                }
            }

        return result;
        }

    /**
     * Any failure to resolve or decode the Uri maps to null, which makes the caller try the next
     * source.
     */
    private static Bitmap loadBitmap(Context ctx, Uri uri)
        {
        Bitmap result = null;

        if (ctx != null && uri != null)
            {
            try
                {
                result = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
                }
            catch (Exception e)
                {
                result = null;
                }
            }

        return result;
        }

    /**
     * Draws one view onto a bitmap that may be shared across calls, returning the bitmap to reuse.
     * A null buffer with a zero width or height view returns null.
     */
    private static Bitmap drawView(Bitmap buffer, View container)
        {
        Bitmap b = buffer;
        Bitmap previous = null;

        if (container != null)
            {
            try
                {
                int w = container.getWidth();
                int h = container.getHeight();

                // a too small buffer is replaced and its content copied into the new one
                if (b != null && (b.getWidth()<w || b.getHeight()<h))
                    {
                    // The replacement is exactly the view's size, with the old bitmap drawn at its
                    // top-left corner; a buffer 100x200 drawn with a 150x150 view becomes 150x150
                    // and loses the old content below row 150.
                    previous = b;
                    b = null;
                    }
                if (b == null && w > 0 && h > 0)
                    {
                    b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    }

                if (b != null)
                    {
                    Canvas cvs = new Canvas(b);
                    if (previous != null)
                        {
                        cvs.drawBitmap(previous, 0, 0, null);
                        }
                    try
                        {
                        container.draw(cvs);
                        }
                    catch (Exception e)
                        {
                        // When the view cannot draw itself, its drawing cache is used if present;
                        // otherwise the canvas keeps only what was already on it.
                        if (container.getDrawingCache() != null)
                            {
                            cvs.drawBitmap(container.getDrawingCache(), 0, 0, null);
                            }
                        } 
                    }
                } 
            catch (Exception e)
                {
                // nevermind
                }
            }

        return b;
        }

    /**
     * Returns the root views of all windows, read from the window manager's mViews field, or an
     * empty list on any failure.
     */
    private static List<View> getWindowViews(Activity act)
        {
        List<View> result = new ArrayList<View>();                  

        try
            {
            if (act != null)
                {
                Object viewlist = null;
                Object winmgr = act.getWindowManager();
                if (winmgr != null)
                    {
                    try
                        { 
                        // Where a global helper object holds the view list, it replaces the window
                        // manager as the object to read mViews from.
                        Object helper = getFieldValue(winmgr.getClass().getDeclaredField("mGlobal"), winmgr);
                        if (helper != null)
                            {
                            winmgr = helper;
                            }
                        }
                    catch (Exception e)
                        {
                        // not present in every Android UI-Framework Impl, nevermind
                        }

                    Field fld = winmgr.getClass().getDeclaredField("mViews");
                    viewlist = getFieldValue(fld, winmgr);
                    }
                if (viewlist != null)
                    {
                    if (viewlist instanceof View[])
                        {
                        // An array is wrapped rather than copied, so the returned list is
                        // fixed-size and backed by that array.
                        return Arrays.asList((View[]) viewlist);
                        }
                    else if (viewlist instanceof ArrayList)
                        {
                        result = new ArrayList<View>();
                        try
                            {
                            result.addAll((ArrayList<View>) viewlist);
                            }
                        catch (ConcurrentModificationException e)
                            {
                            // concurrent mod on this Thread: retry
                            Thread.yield();
                            // The copy is retried after yielding, with no limit on the number of
                            // retries.
                            result = getWindowViews(act);
                            }
                        catch (Exception e)
                            {
                            // mmm, nevermind
                            }
                        }
                    }
                }
            }
        catch (Exception e)
            {
            // nevermind
            }

        return result;
        }

    /**
     * Turns window views into bitmaps. Without the lock case and with stackOverflow false, each
     * view gets its own bitmap until more than three exist, then the rest share one; six views
     * give views 1 to 4 separately and views 5 and 6 layered into a fifth bitmap. With
     * stackOverflow true from the start, all views are layered into a single bitmap.
     */
    private static List<Bitmap> captureWindows(Activity act, boolean stackOverflow)
        {
        List<Bitmap> result = new ArrayList<Bitmap>();

        if (act != null)
            {
            List<View> views = getWindowViews(act);

            if (views==null || views.isEmpty())
                {
                views = new ArrayList<View>();
                views.add(act.getWindow().getDecorView());
                }

            if (views != null && !views.isEmpty())
                {
                boolean locked = false;
                if (act.getApplication() instanceof BaseApplication)
                     {
                    BaseApplication app = (BaseApplication) act.getApplication();
                    // A foreground BaseApplication forces single-bitmap mode and restricts drawing
                    // to views containing the sv_dialog_unlock_idle_lock id.
                    if (locked = app.isInForeground()) 
                        {
                        stackOverflow = true;
                        }
                    }

                Bitmap buffer = null;
                for (View v : views) 
                    {
                    if (!locked || !(v.findViewById(ViewUtils.getIdResId(act, "sv_dialog_unlock_idle_lock")) == null))
                        {
                        buffer = drawView(buffer, v);
                        if (!stackOverflow && buffer != null)
                            {
                            result.add(buffer);
                            // after more than 3 separate bitmaps, draw the remaining views into one
                            if (result.size() > 3)
                                {
                                stackOverflow = true;
                                }
                            buffer = null;
                            }
                        }
                    // In lock mode the loop stops at the first view that produced a bitmap.
                    if (locked && buffer != null)
                        {
                        break;
                        }
                    }
                // In shared-buffer mode the layered bitmap is added once, after all views have
                // been drawn into it.
                if (stackOverflow && buffer != null)
                    {
                    result.add(buffer);
                    }
                }
            }

        return result;
        }

    /**
     * The Uri is tried first, then the root shell; only when both give null are the activity's
     * windows drawn, and only that path can return more than one bitmap.
     */
    public static List<Bitmap> capture(Uri uri, Activity act, boolean stackOverflow)
        {
        List<Bitmap> result = new ArrayList<Bitmap>();
 
        Bitmap b = loadBitmap(act, uri);
        if (b == null)
            {
            b = captureViaShell(act);
            }

        if (b != null)
            {
            result.add(b);
            }
        else
            {
            result = captureWindows(act, stackOverflow);
            }
 
        return result;
        }

}
