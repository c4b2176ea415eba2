package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session2;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;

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
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: signed in, in the file list the user opens the search in the menu, types a name and submits;
 * the documents of the workspace whose names match are listed as the search result; the terms
 * searched are offered again after the app is started again. The session
 * is put online by the test after the login (the app's licence check stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        File root = tmp.newFolder("docs");
        new File(root, "Archive").mkdir();
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "Reports/budget.txt").toPath(), "budget".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        CmisClientApp app = CmisClientApp.getInstance();
        Session2 session = app.getConfig();
        app.getSession().setPublicCloudServiceUrl(server.getServiceUrl().substring("http://".length())); // host:port/path, as a service address is
        CloudServiceFragment.switchServiceChecked(app, CloudServices.defaultService(), false, true, 0L);
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        LoginAppJobTest.signIn(activity, "user", "secret");
        LoginAppJobTest.waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));
        session.setOnline(true); // behind the licence check
        LoginAppJobTest.waitFor(() -> session.getDispatcher().getConfig() != null && session.getStorage().getChildCount() > 0
                && !session.getStorage().isDirty() && !((CmisItem) session.getStorage().getChild(0)).isDirty());
        // Cloud in the drawer: the file list with the workspace's entries
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 10).onClick(null);
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment
                && !BrowseAppJobTest.names((FileFragment) activity.getTopFragment()).isEmpty());
    }

    @After
    public void stop() throws Exception {
        com.talrania.android.utils.ui.dialog.DialogManager.clearDialogs();
        CmisClientApp.getInstance().getConfig().close(); // its jobs end here, not in the next test
        server.stop();
        // the app's database is a process-wide singleton: the next test's app (in this JVM) opens its own
        java.lang.reflect.Field database = com.evnetia.android.cmis.client.sync.CloudDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
    }

    /** The search in the menu: expanded, the term typed and submitted; waits for the result list. */
    private FileFragment search(String term) throws Exception {
        FileFragment files = (FileFragment) activity.getTopFragment();
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(term, true);
        LoginAppJobTest.waitFor(() -> files.getNavigationStack().getCurrentEntry() instanceof CmisSearch
                && !files.getNavigationStack().getCurrentEntry().isDirty());
        ShadowLooper.idleMainLooper();
        return files;
    }

    @Test
    public void searchByNameFindsTheDocumentInASubfolder() throws Exception {
        FileFragment files = search("plan");
        assertEquals(Arrays.asList("plan.txt"), BrowseAppJobTest.names(files));
    }

    @Test
    public void aSearchWithoutMatchShowsTheEmptyResultNotTheSearchOverlay() throws Exception {
        FileFragment files = search("invoice");
        assertTrue(BrowseAppJobTest.names(files).isEmpty());
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.tv_list_empty).getVisibility());
        assertEquals(View.GONE, files.getView().findViewById(R.id.v_gray_overlay).getVisibility());
    }

    /** The terms the search field offers, as its drop-down lists them. */
    private List<String> offeredTerms() throws Exception {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ShadowLooper.idleMainLooper();
        AutoCompleteTextView field = (AutoCompleteTextView) item.getActionView()
                .findViewById(activity.getResources().getIdentifier("android:id/search_src_text", null, null));
        List<String> terms = new ArrayList<>();
        for (int i = 0; field.getAdapter() != null && i < field.getAdapter().getCount(); i++) {
            terms.add(String.valueOf(field.getAdapter().getItem(i)));
        }
        return terms;
    }

    @Test
    public void searchedTermsAreOfferedAgainAfterTheAppIsStartedAgain() throws Exception {
        search("plan");
        search("budget");
        // started again: a new main screen, whose file list loads the history from the database
        activity.finish();
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 10).onClick(null);
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment);
        LoginAppJobTest.waitFor(() -> {
            try {
                return offeredTerms().containsAll(Arrays.asList("plan", "budget"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
