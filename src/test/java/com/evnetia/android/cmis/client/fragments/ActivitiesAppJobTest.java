/*
 * Uploads one picked file from the action bar, then opens the drawer's Activities entry. It waits
 * until that screen's adapter holds a transfer item, builds that item's row view and checks that
 * the row's text names the file.
 */
package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.action.StandInSession;
import com.evnetia.android.cmis.client.adapter.ActivityListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The drawer's activities screen lists the transfers the session runs, e.g. an upload from the action bar. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesAppJobTest extends StandInSession {

    @Test
    public void uploadShowsAsATransfer() throws Exception {
        File picked = tmp.newFile("photo.bin");
        Files.write(picked.toPath(), new byte[] { 1, 2, 3 });
        openFolders("Reports");
        actionBarItem(activity.getString(R.string.StrUpload));
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // Here the picker returns a single document as the intent's data rather than as ClipData.
        Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        AppJobScreens.drawerEntry(activity, 13); // "Activities"
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof ActivitiesFragment
                && transferRow((ActivitiesFragment) activity.getTopFragment()) != null));
        assertTrue(text(transferRow((ActivitiesFragment) activity.getTopFragment())).contains("photo.bin"));
    }

    /** The list's first transfer row, as the screen shows it. */
    private static View transferRow(ActivitiesFragment screen) {
        // The adapter is read through isLoading2 and refreshed before the scan. waitFor calls this
        // method on every poll, so each call rereads the list.
        ActivityListAdapter list = screen.isLoading2();
        list.refresh();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) instanceof ActivityListAdapter.TransferItem) {
                // A null convertView makes the adapter build a new row for this position, with the
                // screen's list as its parent.
                return list.getView(i, null, screen.getListView());
            }
        }
        // Returning null while no transfer row exists yet keeps the waitFor condition false, so
        // polling goes on.
        return null;
    }

    /**
     * Flattens a view's text depth-first. A TextView returns its text alone, and a group appends a
     * newline after each child, so a group holding TextViews "a" and "b" gives "a\nb\n". Any other
     * view gives "".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return b.toString();
    }
}
