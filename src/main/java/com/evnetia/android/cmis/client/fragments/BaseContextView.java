/*
 * Abstract preference-screen fragment that plugs into MainActivity as a FragmentHost, answering
 * the host callbacks with empty bodies and fixed values that subclasses can override.
 * onCreate(Bundle) creates a Handler that delivers to handleMessage, stores the activity and
 * registers the fragment with it. v() builds the views, applies ActionFragment state, may queue a
 * refresh, resumes the session and marks the fragment ready. onDestroy() unregisters the fragment
 * and drops the handler. Action bar, title and drawer changes are all forwarded to the stored
 * activity, so they need onCreate(Bundle) to have run first.
 */
package com.evnetia.android.cmis.client.fragments;

import android.support.v4.app.Fragment;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.widget.SpinnerAdapter;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.activities.ActionBarUtils;
import com.talrania.android.utils.ui.activities.dialog.PreferenceScreenFragment;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class BaseContextView extends PreferenceScreenFragment implements Handler.Callback, FragmentHost {

    /**
     * Set once in onCreate(Bundle) from getActivity() and null before that; every action bar
     * helper below passes it on unchecked.
     */
    private MainActivity activity;

    /**
     * Created in onCreate(Bundle) with this fragment as its callback and set to null in
     * onDestroy(), so it only exists between those two calls.
     */
    private Handler handler;

    /**
     * Held here instead of in the superclass: setArguments and getArguments read and write only
     * this field, so a bundle given to the superclass some other way is not seen.
     */
    private Bundle arguments = null;

    /**
     * False until v() reaches its last step; an OutOfMemoryError caught there leaves it unchanged.
     */
    private boolean ready = false;

    /**
     * Context and singleWindowSession go straight to the superclass; the reflective exceptions
     * declared here must be handled by whoever constructs a subclass.
     */
    public BaseContextView(final Context context, final boolean singleWindowSession) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        super(context, singleWindowSession);
    }

    /**
     * Static, so it needs no instance; getServiceHandle and v() both reach app state through it.
     */
    protected static CmisClientApp getClientApp() {
        return CmisClientApp.getInstance();
    }

    @Override
    public void onHostRefresh() {
        // Removing before sending keeps at most one 2005 message queued. Once onDestroy() has cleared the
        // handler, nothing is sent.
        if (getHandler3() != null) {
            getHandler3().removeMessages(2005);
            getHandler3().sendEmptyMessage(2005);
        }
    }

    /**
     * Dereferences the stored activity, so it is valid only after onCreate(Bundle) has run.
     */
    protected boolean isSessionActive() {
        return getMainActivity().isConnected();
    }

    @Override
    public Session getServiceHandle() {
        // Yields null when no app instance exists, and getPreferences and v() rely on that null.
        return getClientApp() != null ? getClientApp().getConfig() : null;
    }

    @Override
    public MainActivity getMainActivity() {
        return this.activity;
    }

    /**
     * Called from v() right after super.v(), before ready is set.
     */
    public abstract void setupViews();

    public void setActionBarNavigation(final int navigation, final SpinnerAdapter spinnerAdapter,
                                   final ActionBar.OnNavigationListener onNavigationListener) {
        ActionBarUtils.setNavigationMode(getMainActivity(), navigation, spinnerAdapter, onNavigationListener);
    }

    /**
     * The handler exists before registration, so a refresh request right after registering is
     * queued. The value from getActivity() must be a MainActivity, or the cast throws.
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

    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    /**
     * Only the home item is routed to isCancelable, whose result says whether it was consumed. Other
     * items go to the superclass.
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

    /**
     * Fixed answers; a subclass overrides them to report its real state.
     */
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
        // Null when there is no session, otherwise that session's action registry.
        return this.getServiceHandle() != null ? getServiceHandle().getActionRegistry() : null;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public Bundle getArguments() {
        return this.arguments;
    }

    @Override
    public void onHostBack() {
    }

    public void setTitleRes(final int titleRes) {
        ActionBarUtils.setTitleRes(getMainActivity(), titleRes);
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

    public void setTitle(final CharSequence title) {
        ActionBarUtils.setTitle(getMainActivity(), title);
    }

    public void setHomeEnabled(final boolean homeEnabled) {
        ActionBarUtils.setHomeAsUp(getMainActivity(), homeEnabled);
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public ArrayList<String> getHistory() {
        // A new empty list on each call, so a caller can change it without touching this fragment.
        return new ArrayList<String>();
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Reapplies ActionFragment state for this fragment on every visibility change, after the
        // superclass has handled it.
        ActionFragment.applyFragmentState(getMainActivity(), this);
    }

    @Override
    public Handler getHandler3() {
        return handler;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        boolean result = false;
        // Only message 2100 is handled: it removes this fragment from the activity through the
        // Fragment-typed removeFragment call and returns true. Any other what value returns false,
        // leaving the message unhandled.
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

    public void setDrawerIndicator(boolean enabled) {
        // Each link from activity to drawer helper to toggle may be null, and any null one makes
        // the call do nothing.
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
    public void setRefreshing(final boolean toggle) {
        ActionBarUtils.setActionBarShowing(getMainActivity(), toggle);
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
        // Order matters: views are set up only after super.v(), fragment state is applied once
        // they exist, and ready becomes true only when every earlier step has returned. An
        // OutOfMemoryError anywhere in the block is turned into an Internal alert queued on the
        // app, and ready then stays as it was. Other throwables propagate.
        try {
            super.v();
            setupViews();
            ActionFragment.applyFragmentState(getMainActivity(), this);
            final AppSettings appSettings = getClientApp().getSession();
            // A refresh is queued only when the settings object exists and writePreferences2() is
            // true, with disableRepaintOnResume called right after. onHostRefresh relies on the
            // handler made in onCreate(Bundle).
            if (appSettings != null && appSettings.writePreferences2()) {
                onHostRefresh();
                appSettings.disableRepaintOnResume();
            }
            final Session handle = getServiceHandle();
            // With no session there is nothing to resume, but the fragment still becomes ready.
            if (handle != null) {
                handle.resume();
            }
            setReady(true);
        } catch (final OutOfMemoryError oom) {
            getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, oom));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters while the activity reference is still set, then drops the handler so later
        // onHostRefresh calls do nothing, and lets the superclass finish last.
        getMainActivity().removeFragment((FragmentHost) this);
        setHandler(null);
        super.onDestroy();
    }
}
