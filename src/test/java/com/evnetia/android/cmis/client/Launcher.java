/*
 * Launches the app's main activity under Robolectric, prints every visible non-empty text on its
 * first screen and saves a PNG of the window. start checks the application class, brings the
 * activity up and lets the main looper run its posted work, then walks the view tree with
 * collectTexts and draws the root view into a bitmap. The screen is printed and the PNG written
 * before the two assertions run, so both are produced even when an assertion fails.
 */
package com.evnetia.android.cmis.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetia.android.cmis.client.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric, the host, creates the application from the manifest and launches the
 * launcher activity to its first screen; this prints what that screen shows and writes a PNG of the
 * window into the build folder. README: {@code mvn -B -q test -Dtest=Launcher -Dlibrary.skip=true}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CmisClientApp);
        // setup drives the activity through create, start and resume, so its views exist and the
        // action bar is set up.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs the work queued on the main looper, such as fragment transactions, so the views
        // that work adds are in the tree before it is read.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView().getRootView();
        List<String> shown = new ArrayList<>();
        collectTexts(root, shown);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String line : shown)
        {
            System.out.println("  " + line);
        }

        // The bitmap takes the root's laid-out size; NATIVE graphics mode makes draw put real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The launcher.png system property overrides the output path; the default is relative to
        // the working directory.
        File png = new File(System.getProperty("launcher.png", "target/start-screen.png"));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());

        assertNotNull(activity.getActionBar());
        assertTrue("the first screen shows text", !shown.isEmpty());
    }

    /**
     * Collects texts depth first, parent before children, one line per view, for example
     * "TextView: Cloud" for a visible TextView showing Cloud.
     */
    private static void collectTexts(View view, List<String> out)
    {
        // A view that is INVISIBLE or GONE is skipped with all its children, so text hidden by a
        // parent never appears in the list.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
