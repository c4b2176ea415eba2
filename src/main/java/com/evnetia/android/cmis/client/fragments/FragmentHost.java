/*
 * Sets out what a fragment offers its host screen. It gives access to the session, the main
 * activity, the action registry and a message handler. It reports loading, offline and ready
 * state, and exposes calls that drive refresh, progress, the menu and back handling.
 */
package com.evnetia.android.cmis.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talrania.android.utils.ui.activities.dialog.StackFragment;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;

public interface FragmentHost extends StackFragment, JobListener {
    void onHostRefresh();

    Session getServiceHandle();

    MainActivity getMainActivity();

    void startActivityForResult(Intent intent, int requestCode);

    boolean isLoading();

    boolean isOffline();

    ActionRegistry getPreferences();

    boolean isReady();

    Bundle getArguments();

    void onHostBack();

    Handler getHandler3();

    void setProgressVisible(boolean visible);

    void setMenuVisible(boolean visible);

    void setRefreshing(boolean refreshing);
}
