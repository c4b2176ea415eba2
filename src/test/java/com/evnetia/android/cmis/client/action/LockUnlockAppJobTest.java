/*
 * Checks that Edit in takes a lock on plan.txt on the server and offers its content to an editor
 * chooser, that Unlock in the preview pane and Unlock all in the settings release that lock, and
 * that a lock held by someone else ends in a refusal with the row showing no loading indicator.
 * lockedOnServer reads the document's own entry over HTTP each time, so the lock state comes from
 * the server and not from the app. Locking and unlocking finish after the action returns, so every
 * check is polled with waitFor.
 */
package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.ActionFragment;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.BrowseAppJobTest;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.SettingsFragment;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment.PreferenceListAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * Job: the user opens a document and picks Edit in (its preview's action pane): the stand-in holds its lock and an editor
 * is offered the document's content; Unlock from the same pane frees it, and so does Unlock all in
 * the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LockUnlockAppJobTest extends StandInSession {

    /** Whether the stand-in names a lock holder in the document's own entry. */
    private boolean lockedOnServer(String name) throws Exception {
        // Lists Reports again on each call and opens the entry's self link, so the answer is the
        // server's current state.
        HttpURLConnection c = (HttpURLConnection) child(list(reports), name).getSelfUrl().openConnection();
        // Uses basic authorization with the session's user, since the request bypasses the app.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            // A plain text match on the entry XML: the checked-out-by property must hold a value
            // element; the property with no value counts as unlocked.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("cmis:versionSeriesCheckedOutBy\"><cmis:value>");
        }
    }

    @Test
    public void editInLocksTheDocumentOffersItToAnEditorAndUnlockFreesIt() throws Exception {
        FileFragment files = openFolders("Reports");
        // The document starts unlocked, so the lock seen below comes from Edit in.
        assertFalse(lockedOnServer("plan.txt"));
        BrowseAppJobTest.contextMenu(files, "plan.txt", activity.getString(R.string.StrEditIn));
        assertTrue(waitFor(() -> lockedOnServer("plan.txt")));
        ShadowApplication app = Shadows.shadowOf(CmisClientApp.getInstance());
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(() -> (chooser[0] = app.getNextStartedActivity()) != null));
        Intent editor = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The editor's data URI points to a local copy of the document, which must hold the
        // content on the server.
        assertEquals("first plan", new String(Files.readAllBytes(new File(editor.getData().getPath()).toPath()), StandardCharsets.UTF_8));

        // The preview's pane is still up after the chooser was recorded, so Unlock is taken from
        // the same place.
        AppJobScreens.action(activity, activity.getString(R.string.StrUnlock)); // in the preview's pane
        assertTrue(waitFor(() -> !lockedOnServer("plan.txt")));
    }

    @Test
    public void unlockAllInTheSettingsFreesEveryLock() throws Exception {
        FileFragment files = openFolders("Reports");
        BrowseAppJobTest.contextMenu(files, "plan.txt", activity.getString(R.string.StrEditIn));
        assertTrue(waitFor(() -> lockedOnServer("plan.txt")));

        NavigationDrawer drawer = activity.getDrawerHelper();
        // The drawer is opened before its click listener is called, as openFolders does for Cloud.
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 16).onClick(null); // "Settings"
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof SettingsFragment && activity.getTopFragment().getView() != null));
        SettingsFragment settings = (SettingsFragment) activity.getTopFragment();
        ListView list = settings.getListView();
        PreferenceListAdapter adapter = (PreferenceListAdapter) list.getAdapter();
        // Finds the Unlock all row in the settings list by its preference; a negative position
        // means the list lacks it.
        int position = adapter.indexOfPreference(settings.findPreference("preference_btn_unlock_all"));
        assertTrue(position >= 0);
        // Clicks the row with a view the adapter builds for that position and the position passed
        // as the id.
        list.performItemClick(adapter.getView(position, null, list), position, position);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Unlock all files?"
        assertTrue(waitFor(() -> !lockedOnServer("plan.txt")));
    }

    @Test
    public void editInThatAColleaguesLockRefusesLeavesTheRowSettled() throws Exception {
        FileFragment files = openFolders("Reports");
        // A tap on the row with no view opens the document's pane, which offers Edit in.
        files.getListView().performItemClick(null, row(files, "plan.txt"), 0L); // its pane offers Edit in
        // Waits until the pane's target is the loaded entry, no longer dirty, so the lock below is
        // taken after the app has read the document.
        assertTrue(waitFor(() -> ((ActionFragment) activity.getSecondFragment()).getTarget() instanceof CmisEntry
                && !((CmisEntry) ((ActionFragment) activity.getSecondFragment()).getTarget()).isDirty()));
        // A WebDAV LOCK request with exclusive scope and another owner, sent past the app with the
        // JDK's HTTP client.
        HttpRequest lock = HttpRequest.newBuilder(child(list(reports), "plan.txt").getSelfUrl().toURI()).header("Authorization", "Basic dXNlcjpzZWNyZXQ=")
                .method("LOCK", HttpRequest.BodyPublishers.ofString("<D:lockinfo xmlns:D='DAV:'><D:lockscope><D:exclusive/></D:lockscope><D:owner>colleague</D:owner></D:lockinfo>")).build();
        // Status 200 shows the server granted the other lock before Edit in is tried.
        assertEquals(200, HttpClient.newHttpClient().send(lock, HttpResponse.BodyHandlers.discarding()).statusCode()); // a colleague's, meanwhile
        AppJobScreens.action(activity, activity.getString(R.string.StrEditIn));
        // The refusal's message starts with "Object is locked"; OK closes it.
        AppJobScreens.dialog(d -> String.valueOf(Shadows.shadowOf(d).getMessage()).startsWith("Object is locked")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back returns to the file list, where the document's row is checked.
        activity.onBackPressed(); // to the list: its row shows no sync going on
        assertTrue(waitFor(() -> {
            // Right after Back the top fragment may not be the file list yet or may have no view,
            // so the poll returns false until both hold.
            FileFragment list = activity.getTopFragment() instanceof FileFragment ? (FileFragment) activity.getTopFragment() : null;
            View row = list == null || list.getView() == null ? null : list.getListView().getChildAt(row(list, "plan.txt"));
            // The row counts as settled when its loading indicator is not visible.
            return row != null && row.findViewById(R.id.pb_loading).getVisibility() != View.VISIBLE;
        }));
    }
}
