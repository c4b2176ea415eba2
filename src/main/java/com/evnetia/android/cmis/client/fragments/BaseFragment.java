/*
 * Abstract support-library Fragment that serves MainActivity as a FragmentHost, with empty host
 * callbacks and fixed answers that subclasses override as needed. onCreate(Bundle) makes a Handler
 * feeding handleMessage, keeps the activity and registers the fragment. v() sets up views, applies
 * ActionFragment state and may queue a refresh, skipping both of these when the instance is itself
 * an ActionFragment, then resumes the session and sets ready. onDestroy() unregisters and drops
 * the handler. Action bar, title, menu and drawer helpers all act on the stored activity, and
 * setDrawerLockMode defers its work through the handler.
 */
package com.evnetia.android.cmis.client.fragments;

import android.support.v4.app.Fragment;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.SpinnerAdapter;

import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.activities.ActionBarUtils;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements Handler.Callback, FragmentHost {

    /**
     * Assigned only in onCreate(Bundle); methods that use it without a null check need that call
     * to have happened.
     */
    private MainActivity activity;

    /**
     * Lives from onCreate(Bundle) to onDestroy(). setDrawerLockMode posts to it without a check,
     * while onHostRefresh checks it for null.
     */
    private Handler handler;

    /**
     * Private copy of the arguments: setArguments does not pass the bundle on to Fragment, so
     * getArguments returns only what went through this class.
     */
    private Bundle arguments = null;

    /**
     * Becomes true at the end of v() and is not set back to false anywhere in this class.
     */
    private boolean ready = false;

    /**
     * Dereferences the stored activity, so it may only be called after onCreate(Bundle) has set it.
     */
    protected boolean hasSession() {
        return getMainActivity().isConnected();
    }

    @Override
    public void onHostRefresh() {
        // Removing before sending leaves at most one 2005 message queued however often this is
        // called. After onDestroy() the null handler turns the call into a no-op.
        if (getHandler3() != null) {
            getHandler3().removeMessages(2005);
            getHandler3().sendEmptyMessage(2005);
        }
    }

    protected CmisClientApp getClientApp() {
        return CmisClientApp.getInstance();
    }

    protected ServiceRegistry getSettings() {
        // Unlike getServiceHandle, this dereferences getClientApp() without checking it, so the
        // app instance must exist.
        return this.getClientApp().getStatsManager();
    }

    @Override
    public Session getServiceHandle() {
        // Null when the app instance is null; getPreferences and v() both check for that null.
        return this.getClientApp() != null ? getClientApp().getConfig() : null;
    }

    @Override
    public MainActivity getMainActivity() {
        return this.activity;
    }

    public FragmentHost getListener() {
        // Returns this fragment itself, typed as the FragmentHost interface.
        return this;
    }

    /**
     * Called from v() straight after super.v().
     */
    public abstract void setupViews();

    public void setActionBarNavigation(final int navigationMode, final SpinnerAdapter spinnerAdapter,
                                       final ActionBar.OnNavigationListener onNavigationListener) {
        ActionBarUtils.setNavigationMode(getMainActivity(), navigationMode, spinnerAdapter, onNavigationListener);
    }

    /**
     * The handler exists before the fragment registers with the activity, so a refresh request
     * right after registration is queued rather than dropped. The value from getActivity() must be a
     * MainActivity, or the cast throws ClassCastException.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHandler(new Handler(this));
        setActivity((MainActivity) getActivity());
        setHasOptionsMenu(true);
        getMainActivity().addFragment(this);
    }

    protected void setHandler(final Handler handler) {
        this.handler = handler;
    }

    protected void setActivity(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOpened(final Session handle, final CmisStorage storageObject) {
    }

    @Override
    public void onOpenedDelayed(final Session handle, final CmisStorage storageObject, final long totalSize) {
    }

    @Override
    public void onSaved(final Session handle, final CmisStorage storageObject,
                                final String oldName, final long totalSize) {
    }

    @Override
    public void onClosed(final Session handle, final CmisStorage storageObject,
                                final boolean hasContent, final boolean hasProperties, final long totalSize) {
    }

    @Override
    public void onMailed(final Session handle, final CloudServices.CloudService cloudEntry, final long totalSize) {
    }

    @Override
    public void onStarted(final Session handle, final boolean authorized) {
    }

    public void setTitle(final CharSequence title) {
        ActionBarUtils.setTitle(getMainActivity(), title);
    }

    /**
     * Only the home item is handled here. Returning isCancelable's result lets a subclass decide
     * whether the press was consumed, and all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = isCancelable();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void setArguments(final Bundle args) {
        this.arguments = args;
    }

    /**
     * FragmentStackActivity hands a reused fragment its new arguments here.
     */
    @Override
    public void restoreState(final Bundle args) {
        setArguments(args);
    }

    /**
     * Dialogs keep this id to find their host again through the fragment manager.
     */
    @Override
    public int getFragmentId() {
        return getId();
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public ActionRegistry getPreferences() {
        return this.getServiceHandle() != null ? getServiceHandle().getActionRegistry() : null;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public Bundle getArguments() {
        return this.arguments;
    }

    @Override
    public void onHostBack() {
    }

    /**
     * Both read from the stored activity through ActionBarUtils rather than from the superclass,
     * so they depend on onCreate(Bundle) having run.
     */
    public ActionBar getActionBar() {
        return ActionBarUtils.getActionBar(getMainActivity());
    }

    public Context getContext() {
        return ActionBarUtils.getThemedContext(getMainActivity());
    }

    public void invalidateMenu() {
        // With no stored activity, as before onCreate(Bundle), the call does nothing.
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Runs later on the handler's thread, so it needs a live handler, which exists only between
     * onCreate(Bundle) and onDestroy().
     */
    protected void setDrawerLockMode(final int lockMode) {
        this.getHandler3().post(new Runnable() {

            @Override
            public void run() {
                // Activity, drawer helper and drawer layout are checked again when the task runs,
                // because any of them may be gone by then. If one is missing, nothing changes.
                if (BaseFragment.this.getMainActivity() != null && BaseFragment.this.getMainActivity().getDrawerHelper() != null && BaseFragment.this.getMainActivity().getDrawerHelper().getDrawerLayout() != null) {
                    // locked closed also disables the home button and the drawer indicator
                    boolean enable = lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
                    // For any mode other than locked closed, such as LOCK_MODE_UNLOCKED, enable is
                    // true and both are switched on. Home and indicator are always set before the
                    // lock mode itself.
                    BaseFragment.this.setHomeEnabled(enable);
                    BaseFragment.this.setDrawerIndicator(enable);
                    BaseFragment.this.getMainActivity().getDrawerHelper().getDrawerLayout().setDrawerLockMode(lockMode);
                }
            }
        });
    }

    @Override
    public void onFailed(final Session handle, final CmisStorage storage) {
    }

    @Override
    public void onSent(final Session handle, final CloudServices.CloudService cloudEntry, final long totalSize) {
    }

    @Override
    public void onCancelled(final Session handle, final boolean forced) {

    }

    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    public void setTitleRes(final int titleRes) {
        ActionBarUtils.setTitleRes(getMainActivity(), titleRes);
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public ArrayList<String> getHistory() {
        // A new empty list per call, so callers may modify it freely.
        return new ArrayList<String>();
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // An ActionFragment instance skips this step, so applyFragmentState runs here only for
        // other fragment types.
        if (!(this instanceof ActionFragment)) {
            ActionFragment.applyFragmentState(getMainActivity(), this);
        }
    }

    @Override
    public Handler getHandler3() {
        return handler;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        boolean result = false;
        // Message 2100 removes this fragment from the activity via the Fragment-typed
        // removeFragment call and reports it handled. Every other what value returns false.
        switch (msg.what) {
            case 2100:
                getMainActivity().removeFragment((Fragment) this);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void setProgressVisible(final boolean visible) {
    }

    public void setHomeEnabled(final boolean homeEnabled) {
        ActionBarUtils.setHomeAsUp(getMainActivity(), homeEnabled);
    }

    public void setDrawerIndicator(boolean enabled) {
        // A null activity, drawer helper or toggle anywhere in the chain makes the call a no-op.
        MainActivity activity = this.getMainActivity();
        if (activity != null) {
            NavigationDrawer navigationDrawer = activity.getDrawerHelper();
            if (navigationDrawer != null) {
                ActionBarDrawerToggle actionBarDrawerToggle = navigationDrawer.getDrawerToggle();
                if (actionBarDrawerToggle != null) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(enabled);
                }
            }
        }
    }

    @Override
    public void setMenuVisible(final boolean menuVisible) {
        ActionBarUtils.setFullscreen(getMainActivity(), menuVisible);
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        ActionBarUtils.setActionBarShowing(getMainActivity(), refreshing);
    }

    @Override
    public boolean isAttached() {
        return true;
    }

    @Override
    public boolean isStale() {
        return false;
    }

    @Override
    public void v() {
        // Ready becomes true only after every step before it has returned. An OutOfMemoryError is
        // caught and queued on the app as an Internal alert, leaving ready unchanged; other
        // throwables are not caught.
        try {
            super.v();
            setupViews();
            // For an ActionFragment instance, both applyFragmentState and the refresh check are
            // skipped, while session resume and setReady(true) still run.
            if (!(this instanceof ActionFragment)) {
                ActionFragment.applyFragmentState(getMainActivity(), this);
                final AppSettings appSettings = this.getClientApp().getSession();
                // The refresh is queued only when the settings object exists and
                // writePreferences2() is true; disableRepaintOnResume follows it. The queued
                // message needs the handler from onCreate(Bundle).
                if (appSettings != null && appSettings.writePreferences2()) {
                    onHostRefresh();
                    appSettings.disableRepaintOnResume();
                }
            }
            final Session handle = getServiceHandle();
            if (handle != null) {
                handle.resume();
            }
            setReady(true);
        } catch (final OutOfMemoryError oom) {
            this.getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, oom));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters while the activity is still stored, then nulls the handler so later refresh
        // requests are dropped, and calls the superclass last.
        getMainActivity().removeFragment((FragmentHost) this);
        setHandler(null);
        super.onDestroy();
    }
}
