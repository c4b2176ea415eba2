/*
 * Walks the feedback path end to end against a local DocumentServer. It signs in, opens Settings
 * through the drawer and taps the Support row, then builds the FeedbackActivity from the intent
 * that tap started. It presses Send first with no message, which must show an error and keep the
 * screen, and then with a message, which must close the screen and deliver the report to the
 * server's /apm endpoint. Main-looper work is drained after each UI step, and asynchronous
 * outcomes are polled with waitFor.
 */
package com.talrania.android.utils.ui.activities;

import static com.evnetia.android.cmis.client.fragments.AppJobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.LoginAppJobTest;
import com.evnetia.android.cmis.client.fragments.SettingsFragment;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.ResourceIds.IdRes;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment.PreferenceListAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Feedback: a signed-in user opens Settings from the drawer and taps Support; the feedback screen asks for a
 * message, and its Send item hands the report (message, topic, system information) to the telemetry agent,
 * which sends it at once to the collector (the stand-in's /apm).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAppJobTest {
    /**
     * The server's document root, fresh for each run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;

    /**
     * Ends the session and the server even when the test fails partway.
     */
    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    @Test
    public void feedbackFromSettingsReachesTheCollector() throws Exception {
        server = new DocumentServer(tmp.newFolder("docs"), "docs", "user", "secret");
        server.start(0);
        CmisClientApp app = CmisClientApp.getInstance();
        Session config = app.getConfig();
        // The app is pointed at this server before the main activity starts, so sign-in goes
        // there.
        AppJobScreens.useService(server);
        MainActivity activity = AppJobScreens.start();
        LoginAppJobTest.signIn(activity, "user", "secret");
        // Sign-in completes asynchronously, so the test polls until the session is signed in.
        waitFor(() -> AppJobScreens.signedIn(activity));
        config.setOnline(true); // behind the licence check

        // Settings in the drawer, then its Support row
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        // The click listener that findClickListener returns for 16 is called directly with no
        // view, as a drawer tap would.
        drawer.findClickListener(drawer, 16).onClick(null);
        // Runs the queued main-thread work, including the fragment change, so getTopFragment
        // returns the Settings fragment.
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = (SettingsFragment) activity.getTopFragment();
        ListView list = settings.getListView();
        PreferenceListAdapter adapter = (PreferenceListAdapter) list.getAdapter();
        Preference support = settings.findPreference("preference_btn_support");
        // The Support row's position in the adapter; a negative value means it is not listed.
        int position = adapter.indexOfPreference(support);
        assertTrue("Support is listed", position >= 0);
        // The click uses the view the adapter builds for that row, so the list's item-click
        // handling sees the same position as a real tap.
        list.performItemClick(adapter.getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();

        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and the activity is built from it.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, which the options menu needs.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().visible().get();
        android.view.Menu menu = Shadows.shadowOf(feedback).getOptionsMenu();
        MenuItem send = null;
        // Send is found by comparing each item's title with the localized Send string; the last
        // matching item wins.
        for (int i = 0; i < menu.size(); i++) {
            if (feedback.getString(com.talrania.android.utils.ResourceIds.StringRes.StrSend).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                send = menu.getItem(i);
            }
        }
        assertTrue("the screen offers Send", send != null);

        // no message: the screen asks for one and stays
        feedback.onOptionsItemSelected(send);
        // Drains the main looper so the error view's visibility change is applied before it is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, ((TextView) feedback.findViewById(IdRes.tv_error)).getVisibility());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(IdRes.et_message)).setText("The list does not refresh");
        feedback.onOptionsItemSelected(send);
        ShadowLooper.idleMainLooper();
        // A message is present this time, so Send finishes the screen.
        assertTrue(feedback.isFinishing());
        // The report reaches the server asynchronously, so the test polls the server's recorded
        // /apm reports for the message text.
        waitFor(() -> server.getApmReports().stream().anyMatch(r -> r.contains("The list does not refresh")));
    }
}
