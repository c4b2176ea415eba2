package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.SortAction;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.Session2;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisFolder2;
import com.talrania.android.utils.cmis.document.CmisItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: signed in, the user opens Cloud in the drawer and browses the service's folders in the
 * file list: a folder opens with its documents, back goes up; Sort in a folder's menu orders it;
 * Logout in the drawer returns to the login screen. The session is put online by the test after
 * the login (the app's licence check after the first login switches it offline, and stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private Session2 session;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, "Archive").mkdir();
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "Reports/budget.txt").toPath(), "budget".getBytes(StandardCharsets.UTF_8));
        // the service's sort categories: by name (ascending first) and by date (newest first)
        new File(root, ".standin").mkdir();
        Files.write(new File(root, ".standin/appconfig.json").toPath(), ("{\"result\":{\"macorderbycategories\":["
                + "{\"maobcreference\":\"cmis:name\",\"maobcname\":\"Name\",\"maobcdefaultsortmode\":1},"
                + "{\"maobcreference\":\"cmis:lastModificationDate\",\"maobcname\":\"Date\",\"maobcdefaultsortmode\":2}]}}")
                .getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        CmisClientApp app = CmisClientApp.getInstance();
        session = app.getConfig();
        app.getSession().setPublicCloudServiceUrl(server.getServiceUrl().substring("http://".length())); // host:port/path, as a service address is
        CloudServiceFragment.switchServiceChecked(app, CloudServices.defaultService(), false, true, 0L);
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        LoginAppJobTest.signIn(activity, "user", "secret");
        LoginAppJobTest.waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));
        session.setOnline(true); // behind the licence check
        // the app settles: the service's configuration is fetched, its workspace loaded
        LoginAppJobTest.waitFor(() -> session.getDispatcher().getConfig() != null && session.getStorage().getChildCount() > 0
                && !session.getStorage().isDirty() && !((CmisItem) session.getStorage().getChild(0)).isDirty());
    }

    @After
    public void stop() {
        com.talrania.android.utils.ui.dialog.DialogManager.clearDialogs();
        server.stop();
    }

    /** Cloud in the drawer: the file list with the workspace's entries. */
    private FileFragment openCloud() throws Exception {
        drawerItem(10);
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment && !names((FileFragment) activity.getTopFragment()).isEmpty());
        return (FileFragment) activity.getTopFragment();
    }

    private void drawerItem(int id) {
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, id).onClick(null);
        ShadowLooper.idleMainLooper();
    }

    /** The entry names the file list shows, in order. */
    static List<String> names(FileFragment files) {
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

    /** Sort in the folder's menu (as the context menu runs it), then the category in the dialog. */
    private static void sortBy(FileFragment files, CmisItem folder, String category) throws Exception {
        Action sort = files.getPreferences().findActionByClass(SortAction.class);
        files.getPreferences().execute(files, sort.getUid(), files.getNavigationStack().getStorage(),
                files.getNavigationStack().getPreviousEntry(), folder, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().startsWith(category)) {
                shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no sort category " + category);
    }

    @Test
    public void foldersAreListedAFolderOpensWithItsDocumentsAndBackGoesUp() throws Exception {
        FileFragment files = openCloud();
        assertEquals(Arrays.asList("Archive", "Reports"), names(files));

        click(files, "Reports");
        LoginAppJobTest.waitFor(() -> names(files).contains("plan.txt"));
        assertEquals("Reports", files.getNavigationStack().getCurrentEntry().getName());
        assertEquals(Arrays.asList("budget.txt", "plan.txt"), names(files));

        activity.onBackPressed();
        LoginAppJobTest.waitFor(() -> names(files).contains("Reports"));
        assertTrue(files.getNavigationStack().getCurrentEntry() instanceof CmisFolder2);
        assertEquals(Arrays.asList("Archive", "Reports"), names(files));
    }

    @Test
    public void sortByNameTwiceReversesTheFolder() throws Exception {
        FileFragment files = openCloud();
        click(files, "Reports");
        LoginAppJobTest.waitFor(() -> names(files).contains("plan.txt"));
        CmisItem reports = files.getNavigationStack().getCurrentEntry();

        sortBy(files, reports, "Name");
        LoginAppJobTest.waitFor(() -> reports.getOrderBy() != null && !reports.isDirty());
        assertEquals(Arrays.asList("budget.txt", "plan.txt"), names(files));

        sortBy(files, reports, "Name"); // the folder's order chosen again: the other direction
        LoginAppJobTest.waitFor(() -> "plan.txt".equals(names(files).get(0)));
        assertEquals(Arrays.asList("plan.txt", "budget.txt"), names(files));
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
        // Reports is removed on the server after it was listed
        for (File f : new File(root, "Reports").listFiles()) {
            f.delete();
        }
        new File(root, "Reports").delete();
        click(files, "Reports");
        String notFound = activity.getString(R.string.StrErrFileNotFound);
        LoginAppJobTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && notFound.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(names(files).isEmpty());
    }
}
