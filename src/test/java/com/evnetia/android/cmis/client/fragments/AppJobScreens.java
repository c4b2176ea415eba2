package com.evnetia.android.cmis.client.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.ActionItem;
import com.evnetia.android.cmis.client.adapter.NavigationMenuAdapter;
import com.evnetia.android.cmis.client.sync.CloudDatabase;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.ui.dialog.DialogManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test steps a user takes on the app's screens: start it, pick a drawer entry, press an action, wait
 * for a dialog; and the end of a test that signed in.
 */
public final class AppJobScreens {
    private AppJobScreens() {
    }

    /** The service the user picked: the app's default cloud service at the stand-in (host:port/path, as a service address is). */
    public static void useService(DocumentServer server) throws Exception {
        CmisClientApp app = CmisClientApp.getInstance();
        app.getSession().setPublicCloudServiceUrl(server.getServiceUrl().substring("http://".length()));
        CloudServiceFragment.switchServiceChecked(app, CloudServices.defaultService(), false, true, 0L);
    }

    /** The app started: its main screen shown, as the launcher opens it. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Signed in through the login dialog: the session open, the login screen gone, and its offline
     * check (OfflineStatus, on its own thread once the session is open) done; without a licence
     * service to ask, that check leaves the session offline.
     */
    public static boolean signedIn(MainActivity activity) {
        return CmisClientApp.getInstance().getConfig().isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment)
                && CmisClientApp.getInstance().getAccount() != null;
    }

    /** Opens the navigation drawer and taps the row it shows for the entry with the given item id. */
    public static void drawerEntry(MainActivity activity, int itemId) {
        ((DrawerLayout) activity.findViewById(ResourceIds.ViewIdResources.activity_main)).setDrawerOpen(Gravity.LEFT, true);
        ShadowLooper.idleMainLooper(); // the opened drawer refreshes its entries (onPrepareOptionsMenu)
        ListView menu = (ListView) activity.findViewById(ResourceIds.ViewIdResources.lv_navigation_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((NavigationMenuAdapter.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.setSelection(i); // the drawer's list scrolled to the entry, then its row tapped
                ShadowLooper.idleMainLooper();
                tap(menu.getChildAt(i - menu.getFirstVisiblePosition()));
                return;
            }
        }
        throw new AssertionError("no drawer entry " + itemId);
    }

    /**
     * Taps the action with the given label where the action pane (f_action) shows it: its item in
     * the pane's row, or else the overflow button and then the item in the popup that opens.
     */
    public static void action(MainActivity activity, String label) {
        ShadowLooper.idleMainLooper(); // the pane laid out as the screen left it
        View pane = activity.findViewById(ResourceIds.ViewIdResources.f_action);
        View item = labelled(pane, label);
        ListView list = (ListView) pane.findViewById(ResourceIds.ViewIdResources.lv_action);
        for (int i = 0; item == null && list.isShown() && i < list.getCount(); i++) { // the pane's list scrolled to it
            if (label.equals(((ActionItem) list.getItemAtPosition(i)).getLabel())) {
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                item = labelled(list, label);
            }
        }
        if (item == null) {
            tap(activity.findViewById(ResourceIds.ViewIdResources.ib_action_overflow));
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            item = popup != null && popup.isShowing() ? labelled(popup.getContentView().getRootView(), label) : null;
        }
        if (item == null) {
            throw new AssertionError("no action " + label + " in the pane");
        }
        tap(item);
    }

    /** The view that takes the click for the text shown under root, or null. */
    private static View labelled(View root, String label) {
        if (root instanceof TextView && label.equals(String.valueOf(((TextView) root).getText()))) {
            View item = root;
            while (item != null && !item.hasOnClickListeners()) {
                item = item.getParent() instanceof View ? (View) item.getParent() : null;
            }
            return item;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = labelled(((ViewGroup) root).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view as the user can: laid out, it and each parent VISIBLE, in a window. */
    static void tap(View view) {
        if (view == null || !view.isShown() || !view.isLaidOut() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("not shown: " + view);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper and its clock while background jobs work, until the condition holds:
     * true, or the test fails after 10 s.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // first: what the last step posted runs
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The latest showing alert dialog the test looks for, once it is shown: background jobs show
     * theirs when they get to it, and other dialogs (an alert without text) may come after it.
     */
    public static AlertDialog dialog(Predicate<AlertDialog> wanted) throws Exception {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; found[0] == null && i >= 0; i--) {
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing() && wanted.test((AlertDialog) shown.get(i))) {
                    found[0] = (AlertDialog) shown.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The showing alert dialog with this message. */
    public static AlertDialog dialog(String message) throws Exception {
        return dialog(d -> message.equals(String.valueOf(shadowOf(d).getMessage())));
    }

    /**
     * The end of a test that signed in (all app tests share one JVM): its session closed, so its jobs
     * end here, not in the next test; the dialogs cleared (their list is static); its server stopped;
     * the app's database, a process-wide singleton, dropped, so the next test's app opens its own.
     */
    public static void endSession(DocumentServer server) throws Exception {
        CmisClientApp.getInstance().getConfig().close();
        DialogManager.clearDialogs();
        server.stop();
        Field database = CloudDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
    }
}
