package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.action.StandInSession;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.talrania.android.utils.cmis.document.CmisSearch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: signed in, in the file list the user opens the search in the menu, types a name and submits;
 * the documents of the workspace whose names match are listed as the search result; the terms
 * searched are offered again after the app is started again. Signed in as StandInSession signs in
 * (the session put online by the test after the login: the app's licence check stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAppJobTest extends StandInSession {
    @Before
    public void openCloud() throws Exception {
        new File(root, "Archive").mkdir();
        Files.write(new File(root, "Reports/budget.txt").toPath(), "budget".getBytes(StandardCharsets.UTF_8));
        // Cloud in the drawer: the file list with the workspace's entries
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 10).onClick(null);
        waitFor(() -> activity.getTopFragment() instanceof FileFragment
                && !BrowseAppJobTest.names((FileFragment) activity.getTopFragment()).isEmpty());
    }

    /** The search in the menu: expanded, the term typed and submitted; waits for the result list. */
    private FileFragment search(String term) throws Exception {
        FileFragment files = (FileFragment) activity.getTopFragment();
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(term, true);
        waitFor(() -> files.getNavigationStack().getCurrentEntry() instanceof CmisSearch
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
        waitFor(() -> activity.getTopFragment() instanceof FileFragment);
        waitFor(() -> {
            try {
                return offeredTerms().containsAll(Arrays.asList("plan", "budget"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
