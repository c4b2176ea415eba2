package com.evnetia.android.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.evnetia.android.cmis.client.fragments.AppJobScreens.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.LoginAppJobTest;
import com.evnetia.android.cmis.client.fragments.SamlLoginFragment;
import com.evnetia.android.cmis.client.fragments.SecureRoomAppJobTest.Licensed;
import com.evnetia.server.DocumentServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: binding this device. The user signs in through the login dialog; the login screen's
 * "logged in" step (message 1002) saves the login URL and has the session's DeviceBindingManager
 * bind this device at the service, whose device-binding web service keeps it, and the app its id.
 * Each time the app comes online it reads the binding back; where the service asks to remove the
 * device's data, the app removes the cloud service and reports the device deleted. The licence
 * check stays in force: the test's own OfflineStatus answers licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private Session session;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        root = tmp.newFolder("docs");
        server = new DocumentServer(root, "docs", "alice", "alicepw");
        server.start(0);
        CmisClientApp app = CmisClientApp.getInstance();
        session = app.getConfig();
        AppJobScreens.useService(server);
        app.setAccount(new Licensed()); // behind the licence check: the login then finds the account licensed
        activity = AppJobScreens.start();
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    @Test
    public void loginBindsTheDeviceWhichIsReadBackAndReportedDeletedWhenTheServiceAsks() throws Exception {
        LoginAppJobTest.signIn(activity, "alice", "alicepw"); // the login dialog the server's sign-in challenge brings up

        AppSettings settings = CmisClientApp.getInstance().getSession();
        assertTrue(waitFor(() -> session.isLoggedIn() && server.getServiceUrl().equals(settings.getSavedLoginUrlForPrefix(settings.withPrefix("")))));
        String device = settings.computeDeviceBinding(CmisClientApp.getInstance());
        assertTrue(waitFor(() -> kept().optJSONObject("devices") != null));
        assertEquals(7001, kept().getJSONObject("devices").getInt("alice/" + device));
        String prefix = settings.withPrefix("");
        assertTrue(waitFor(() -> device.equals(settings.getDeviceBindingForPrefix(prefix)))); // the app keeps its id
        File cached = new File(session.getCacheDirectory().getCacheDir(), "kept.txt"); // a local file of the service
        Files.write(cached.toPath(), new byte[] {1});

        // the service's administration asks to remove the device's data; the app reads its binding
        // back when it comes online again (the system reports the network) and reports the device deleted
        post(server, "alice:alicepw", "/ws/devicebinding/admin/update", "{\"device\":\"" + device + "\",\"state\":\"DS_TODELETE\"}");
        session.setOnline(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> kept().getJSONObject("devices").getInt("alice/" + device) == 7004));
        // the service's local files and settings are gone, the user is back at the login
        assertTrue(waitFor(() -> !cached.exists() && activity.getTopFragment() instanceof SamlLoginFragment));
        assertNull(settings.getSavedLoginUrlForPrefix(prefix));
        assertNull(settings.getDeviceBindingForPrefix(prefix));
    }

    /** The service's administration posts this body to the stand-in, signed in with the credentials ("user:password"). */
    public static void post(DocumentServer server, String credentials, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getServiceUrl().replace("/cmis/atom", path)).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** What the stand-in keeps about bound devices. */
    private JSONObject kept() throws Exception {
        File f = new File(root, ".standin/teamrooms.json");
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }
}
