/*
 * Runs the settings screen end to end under Robolectric for a signed-in user. Setup starts a local
 * document server on a free port and points the app at it before the activity starts. It signs in,
 * switches the session online and opens the settings fragment from the drawer. Each test then acts
 * on one preference row through the helper that clicks it in the list. After every step the main
 * looper is drained so dialogs, titles and summaries are in place before the asserts read them
 * back from the app singleton's session and config.
 */
package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.cookie.LinkUtils;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment.PreferenceListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs of the settings screen, opened as the main menu's "Settings" entry opens it, for a user signed in
 * at the document server stand-in: clear the local data, set a passcode, show the repository info and
 * the about box.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAppJobTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so each run starts
     * with an empty document root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private MainActivity activity;
    private SettingsFragment settings;

    /**
     * The order matters: the service is chosen before the activity starts, sign-in completes
     * before the session goes online, and going online precedes opening settings, which otherwise
     * closes itself.
     */
    @Before
    public void signInAndOpenSettings() throws Exception {
        File root = tmp.newFolder("docs");
        // The root gets one subfolder, so the repository has content to report.
        new File(root, "Reports").mkdir();
        server = new DocumentServer(root, "docs", "user", "secret");
        // Port 0 lets the operating system pick a free port, so concurrent runs do not clash over
        // a fixed one.
        server.start(0);
        CmisClientApp app = CmisClientApp.getInstance();
        Session config = app.getConfig();
        AppJobScreens.useService(server);
        activity = AppJobScreens.start();
        LoginAppJobTest.signIn(activity, "user", "secret");
        // Sign-in finishes asynchronously, so the test polls until the activity reports a
        // signed-in user rather than asserting at once.
        AppJobScreens.waitFor(() -> AppJobScreens.signedIn(activity));
        config.setOnline(true); // behind the licence check: the settings screen closes itself offline
        openSettings();
    }

    /** Settings in the drawer. */
    private void openSettings() {
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        // Opening the drawer first puts it in the state a user would tap from. The entry's click
        // listener is then invoked directly instead of simulating a touch.
        drawer.findClickListener(drawer, 16).onClick(null);
        // Draining the looper commits the fragment transaction, so the top fragment is the
        // settings screen; the cast fails at once if another fragment is on top.
        ShadowLooper.idleMainLooper();
        settings = (SettingsFragment) activity.getTopFragment();
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    /**
     * Finds the row for a key in the adapter, asserts it is listed (a hidden or missing row yields
     * a negative position and fails with the key in the message), then fires the list's item click
     * with a newly built row view, as a tap would.
     */
    private void click(String key) {
        ListView list = settings.getListView();
        PreferenceListAdapter adapter = (PreferenceListAdapter) list.getAdapter();
        Preference preference = settings.findPreference(key);
        int position = adapter.indexOfPreference(preference);
        assertTrue(key + " is listed", position >= 0);
        list.performItemClick(adapter.getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Expected summary of the clear-all row: its fixed text followed by the formatted current
     * cache size, recomputed on each call so it follows the size after clearing.
     */
    private String clearAllSummary() {
        return activity.getString(ResourceIds.StringResources.StrSettingsClearAllCacheSummary) + LinkUtils.getFormattedCacheSize(true);
    }

    @Test
    public void clearAllCachesDeletesTheLocalDataAndShowsTheNewSize() throws Exception {
        File cached = new File(CmisClientApp.getInstance().getConfig().getCacheDirectory().getCacheDir(), "old.txt");
        // 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes of zeros, so the cache holds a sizeable file
        // to remove.
        Files.write(cached.toPath(), new byte[3 << 20]);
        // Held before the click so the summary of this same row can be polled after clearing.
        Preference clearAll = settings.findPreference("preference_btn_clearall");

        click("preference_btn_clearall");
        AppJobScreens.dialog("Delete all locally stored files?").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the question it asks
        // Deletion finishes after the click returns, so the test polls until the file is gone.
        AppJobScreens.waitFor(() -> !cached.exists());
        // the screen shows the size left after clearing (the progress dialog opens only while the job runs
        // detached, which depends on timing, so it is not asserted)
        AppJobScreens.waitFor(() -> clearAllSummary().equals(String.valueOf(clearAll.getSummary())));
    }

    @Test
    public void clearOnExitEmptiesTheCacheBeforeTheNextLogin() throws Exception {
        // Ticking the checkbox row must turn on clear-on-exit in the session, which the next line
        // reads back.
        click("preference_cb_clearall");
        assertTrue(CmisClientApp.getInstance().getSession().isClearAllEnabled());
        File cached = new File(CmisClientApp.getInstance().getConfig().getCacheDirectory().getCacheDir(), "old.txt");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});

        // the app ends (offline again, as the licence check leaves it); started again, its login screen clears the local data
        CmisClientApp.getInstance().getConfig().setOnline(false);
        // Finishing and starting a fresh activity takes the app through its login screen again,
        // where the file is expected to disappear.
        activity.finish();
        activity = AppJobScreens.start();
        AppJobScreens.waitFor(() -> !cached.exists());
    }

    /** Settings' passcode row: the code entered, then its confirmation, in the passcode dialog. */
    private AlertDialog setPasscode(String code, String confirmation) {
        click("preference_btn_idle_lock");
        // Cast to AlertDialog so its positive button can be reached.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_dialog_set_idle_lock_code);
        field.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        field.setText(confirmation);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void mistypedPasscodeConfirmationSaysWhy() throws Exception {
        // The two codes differ only in the last digit, so the mismatch path runs and the lock must
        // stay off.
        AlertDialog dialog = setPasscode("4711", "4712");

        TextView error = (TextView) dialog.findViewById(ResourceIds.ViewIdResources.tv_dialog_set_idle_lock_error);
        assertEquals(activity.getString(ResourceIds.StringResources.StrErrPasscodeDidNotMatchTryAgain), error.getText().toString());
        assertFalse(CmisClientApp.getInstance().getSession().isIdleLockEnabled());
    }

    @Test
    public void passcodeIsEnteredTwiceAndThenLocks() throws Exception {
        setPasscode("4711", "4711");

        AppSettings session = CmisClientApp.getInstance().getSession();
        assertTrue(session.isIdleLockEnabled());
        // The stored code is checked both ways: the confirmed 4711 passes and 4712 fails.
        assertTrue(session.verifyIdleLockCode("4711"));
        assertFalse(session.verifyIdleLockCode("4712"));
        // Once the lock is on, the same row's title changes to the deactivate text.
        assertEquals(activity.getString(ResourceIds.StringResources.StrDeactivate),
                settings.findPreference("preference_btn_idle_lock").getTitle().toString());
        // the lock asks for the overlay permission in a notification: its title as title, its text as text
        Notification permission = Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(14);
        assertEquals(activity.getString(ResourceIds.StringResources.StrPermissionSystemAlertWindowTitle),
                String.valueOf(permission.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(String.valueOf(permission.extras.getCharSequence(Notification.EXTRA_TEXT))
                .contains(activity.getString(ResourceIds.StringResources.StrPermissionSystemAlertWindow)));
    }

    @Test
    public void repositoryInfoAndAboutAreShown() throws Exception {
        click("preference_btn_storage_info");
        Dialog info = ShadowDialog.getLatestDialog();
        // The storage info layout is filled in when the dialog opens, so at least one child shows
        // it was populated.
        assertTrue(((android.view.ViewGroup) info.findViewById(ResourceIds.ViewIdResources.ll_storage_info)).getChildCount() > 0);
        // The name matches the repository name given to the server in setup.
        assertEquals("docs", ((TextView) info.findViewById(ResourceIds.ViewIdResources.tv_repository_name)).getText().toString());
        // Closed before the next row is clicked, so the latest dialog afterwards is the about box.
        info.dismiss();

        click("preference_btn_about");
        TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIdResources.tv_versionStr);
        // A contains check passes as long as the version name appears anywhere in the label.
        assertTrue(version.getText().toString().contains(CmisClientApp.getInstance().getVersionName()));
    }
}
