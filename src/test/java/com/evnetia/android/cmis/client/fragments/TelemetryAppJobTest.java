package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertTrue;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.server.DocumentServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: after a login the app's telemetry agent reports to the collector the service.cmis.apmurl setting names
 * (the stand-in's /apm), learns there the level to record at, and the events it then records reach the
 * collector (the agent sends once a minute, and at once on a new target).
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    private void waitLong(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 65000L; // the agent sends once a minute, and at once on a new target
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + server.getApmReports(), System.currentTimeMillis() < end);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void reportsAndEventsOfASignedInAppReachTheCollector() throws Exception {
        server = new DocumentServer(tmp.newFolder("docs"), "docs", "user", "secret");
        server.setApmLogLevel(100);
        server.start(0);
        CmisClientApp app = CmisClientApp.getInstance();
        Session session = app.getConfig();
        AppJobScreens.useService(server);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        signIn(screen.get(), session);
        waitLong(() -> !server.getApmReports().isEmpty());

        // the app, ended and started again, signs in: what it does is now recorded at the collector's level
        // and reaches the collector with a later report
        screen.pause().stop().destroy();
        com.talrania.android.utils.ui.dialog.DialogManager.clearDialogs(); // its list is static: a new process starts with none
        screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        screen.pause().stop().destroy();
        com.talrania.android.utils.ui.dialog.DialogManager.clearDialogs();
        signIn(Robolectric.buildActivity(MainActivity.class).setup().visible().get(), session);
        waitLong(() -> server.getApmReports().stream().anyMatch(TelemetryAppJobTest::hasEvents));
    }

    /** A report with events: its last block lists them, each starting with its block id 3. */
    private static boolean hasEvents(String report) {
        try {
            org.json.JSONArray apm = new org.json.JSONObject(report).getJSONArray("apm");
            org.json.JSONArray events = apm.optJSONArray(apm.length() - 1);
            return apm.length() > 1 && events != null && events.optJSONArray(0) != null && events.getJSONArray(0).getInt(0) == 3;
        } catch (org.json.JSONException e) {
            throw new AssertionError(report, e);
        }
    }

    private static void signIn(MainActivity activity, Session session) throws Exception {
        ShadowLooper.idleMainLooper();
        LoginAppJobTest.signIn(activity, "user", "secret");
        AppJobScreens.waitFor(() -> AppJobScreens.signedIn(activity));
        session.setOnline(true); // behind the licence check
    }
}
