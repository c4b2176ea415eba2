package com.evnetia.teamroom;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the app started from the manifest and signed in as alice through its session
 * (Session.login, then reconnect) against the document server stand-in on port 0 over a temp
 * folder; bob is a second user of the stand-in who owns rooms and invites.
 */
public abstract class SignedInApp {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected DocumentServer server;
    protected File root;
    protected MainActivity activity;
    protected Session config;
    protected CmisStorage storage;
    protected CmisFolder workspace;

    @Before
    public void signIn() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, ".standin").mkdirs();
        Files.write(new File(root, ".standin/users.properties").toPath(), "bob=bobpw\n".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "alice", "alicepw");
        server.start(0);
        beforeSignIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        config = CmisClientApp.getInstance().getConfig();
        networkIsUp();
        config.login("alice", "alicepw", null, server.getServiceUrl());
        config.reconnect(true, false, true);
        waitFor(() -> config.getStorage() != null && !config.isLoading());
        networkIsUp();
        waitFor(() -> config.getDispatcher().getConfig() != null); // the service's configuration fetched
        storage = config.getStorage();
        workspace = (CmisFolder) storage.getChild(0);
    }

    /**
     * The device reports its network (connected under Robolectric) as the system does when it
     * changes; the app's NetworkListener takes the app online. (The app's start leaves it offline:
     * its licence check, OfflineStatus, has no licence service to ask here.)
     */
    protected static void networkIsUp() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** What the server holds before alice signs in; nothing by default. */
    protected void beforeSignIn() throws Exception {
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    /** A team room bob creates in the workspace root, with alice invited; its id. */
    protected String roomOfBobInvitingAlice(String name) throws Exception {
        String room = webService("bob", "r0/create?name=" + name, null).getJSONObject("teamroom").getString("objaddress");
        webService("bob", room + "/invite", "{\"teamroom\":\"" + room + "\",\"users\":[{\"apiuobjaddress\":\"alice\"}]}");
        return room;
    }

    /** A team-room web service call of alice or bob (password: name + "pw"): GET, or POST with a body. */
    protected JSONObject webService(String user, String path, String body) throws Exception {
        URL url = new URL(server.getServiceUrl().replace("/cmis/atom", "/ws/teamroom/" + path));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "pw").getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** What the stand-in keeps about rooms, invitations and devices. */
    protected JSONObject kept() throws Exception {
        File f = new File(root, ".standin/teamrooms.json");
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject("{\"rooms\":{},\"invitations\":[]}");
    }

    /** AppJobScreens.waitFor, as the tests on this session call it. */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return AppJobScreens.waitFor(condition);
    }
}
