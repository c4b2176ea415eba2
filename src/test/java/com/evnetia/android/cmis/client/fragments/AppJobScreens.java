package com.evnetia.android.cmis.client.fragments;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.ActionItem;
import com.evnetia.android.cmis.client.adapter.NavigationMenuAdapter;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test steps a user takes on the app's screens: start it, pick a drawer entry, press an action. */
final class AppJobScreens {
    private AppJobScreens() {
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens the navigation drawer and clicks the entry with the given item id. */
    static void drawerEntry(MainActivity activity, int itemId) {
        ((android.a.a.h.b_2) activity.findViewById(ResourceIds.ViewIdResources.activity_main)).setDrawerOpen(Gravity.LEFT, true);
        ShadowLooper.idleMainLooper(); // the opened drawer refreshes its entries (onPrepareOptionsMenu)
        ListView menu = (ListView) activity.findViewById(ResourceIds.ViewIdResources.lv_navigation_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((NavigationMenuAdapter.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.getAdapter().getView(i, null, menu).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + itemId);
    }

    /** Presses the action with the given label in the action bar fragment. */
    static void action(MainActivity activity, String label) {
        for (ActionItem item : ((ActionFragment) activity.getSecondFragment()).getAllItems()) {
            if (label.equals(item.getLabel())) {
                View view = item.createView(LayoutInflater.from(activity), null);
                item.bindView(view);
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    /** Runs the main looper until the condition holds (background jobs post their results there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
