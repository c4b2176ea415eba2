package com.evnetia.android.cmis.client.action;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session2;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.atom.CollectionParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the app started from the manifest, signed in through Session2.login against the
 * document server stand-in (port 0, over a temp folder holding Reports/plan.txt), with the
 * workspace and the Reports folder listed.
 */
public abstract class StandInSession {
    static final long TIMEOUT = 10000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected DocumentServer server;
    protected File root;
    protected ActivityController<MainActivity> screen;
    protected MainActivity activity;
    protected Session2 config;
    protected CmisStorage storage;
    protected CmisFolder workspace;
    protected CmisFolder reports;

    @Before
    public void signIn() throws Exception {
        DialogManager.clearDialogs(); // its list is static: a fresh process starts without an earlier test's dialogs
        root = tmp.newFolder("docs");
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = screen.get();
        config = CmisClientApp.getInstance().getConfig();
        // the login screen's offline check (OfflineStatus, on its own thread) is done before the login:
        // with no session open yet it turns the session offline
        waitFor(() -> CmisClientApp.getInstance().getAccount() != null && config.isDisconnected());
        config.login("user", "secret", null, server.getServiceUrl());
        config.reconnect(true, false, true);
        waitFor(() -> !config.isLoading() && config.getStorage() != null);
        storage = config.getStorage();
        // that check ran before the session was open and left it offline
        config.setOnline(true);
        config.registerActions(new ActionRegistry()); // the menu's actions as an online, writable session offers them
        workspace = (CmisFolder) storage.getChild(0);
        reports = (CmisFolder) child(list(workspace), "Reports");
    }

    @After
    public void stop() throws Exception {
        config.close(); // its jobs end here, not in the next test
        server.stop();
        // the app's database is a process-wide singleton: the next test's app (in this JVM) opens its own
        java.lang.reflect.Field database = com.evnetia.android.cmis.client.sync.CloudDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
    }

    protected FragmentHost host() {
        return (FragmentHost) activity.getTopFragment();
    }

    protected CmisFolder list(CmisFolder folder) throws Exception {
        try (InputStream in = storage.getConfig().getChildrenPage(storage, folder, 0, 0, -1, TIMEOUT, null).openStream()) {
            new DefaultXmlParserFactory().createParser().parse(in, new CollectionParser(storage, folder, System.currentTimeMillis()));
        }
        return folder;
    }

    protected static CmisEntry child(CmisFolder folder, String name) {
        for (CmisEntry e : folder.getChildren()) {
            if (name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    /** Runs the main looper (and its clock) while background jobs work, until the condition holds (10 s at most). */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
