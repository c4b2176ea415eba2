package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.cache.Session2;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Job: the user points the app at a cloud service, starts it, answers the server's sign-in
 * challenge in the login dialog and gets the folders of the service; a wrong password or a server
 * that cannot be reached ends on the login screen with an error; data a previous user left is
 * deleted first; Logout in the drawer ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private CmisClientApp app;
    private Session2 session;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        File root = tmp.newFolder("docs");
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        app = CmisClientApp.getInstance();
        session = app.getConfig();
        // the cloud service URL the user enters, applied as the service selection does
        app.getSession().setPublicCloudServiceUrl(server.getServiceUrl());
        CloudServiceFragment.switchServiceChecked(app, CloudServices.defaultService(), false, true, 0L);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        com.talrania.android.utils.ui.dialog.DialogManager.clearDialogs();
        server.stop();
    }

    /**
     * The login screen's web view meets the server's basic-auth challenge (as the WebView reports
     * it); the user answers it in the login dialog.
     */
    public static void signIn(MainActivity activity, String user, String password) throws Exception {
        StatusWebViewClient web = ((SamlLoginFragment) activity.getTopFragment()).refreshSession();
        web.onReceivedHttpAuthRequest(web.getWebView(), new HttpAuthHandler(), new URL(web.getCurrentUrl()).getHost(), "docs");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_name)).setText(user);
        ((EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.call());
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
        signIn(activity, "user", "secret");
        waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));

        assertEquals(server.getServiceUrl(), app.getSession().getSavedLoginUrl());
        CmisFolder workspace = (CmisFolder) session.getStorage().getChild(0);
        assertNotNull(child(workspace, "Reports"));
        assertTrue(activity.getTopFragment() instanceof BaseListFragment);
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
    public void logoutFromTheDrawerEndsTheSession() throws Exception {
        signIn(activity, "user", "secret");
        waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));

        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 17).onClick(null); // "Logout"
        ShadowLooper.idleMainLooper();

        assertFalse(session.isLoggedIn());
        assertNull(session.getStorage());
    }

    @Test
    public void dataOfAPreviousUserIsDeletedBeforeTheLoginCompletes() throws Exception {
        app.getSession().setLastUser("bob");
        signIn(activity, "user", "secret");
        waitFor(() -> session.isLoggedIn());
        ShadowLooper.idleMainLooper();

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.StrDeleteDataFromPreviousLoggedInUser), shadowOf(question).getMessage().toString());
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment);

        // "Continue": the previous user's data is deleted and the login goes on for the new user
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !(activity.getTopFragment() instanceof SamlLoginFragment));
        assertEquals("user", app.getSession().getLastUser());
    }
}
