/*
 * Hosts a PreferenceScreenFragment in a minimal FragmentActivity and checks its lifecycle through
 * the support fragment manager. A screen with one checkbox is set on the fragment before it is
 * added. The test expects the committed transaction to build the fragment's list adapter over that
 * screen, a row click to toggle the checkbox, and destroying the activity to clear the adapter.
 * TestApp stands in for the application the utilities reach through BaseApplication.getInstance().
 */
package com.talrania.android.utils.ui.activities.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.app.Activity;
import android.net.Uri;
import android.provider.DocumentsProvider;

import com.app.telemetry.Sender;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.ui.base.Alertable;
import com.talrania.android.utils.useragent.ExpiryPolicy;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The utils' PreferenceScreenFragment (on the support ListFragment stand-in), attached to a support
 * FragmentActivity stand-in: the framework fragment manager drives it, and its own lifecycle overrides do the work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreferenceScreenFragmentTest.TestApp.class)
public class PreferenceScreenFragmentTest {

    /**
     * The id given to the host's FrameLayout and used as the container in the fragment transaction
     * and in findFragmentById.
     */
    private static final int CONTAINER = 0x7f0f0001;

    /** The utils classes reach the application as BaseApplication.getInstance(); this one answers nothing else. */
    public static class TestApp extends BaseApplication {
        /**
         * Every override here returns false or null, so any utility path that reads these settings
         * receives nothing.
         */
        @Override public boolean isDebuggable() { return false; }
        @Override public ExpiryPolicy getSettings() { return null; }
        @Override protected Class<?> getDialogActivityClass() { return null; }
        @Override protected Class<?> getErrorActivityClass() { return null; }
        @Override public boolean processActivity(Activity activity, Uri uri) { return false; }
        @Override protected String formatMessage(Alertable message) { return null; }
        @Override public Sender getHttpClient() { return null; }
        @Override public boolean isInForeground() { return false; }
        @Override public Class<? extends DocumentsProvider> getDocumentsProviderClass() { return null; }
    }

    /**
     * Builds its only view in code, a FrameLayout with the container id, so no layout resource is
     * needed.
     */
    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    @Test
    public void attachedFragmentBuildsItsListAndDropsItOnDestroy() throws Exception {
        // setup() brings the activity to resumed before the fragment is added.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        PreferenceScreenFragment fragment = new PreferenceScreenFragment(activity, false);
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        CheckBoxPreference check = new CheckBoxPreference(activity);
        check.setKey("sync");
        check.setTitle("Sync");
        screen.addPreference(check);
        // The screen must be set before the transaction runs, because building the adapter happens
        // as the fragment attaches.
        fragment.preferenceScreen = screen;

        activity.getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment, "prefs").commit();
        // Runs the committed transaction now instead of on a later looper pass, so the assertions
        // below see the attached fragment.
        activity.getSupportFragmentManager().executePendingTransactions();

        // onCreateView inflated the fragment's layout, onActivityCreated built the adapter over the screen
        assertSame(fragment, activity.getSupportFragmentManager().findFragmentById(CONTAINER));
        assertTrue(fragment.getListAdapter() instanceof PreferenceScreenFragment.PreferenceListAdapter);
        assertSame(check, fragment.findPreference("sync"));

        // a click on the row reaches onListItemClick and runs the preference's own onClick
        ListView list = fragment.getListView();
        assertFalse(check.isChecked());
        // Position 0 is the only row, the checkbox, and the click turns it from unchecked to
        // checked.
        list.performItemClick(null, 0, 0);
        assertTrue(check.isChecked());

        // onDestroy drops the adapter
        controller.pause().stop().destroy();
        assertNull(fragment.getListAdapter());
    }
}
