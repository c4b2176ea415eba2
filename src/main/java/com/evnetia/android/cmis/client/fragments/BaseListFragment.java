/*
 * Abstract support ListFragment that acts as a FragmentHost for MainActivity and adds adapter
 * creation, pull-to-refresh and listener registration. onCreate(Bundle) makes a Handler feeding
 * handleMessage, keeps the activity and registers the fragment. onActivityCreated(Bundle) asks
 * createListAdapter and attaches the result. v() loads content, applies ActionFragment state, may
 * queue a refresh, resumes the session and sets ready. The swipe layout from initRefreshLayout is
 * enabled only while the session is not busy, and its spinner is set through handler posts.
 * onStart and onStop pair listener registration, and onDestroyView and onDestroy tear down layout,
 * adapter, loader and handler.
 */
package com.evnetia.android.cmis.client.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.activities.ActionBarUtils;
import com.talrania.android.utils.ui.view.ExtendedSwipeRefreshLayout;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.AdapterItem;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.util.ArrayList;

public abstract class BaseListFragment extends ListFragment implements Handler.Callback, FragmentHost {

    /**
     * The bundle holds one String under FragmentFocusListEntry, and a null selectedItem is stored
     * as null. Given to setArguments, it ends up in the arguments field rather than in Fragment's
     * own storage.
     */
    public static Bundle createArguments(final String selectedItem) {
        final Bundle arguments = new Bundle();
        arguments.putString("FragmentFocusListEntry", selectedItem);
        return arguments;
    }

    private MainActivity activity;

    /**
     * Needs the activity set by onCreate(Bundle), since it is dereferenced without a check.
     */
    protected boolean hasSession() {
        return getMainActivity().isConnected();
    }

    @Override
    public void onHostRefresh() {
        // Removing before sending keeps at most one 2005 message queued. Once onDestroy() has cleared the
        // handler, the call does nothing.
        if (getHandler3() != null) {
            getHandler3().removeMessages(2005);
            getHandler3().sendEmptyMessage(2005);
        }
    }

    /**
     * When a subclass returns true, onActivityCreated(Bundle) registers the list view for context
     * menus.
     */
    public boolean hasContextMenu() {
        return false;
    }

    /**
     * Exists only between onCreate(Bundle) and onDestroy(); updateRefreshing and onDestroy use it
     * without a null check.
     */
    private Handler handler;

    /**
     * Kept here instead of in Fragment: setArguments does not call the superclass, so getArguments
     * sees only bundles passed through this class.
     */
    private Bundle arguments = null;

    /**
     * Set true at the end of v() and not cleared anywhere in this class.
     */
    private boolean ready = false;

    /**
     * True only after createListAdapter has returned a non-null adapter; resetAdapter sets it back
     * to false.
     */
    private boolean adapterSet = false;

    private boolean isSessionBusy() {
        // Calls getServiceHandle() without a null check, so it is reached only through
        // isInputBlocked, whose && skips it when there is no session.
        return getServiceHandle().isSyncing() || getServiceHandle().isLoading();
    }

    /**
     * Input (clicks on list items) is blocked while the session is busy.
     */
    public boolean isInputBlocked() {
        // With no session, input counts as not blocked.
        return getServiceHandle() != null && isSessionBusy();
    }

    /**
     * Whether the list view exists yet (the content view has been created).
     */
    public boolean hasListView() {
        return getView() != null;
    }

    protected int getRefreshLayoutId() {
        // Subclasses return another id when their layout names the swipe view differently;
        // initRefreshLayout looks the view up by this id.
        return R.id.srl_list;
    }

    @Override
    public Session getServiceHandle() {
        return this.getClientApp() != null ? getClientApp().getConfig() : null;
    }

    @Override
    public MainActivity getMainActivity() {
        return this.activity;
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        // Each pull is forwarded to this fragment's abstract onRefresh.
        return new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                BaseListFragment.this.onRefresh();
            }
        };
    }

    protected abstract ListAdapter createListAdapter();

    protected View createView(final LayoutInflater inflater, final ViewGroup container, final boolean attachToRoot) {
        // Inflates getLayoutId() into container, with attachToRoot passed through unchanged.
        return inflater.inflate(getLayoutId(), container, attachToRoot);
    }

    public void setActionBarNavigation(final int navigationMode, final SpinnerAdapter spinnerAdapter,
                                   final ActionBar.OnNavigationListener onNavigationListener) {
        ActionBarUtils.setNavigationMode(getMainActivity(), navigationMode, spinnerAdapter, onNavigationListener);
    }

    /**
     * The handler is created before registration so that early refresh requests are queued. The
     * value from getActivity() must be a MainActivity, or the cast throws.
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

    /**
     * Hook run from onActivityCreated(Bundle) with the list view, only when an adapter exists,
     * before context menu registration and before the adapter is attached.
     */
    protected void onListReady(final ListView listView) {
    }

    protected void setActivity(final MainActivity activity) {
        this.activity = activity;
    }

    public abstract void onItemClicked(AdapterItem current);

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

    protected void setRefreshEnabled(final boolean enabled) {
        // Both conditions must hold: with enabled true but isRefreshEnabled() false, the layout is
        // still disabled.
        ViewUtils.setEnabledIfChanged(refreshLayout, enabled && isRefreshEnabled());
    }

    /**
     * Subclasses turn the pull-to-refresh off where a refresh makes no sense.
     */
    public boolean isRefreshEnabled() {
        return true;
    }

    protected void updateRefreshing(final boolean refreshing, final boolean force) {
        // force overrides the busy check. For example, refreshing true while the session is
        // syncing gives enabled false and showing false, so the spinner is hidden; with force true
        // both are true and it spins.
        final boolean enabled = force || !isInputBlocked();
        setRefreshEnabled(enabled);
        // showing is computed now but applied later on the handler's thread, after the current
        // message has finished.
        final boolean showing = refreshing && enabled;
        // The null check covers onDestroyView() clearing the layout before this posted task runs.
        getHandler3().post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(showing);
                }
            }
        });
    }

    /**
     * Set by initRefreshLayout and cleared in onDestroyView(). It stays null when the root view has no view
     * with getRefreshLayoutId().
     */
    protected ExtendedSwipeRefreshLayout refreshLayout;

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
        // Null when there is no session, otherwise that session's action registry.
        return this.getServiceHandle() != null ? getServiceHandle().getActionRegistry() : null;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public void onHostBack() {
    }

    /**
     * Clears the adapter and the flag together, so the next onActivityCreated(Bundle) builds a fresh adapter
     * through createListAdapter.
     */
    protected void resetAdapter() {
        setListAdapter((ListAdapter) null);
        adapterSet = false;
    }

    protected CmisClientApp getClientApp() {
        return CmisClientApp.getInstance();
    }

    protected ServiceRegistry getSettings() {
        return this.getClientApp().getStatsManager();
    }

    public abstract void loadContent();

    /**
     * Returns null unless isAdded() is true.
     */
    public View getRefreshLayout() {
        return isAdded() ? refreshLayout : null;
    }

    public ActionBar getActionBar() {
        return ActionBarUtils.getActionBar(getMainActivity());
    }

    public Context getContext() {
        return ActionBarUtils.getThemedContext(getMainActivity());
    }

    public void invalidateMenu() {
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    protected abstract int getLayoutId();

    public abstract void onRefresh();

    protected int getColor(final int colorId) {
        // Colors come from the application's resources, not from the fragment's context.
        return this.getClientApp().getResources().getColor(colorId);
    }

    protected void initRefreshLayout(final View rootView) {
        // A null root leaves refreshLayout untouched. A root without the id sets it to null, and a
        // view with that id of another type makes the cast throw ClassCastException.
        if (rootView != null) {
            refreshLayout = (ExtendedSwipeRefreshLayout) rootView.findViewById(getRefreshLayoutId());
            if (refreshLayout != null) {
                refreshLayout.setColorSchemeColors(
                        getColor(R.color.swipe_color_1),
                        getColor(R.color.swipe_color_2),
                        getColor(R.color.swipe_color_3),
                        getColor(R.color.swipe_color_4));
                refreshLayout.setOnRefreshListener(createRefreshListener());
                // The starting enabled state follows the session's current busy state and goes
                // through setRefreshEnabled, so isRefreshEnabled() also applies.
                setRefreshEnabled(!isInputBlocked());
            }
        }
    }

    public abstract void onItemLongClicked(AdapterItem folder);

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

    public View findViewById(final int viewId) {
        // Searches only among the list view's children, not the whole root, and returns null while
        // the fragment is not added.
        return isAdded() ? ViewUtils.getChildViewAt(getListView(), viewId) : null;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public ArrayList<String> getHistory() {
        // A new empty list on each call.
        return new ArrayList<String>();
    }

    public void setIconRes(final int iconRes) {
        ActionBarUtils.setIcon(getMainActivity(), iconRes);
    }

    /**
     * The adapter from getListAdapter() is reused once one has been set. Otherwise createListAdapter is asked,
     * and a null result keeps adapterSet false so the next call tries again. onListReady runs
     * before the adapter is attached, and the context menu is registered only when hasContextMenu
     * is true.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListAdapter listAdapter = getListAdapter();
        if (!adapterSet) {
            listAdapter = createListAdapter();
            adapterSet = listAdapter != null;
        }
        if (adapterSet) {
            final ListView listView = getListView();
            onListReady(listView);
            if (hasContextMenu()) {
                registerForContextMenu(listView);
                // This fragment is the creation listener, so its onCreateContextMenu builds the
                // menu for list rows.
                listView.setOnCreateContextMenuListener(this);
            }
            setListAdapter(listAdapter);
        }
    }

    public void setTitleRes(final int titleRes) {
        ActionBarUtils.setTitleRes(getMainActivity(), titleRes);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Applied on every visibility change, after the superclass has recorded it.
        ActionFragment.applyFragmentState(getMainActivity(), this);
    }

    @Override
    public Handler getHandler3() {
        return handler;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        boolean result = false;
        // Message 2100 removes this fragment via the Fragment-typed removeFragment call and
        // returns true. Every other what value returns false, so the message counts as unhandled.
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
        // Any null link among activity, drawer helper and toggle makes the call do nothing.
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
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a CmisListAdapter is refreshed, with true; any other adapter, or none, is left
        // alone.
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof CmisListAdapter) {
            ((CmisListAdapter) listAdapter).refresh(true);
        }
    }

    @Override
    public boolean isStale() {
        return false;
    }

    @Override
    public void v() {
        // loadContent takes the place of view setup here and runs after super.v(). Ready becomes
        // true only if every step returns. An OutOfMemoryError instead queues an Internal alert
        // and leaves ready as it was.
        try {
            super.v();
            loadContent();
            ActionFragment.applyFragmentState(getMainActivity(), this);
            final AppSettings appSettings = this.getClientApp().getSession();
            // The refresh is queued only when the settings object exists and writePreferences2()
            // is true, followed by disableRepaintOnResume. It relies on the handler made in
            // onCreate(Bundle).
            if (appSettings != null && appSettings.writePreferences2()) {
                onHostRefresh();
                appSettings.disableRepaintOnResume();
            }
            final Session handle = getServiceHandle();
            // No session means nothing to resume, but ready is still set.
            if (handle != null) {
                handle.resume();
            }
            setReady(true);
        } catch (final OutOfMemoryError oom) {
            this.getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal, oom));
        }
    }

    /**
     * Subclasses add their listeners here; they live from start to stop, and only while a
     * service handle exists.
     */
    public void registerListeners() {
    }

    /**
     * Called from onStop() whether or not onStart() registered anything, so overrides must cope
     * with nothing being registered.
     */
    public void unregisterListeners() {
    }

    /** Called when the view is destroyed. */
    public void clearEmptyView() {
    }

    /** Called when the fragment is paused. */
    public void hideContent() {
    }

    /** Called when the fragment is destroyed. */
    public void releaseLoader() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Whether listeners are registered is decided once per start, by whether a session exists
        // at that moment.
        if (getServiceHandle() != null) {
            registerListeners();
        }
    }

    @Override
    public void w() {
        // Content is hidden before super.w() runs.
        hideContent();
        super.w();
    }

    @Override
    public void onStop() {
        // Listeners are removed before the superclass stops.
        unregisterListeners();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // After this, getRefreshLayout() returns null even while the fragment is still added,
        // until initRefreshLayout runs again.
        refreshLayout = null;
        clearEmptyView();
        super.onDestroyView();
    }

    /**
     * Unregisters first, then detaches the adapter and resets adapterSet, and only then drops the
     * handler with the messages still queued for it (a loader's answer sent before onDestroy()).
     */
    @Override
    public void onDestroy() {
        getMainActivity().removeFragment((FragmentHost) this);
        resetAdapter();
        releaseLoader();
        // Dereferences the handler from onCreate(Bundle). The null argument removes every pending
        // runnable and message for it, such as spinner updates posted by updateRefreshing and
        // queued 2005 messages.
        getHandler3().removeCallbacksAndMessages(null);
        setHandler(null);
        super.onDestroy();
    }
}
