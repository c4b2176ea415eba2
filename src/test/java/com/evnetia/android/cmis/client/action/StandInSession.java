package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.LoginAppJobTest;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.atom.CollectionParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the app started from the manifest, signed in through the login dialog against the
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
    protected Session config;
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
        CmisClientApp app = CmisClientApp.getInstance();
        config = app.getConfig();
        AppJobScreens.useService(server);
        screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = screen.get();
        LoginAppJobTest.signIn(activity, "user", "secret"); // the login dialog
        waitFor(() -> AppJobScreens.signedIn(activity));
        storage = config.getStorage();
        config.setOnline(true); // behind the licence check
        // the app settles: the service's configuration is fetched, its workspace loaded
        waitFor(() -> config.getDispatcher().getConfig() != null && storage.getChildCount() > 0
                && !storage.isDirty() && !((CmisItem) storage.getChild(0)).isDirty());
        workspace = (CmisFolder) storage.getChild(0);
        reports = (CmisFolder) child(list(workspace), "Reports");
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    protected FragmentHost host() {
        return (FragmentHost) activity.getTopFragment();
    }

    /** Cloud in the drawer, then each named folder's row tapped in turn: the file list showing the last one (or the workspace). */
    protected FileFragment openFolders(String... path) throws Exception {
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 10).onClick(null); // "Cloud"
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof FileFragment)); // its rows waited for below
        FileFragment files = (FileFragment) activity.getTopFragment();
        for (String name : path) {
            assertTrue(name, waitFor(() -> row(files, name) >= 0));
            files.getListView().performItemClick(null, row(files, name), 0L);
            assertTrue(name, waitFor(() -> name.equals(files.getNavigationStack().getCurrentEntry().getName())
                    && !files.getNavigationStack().getCurrentEntry().isDirty()));
        }
        return files;
    }

    /** The position of the named entry's row in the file list, or -1. */
    protected static int row(FileFragment files, String name) {
        ListAdapter rows = files.getListView().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CmisListAdapter.EntryItem && name.equals(((CmisListAdapter.EntryItem) rows.getItem(i)).getEntry().getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The named entry's row as the list shows it, its own panel (Rename, Delete) brought up as a
     * D-pad user does: the focus moved over to the list (right, from the action pane on its left),
     * onto the row (up or down), then DPAD_LEFT (again, where the first press only cleared another
     * row's selection).
     */
    protected View shownRow(FileFragment files, String name) {
        ListView list = files.getListView();
        int pos = row(files, name);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        for (int i = 0; i < 2 * list.getCount() + 2 && !(row != null && row.findViewById(R.id.list_entry_actions).isShown()); i++) {
            key(row != null && row.isFocused() ? KeyEvent.KEYCODE_DPAD_LEFT : !list.hasFocus() ? KeyEvent.KEYCODE_DPAD_RIGHT
                    : list.getSelectedItemPosition() > pos ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
            row = list.getChildAt(pos - list.getFirstVisiblePosition());
        }
        assertTrue("no panel on " + name, row != null && row.findViewById(R.id.list_entry_actions).isShown());
        return row;
    }

    /**
     * The user presses this key: down and up, to the view the window's focus is on. A D-pad key
     * that no view takes moves the focus that way, as the window does on a device (Robolectric
     * hands keys to the views only).
     */
    protected void key(int code) {
        if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) && code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            int direction = new int[] { View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT }[code - KeyEvent.KEYCODE_DPAD_UP];
            View decor = activity.getWindow().getDecorView(), at = decor.findFocus(), to = at == null ? null : at.focusSearch(direction);
            if (at == null) {
                decor.restoreDefaultFocus();
            } else if (to != null) {
                to.requestFocus(direction);
            }
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /** The user taps the view where the window shows it (laid out, it and each parent VISIBLE). */
    protected void touch(View view) {
        assertTrue("not shown: " + view, view != null && view.isShown() && view.isLaidOut() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Presses the action bar's item with this label. */
    protected void actionBarItem(String label) {
        AppJobScreens.action(activity, label);
    }

    /** Selects the top screen's options menu item with this title, as the action bar shows it. */
    protected void menuItem(String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible()) {
                activity.onOptionsItemSelected(menu.getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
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

    /** AppJobScreens.waitFor, as the tests on this session call it. */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return AppJobScreens.waitFor(condition);
    }
}
