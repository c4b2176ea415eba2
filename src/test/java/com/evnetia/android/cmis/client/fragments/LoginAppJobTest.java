package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.folio_cloud.FolioCloudApp;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.filter.NavigationStack;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: the user points the app at a cloud service, starts it, answers the server's sign-in
 * challenge in the login dialog and gets the folders of the service; a wrong password or a server
 * that cannot be reached ends on the login screen with an error; data a previous user left is
 * deleted first; Logout in the drawer ends the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginAppJobTest.StandInApp.class)
public class LoginAppJobTest {
    private DocumentServer server;
    private CmisClientApp app;
    private Session session;
    private MainActivity activity;

    /**
     * The app as built, started fresh: only its default service's address points at a server
     * stand-in started for it (the stand-in's port on this machine).
     */
    public static class StandInApp extends FolioCloudApp {
        static DocumentServer server;
        static File root;

        @Override
        protected TypedProperties setupFileObservers() throws IOException {
            TypedProperties properties = super.setupFileObservers();
            root = Files.createTempDirectory("docs").toFile();
            server = new DocumentServer(root, "docs", "user", "secret");
            server.start(0);
            properties.setProperty("service.cmis.login_public_cloud_service_url", server.getServiceUrl().substring("http://".length()));
            return properties;
        }
    }

    /** The app updated: its version code (2) grown over the one an earlier version stored (1). */
    public static class UpdatedApp extends StandInApp {
        @Override
        public void onCreate() {
            org.robolectric.Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionCode = 2;
            android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("preference_deprecated_removed_for_version", 1).commit();
            super.onCreate();
        }
    }

    @Before
    public void start() throws Exception {
        server = StandInApp.server;
        File root = StandInApp.root;
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        app = CmisClientApp.getInstance();
        session = app.getConfig();
        activity = AppJobScreens.start();
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(StandInApp.root.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /**
     * The login screen's web view meets the server's basic-auth challenge (as the WebView reports
     * it); the user answers it in the login dialog.
     */
    public static void signIn(MainActivity activity, String user, String password) throws Exception {
        StatusWebViewClient web = ((SamlLoginFragment) activity.getTopFragment()).refreshSession();
        web.onReceivedHttpAuthRequest(web.getWebView(), new HttpAuthHandler(), new URL(web.getCurrentUrl()).getHost(), "docs");
        AlertDialog dialog = AppJobScreens.dialog(d -> d.findViewById(ResourceIds.ViewIdResources.et_name) != null);
        ((EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_name)).setText(user);
        ((EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** AppJobScreens.waitFor, as the tests that sign in through this class call it. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        AppJobScreens.waitFor(done);
    }

    static CmisEntry child(CmisFolder folder, String name) {
        for (CmisEntry e : folder.getChildren()) {
            if (name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void userSignsInAndTheServiceFoldersAreListed() throws Exception {
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment);
        assertFalse(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && app.getString(R.string.StrNewFeaturesAvailable).equals(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) d).getTitle())))); // a fresh install: no news
        signIn(activity, "user", "secret");
        waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));

        assertEquals(server.getServiceUrl(), app.getSession().getSavedLoginUrl());
        CmisFolder workspace = (CmisFolder) session.getStorage().getChild(0);
        assertNotNull(child(workspace, "Reports"));
        assertTrue(activity.getTopFragment() instanceof BaseListFragment);
    }

    @Test
    @Config(application = UpdatedApp.class)
    public void theFirstStartAfterAnUpdateOffersToDeleteTheCache() throws Exception {
        AlertDialog news = AppJobScreens.dialog(app.getString(R.string.StrAppUpdateChangedAspect));
        File cached = new File(session.getCacheDirectory().getCacheDir(), "old.txt"); // what the earlier version cached
        Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
        news.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Delete now"
        waitFor(() -> !cached.exists());
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithAnError() throws Exception {
        signIn(activity, "user", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertFalse(session.isLoggedIn());
        assertNull(session.getStorage());
        assertFalse(session.hasCredentials());
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment);
        assertEquals(app.getString(R.string.StrErrBasicAuthenticationFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerStaysOnTheLoginScreenWithAnError() throws Exception {
        server.stop();
        signIn(activity, "user", "secret");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertFalse(session.isLoggedIn());
        assertNull(session.getStorage());
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment);
        assertEquals(app.getString(R.string.StrErrConnectionTimeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutFromTheDrawerLetsASecondUserSignIn() throws Exception {
        Files.write(new File(StandInApp.root, ".standin/users.properties").toPath(), "ann=other".getBytes(StandardCharsets.UTF_8));
        app.setAccount(new SecureRoomAppJobTest.Licensed()); // behind the licence check
        signIn(activity, "user", "secret");
        waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));
        AppJobScreens.drawerEntry(activity, 10); // "Cloud": its screen stays under the login screen
        waitFor(() -> activity.getTopFragment() instanceof FileFragment);
        NavigationStack shown = ((FileFragment) activity.getTopFragment()).getNavigationStack(); // the Cloud screen's, kept: ann's login replaces the screen
        File cached = new File(session.getCacheDirectory().getCacheDir(), "old.txt");
        Files.write(cached.toPath(), new byte[] {1});

        AppJobScreens.drawerEntry(activity, 17); // "Logout"
        assertFalse(session.isLoggedIn());
        assertNull(session.getStorage());
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment);

        // another user: the app asks first whether to delete the previous user's data ("Continue")
        signIn(activity, "ann", "other");
        AppJobScreens.dialog(app.getString(R.string.StrDeleteDataFromPreviousLoggedInUser)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "ann".equals(app.getSession().getLastUser()));
        assertTrue(session.isLoggedIn());
        assertEquals("ann", session.getUserName());
        // the previous user's cached files are gone; the screens reload ann's storage, not the closed one
        waitFor(() -> !cached.exists() && shown.getStorage() == session.getStorage());
        waitFor(() -> AppJobScreens.signedIn(activity)); // ann's login done: the drawer offers Cloud
        AppJobScreens.drawerEntry(activity, 10);
        waitFor(() -> activity.getTopFragment() instanceof FileFragment && ((FileFragment) activity.getTopFragment()).getListView().getCount() > 0
                && child((CmisFolder) ((FileFragment) activity.getTopFragment()).getNavigationStack().getCurrentEntry(), "Reports") != null);
    }

    @Test
    public void dataOfAPreviousUserIsDeletedBeforeTheLoginCompletes() throws Exception {
        app.getSession().setLastUser("bob");
        signIn(activity, "user", "secret");
        // the question comes once the session is open (the login screen is told on the main looper)
        AlertDialog question = AppJobScreens.dialog(app.getString(R.string.StrDeleteDataFromPreviousLoggedInUser));
        assertTrue(session.isLoggedIn());
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment);

        // "Continue": the previous user's data is deleted and the login goes on for the new user
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !(activity.getTopFragment() instanceof SamlLoginFragment));
        assertEquals("user", app.getSession().getLastUser());
    }
}
