package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.SettingsFragment;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment.PreferenceListAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowApplication;

/**
 * Job: the user long-presses a document and picks Edit in (the row's context menu): the stand-in holds its lock and an editor
 * is offered the document's content; Unlock from the same menu frees it, and so does Unlock all in
 * the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LockUnlockAppJobTest extends StandInSession {

    /** Whether the stand-in names a lock holder in the document's own entry. */
    private boolean lockedOnServer(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) child(list(reports), name).getSelfUrl().openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("cmis:versionSeriesCheckedOutBy\"><cmis:value>");
        }
    }

    /**
     * The named row's context menu as the list builds it on a long press (the screen's own
     * onCreateContextMenu), and its item with this title selected through the activity.
     */
    private void contextMenuItem(FileFragment files, String name, String title) throws Exception {
        ListView list = files.getListView();
        assertTrue(waitFor(() -> row(files, name) >= 0));
        int position = row(files, name);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(rowView(files, name), position, list.getAdapter().getItemId(position));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu.setCurrentMenuInfo(info);
        files.onCreateContextMenu(menu, list, info);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + title + " for " + name);
    }

    @Test
    public void editInLocksTheDocumentOffersItToAnEditorAndUnlockFreesIt() throws Exception {
        FileFragment files = openFolders("Reports");
        assertFalse(lockedOnServer("plan.txt"));
        contextMenuItem(files, "plan.txt", activity.getString(R.string.StrEditIn));
        assertTrue(waitFor(() -> lockedOnServer("plan.txt")));
        ShadowApplication app = Shadows.shadowOf(CmisClientApp.getInstance());
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(() -> (chooser[0] = app.getNextStartedActivity()) != null));
        Intent editor = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("first plan", new String(Files.readAllBytes(new File(editor.getData().getPath()).toPath()), StandardCharsets.UTF_8));

        contextMenuItem(files, "plan.txt", activity.getString(R.string.StrUnlock));
        assertTrue(waitFor(() -> !lockedOnServer("plan.txt")));
    }

    @Test
    public void unlockAllInTheSettingsFreesEveryLock() throws Exception {
        FileFragment files = openFolders("Reports");
        contextMenuItem(files, "plan.txt", activity.getString(R.string.StrEditIn));
        assertTrue(waitFor(() -> lockedOnServer("plan.txt")));

        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 16).onClick(null); // "Settings"
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof SettingsFragment && activity.getTopFragment().getView() != null));
        SettingsFragment settings = (SettingsFragment) activity.getTopFragment();
        ListView list = settings.a();
        PreferenceListAdapter adapter = (PreferenceListAdapter) list.getAdapter();
        int position = adapter.indexOfPreference(settings.findPreference("preference_btn_unlock_all"));
        assertTrue(position >= 0);
        list.performItemClick(adapter.getView(position, null, list), position, position);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Unlock all files?"
        assertTrue(waitFor(() -> !lockedOnServer("plan.txt")));
    }
}
