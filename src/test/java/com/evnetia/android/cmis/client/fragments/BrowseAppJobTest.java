package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.FileOpenJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment.PreferenceListAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job: signed in, the user opens Cloud in the drawer and browses the service's folders in the
 * file list: a folder opens with its documents, back goes up; Sort in a folder's action pane orders it,
 * and so does the sort order chosen in Settings; a folder synchronized from its pane is listed on
 * the Synchronization screen and its file opens offline, with the server's new content after a new
 * Synchronize;
 * Logout in the drawer returns to the login screen. The session is put online by the test after
 * the login (the app's licence check after the first login switches it offline, and stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private Session session;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, "Archive").mkdir();
        new File(root, "Reports").mkdir();
        // names, dates and sizes sort in three different orders
        Files.write(new File(root, "Reports/budget.txt").toPath(), "budget, the longest text".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "Reports/notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        new File(root, "Reports/budget.txt").setLastModified(1600000000000L);
        new File(root, "Reports/notes.txt").setLastModified(1700000000000L);
        new File(root, "Reports/plan.txt").setLastModified(1500000000000L);
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // the device's free storage (Robolectric's StatFs has none), which a synchronization checks
        CmisClientApp app = CmisClientApp.getInstance();
        session = app.getConfig();
        AppJobScreens.useService(server);
        activity = AppJobScreens.start();
        LoginAppJobTest.signIn(activity, "user", "secret");
        LoginAppJobTest.waitFor(() -> AppJobScreens.signedIn(activity));
        session.setOnline(true); // behind the licence check
        // the app settles: the service's configuration is fetched, its workspace loaded
        LoginAppJobTest.waitFor(() -> session.getDispatcher().getConfig() != null && session.getStorage().getChildCount() > 0
                && !session.getStorage().isDirty() && !((CmisItem) session.getStorage().getChild(0)).isDirty());
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    /** Cloud in the drawer: the file list with the workspace's entries. */
    private FileFragment openCloud() throws Exception {
        drawerItem(10);
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment && !names((FileFragment) activity.getTopFragment()).isEmpty());
        return (FileFragment) activity.getTopFragment();
    }

    private void drawerItem(int id) {
        AppJobScreens.drawerEntry(activity, id);
    }

    /** The entry names the file list shows, in order. */
    public static List<String> names(FileFragment files) {
        List<String> names = new ArrayList<>();
        ListAdapter rows = files.getListView().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CmisListAdapter.EntryItem) {
                names.add(((CmisListAdapter.EntryItem) rows.getItem(i)).getEntry().getName());
            }
        }
        return names;
    }

    private static void click(FileFragment files, String name) {
        ListView list = files.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CmisListAdapter.EntryItem
                    && name.equals(((CmisListAdapter.EntryItem) list.getAdapter().getItem(i)).getEntry().getName())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    /**
     * The entry's action with the label: its row tapped (a folder's list or a file's preview opens)
     * and the item tapped in the action pane, where the screen offers the entry's actions.
     */
    public static void contextMenu(FileFragment files, String name, String label) throws Exception {
        MainActivity activity = files.getMainActivity();
        LoginAppJobTest.waitFor(() -> names(files).contains(name)); // its row shown once the folder's load reaches the list
        click(files, name);
        LoginAppJobTest.waitFor(() -> { // the pane has the entry's actions
            Object target = ((ActionFragment) activity.getSecondFragment()).getTarget();
            return target instanceof CmisEntry && name.equals(((CmisEntry) target).getName()) && !((CmisEntry) target).isDirty();
        });
        AppJobScreens.action(activity, label);
    }

    private static void clickDialogRow(String title, String label) throws Exception {
        AlertDialog dialog = AppJobScreens.dialog(d -> title.equals(String.valueOf(shadowOf(d).getTitle())));
        ListAdapter rows = dialog.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().startsWith(label)) {
                shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no dialog row " + label);
    }

    /** Reports opened and sorted by the category (Sort in its pane, the category in the dialog): listed in this order (else times out); back to the workspace. */
    private void sortsReports(FileFragment files, String category, String... order) throws Exception {
        contextMenu(files, "Reports", activity.getString(R.string.StrSort));
        clickDialogRow(activity.getString(R.string.StrSort), category);
        CmisItem sorted = files.getNavigationStack().getCurrentEntry();
        LoginAppJobTest.waitFor(() -> sorted.isRefreshed(null) && names(files).equals(Arrays.asList(order))); // its children loaded again in the new order
        activity.onBackPressed();
        LoginAppJobTest.waitFor(() -> names(files).contains("Reports"));
    }

    @Test
    public void foldersAreListedAFolderOpensWithItsDocumentsAndBackGoesUp() throws Exception {
        FileFragment files = openCloud();
        assertEquals(Arrays.asList("Archive", "Reports"), names(files));

        click(files, "Reports");
        LoginAppJobTest.waitFor(() -> names(files).contains("plan.txt"));
        assertEquals("Reports", files.getNavigationStack().getCurrentEntry().getName());
        assertEquals(Arrays.asList("budget.txt", "notes.txt", "plan.txt"), names(files));

        activity.onBackPressed();
        LoginAppJobTest.waitFor(() -> names(files).contains("Reports"));
        assertTrue(files.getNavigationStack().getCurrentEntry() instanceof CmisWorkspace);
        assertEquals(Arrays.asList("Archive", "Reports"), names(files));
    }

    @Test
    public void sortByNameDateAndSizeEachBothWays() throws Exception {
        FileFragment files = openCloud();
        sortsReports(files, "Name", "budget.txt", "notes.txt", "plan.txt");
        sortsReports(files, "Name", "plan.txt", "notes.txt", "budget.txt"); // again: reversed
        sortsReports(files, "Date", "notes.txt", "budget.txt", "plan.txt"); // newest first
        sortsReports(files, "Date", "plan.txt", "budget.txt", "notes.txt");
        sortsReports(files, "Size", "budget.txt", "plan.txt", "notes.txt"); // largest first
        sortsReports(files, "Size", "notes.txt", "plan.txt", "budget.txt");
    }

    @Test
    public void theSortOrderChosenInSettingsOrdersAFolder() throws Exception {
        drawerItem(16); // "Settings"
        SettingsFragment settings = (SettingsFragment) activity.getTopFragment();
        ListView prefs = settings.getListView();
        PreferenceListAdapter adapter = (PreferenceListAdapter) prefs.getAdapter();
        int position = adapter.indexOfPreference(settings.findPreference("preference_view_order_by"));
        prefs.performItemClick(adapter.getView(position, null, prefs), position, position);
        ShadowLooper.idleMainLooper();
        // the project's sort order dialog: a category, a direction, OK
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup categories = (RadioGroup) dialog.findViewById(R.id.rg_orderby);
        for (int i = 0; i < categories.getChildCount(); i++) {
            if ("Size".equals(((RadioButton) categories.getChildAt(i)).getText().toString())) {
                categories.getChildAt(i).performClick();
            }
        }
        dialog.findViewById(R.id.rb_ascending).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        FileFragment files = openCloud();
        click(files, "Reports");
        LoginAppJobTest.waitFor(() -> names(files).size() == 3);
        assertEquals(Arrays.asList("notes.txt", "plan.txt", "budget.txt"), names(files)); // smallest first
    }

    @Test
    public void aSynchronizedFolderIsListedOnTheSynchronizationScreen() throws Exception {
        FileFragment files = openCloud();
        synchronizeReports(files);
        CmisItem reports = files.getNavigationStack().getCurrentEntry();
        LoginAppJobTest.waitFor(() -> session.getSyncManager().isSynced(reports));
        // the finished synchronization is told in a notification
        waitForSyncFinishedNotification();

        drawerItem(12); // "Synchronization"
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof SyncFragment);
        SyncFragment sync = (SyncFragment) activity.getTopFragment();
        LoginAppJobTest.waitFor(() -> sync.getSyncAdapter() != null && sync.getSyncAdapter().getCount() == 1);
        assertEquals("Reports", ((CmisListAdapter.EntryItem) sync.getSyncAdapter().getItem(0)).getEntry().getName());
        assertEquals(View.GONE, sync.getView().findViewById(R.id.tv_empty).getVisibility());

        // offline, the synchronized folder's row lists its files, and a file opens with the server's content
        drawerItem(15); // "Offline"
        LoginAppJobTest.waitFor(() -> session.isOfflineMode());
        assertEquals("first plan", openPlanFromTheRow(sync));

        // the file changes on the server; online, Synchronize on the folder again brings the new content down
        File plan = new File(root, "Reports/plan.txt");
        Files.write(plan.toPath(), "second plan".getBytes(StandardCharsets.UTF_8));
        plan.setLastModified(System.currentTimeMillis());
        drawerItem(11); // "Go online"
        LoginAppJobTest.waitFor(() -> !session.isOfflineMode());
        CmisClientApp.getInstance().getNotifier().getNotificationManager().cancelAll(); // the user clears the first one
        synchronizeReports(openCloud());
        waitForSyncFinishedNotification();
        drawerItem(12);
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() == sync);
        drawerItem(15);
        LoginAppJobTest.waitFor(() -> session.isOfflineMode());
        server.stop(); // out of reach: the cached copy is read
        assertEquals("second plan", openPlanFromTheRow(sync));
    }

    @Test
    public void offlineWhileAnUploadRunsAsksFirst() throws Exception {
        FileFragment files = openCloud();
        synchronizeReports(files); // from Reports' own pane: its list is open
        waitForSyncFinishedNotification();
        LoginAppJobTest.waitFor(() -> names(files).contains("plan.txt"));
        LoginAppJobTest.waitFor(() -> !session.getSyncStatus().getCachedEntries().isEmpty()); // recorded, its status sent: the drawer offers "Offline"
        int port = new java.net.URL(server.getServiceUrl()).getPort();
        server.stop();
        try (java.net.ServerSocket slow = new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress())) { // takes the upload, answers late
            File picked = tmp.newFile("photo.bin");
            Files.write(picked.toPath(), new byte[] { 1, 2, 3 });
            AppJobScreens.action(activity, activity.getString(R.string.StrUpload));
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            LoginAppJobTest.waitFor(() -> session.hasRunningActivities(0L));

            String ask = activity.getString(R.string.StrPendingActivitiesOfflineMode);
            AppJobScreens.drawerEntry(activity, 15); // "Offline"
            AppJobScreens.dialog(ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "No"
            ShadowLooper.idleMainLooper();
            assertFalse(session.isOfflineMode());
            AppJobScreens.drawerEntry(activity, 15);
            AppJobScreens.dialog(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Yes"
            LoginAppJobTest.waitFor(() -> session.isOfflineMode());
        }
    }

    @Test
    public void twoFoldersSynchronizedOneAfterTheOtherAreEachAnnounced() throws Exception {
        Files.write(new File(root, "Archive/old.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        FileFragment files = openCloud();
        for (String folder : new String[] { "Archive", "Reports" }) { // Synchronize in the folder's action pane, then Start
            contextMenu(files, folder, activity.getString(R.string.StrSynchronize));
            AppJobScreens.dialog(d -> activity.getString(R.string.StrStart).equals(String.valueOf(d.getButton(DialogInterface.BUTTON_POSITIVE).getText())))
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForSyncFinishedNotification(folder); // the second too, while the first is still listed as finished
            activity.onBackPressed();
            LoginAppJobTest.waitFor(() -> names(files).contains(folder));
        }
    }

    /** Taps the synchronized folder's row, then plan.txt in its list (its preview opens), and opens it. */
    private String openPlanFromTheRow(SyncFragment sync) throws Exception {
        LoginAppJobTest.waitFor(() -> sync.getSyncAdapter().getCount() == 1);
        sync.getListView().performItemClick(null, 0, 0);
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment
                && names((FileFragment) activity.getTopFragment()).equals(Arrays.asList("budget.txt", "notes.txt", "plan.txt")));
        click((FileFragment) activity.getTopFragment(), "plan.txt");
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof PreviewFragment
                && Arrays.asList("plan.txt").equals(((PreviewFragment) activity.getTopFragment()).getSelectedNames()));
        return openedContent();
    }

    /** Synchronize in the pane of Reports, then Start in the dialog it opens. */
    private void synchronizeReports(FileFragment files) throws Exception {
        contextMenu(files, "Reports", activity.getString(R.string.StrSynchronize));
        String start = activity.getString(R.string.StrStart);
        LoginAppJobTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && start.equals(String.valueOf(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void waitForSyncFinishedNotification() throws Exception {
        waitForSyncFinishedNotification("Reports");
    }

    private void waitForSyncFinishedNotification(String folder) throws Exception {
        String finished = activity.getString(R.string.StrSynchronizationFinished).replace("{0}", folder);
        LoginAppJobTest.waitFor(() -> shadowOf(CmisClientApp.getInstance().getNotifier().getNotificationManager()).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).endsWith(finished)));
    }

    /** "Open in..." in the action bar: the content the app hands to a viewer. */
    private String openedContent() throws Exception {
        String open = activity.getString(R.string.StrOpenIn);
        LoginAppJobTest.waitFor(() -> { // offered once the preview's actions are in
            ActionFragment actions = (ActionFragment) activity.getSecondFragment();
            return actions != null && actions.getAllItems() != null && actions.getAllItems().stream().anyMatch(i -> open.equals(i.getLabel()));
        });
        AppJobScreens.action(activity, open);
        ShadowApplication app = shadowOf(CmisClientApp.getInstance());
        LoginAppJobTest.waitFor(() -> { // the app hands the file on a second after it is ready
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return app.peekNextStartedActivity() != null;
        });
        Intent view = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8);
    }

    private static CmisListAdapter.EntryItem row(FileFragment files, String name) {
        ListAdapter rows = files.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CmisListAdapter.EntryItem && name.equals(((CmisListAdapter.EntryItem) rows.getItem(i)).getEntry().getName())) {
                return (CmisListAdapter.EntryItem) rows.getItem(i);
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    @Test
    public void anImageRowShowsItsThumbnailAndTappingAFileOpensItsPreview() throws Exception {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(10, 10, 0xff0000);
        ImageIO.write(picture, "png", new File(root, "Reports/photo.png"));
        FileFragment files = openCloud();
        click(files, "Reports");
        LoginAppJobTest.waitFor(() -> names(files).contains("photo.png"));
        // the image's row shows its thumbnail; the text file has none (the server makes no picture of it)
        LoginAppJobTest.waitFor(() -> row(files, "photo.png").hasThumbnail());
        LoginAppJobTest.waitFor(() -> {
            ListView list = files.getListView();
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.iv_file_icon);
                if (icon != null && icon.getVisibility() == View.VISIBLE && icon.getDrawable() instanceof BitmapDrawable) {
                    return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() > 0;
                }
            }
            return false;
        });
        assertFalse(row(files, "plan.txt").hasThumbnail());

        // tapping a file opens the preview screen with its information, for the image and for the text file
        for (String name : Arrays.asList("photo.png", "plan.txt")) {
            if (!(activity.getTopFragment() instanceof FileFragment)) {
                drawerItem(10); // "Cloud": the file list again
                LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment);
            }
            FileFragment list = (FileFragment) activity.getTopFragment();
            if (!names(list).contains(name)) {
                click(list, "Reports");
                LoginAppJobTest.waitFor(() -> names(list).contains(name));
            }
            click(list, name);
            LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof PreviewFragment
                    && Arrays.asList(name).equals(((PreviewFragment) activity.getTopFragment()).getSelectedNames()));
            if (name.endsWith(".png")) { // the image's preview picture is shown (the text file has none)
                String preview = java.text.MessageFormat.format(activity.getString(R.string.StrPreviewForEntry), name);
                LoginAppJobTest.waitFor(() -> shows(activity.getTopFragment().getView(), preview));
            }
        }
    }

    /** Whether the view or one below it is described by the text. */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && text.equals(String.valueOf(view.getContentDescription()))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logoutFromTheDrawerReturnsToTheLoginScreen() throws Exception {
        openCloud();
        drawerItem(17); // "Logout"
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof SamlLoginFragment);

        assertFalse(session.isLoggedIn());
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment);
    }

    @Test
    public void anEmptyFolderSaysSoAndAFolderThatFailsToLoadReportsTheError() throws Exception {
        FileFragment files = openCloud();
        click(files, "Archive");
        LoginAppJobTest.waitFor(() -> "Archive".equals(files.getNavigationStack().getCurrentEntry().getName())
                && !files.getNavigationStack().getCurrentEntry().isDirty());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.tv_list_empty).getVisibility());
        assertTrue(names(files).isEmpty());

        activity.onBackPressed();
        LoginAppJobTest.waitFor(() -> names(files).contains("Reports"));
        String notFound = "Object not found: " + row(files, "Reports").getEntry().getId(); // the server's reason (X-FSC-ERRORDETAIL)
        // Reports is removed on the server after it was listed
        for (File f : new File(root, "Reports").listFiles()) {
            f.delete();
        }
        new File(root, "Reports").delete();
        click(files, "Reports");
        LoginAppJobTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && notFound.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(names(files).isEmpty());
    }

    @Test
    public void anOpenedFileKeepsItsDocumentInUseUntilItIsHandedOn() throws Exception {
        FileFragment files = openCloud();
        click(files, "Reports");
        LoginAppJobTest.waitFor(() -> names(files).contains("plan.txt"));
        CmisEntry plan = row(files, "plan.txt").getEntry();
        click(files, "plan.txt");
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof PreviewFragment);
        String open = activity.getString(R.string.StrOpenIn);
        LoginAppJobTest.waitFor(() -> { // offered once the preview's actions are in
            ActionFragment actions = (ActionFragment) activity.getSecondFragment();
            return actions != null && actions.getAllItems() != null && actions.getAllItems().stream().anyMatch(i -> open.equals(i.getLabel()));
        });
        AppJobScreens.action(activity, open);
        File copy = new File(session.getCacheManager().getDirectory(), "plan.txt");
        String job = FileOpenJob.buildJobName(plan);
        long end = System.currentTimeMillis() + 10000L;
        while (!copy.exists() || session.getSyncRoot().contains(job)) { // the copy readied, its hand-on a second away (the clock held)
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(plan.hasLocks());
        LoginAppJobTest.waitFor(() -> shadowOf(CmisClientApp.getInstance()).peekNextStartedActivity() != null); // handed on
        assertFalse(plan.hasLocks());
    }
}
