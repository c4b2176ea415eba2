/*
 * Shows the invitation list and opens the room behind a chosen invitation. NavigationStack and
 * session callbacks do no UI work themselves; they post coded messages (2004 to 2017) to the
 * handler from getHandler3, and handleMessage first passes each one to the adapter and then acts
 * on it. An invitation id reaches the fragment through its arguments or a 2012 message.
 * loadEntryDetails resolves the id to a stored item or builds a folder for it, and opens it
 * through the loader. The loader then answers with onRequest under the load key, and the 2009 case
 * opens the room in FileFragment. The ready flag and the adapter's busy flag are shared across
 * these steps and guard most of them.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.EntryComparator;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.filter.NavigationStack;
import com.talrania.android.utils.filter.ResultListener;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.adapter.AdapterItem;
import com.evnetia.android.cmis.client.adapter.InvitationListAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;

import java.net.URL;

public class InvitationsFragment extends BaseListFragment implements ResultListener, AbstractImageLoader.ImageListener {

    /**
     * Warnings from failed loads are logged here and not rethrown.
     */
    private final static Log2 LOG = Log2.getLogger(InvitationsFragment.class);

    /**
     * Created in onCreate only when a session exists and stays null otherwise, so most callers
     * check it first.
     */
    private NavigationStack loader = null;
    /**
     * Set by createListAdapter and cleared by resetAdapter; isLoading2 returns this field.
     */
    private InvitationListAdapter adapter = null;
    /**
     * Held from onCreateView until onDestroyView, and shown or hidden by updateEmptyState.
     */
    private TextView emptyView;

    /**
     * Does nothing when there is no loader or the main activity's lock is already taken, so two
     * opens cannot overlap. The lock is released in the outer finally even when logging or opening
     * throws.
     */
    private void loadInvitation(CmisItem item, String loadEntryKey) {
        NavigationStack nav = getLoader();
        if (nav != null && getMainActivity().tryAcquireLock()) {
            try {
                EventLogger EVENT = getSettings().getInvitationsFragment();
                long tid = Telemetry.logText(0L, getSettings().getCurrentUser());
                try {
                    // The byte 1 record is logged before the open and the byte 2 record in
                    // finally, so every telemetry span is closed even on failure.
                    EVENT.logWithArgs(tid, 1000L, (byte) 50, (byte) 1, item.getId2(), loadEntryKey);
                    // Busy is cleared only when tryOpenEntry reports true; otherwise the list
                    // stays busy until handleError or the 2009 case clears it.
                    if (nav.tryOpenEntry(item, loadEntryKey, false, tid)) {
                        isLoading2().setBusy(false);
                    }
                } catch (Exception e) {
                    LOG.warn(e, e);
                } finally {
                    EVENT.log(tid, 1000L, (byte) 50, (byte) 2);
                    Telemetry.end(tid);
                }
            } finally {
                getMainActivity().releaseLock();
            }
        }
    }

    private void setAdapter(InvitationListAdapter adapter) {
        this.adapter = adapter;
    }

    // Opens the given entry, or reloads the current level when no entry is given
    private boolean refreshEntry(CmisItem entry, boolean forceRefresh) {
        // Returns true whenever a loader exists and no exception escapes; a throw from
        // tryOpenEntry or loadDirectory passes through the inner finally, reaches the catch and
        // yields false.
        NavigationStack nav = getLoader();
        try {
            if (nav != null) {
                if (entry != null) {
                    EventLogger EVENT = getSettings().getNavigation();
                    long tid = Telemetry.logText(0L, getSettings().getCurrentUser());
                    try {
                        EVENT.logWithArgs(tid, 1001L, (byte) 50, (byte) 1);
                        getLoader().tryOpenEntry(entry, null, false, tid);
                    } finally {
                        EVENT.log(tid, 1001L, (byte) 50, (byte) 2);
                        Telemetry.end(tid);
                    }
                    return true;
                }
                EventLogger EVENT = getSettings().getNavigation();
                long tid = Telemetry.logText(0L, getSettings().getCurrentUser());
                try {
                    EVENT.logWithArgs(tid, 1001L, (byte) 50, (byte) 1);
                    // A forced reload is skipped while the main activity has a pending
                    // transaction. For example, forceRefresh true with a pending transaction
                    // passes false.
                    getLoader().loadDirectory(null, true, forceRefresh && !getMainActivity().hasPendingTransaction(), tid);
                } finally {
                    EVENT.log(tid, 1001L, (byte) 50, (byte) 2);
                    Telemetry.end(tid);
                }
                return true;
            }
        } catch (Exception e) {
            LOG.warn(e, e);
        }
        return false;
    }

    @Override
    protected ListAdapter createListAdapter() {
        // Without a session no adapter is created and null is returned; otherwise the new adapter
        // is stored first so isLoading2 returns it.
        if (!hasSession())
            return null;
        setAdapter(new InvitationListAdapter(this));
        return isLoading2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = createView(inflater, container, false);

        initRefreshLayout(root);

        // Kept so updateEmptyState and the accessibility focus in loadContent can reach the
        // empty-list text.
        emptyView = (TextView) root.findViewById(ViewIdResources.tv_empty);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasSession()) {
            loader = new NavigationStack(getServiceHandle().getCmisStorage(), this);
            // Entries are sorted by name only while online; offline, the storage order is kept.
            getLoader().setSorted(!getServiceHandle().isOffline());
            getLoader().setComparator(new EntryComparator(EntryComparator.BY_NAME, false, false));
        }
    }

    @Override
    protected void onListReady(ListView listView) {
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        listView.setItemsCanFocus(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps are ignored while the navigation menu is open; itemAt may return null for a
        // position with no item.
        if (!getMainActivity().isNavigationMenuOpen()) {
            InvitationListAdapter.ListItem entry = isLoading2().itemAt(position);
            if (entry != null) {
                entry.onClick(v);
            }
        }
    }

    @Override
    public void onItemClicked(AdapterItem item) {
    }

    @Override
    public void onItemLongClicked(AdapterItem item) {
    }

    @Override
    public void onClosed(Session session, CmisStorage cmisStorage, boolean hasBrowseHelperFile, boolean isOffline, long tid) {
        // The list is refreshed only when no browse helper file exists; the 2005 update is posted
        // in either case.
        if (!hasBrowseHelperFile) {
            onRefresh();
        }
        if (isReady()) {
            // Checking hasMessages first merges bursts of events into one queued empty-state
            // update.
            if (!getHandler3().hasMessages(2005)) {
                getHandler3().sendEmptyMessage(2005);
            }
        }
    }

    @Override
    public void onStarted(Session session, boolean isOffline) {
        if (isReady()) {
            if (!getHandler3().hasMessages(2005)) {
                getHandler3().sendEmptyMessage(2005);
            }
        }
    }

    @Override
    public void onRequest(String requestKey, CmisItem item) {
        // Only one 2009 request is queued at a time, whatever its key. When the fragment is not
        // ready, it is retried after 50 ms instead of being dropped.
        if (!getHandler3().hasMessages(2009)) {
            if (isReady()) {
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2009, requestKey));
            } else {
                getHandler3().sendMessageDelayed(Message.obtain(getHandler3(), 2009, requestKey), 50);
            }
        }
    }

    @Override
    public void onFilter(String filter, CmisEntry entry) {
        // Only results filtered under this fragment's load key, and only CmisItem entries, are
        // taken. hasMessages with the entry matches the same object, so the same entry is not
        // queued twice.
        if (getLoadEntryKey().equals(filter)) {
            if (entry instanceof CmisItem) {
                if (!getHandler3().hasMessages(2012, entry)) {
                    getHandler3().sendMessage(Message.obtain(getHandler3(), 2012, entry));
                }
            }
        }
    }

    @Override
    public void onLoaded(String requestKey, String message) {
        if (isReady()) {
            // The switch in handleMessage has no 2004 case, so only the adapter's handleMessage
            // acts on this message.
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2004, message));
        }
    }

    @Override
    public void onFlagChanged(String requestKey, boolean value) {
    }

    @Override
    public boolean handleError(CmisEvent event, Throwable error) {
        if (isReady()) {
            // The fragment claims an error event only when it came from its own load key and
            // nobody has handled it yet; the error is then shown as an alert by case 2006.
            if (event != null && !event.isHandled()) {
                if (getLoadEntryKey().equals(event.getMessage())) {
                    event.setHandled(true);
                    getHandler3().sendMessage(Message.obtain(getHandler3(), 2006, error));
                }
            }
        }
        // Busy is cleared for every error, even when the fragment is not ready or the event
        // belongs to another request.
        isLoading2().setBusy(false);
        return false;
    }

    @Override
    public boolean onProgress(String requestKey, CmisItem entry, long progress) {
        return false;
    }

    @Override
    protected void resetAdapter() {
        if (isLoading2() != null) {
            // The adapter is reset and the field cleared before super.resetAdapter runs, so later
            // isLoading2 calls return null.
            isLoading2().reset();
            setAdapter((InvitationListAdapter) null);
        }
        super.resetAdapter();
    }

    @Override
    public void loadContent() {
        if (hasSession() && !getActivity().isFinishing()) {
            String nextFocus = null;
            Bundle arguments = getArguments();
            if (arguments != null) {
                // A focus entry is used once: the arguments are replaced so that a later
                // loadContent does not scroll again. An invitation id is handled only when no
                // focus entry is present.
                if (arguments.containsKey("FragmentFocusListEntry")) {
                    nextFocus = arguments.getString("FragmentFocusListEntry");
                    setArguments(createArguments(null));
                } else if (arguments.containsKey("MainActivityInvitationId")) {
                    String invitationId = arguments.getString("MainActivityInvitationId");
                    if (invitationId != null) {
                        // Delayed by 50 ms so that the refresh and updateEmptyState below run
                        // before the invitation is opened.
                        getHandler3().sendMessageDelayed(Message.obtain(getHandler3(), 2012, invitationId), 50);
                    }
                }
            }
            onRefresh();
            updateEmptyState();
            if (nextFocus != null) {
                if (isLoading2() != null) {
                    // A focus key that is not in the list (index below 0) is ignored, so no scroll
                    // is posted.
                    int pos = isLoading2().indexOfKey(nextFocus);
                    if (pos >= 0)
                        getHandler3().sendMessage(Message.obtain(getHandler3(), 2017, pos));
                }
            } else {
                // Posted so that it runs after the current layout pass. It moves accessibility
                // focus to the empty text when the adapter is missing or empty, and to the list
                // otherwise.
                getHandler3().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isReady() && ViewUtils.isAccessibilityEnabled(getClientApp())) {
                            boolean showEmptyView = true;
                            if (isLoading2() != null) {
                                showEmptyView = isLoading2().isEmpty();
                            }
                            if (showEmptyView) {
                                ViewUtils.requestViewFocus(getActivity(), emptyView, true);
                            } else {
                                ViewUtils.requestViewFocus(getActivity(), getListView(), true);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.fragment_invitations;
    }

    @Override
    public void onRefresh() {
        // No refresh is requested while the client app reports that it is loading, or before an
        // adapter exists.
        if (isLoading2() != null && !getClientApp().isLoading()) {
            isLoading2().requestRefresh();
        }
    }

    protected InvitationListAdapter isLoading2() {
        return adapter;
    }

    public NavigationStack getLoader() {
        return loader;
    }

    /**
     * If the loader's current entry already has this id and workspace, a 2009 with the load key is
     * posted, as if the open had just finished. Otherwise the workspace child with this id is
     * looked up, then a storage entry whose name equals the id. If neither is a CmisItem, a
     * CmisFolder is built for the id and opened by loading its children.
     */
    public void loadEntryDetails(String loadEntryId, String workspaceId) {
        NavigationStack nav = getLoader();
        String loadEntryKey = getLoadEntryKey();

        if (nav != null) {
            CmisItem entry = nav.getCurrentEntry();

            boolean found = entry != null &&
                    entry.getId2() != null && entry.getWorkspaceId() != null &&
                    entry.getId2().equals(loadEntryId) && entry.getWorkspaceId().equals(workspaceId);
            if (found) {
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2009, loadEntryKey));
            } else {
                CmisWorkspace workspace = null;
                if (workspaceId != null) {
                    workspace = (CmisWorkspace) nav.getStorage().findById(workspaceId);
                }
                CmisEntry foundItem = null;
                if (workspace != null) {
                    foundItem = workspace.findChild(loadEntryId);
                }
                if (foundItem == null) {
                    foundItem = nav.getStorage().findEntryByName(loadEntryId);
                }
                if (foundItem != null && foundItem instanceof CmisItem) {
                    loadInvitation((CmisItem) foundItem, loadEntryKey);
                } else {
                    // Uses the found workspace's id when one exists, and otherwise the workspace
                    // id that was passed in.
                    CmisItem newEntry = new CmisFolder(workspace != null ? workspace.getId2() : workspaceId);
                    newEntry.setId(loadEntryId);

                    EventLogger EVENT = getSettings().getInvitationsFragment();
                    long tid = Telemetry.logText(0L, getSettings().getCurrentUser());
                    try {
                        EVENT.logWithArgs(tid, 1000L, (byte) 50, (byte) 1, newEntry.getId2(), loadEntryKey);
                        // The folder gets its browse URL from cached query template 3001 and its
                        // self URL from template 3003, both rendered for this entry. A malformed
                        // URL lands in the catch below.
                        UrlTemplate query = nav.getStorage().getCachedQuery(3001);
                        CharSequence browseUrl = query.renderEntry(0, nav.getStorage(), newEntry);
                        newEntry.setAlternateUrl(new URL(browseUrl.toString()));

                        query = nav.getStorage().getCachedQuery(3003);
                        CharSequence selfUrl = query.renderEntry(0, nav.getStorage(), newEntry);
                        newEntry.setSelfUrl(new URL(selfUrl.toString()));

                        // The children are loaded under the load key, so the result comes back
                        // through onRequest and the 2009 case. The folder is added to storage only
                        // after that call returns without throwing.
                        newEntry.refreshChildren(nav.getStorage(), loadEntryKey, true, tid, null);
                        nav.getStorage().addEntry(newEntry);

                    } catch (Exception e) {
                        LOG.warn(e, e);
                        // On failure the busy flag set by the 2012 case is cleared, and case 2006
                        // shows the exception as an alert.
                        isLoading2().setBusy(false);
                        getHandler3().sendMessage(Message.obtain(getHandler3(), 2006, e));
                    } finally {
                        EVENT.log(tid, 1000L, (byte) 50, (byte) 2);
                        Telemetry.end(tid);
                    }
                }
            }
        }
    }

    public String getLoadEntryKey() {
        // Used as the request key for invitation loads and matched in onFilter, handleError and
        // the 2009 case.
        return "LoadInvitationEntry";
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (isLoading2() != null) {
            try {
                // Every message goes to the adapter first; it gets the list view only while the
                // fragment is ready. A failure there is logged so that the switch below still
                // runs.
                isLoading2().handleMessage(msg, isReady() ? getListView() : null);
            } catch (Throwable t) {
                LOG.warn(t, t);
            }
        }
        switch (msg.what) {
            case 2005:
                if (isReady()) {
                    updateEmptyState();
                }
                break;
            case 2006:
                Alert.ErrorKind kind = Alert.ErrorKind.Invitation;
                // A Throwable payload becomes the alert's cause; any other payload shows the
                // generic internal-error text.
                if (msg.obj != null && msg.obj instanceof Throwable) {
                    getClientApp().addPendingMessage(new Alert(kind, (Throwable) msg.obj));
                } else {
                    getClientApp().addPendingMessage(new Alert(kind, StringResources.StrInternalError));
                }
                getClientApp().showPendingMessages(android.widget.Toast.LENGTH_LONG);
                break;
            case 2012:
                if (msg.obj == null) {
                    // Nothing to do
                } else if (msg.obj instanceof CmisItem) {
                    loadInvitation((CmisItem) msg.obj, getLoadEntryKey());
                } else if (msg.obj instanceof String) {
                    String invitationId = (String) msg.obj;
                    String workspaceId = null;
                    if (invitationId != null) {
                        // The invitation's workspace id is the user of its matching TeamRoomEntry.
                        // If no entry is found, nothing is loaded and busy is left unchanged.
                        if (getServiceHandle() != null && getServiceHandle().getTeamRoomManager() != null) {
                            TeamRoomEntry entry = getServiceHandle().getTeamRoomManager().findInvitation(invitationId);
                            if (entry != null) {
                                workspaceId = entry.getUser();
                            }
                        }
                        if (invitationId != null && workspaceId != null) {
                            // The list is marked busy before the load; loadInvitation, the 2009
                            // case or an error clears it again.
                            isLoading2().setBusy(true);
                            loadEntryDetails(invitationId, workspaceId);
                        }
                    }
                }
                break;
            case 2009: {
                if (isReady()) {
                    CmisItem entry = getLoader().getCurrentEntry();
                    if (entry != null) {
                        if (entry instanceof CmisStorage) {
                            // When a storage is current, only a workspace load for that storage
                            // triggers a refresh; other keys are ignored.
                            if ("LoadWorkpacesForStorage".equals(msg.obj)) {
                                onRefresh();
                            }
                        } else {
                            if (getLoadEntryKey().equals(msg.obj)) {
                                if (entry instanceof CmisFolder) {
                                    // A plain CmisFolder (not CmisWorkspace) for the load key opens
                                    // in FileFragment, then the current level is reloaded without
                                    // forcing. Every other case just refreshes the list.
                                    if (!(entry instanceof CmisWorkspace)) {
                                        // the invitation's room is open: another row may be tapped (a room loaded by
                                        // id reaches here without loadInvitation, which clears it otherwise)
                                        isLoading2().setBusy(false);
                                        getMainActivity().openFragment(FileFragment.class, FileFragment.createDirectoryArgs((CmisFolder) entry, null, 6), true, false);
                                        refreshEntry((CmisItem) null, false);
                                    } else {
                                        onRefresh();
                                    }
                                } else {
                                    onRefresh();
                                }
                            } else {
                                onRefresh();
                            }
                        }
                    }
                }
                break;
            }
            case 2017: {
                if (isReady()) {
                    if (msg.obj instanceof Integer) {
                        // The payload is the list position posted by loadContent for the focus
                        // entry.
                        ViewUtils.scrollToPosition(getActivity(), getListView(), (Integer) msg.obj);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Always reports the message as handled, even for codes not in the switch.
        return true;
    }

    private void updateEmptyState() {
        setHomeEnabled(true);
        setDrawerIndicator(true);
        // Removes any spinner navigation so that only the invitations title remains in the action
        // bar.
        setActionBarNavigation(0, (SpinnerAdapter) null, (ActionBar.OnNavigationListener) null);
        setTitleRes(StringResources.StrInvitations);
        boolean showEmptyView = true;
        if (isLoading2() != null) {
            // Items are rebuilt before isEmpty is read, so the empty view matches the current
            // data.
            isLoading2().rebuildItems();
            showEmptyView = isLoading2().isEmpty();
        }
        // The refresh indicator stays on while the adapter still has a pending task.
        updateRefreshing(isLoading2() != null && isLoading2().hasPendingTask(), false);
        ViewUtils.setVisibleOrGone(emptyView, showEmptyView);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getServiceHandle() != null) {
            if (getServiceHandle().getSessionManager() != null) {
                // Listeners are registered in onStart and removed in onStop, so callbacks arrive
                // only while the fragment is started.
                getServiceHandle().getSessionManager().addListener(this);
            }
            if (getServiceHandle().getTeamRoomManager() != null) {
                getServiceHandle().getTeamRoomManager().addListener(isLoading2());
            }
        }
    }

    @Override
    public void onStop() {
        if (getServiceHandle() != null) {
            if (getServiceHandle().getSessionManager() != null) {
                getServiceHandle().getSessionManager().removeListener(this);
            }
            // The adapter is removed only if it still exists; after resetAdapter it is null.
            if (isLoading2() != null && getServiceHandle().getTeamRoomManager() != null) {
                getServiceHandle().getTeamRoomManager().removeListener(isLoading2());
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Drops the view reference so the destroyed view hierarchy can be collected.
        emptyView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Clearing ready makes queued messages that check isReady skip their UI work after pause.
        setReady(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (getLoader() != null) {
            // Clears the loader's navigation state when the fragment is destroyed.
            getLoader().clear();
        }
        super.onDestroy();
    }

    /**
     * Builds the arguments that loadContent reads to open this invitation after the list loads.
     */
    public static Bundle createArguments2(String invitationId) {
        Bundle args = new Bundle();
        args.putString("MainActivityInvitationId", invitationId);
        return args;
    }
}
