/*
 * Shows an object list of a CMIS-style storage on top of a NavigationStack, and drives all
 * navigation through that stack. Static factories build argument bundles, loadContent reads them
 * back through restoreFromArgs, and openEntry or pushEntry push entries while the host activity's
 * lock is held. Callbacks from the session, the job queue and the sync provider mostly post
 * numbered messages to getHandler3, and handleMessage then redraws through refreshUi or opens
 * other fragments. Four special directories (sync, invitations, activities, settings) are tracked
 * by history indexes that are -1 when absent. Pushing one of them first silently pops its old
 * copy, and isCancelable hands each of them to its own fragment on back.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.atom.CmisEntryParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.EntryComparator;
import com.talrania.android.utils.cmis.document.RootFolder;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.filter.NavigationStack;
import com.talrania.android.utils.filter.ResultListener;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.ThreadUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.messages.TeamRoomResult;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.action.FileOpenAction;
import com.evnetia.android.cmis.client.action.PreviewInfoAction;
import com.evnetia.android.cmis.client.adapter.AccessibilityGroupFilter;
import com.evnetia.android.cmis.client.adapter.AdapterItem;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.adapter.ObjectListItem;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.cache.listener.CallbackListener;
import com.evnetia.android.cmis.client.media.AbstractImageLoader.ImageListener;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;
import com.evnetia.android.cmis.client.navigation.SearchMenu;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements several listener interfaces so that the session's event source and job queue, which
 * registerListeners adds, can report to it. Most callbacks only post a message and leave the real
 * work to handleMessage on the handler.
 */
public class FileFragment extends BaseListFragment implements ResultListener,
        com.talrania.android.utils.webservice.ResultListener, ClearCacheJob.ClearCacheListener, CallbackListener,
        SyncStatusProvider.SyncListener, ImageListener {

    /** string constants for arguments */
    private static final String ARG_OPEN_DIR_CONTENT_URL = "FileFragmentContentUrl";
    /**
     * Holds a serialized CmisFolder, as written by createDirectoryArgs; restoreFromArgs reopens
     * this object itself instead of looking it up by id.
     */
    private static final String ARG_OPEN_DIR_ENTRY = "FileFragmentDirectory";
    /**
     * Directory id; together with ARG_WORKSPACE_ID it forms the pair that openDirectoryById
     * resolves against the storage.
     */
    private static final String ARG_OPEN_DIR_ID = "FileFragmentDirectoryId";
    private static final String ARG_WORKSPACE_ID = "FileFragmentWorkspaceId";
    /**
     * Serialized SyncItem that restoreFromArgs copies into syncStatus.
     */
    private static final String ARG_SYNC_STATUS = "FileFragmentSyncStatus";
    /**
     * Start mode int: restoreFromArgs handles 0 (collapse search), 1 (push the lock settings
     * directory), 2 (expand search) and 3 (show the current folder); together with
     * ARG_OPEN_DIR_ENTRY, 4, 5 and 6 push the entry as sync, activities or invitations directory.
     */
    private static final String ARG_START_MODE = "FileFragmentStartMode";

    /**
     * Written by createSearchArgs only when the term is non-empty; restoreFromArgs copies it into
     * searchTerm only if the key is present.
     */
    private static final String ARG_SEARCH_TERM = "FileFragmentSearchTerm";

    protected static final Log2 log = Log2
            .getLogger(FileFragment.class);

    /** value returned by {@link #inProgress()} */
    private static boolean sLoading = false;

    /** root view of the file list */
    protected View rootView;

    /** container the view has been inflated into */
    private ViewGroup containerView;

    /** progress bar shown when applying / querying */
    private ProgressBar loadingProgress;

    /** message used when no elements are in the list */
    private TextView emptyText;

    /** used to hide the soft keyboard */
    private InputMethodManager inputMethodManager = null;

    /** view responsible for graying out the folder list */
    private View grayOverlay = null;

    /** Container class for navigation stack */
    private NavigationStack navigation = null;

    /** adapter object, used to control content and state of the list */
    private ObjectListItem adapter = null;

    /** Keeps state of search */
    private SearchMenu searchState = null;

    /** current search term */
    private String searchTerm = null;

    /** adapter for directory/search spinner */
    private ArrayAdapter<String> spinnerAdapter = null;

    /** function executed on click/enter when no other function is available */
    private Action clickFunction = null;

    /** last used list item */
    private CmisListAdapter.EntryItem selectedItem = null;

    /** currently bound status */
    private SyncItem syncStatus = null;

    /** history index of the synchronization dir, -1 if not pushed */
    private int syncStackIndex = -1;

    /** history index of the invitations dir, -1 if not pushed */
    private int invitationsStackIndex = -1;

    /** history index of the activities dir, -1 if not pushed */
    private int activitiesStackIndex = -1;

    /** history index of the settings dir, -1 if not pushed */
    private int settingsStackIndex = -1;

    /** Gets set while special directories are popped silently */
    private boolean restoringState = false;

    /**
     * Creates bundle with given parameters that can be used to open a directory in the {@link FileFragment}
     *
     * @param dir
     *            directory to open
     * @param aspectId
     *            sync status of the directory
     * @param startMode
     *            start mode of the fragment
     * @return bundle which can be passed to Fragment.setArguments
     */
    public static Bundle createDirectoryArgs(CmisFolder dir,
                                             SyncItem aspectId, int startMode) {
        // A null parameter is left out instead of being stored as null, so the containsKey checks
        // in restoreFromArgs only see the values that were given; the start mode is always stored.
        Bundle args = new Bundle();
        if (dir != null) {
            args.putSerializable(ARG_OPEN_DIR_ENTRY, dir);
        }
        if (aspectId != null) {
            args.putSerializable(ARG_SYNC_STATUS, aspectId);
        }
        args.putInt(ARG_START_MODE, startMode);
        return args;
    }

    /**
     * Stores the storage's alternate URL as a string; with a null storage or URL only start mode 0
     * remains, which restoreFromArgs treats as just collapsing the search.
     */
    private static Bundle createStorageArgs(CmisStorage dir) {
        Bundle args = new Bundle();
        if (dir != null && dir.getAlternateUrl() != null) {
            args.putString(ARG_OPEN_DIR_CONTENT_URL, dir.getAlternateUrl().toString());
        }
        args.putInt(ARG_START_MODE, 0);
        return args;
    }

    /**
     * Same shape as createStorageArgs, for a workspace; restoreFromArgs later routes the URL
     * through openContentUrl, which only reopens a CmisWorkspace found under that URL.
     */
    private static Bundle createEntryArgs(CmisWorkspace entry) {
        Bundle args = new Bundle();
        if (entry != null && entry.getAlternateUrl() != null) {
            args.putString(ARG_OPEN_DIR_CONTENT_URL, entry.getAlternateUrl().toString());
        }
        args.putInt(ARG_START_MODE, 0);
        return args;
    }

    /**
     * Creates bundle with given parameters that can be used to open a directory in the {@link FileFragment}
     *
     * @param directoryId
     *            id of directory to be opened
     * @param workspaceId
     *            workspaceId of directory to be opened
     * @param aspectId
     *            sync status of the directory
     * @param startMode
     *            start mode of the fragment
     * @return bundle which can be passed to Fragment.setArguments
     */
    public static Bundle createDirectoryIdArgs(String directoryId,
                                               String workspaceId, SyncItem aspectId, int startMode) {
        // Each null parameter is omitted; createLockArgs and createStatusArgs pass all nulls, so
        // only start mode 1 or 3 is stored.
        Bundle args = new Bundle();
        if (directoryId != null) {
            args.putString(ARG_OPEN_DIR_ID, directoryId);
        }
        if (workspaceId != null) {
            args.putString(ARG_WORKSPACE_ID, workspaceId);
        }
        if (aspectId != null) {
            args.putSerializable(ARG_SYNC_STATUS, aspectId);
        }
        args.putInt(ARG_START_MODE, startMode);
        return args;
    }

    /**
     * Maps the entry's type to an argument bundle and hands it to restoreState, so the fragment's
     * saved state describes the entry last shown. CmisFolder and RootFolder both store their id
     * and workspace id. A CmisSearch stores start mode 2 with the fragment's searchTerm, not
     * anything taken from the entry. Other types and null store nothing.
     */
    private void openEntryInMode(CmisItem entry, int mode) {
        if (entry != null) {
            if (entry instanceof CmisWorkspace) {
                restoreState(createEntryArgs((CmisWorkspace) entry));
            } else if (entry instanceof CmisFolder) {
                restoreState(createDirectoryIdArgs(entry.getId2(), entry.getWorkspaceId(), null, mode));
            } else if (entry instanceof RootFolder) {
                restoreState(createDirectoryIdArgs(entry.getId2(), entry.getWorkspaceId(), null, mode));
            } else if (entry instanceof CmisStorage) {
                restoreState(createStorageArgs((CmisStorage) entry));
            } else if (entry instanceof CmisSearch) {
                restoreState(createSearchArgs(searchTerm));
            }
        }
    }

    /**
     * Token 0 makes pushEntry open and close its own telemetry span.
     */
    private void pushDirectory(CmisItem entry, String calledFunction) {
        pushEntry(entry, calledFunction, 0L);
    }

    /**
     * Does nothing when there is no stack or the host lock is already taken. A navigation started
     * while another one holds the lock is therefore dropped, not queued.
     */
    private void pushEntry(CmisItem entry, String calledFunction, long token) {
        final NavigationStack stack = getNavigationStack();
        if (stack != null && getMainActivity().tryAcquireLock()) {
            try {
                EventLogger logger = getServiceRegistry().getFileFragment();
                // A zero token means the caller has no span: one is opened here for the current
                // user and ended in the finally below. A caller's nonzero token is left for the
                // caller to end.
                boolean isRootToken = (token == 0L);
                if (isRootToken) {
                    token = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
                }
                try {
                    // Start marker of the span; the matching end marker in the finally is written
                    // even when opening the entry fails.
                    logger.logWithArgs(token, 1000L, (byte) 50, (byte) 1, entry.getId2(), calledFunction);
                    // The arguments are rewritten before the stack opens the entry, so the saved
                    // state points at the requested entry even if tryOpenEntry fails.
                    showEntry(entry);
                    // The busy flag that onListItemClick set is cleared here only when the stack
                    // reports that the entry was opened and an adapter exists.
                    if (stack.tryOpenEntry(entry, calledFunction, false, token) && getAdapter() != null) {
                        getAdapter().setBusy(false);
                    }

                } catch (Exception e) {
                    // Exceptions are logged and swallowed so that the telemetry end marker and the
                    // lock release still run.
                    log.warn(e, e);
                } finally {
                    logger.log(token, 1000L, (byte) 50, (byte) 2);
                    if (isRootToken) {
                        Telemetry.end(token);
                    }
                }
            } finally {
                // The lock is released in the outer finally, so it also covers failures in the
                // telemetry calls.
                getMainActivity().releaseLock();
            }
        }
    }

    @Override
    public void onResult(CmisEntry entry) {
        if (isVisible()) {
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2007, entry));
        }
    }

    /**
     * Handles the event in two passes: the first, only while visible, reports invitation errors
     * and redraws after invitation requests. The second runs even when hidden and reopens the
     * current directory after a team room has been created.
     */
    @Override
    public void onResult(RequestEvent event) {
        if (isVisible()) {
            // The request kind is compared by exact class, so only RequestEvent.RequestType values
            // reach the casts in both switches.
            if (event != null && event.getRequestKind() != null && event.getRequestKind().getClass() == RequestEvent.RequestType.class) {
                if (event.hasError()) {
                    switch ((RequestEvent.RequestType) event.getRequestKind()) {
                        // Only a failed AnswerInvitation is shown to the user; failures of other
                        // request kinds are ignored in this pass.
                        case AnswerInvitation:
                            getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Teamroom, event.getError()));
                            getClientApp().dismissErrorDialogs();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch ((RequestEvent.RequestType) event.getRequestKind()) {
                        case AnswerInvitation: {
                            // A cached answer posts message 2005 with TRUE, which handleMessage
                            // passes to refreshUi as the animated flag; a fresh answer posts 2016
                            // without an object, which handleMessage turns into an isCancelable
                            // back step.
                            if (event.isCached()) {
                                getHandler3().sendMessage(Message.obtain(getHandler3(), 2005, Boolean.valueOf(true)));
                            } else {
                                getHandler3().sendEmptyMessage(2016);
                            }
                        }
                        break;
                        // Only a cached invitation request causes a redraw; a fresh one posts
                        // nothing.
                        case RequestInvitation:
                            if (event.isCached()) {
                                getHandler3().sendMessage(Message.obtain(getHandler3(), 2005, Boolean.valueOf(true)));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (event != null && !event.hasError() && event.getRequestKind() != null && event.getRequestKind().getClass() == RequestEvent.RequestType.class) {
            switch ((RequestEvent.RequestType) event.getRequestKind()) {
                case CreateTeamRoom: {
                    // The instanceof test also rejects a null payload, so the cast below cannot
                    // see null.
                    if (event.getPayload() != null && event.getPayload() instanceof TeamRoomResult) {
                        TeamRoomResult ret = (TeamRoomResult) event.getPayload();
                        if (ret.getRoom() != null) {
                            CmisItem item = getNavigationStack().getCurrentEntry();
                            // Reopens only when the created room equals the current entry and the
                            // host lock is free; the result's address goes in as directory id and
                            // the current path as workspace id.
                            if (item != null && item.equals(ret.getRoom()) && getMainActivity().tryAcquireLock()) {
                                try {
                                    openDirectoryById(ret.getAddress(), getNavigationStack().getCurrentPath());
                                } finally {
                                    getMainActivity().releaseLock();
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Tries to navigate to the fragment of the sync/invitations/activities/settings folder, if this folder is the current one.
     * Otherwise does nothing.
     *
     * @param entry
     *            base entry, maybe null
     * @return true if one of the special folders has been handled
     */
    private boolean navigateToPending(CmisEntry entry) {
        // Checks the four special directories in the fixed order sync, invitations, activities,
        // settings, and the first that applies wins. Sync applies when it is on top, or when it is
        // active, the session is offline and the entry is a workspace.
        if (isSyncActive() && (isSyncTop() || (getServiceHandle().isOfflineMode() && entry instanceof CmisWorkspace))) {
            // While restoringState is set, as during the silent pops, no fragment is opened or
            // refreshed; only the index is reset and the list refreshed.
            if (!restoringState) {
                // When the matching fragment is already on top it is refreshed in place instead of
                // being opened a second time.
                Fragment fragment = getMainActivity().getTopFragment();
                if (!fragment.getClass().equals(SyncFragment.class)) {
                    // The id is captured before posting because the runnable runs later on the
                    // handler; a null entry passes a null id.
                    final String id = entry != null ? entry.getId2() : null;
                    // Posted rather than called directly, so the fragment is opened after the
                    // current callback or message has returned.
                    getHandler3().post(new Runnable() {
                        @Override
                        public void run() {
                            FileFragment.this.getMainActivity().openFragment(SyncFragment.class, BaseListFragment.createArguments(id), true, false);
                        }
                    });
                } else {
                    ((SyncFragment) fragment).onRefresh();
                }
            }
            // Cleared in both paths, so isSyncActive and isSyncTop are false from here on;
            // isCancelable, on a true result, then pops the stack entry itself.
            syncStackIndex = -1;

            // Only the silent path refreshes the list here; the visible path leaves that to the
            // fragment that was opened or refreshed.
            if (restoringState) {
                refreshListAndNavigate();
            }
            return true;
        } else if (isInvitationsActive() && isInvitationsTop()) {
            if (!restoringState) {
                Fragment fragment = getMainActivity().getTopFragment();
                if (!fragment.getClass().equals(InvitationsFragment.class)) {
                    final String id = entry != null ? entry.getId2() : null;
                    getHandler3().post(new Runnable() {
                        @Override
                        public void run() {
                            FileFragment.this.getMainActivity().openFragment(InvitationsFragment.class, BaseListFragment.createArguments(id), true, false);
                        }
                    });
                } else {
                    ((InvitationsFragment) fragment).onRefresh();
                }
            }
            invitationsStackIndex = -1;

            if (restoringState) {
                refreshListAndNavigate();
            }
            return true;
        } else if (isActivitiesActive() && isActivitiesTop()) {
            if (!restoringState) {
                Fragment fragment = getMainActivity().getTopFragment();
                if (!fragment.getClass().equals(ActivitiesFragment.class)) {
                    final String id = entry != null ? entry.getId2() : null;
                    getHandler3().post(new Runnable() {
                        @Override
                        public void run() {
                            FileFragment.this.getMainActivity().openFragment(ActivitiesFragment.class, BaseListFragment.createArguments(id), true, false);
                        }
                    });
                } else {
                    ((ActivitiesFragment) fragment).scheduleRefresh();
                }
            }

            activitiesStackIndex = -1;

            if (restoringState) {
                refreshListAndNavigate();
            }
            return true;
        } else if (isSettingsActive() && isSettingsTop()) {
            if (!restoringState) {
                Fragment fragment = getMainActivity().getTopFragment();
                if (!fragment.getClass().equals(SettingsFragment.class)) {
                    // Settings always opens with the fixed argument id
                    // "preference_btn_show_locked" rather than the entry's id, so the entry is not
                    // used in this branch.
                    getHandler3().post(new Runnable() {
                        @Override
                        public void run() {
                            FileFragment.this.getMainActivity().openFragment(SettingsFragment.class, BaseListFragment.createArguments("preference_btn_show_locked"), true, false);
                        }
                    });
                } else {
                    ((SettingsFragment) fragment).refresh();
                }
            }

            settingsStackIndex = -1;

            if (restoringState) {
                refreshListAndNavigate();
            }
            return true;
        }
        // None of the special directories applied; the caller continues with ordinary back
        // handling.
        return false;
    }

    /**
     * Passes force as the loading flag of setLoadingFlag: with force true the special directories
     * are not popped and the stack goes straight back to the storage before the folder opens. When
     * something was popped, or on failure, only a redraw (2009) is queued instead.
     */
    public void showFolder(CmisWorkspace folder, boolean force) {
        if (setLoadingFlag(force, false)) {
            openEntry(folder);
        } else if (isVisible() && !getHandler3().hasMessages(2009)) {
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2009, null));
        }
    }

    /**
     * Navigates to the workspace represented by the given url. Does nothing if it is the current directory.
     *
     * @param rootUrl
     *            url of the workspace
     */
    private void openContentUrl(String rootUrl) {
        if (getNavigationStack() != null) {
            CmisItem item = getNavigationStack().getCurrentEntry();
            // The URLs are compared as strings; a current entry without URL always counts as
            // different and leads to a lookup.
            if (item == null || item.getAlternateUrl() == null || !item.getAlternateUrl().toString().equals(rootUrl)) {

                // Looked up by URL in the stack's storage. Only a CmisWorkspace is opened; a
                // CmisStorage match is logged and skipped, and any other match or no match is
                // ignored silently.
                item = (CmisItem) getNavigationStack().getStorage().findEntryByUrl(rootUrl);
                if (item != null && item instanceof CmisWorkspace) {
                    openEntry(item);
                } else if (item instanceof CmisStorage) {
                    log.warn(log.getName() + "::open:: bad cmis entry: should be CmisWorkspace instead of CmisStorage");
                }
            }
        }
    }

    /**
     * Pushes the given entry onto the navigation stack.
     *
     * @param entry
     *            entry to open
     */
    private void openEntry(CmisItem entry) {
        // No function name and token 0, so pushEntry opens and ends its own telemetry span.
        pushEntry(entry, null, 0L);
    }

    /**
     * @param dirId
     *            id of directory which has to be opened. Does nothing if directory is current directory
     * @param wsId
     *            id of the workspace of the directory
     */
    private void openDirectoryById(String dirId, String wsId) {
        final NavigationStack stack = getNavigationStack();
        if (stack != null) {
            CmisItem entry = stack.getCurrentEntry();
            // The work is skipped only when both ids equal those of the current entry; a current
            // entry lacking either id always leads to a reopen.
            if (entry == null || entry.getId2() == null || entry.getWorkspaceId() == null
                    || !entry.getId2().equals(dirId)
                    || !entry.getWorkspaceId().equals(wsId)) {

                CmisWorkspace ws = null;
                // The workspace's own children are searched first; the storage-wide lookup by id
                // is the fallback and the only path when wsId is null.
                if (wsId != null)  {
                    ws = (CmisWorkspace) stack.getStorage().findById(wsId);
                }
                CmisEntry openDir = ws != null ? ws.findChild(dirId) : null;
                if (openDir == null) {
                    openDir = stack.getStorage().findById(dirId);
                }
                if (openDir != null && openDir instanceof CmisItem) {
                    openEntry((CmisItem) openDir);
                } else if (!StringUtils.isNullOrEmpty(dirId)) {
                    CmisItem sub = new CmisFolder(wsId);
                    sub.setId(dirId);
                    CmisEntryParser.fixEntryUrls(sub, stack.getStorage());
                    stack.getStorage().addEntry(sub);
                    openEntry(sub);
                }
            }
        }
    }

    @Override
    public boolean inProgress() {
        // Reads the static sLoading field, so one value is shared by every instance of this class.
        return sLoading;
    }

    @Override
    public boolean isOffline() {
        return true;
    }

    @Override
    protected ListAdapter createListAdapter() {
        // Without a session no adapter is built and null is returned; with one, the new
        // ObjectListItem is also kept in the field, so getAdapter returns the instance the list
        // uses.
        if (hasSession()) {
            setAdapter(new ObjectListItem(this, getServiceHandle()
                    .getStorage()));
            return getAdapter();
        }
        return null;
    }

    private void setAdapter(ObjectListItem adapter) {
        this.adapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so hideKeyboard can get a window token later; onDestroyView drops it again.
        containerView = container;

        // The literal is the platform's input method service name, the same value as
        // Context.INPUT_METHOD_SERVICE.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService("input_method");

        View view = createView(inflater, container, false);

        loadingProgress = (ProgressBar) view.findViewById(ResourceIds.ViewIdResources.pb_loading);
        emptyText = (TextView) view.findViewById(ResourceIds.ViewIdResources.tv_list_empty);

        setupOverlay(view);
        initRefreshLayout(view);
        rootView = view.findViewById(ResourceIds.ViewIdResources.frag_file);
        // The progress bar starts hidden; refreshUi and doSearch show it when needed.
        ViewUtils.setVisibleOrGone(loadingProgress, false);
        // Created once per view; updateActionBar clears and refills it with the back stack titles
        // whenever more than one title exists.
        spinnerAdapter = new ArrayAdapter<>(getContext(), ResourceIds.LayoutResources.simple_spinner_dropdown_item);

        // Resolved here and again in loadContent, so a changed preview setting is picked up on the
        // next load.
        resolveClickFunction();
        return view;
    }

    /**
     * Makes the gray overlay consume all click events.
     */
    private void setupOverlay(View view) {
        grayOverlay = view.findViewById(ResourceIds.ViewIdResources.v_gray_overlay);

        if (grayOverlay != null) {
            // An empty click listener makes the overlay clickable, so taps on it are consumed
            // instead of reaching the list below.
            grayOverlay.setOnClickListener(new View.OnClickListener() {

                // consume all events
                @Override
                public void onClick(View v) {
                }
            });

            // Returning true marks long clicks as handled, so they do not reach the list either.
            grayOverlay.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The preferences' actions get the result first; only when they return false, or when the
        // stack, current entry or preferences are missing, does the base class get it.
        if (getNavigationStack() != null && getNavigationStack().getCurrentEntry() != null && getPreferences() != null) {
            boolean result = false;
            if (selectedItem != null) {
                // With a selected row, the current entry is passed as directory and the row's
                // entry as target.
                result =  getPreferences().onActivityResult(this, getNavigationStack().getStorage(), getNavigationStack().getCurrentEntry(), selectedItem.getEntry(), requestCode, resultCode, intent);
                if (!result) {
                    super.onActivityResult(requestCode, resultCode, intent);
                }
            } else {
                // Without a selection, the directory slot is null and the current entry itself is
                // the target.
                result =  getPreferences().onActivityResult(this, getNavigationStack().getStorage(), null, getNavigationStack().getCurrentEntry(), requestCode, resultCode, intent);
                if (!result) {
                    super.onActivityResult(requestCode, resultCode, intent);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /** Stores the arguments describing the given entry. */
    private void showEntry(CmisItem entry) {
        // Always mode 0, so a restored folder collapses the search; searches still store start
        // mode 2 because openEntryInMode builds their bundle with createSearchArgs.
        openEntryInMode(entry, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stack exists only if a session existed at creation; onDestroy clears it and sets the
        // field back to null.
        if (hasSession()) {
            navigation = new NavigationStack(getServiceHandle().getStorage(), this);
            getNavigationStack().setSorted(!getServiceHandle().isSortingAllowed());
            getNavigationStack().setComparator(new EntryComparator(EntryComparator.BY_NAME, false, false));
        }
    }

    /**
     * creates bundle for search term
     *
     * @param term
     *            search term, may be empty
     * @return bundle which can be passed to Fragment.setArguments
     */
    public static Bundle createSearchArgs(String term) {
        // Always start mode 2, which makes restoreFromArgs call hasSearch. An empty or null term
        // leaves ARG_SEARCH_TERM out, so a restore keeps whatever searchTerm the fragment already
        // has.
        Bundle args = new Bundle();
        args.putInt(ARG_START_MODE, 2);
        if (!StringUtils.isNullOrEmpty(term)) {
            args.putString(ARG_SEARCH_TERM, term);
        }
        return args;
    }

    @Override
    protected void onListReady(ListView view) {
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.setLongClickable(true);
        view.setItemsCanFocus(true);
        // The adapter also receives the list's scroll events and the recycle events of its rows.
        view.setOnScrollListener(getAdapter());
        view.setRecyclerListener(getAdapter());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position,
                                 long id) {
        // Ignored while the host is locked; the previous selection is only cleared when the click
        // is accepted.
        if (!getMainActivity().isLocked()) {
            selectedItem = null;
            AdapterItem item = getAdapter().itemAt(position);
            // Only entry rows react, and only while the adapter is not busy. The busy flag is set
            // before dispatching, so a second tap that arrives before the first one is handled is
            // dropped.
            if (item instanceof CmisListAdapter.EntryItem && !getAdapter().isBusy()) {
                getAdapter().setBusy(true);
                onItemClicked(item);
            }
        }
    }

    @Override
    public void onItemClicked(AdapterItem item) {
           // Short click path: runClickFunction without the popup choice, so a document uses the
           // configured clickFunction.
           runClickFunction(item, false);
    }

    /**
     * Order matters: the old sync directory is popped silently first, and only then is the index
     * set to the current history size, the slot the pushed entry will take. Example: with a
     * history of size 3, syncStackIndex becomes 3, and after the push the size is 4, so isSyncTop
     * holds. syncStatus is assigned last.
     */
    public void pushSyncDirectory(CmisItem entry, SyncItem status) {
        if (entry != null) {
            // remove existing sync folder from history when we push another one
            restoringState = true;
            popToSync(false);
            restoringState = false;
            syncStackIndex = getNavigationStack().getHistorySize();
            pushDirectory(entry, "PushDirectoryAtOpen");
            scheduleRefresh();
            syncStatus = status;
        }
    }

    /**
     * Same sequence as pushSyncDirectory, for the invitations index.
     */
    public void pushInvitationsDirectory(CmisItem entry, SyncItem status) {
        if (entry != null) {
            restoringState = true;
            popToInvitations(false);
            restoringState = false;
            invitationsStackIndex = getNavigationStack().getHistorySize();
            pushDirectory(entry, "PushDirectoryAtOpen");
            scheduleRefresh();
            syncStatus = status;
        }
    }

    /**
     * Same sequence as pushSyncDirectory, for the activities index.
     */
    public void pushActivitiesDirectory(CmisItem entry, SyncItem status) {
        if (entry != null) {
            restoringState = true;
            popToActivities(false);
            restoringState = false;
            activitiesStackIndex = getNavigationStack().getHistorySize();
            pushDirectory(entry, "PushDirectoryAtOpen");
            scheduleRefresh();
            syncStatus = status;
        }
    }

    /**
     * Same sequence for the settings index, but the caller's telemetry token is passed on to
     * pushEntry, so pushEntry does not end that span.
     */
    public void pushSettingsDirectory(CmisItem entry, SyncItem status, long token) {
        if (entry != null) {
            restoringState = true;
            popToSettings(false);
            restoringState = false;
            settingsStackIndex = getNavigationStack().getHistorySize();
            pushEntry(entry, "PushDirectoryAtOpen", token);
            scheduleRefresh();
            syncStatus = status;
        }
    }

    /**
     * pops synchronization directory, if this has been the currently active directory
     *
     * @param canRefresh
     *            tells whether the list can be refreshed
     * @return true if synchronization directory has been removed from the navigation history
     */
    private boolean popToSync(boolean canRefresh) {
        // Returns true whenever a sync directory was active, whether or not the unwinding removed
        // it. It returns false when sync is inactive, or on an exception, which is logged.
        try {
            if (isSyncActive()) {
                // only execute back if we're not at the primary dir yet
                CmisItem item = getNavigationStack().getCurrentEntry();
                // Each isCancelable call handles one back step; the loop stops at a storage or
                // workspace, at an empty stack, or once sync is on top.
                while (item != null && !(item instanceof CmisStorage) && !(item instanceof CmisWorkspace) && !isSyncTop()) {
                    isCancelable();
                    item = getNavigationStack().getCurrentEntry();
                }
                if (item != null && isSyncTop()) {
                    // With sync on top, one more plain back step removes the sync entry,
                    // refreshing only if canRefresh allows.
                    popIfNeeded(null, canRefresh);
                }
                // Cleared even when the stack was not unwound all the way, so the sync folder is
                // no longer tracked afterwards.
                syncStackIndex = -1;
                // The silent callers pass false, and nothing is refreshed here.
                if (canRefresh) {
                    refreshListAndNavigate();
                }
                return true;
            }
        } catch (Exception e) {
            log.warn(e, e);
        }

        return false;
    }

    private boolean popToSettings(boolean canRefresh) {
        try {
            // Same unwinding as popToSync, applied to the settings index.
            if (isSettingsActive()) {
                // only execute back if we're not at the primary dir yet
                CmisItem item = getNavigationStack().getCurrentEntry();
                while (item != null && !(item instanceof CmisStorage) && !(item instanceof CmisWorkspace) && !isSettingsTop()) {
                    isCancelable();
                    item = getNavigationStack().getCurrentEntry();
                }
                if (item != null &&  isSettingsTop()) {
                    popIfNeeded(null, canRefresh);
                }
                settingsStackIndex = -1;

                if (canRefresh) {
                    refreshListAndNavigate();
                }
                return true;
            }
        } catch (Exception e) {
            log.warn(e, e);
        }

        return false;
    }

    private boolean popToInvitations(boolean canRefresh) {
        try {
            // Same unwinding as popToSync, applied to the invitations index.
            if (isInvitationsActive()) {
                // only execute back if we're not at the primary dir yet
                CmisItem item = getNavigationStack().getCurrentEntry();
                while (item != null && !(item instanceof CmisStorage) && !(item instanceof CmisWorkspace) && !isInvitationsTop()) {
                    isCancelable();
                    item = getNavigationStack().getCurrentEntry();
                }
                if (item != null && isInvitationsTop()) {
                    popIfNeeded(null, canRefresh);
                }
                invitationsStackIndex = -1;

                if (canRefresh) {
                    refreshListAndNavigate();
                }
                return true;
            }
        } catch (Exception e) {
            log.warn(e, e);
        }

        return false;
    }

    private boolean popToActivities(boolean canRefresh) {
        try {
            // Same unwinding as popToSync, applied to the activities index.
            if (isActivitiesActive()) {
                // only execute back if we're not at the primary dir yet
                CmisItem item = getNavigationStack().getCurrentEntry();
                while (item != null && !(item instanceof CmisStorage) && !(item instanceof CmisWorkspace) && !isActivitiesTop()) {
                    isCancelable();
                    item = getNavigationStack().getCurrentEntry();
                }
                if (item != null && isActivitiesTop()) {
                    popIfNeeded(null, canRefresh);
                }
                activitiesStackIndex = -1;

                if (canRefresh) {
                    refreshListAndNavigate();
                }
                return true;
            }
        } catch (Exception e) {
            log.warn(e, e);
        }

        return false;
    }

    /**
     * Goes back in the navigation history.
     *
     * @param target
     *            entry to go back to, or null to go back one step
     * @param refresh
     *            tells whether the list may be refreshed
     * @return true if the navigation has been performed
     */
    private boolean popIfNeeded(CmisItem target, boolean refresh) {
        NavigationStack stack = getNavigationStack();
        try {
            if (stack != null) {
                // With a target, the stack navigates straight to it and the saved arguments
                // follow; the refresh flag is passed on unchanged.
                if (target != null) {
                    EventLogger logger = getServiceRegistry().getNavigation();
                    long token = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
                    try {
                        logger.logWithArgs(token, 1001L, (byte) 50, (byte) 1);
                        getNavigationStack().navigateTo(target, false, refresh, token);
                        showEntry(target);
                    } finally {
                        logger.log(token, 1001L, (byte) 50, (byte) 2);
                        Telemetry.end(token);
                    }
                    return true;
                }
                // Without a target the stack goes one step back; refresh is also suppressed while
                // the host has a pending fragment transaction.
                EventLogger logger = getServiceRegistry().getNavigation();
                long token = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
                try {
                    logger.logWithArgs(token, 1001L, (byte) 50, (byte) 1);
                    getNavigationStack().goBack(true, refresh && !getMainActivity().hasPendingTransaction(), token);
                    // The arguments are rewritten for whatever entry is current after going back;
                    // if none is left, openEntryInMode stores nothing.
                    showEntry(getNavigationStack().getCurrentEntry());
                } finally {
                    logger.log(token, 1001L, (byte) 50, (byte) 2);
                    Telemetry.end(token);
                }
                // Returns true after any attempt with a stack, whether or not the history actually
                // changed; only a missing stack or an exception gives false.
                return true;
            }
        } catch (Exception e) {
            log.warn(e, e);
        }
        return false;
    }

    /**
     * Opens the home workspace if the given entry is the storage.
     *
     * @param entry
     *            current entry
     * @return false if the home workspace has been opened instead of the given entry
     */
    private boolean openWorkspaceIfStorage(CmisItem entry) {
        try {
            // Returns false only when the home workspace was opened in place of a clean storage
            // entry. A dirty storage, any other entry, or a missing or dirty home workspace gives
            // true, so refreshUi goes on drawing the entry itself.
            if (entry != null && entry instanceof CmisStorage && !entry.isDirty()) {
                EventLogger logger = getServiceRegistry().getFileFragment();
                try {
                    // Logged under token 0 rather than under a span opened here.
                    logger.logWithArgs(0L, 1006L, (byte) 70, (byte) 1);
                    CmisWorkspace workspace = getServiceHandle().getHomeWorkspace(0L);
                    if (workspace == null || workspace.isDirty()) {
                        return true;
                    }
                    openEntry(workspace);
                } finally {
                    logger.log(0L, 1006L, (byte) 70, (byte) 2);
                    Telemetry.end(0L);
                }
                return false;
            }
        } catch (Exception e) {
            log.warn(e, e);
        }
        return true;
    }

    /**
     * Updates title and state of action bar for current directory (if host is not locked).
     */
    public void updateActionBar() {
        getNavigationStack().getCurrentEntry();
        // Needs visibility and the host lock; while the lock is held elsewhere the action bar is
        // left unchanged.
        if (isVisible() && getMainActivity().tryAcquireLock()) {
            try {
                ArrayList<String> titles = getMainActivity().getBackStackTitles();
                int count = titles.size();
                if (count > 0) {

                    // One title gives standard mode with the drawer indicator; several give list
                    // navigation with the activity as listener. The first title is the bar title
                    // either way: titles [B, A] show B with a two-item spinner.
                    if (count == 1) {
                        setHomeEnabled(true);
                        setDrawerIndicator(true);
                        setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, (SpinnerAdapter) null, (ActionBar.OnNavigationListener) null);
                    } else {
                        setHomeEnabled(true);
                        setDrawerIndicator(false);
                        // Cleared before addAll, so titles from an earlier call do not remain in
                        // the spinner.
                        spinnerAdapter.clear();

                        spinnerAdapter.addAll(titles);
                        setActionBarNavigation(ActionBar.NAVIGATION_MODE_LIST, spinnerAdapter, getMainActivity());

                    }
                    setTitle(titles.get(0));
                } else {

                    // An empty back stack falls back to the app name as title and standard
                    // navigation.
                    setHomeEnabled(true);
                    setDrawerIndicator(true);
                    setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, (SpinnerAdapter) null, (ActionBar.OnNavigationListener) null);
                    setTitle(getString(ResourceIds.StringResources.StrAppName));

                }

            } finally {
                getMainActivity().releaseLock();
            }
        }
    }

    public static Bundle createLockArgs() {
        // Stores only start mode 1, which makes restoreFromArgs push the lock settings directory.
        return createDirectoryIdArgs((String) null, (String) null, (SyncItem) null, 1);
    }

    // for opening status folder in settings
    public static Bundle createStatusArgs() {
        // Stores only start mode 3, which collapses the search and shows the current folder
        // without the special directories.
        return createDirectoryIdArgs((String) null, (String) null, (SyncItem) null, 3);
    }

    /**
     * Method invoked when user pressed "back" (navigate up, out of folder).
     */
    @Override
    public boolean isCancelable() {
        // Returns true when the back press was consumed here and false to let the host handle it.
        // On the UI thread, every back press is swallowed while the adapter is busy.
        if (ThreadUtils.isUiThread() && getAdapter() != null && getAdapter().isBusy()) {
            return true;
        }
        // Any back press that gets past the busy check drops the remembered row.
        selectedItem = null;

        // An expanded search is collapsed first; then the search entry is left, and the action bar
        // is redrawn directly only if no search entry was left.
        if (searchState != null && searchState.isExpanded()) {
            if (ThreadUtils.isUiThread()) {
                searchState.setExpanded(false);
                if (!popDirectoryEntry()) {
                    updateActionBar();
                }
            } else {
                // not on the UI thread: handle back there
                getHandler3().sendEmptyMessage(2016);
            }
            return true;
        } else {
            try {
                CmisItem entry = getNavigationStack().getCurrentEntry();
                // A special directory on top is handed to its fragment by navigateToPending, and
                // its stack entry is then popped without refresh; off the UI thread, that pop is
                // posted as 2016 with TRUE.
                if (navigateToPending(entry)) {
                    if (ThreadUtils.isUiThread()) {
                        popIfNeeded(null, false);
                    } else {
                        getHandler3().sendMessage(getHandler3().obtainMessage(2016, Boolean.valueOf(true)));
                    }
                    return true;
                } else {
                    if (getNavigationStack() != null) {
                        // While any special directory is still in the history, one step back is
                        // taken with refresh, and the press counts as consumed.
                        if (isSyncActive() || isInvitationsActive() || isActivitiesActive() || isSettingsActive()) {
                            if (popIfNeeded(null, true)) {
                                return true;
                            }

                        }
                        // At a storage or workspace there is nothing left to go back to in this
                        // fragment, so the host handles the press.
                        if (entry instanceof CmisStorage) {
                            return false;
                        } else if (entry instanceof CmisWorkspace) {
                            return false;
                        } else if (popIfNeeded(null, true)) {
                            // After the step back, the press is done if the session is online with
                            // a usable connection, or if the new entry is not a search; otherwise
                            // the search reached offline is skipped with a second step.
                            if (!getServiceHandle().isOfflineMode() && getServiceHandle().hasUsableConnection() || !(getNavigationStack().getCurrentEntry() instanceof CmisSearch)) {
                                return true;
                            }
                            popIfNeeded(null, true);
                            return true;
                        }

                    }
                }
            } catch (Exception e) {
                log.warn(e, e);
            }
        }
        // Reached on exceptions, which are logged, and when the stack is missing.
        return false;
    }

    /**
     * Returns the titles of the navigation history, the current one first.
     */
    @Override
    public ArrayList<String> getHistory() {
        // Walks the history from newest to oldest and stops at the newest special directory index,
        // after adding that directory's label. Example: history [storage, ws, folderA, syncRoot,
        // folderB] with syncStackIndex 3 gives [folderB, syncRoot, synchronization label]. Storage
        // entries never get a title.
        CmisItem current = getNavigationStack().getCurrentEntry();
        ArrayList<String> titles = new ArrayList<String>();
        if (current != null) {
            // While the search is expanded over a non-search entry, the search label comes first.
            if (searchState != null && searchState.isExpanded() && !(current instanceof CmisSearch)) {
                titles.add(getString(ResourceIds.StringResources.StrSearch));
            }

            for (int i = getNavigationStack().getHistorySize() - 1; i >= 0; i--) {
                CmisItem entry = getNavigationStack().getHistoryEntry(i);
                if (!(entry instanceof CmisStorage)) {
                    if (entry instanceof CmisWorkspace) {
                        // While the default cloud service is active, a workspace title is the
                        // cloud string followed by the name, which MessageFormat places at {0}.
                        if (CloudServiceFragment.isDefaultServiceActive()) {
                            titles.add(MessageFormat.format(getString(ResourceIds.StringResources.StrCloud) + " {0}", entry.getName()));
                        } else {
                            titles.add(entry.getName());
                        }
                    } else {
                        titles.add(entry.getName());
                    }
                }
                if (i == syncStackIndex || i == invitationsStackIndex || i == activitiesStackIndex || i == settingsStackIndex) {
                    if (i == syncStackIndex) {
                        titles.add(getString(ResourceIds.StringResources.StrSynchronization));
                    }
                    if (i == invitationsStackIndex) {
                        titles.add(getString(ResourceIds.StringResources.StrInvitations));
                    }
                    if (i == activitiesStackIndex) {
                        titles.add(getString(ResourceIds.StringResources.StrActivities));
                    }
                    if (i == settingsStackIndex) {
                        titles.add(getString(ResourceIds.StringResources.StrSettings));
                    }
                    break;
                }
            }
        } else {
            // With no current entry the only title is the app name.
            titles.add(getString(ResourceIds.StringResources.StrAppName));
        }
        return titles;
    }

    public boolean isSyncTop() {
        // True only when the sync entry is the newest history element: index 2 needs a history
        // size of exactly 3.
        return syncStackIndex >= 0 && getNavigationStack().getHistorySize() == syncStackIndex + 1;
    }

    public boolean isInvitationsTop() {
        // Same top test, applied to the invitations index.
        return invitationsStackIndex >= 0 && getNavigationStack().getHistorySize() == invitationsStackIndex + 1;
    }

    public boolean isActivitiesTop() {
        // Same top test, applied to the activities index.
        return activitiesStackIndex >= 0 && getNavigationStack().getHistorySize() == activitiesStackIndex + 1;
    }

    public boolean isSettingsTop() {
        // Same top test, applied to the settings index.
        return settingsStackIndex >= 0 && getNavigationStack().getHistorySize() == settingsStackIndex + 1;
    }

    /**
     *
     * @return true if the invitations dir is currently visible
     */
    public boolean isInvitationsVisible() {
        // Visible means the directory is still in the history and no special directory was pushed
        // after it, as isAtOrAboveLevel compares.
        return isInvitationsActive() && isAtOrAboveLevel(invitationsStackIndex);
    }

    /**
     *
     * @return true if the activities dir is currently visible
     */
    public boolean isActivitiesVisible() {
        // Same visibility test, applied to the activities index.
        return isActivitiesActive() && isAtOrAboveLevel(activitiesStackIndex);
    }

    public boolean isActivitiesActive() {
        // Active means the index is set and still inside the history, not necessarily on top:
        // index 2 is active for any history size above 2.
        return activitiesStackIndex >= 0 && getNavigationStack().getHistorySize() > activitiesStackIndex;
    }

    public boolean isSettingsVisible() {
        // Same visibility test, applied to the settings index.
        return isSettingsActive() && isAtOrAboveLevel(settingsStackIndex);
    }

    public boolean isSettingsActive() {
        // Same active test, applied to the settings index.
        return settingsStackIndex >= 0 && getNavigationStack().getHistorySize() > settingsStackIndex;
    }

    /**
     *
     * @return true if the synchronization dir is currently visible
     */
    public boolean isSyncVisible() {
        // Same visibility test, applied to the sync index.
        return isSyncActive() && isAtOrAboveLevel(syncStackIndex);
    }

    /**
     * Pops the synchronization directory without navigating to its fragment.
     */
    public void popSyncSilently() {
        // restoringState is set around the pop, so navigateToPending only resets indexes and
        // refreshes the list without opening any fragment; canRefresh false adds no refresh of its
        // own.
        restoringState = true;
        popToSync(false);
        restoringState = false;
    }

    /**
     * Pops the invitations directory without navigating to its fragment.
     */
    public void popInvitationsSilently() {
        // Same silent pop, for the invitations directory.
        restoringState = true;
        popToInvitations(false);
        restoringState = false;
    }

    /**
     * Pops the activities directory without navigating to its fragment.
     */
    public void popActivitiesSilently() {
        // Same silent pop, for the activities directory.
        restoringState = true;
        popToActivities(false);
        restoringState = false;
    }

    public void popSettingsSilently() {
        // Same silent pop, for the settings directory.
        restoringState = true;
        popToSettings(false);
        restoringState = false;
    }

    /**
     * Used to prevent refresh of searches and of the storage without connection
     */
    @Override
    public boolean isRefreshEnabled() {
        // Searches never refresh, and the storage refreshes only with a usable connection; without
        // a stack, refreshing stays enabled.
        boolean refreshEnabled = true;
        if (getNavigationStack() != null) {
            if (getNavigationStack().getCurrentEntry() instanceof CmisSearch) {
                refreshEnabled = false;
            }
            if (getNavigationStack().getCurrentEntry() instanceof CmisStorage && !getServiceHandle().hasUsableConnection()) {
                refreshEnabled = false;
            }
        }
        return refreshEnabled;
    }

    /**
     * Clears the list content
     */
    @Override
    protected void resetAdapter() {
        // The items are cleared and the field dropped before the base reset, so getAdapter returns
        // null until createListAdapter builds a new adapter.
        if (getAdapter() != null) {
            getAdapter().clearItems();
            setAdapter(null);
        }
        super.resetAdapter();
    }

    protected ServiceRegistry getServiceRegistry() {
        // The telemetry loggers used throughout this class come from the app's stats manager.
        return getClientApp().getStatsManager();
    }

    @Override
    public void loadContent() {
        // Runs the full setup for one load: it feeds the sync status items to the adapter,
        // rebuilds the search menu and restores the arguments. It then either loads the storage
        // from scratch or refreshes the adapter and, when online and visible, the current entry.
        // The whole run is one telemetry span, ended in the finally.
        EventLogger logger  = getServiceRegistry().getNavigation();
        long token = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
        try {
            logger.logWithArgs(token, 1002L, (byte) 50, (byte) 1, getClass().getSimpleName());
            // Without a session or adapter only message 2100 is posted; handleMessage has no case
            // for it, so it goes to the base class.
            if (!hasSession() || getAdapter() == null) {
                getHandler3().sendEmptyMessage(2100);
                return;
            }
            getAdapter().onEntriesChanged(getServiceHandle().getStatusList().loadItems());

            resolveClickFunction();

            // Posted so that focus is requested after the current work, and only if the fragment
            // is still added and accessibility is on.
            getHandler3().post(new Runnable() {
                @Override
                public void run() {
                    if (FileFragment.this.isAdded() && ViewUtils.isAccessibilityEnabled(FileFragment.this.getClientApp())) {
                        ViewUtils.requestViewFocus(FileFragment.this.getActivity(), FileFragment.this.rootView, true);
                    }
                }
            });

            // The stack follows the session's current storage, which may differ from the one it
            // was built with in onCreate.
            getNavigationStack().setStorage(getServiceHandle().getStorage());

            // A new SearchMenu per load, registered as the activity's menu helper; onPause clears
            // both again.
            searchState = new SearchMenu(this, this.rootView);
            getMainActivity().setMenuHelper(searchState);

            refreshList();
            if (!restoreFromArgs(token)) {
                return;
            }
            CmisItem currentEntry = getNavigationStack().getCurrentEntry();

            // A stale search restored from the arguments is left at once with one back step.
            if (currentEntry instanceof CmisSearch && ((CmisSearch) currentEntry).isStale(getServiceHandle().getStorage())) {
                popIfNeeded(null, true);
            }
            // Read after the arguments were restored, so the branch below uses the stack's state
            // after the entries were opened.
            boolean canRefresh = getNavigationStack().canRefresh();

            refreshUi(true);
            // With nothing to refresh and an empty history, the storage is loaded from scratch.
            // When aspects are enabled it is tagged so that onRequest posts 2009, and
            // handleMessage then opens the sync fragment.
            if (!canRefresh && getNavigationStack().getHistorySize() <= 0) {
                getNavigationStack().refreshStorage(true, getServiceHandle().isAspectsEnabled() ? "LoadStorageForAspects" : null);
            } else {
                getAdapter().refresh(false);
                // Online, visible, with no pending transaction and not in a search, onRefresh also
                // cancels the adapter's selection.
                if (isVisible() && !getServiceHandle().isOfflineMode() && !getMainActivity().hasPendingTransaction()
                        && !(getNavigationStack().getCurrentEntry() instanceof CmisSearch)) {
                    onRefresh();
                }
            }
            // The session's loading state is cleared under the same token as the rest of the load.
            getServiceHandle().setLoadingState(false, token);
            ViewCompat.setAccessibilityDelegate(getListView(), new AccessibilityGroupFilter(getAdapter()));
            setIconRes(getClientApp().getApplicationInfo().logo);
        } finally {
            logger.log(token, 1002L, (byte) 50, (byte) 2);
            Telemetry.end(token);
        }
    }

    /**
     * Restores the folder from the fragment arguments
     *
     * @param logToken token for telemetry
     * @return true
     */
    protected boolean restoreFromArgs(long logToken) {
        // The keys are read in a fixed order: URL, then id, then entry object, then search term,
        // then start mode. Several can apply in one run; each opens its entry on top of the
        // previous one.
        Bundle args = getArguments();
        if (args != null) {
            // opens dir with given contentUrl
            if (args.containsKey(ARG_OPEN_DIR_CONTENT_URL)) {
                String url = args.getString(ARG_OPEN_DIR_CONTENT_URL);
                if (url != null) {
                    openContentUrl(url);
                    // The sync status is tied to the URL only when a URL is present; without the
                    // status key it is cleared.
                    if (args.containsKey(ARG_SYNC_STATUS)) {
                        syncStatus = (SyncItem) args.getSerializable(ARG_SYNC_STATUS);
                    } else {
                        syncStatus = null;
                    }
                }
            }
            // opens directory with given id
            if (args.containsKey(ARG_OPEN_DIR_ID)) {
                openDirectoryById(args.getString(ARG_OPEN_DIR_ID), args.getString(ARG_WORKSPACE_ID));
                // A missing status key reads as null, which clears syncStatus.
                syncStatus = (SyncItem) args.getSerializable(ARG_SYNC_STATUS);
            }
            // opens directory with given directory object
            if (args.containsKey(ARG_OPEN_DIR_ENTRY)) {
                // Start modes 4, 6 and 5 push the entry as sync, invitations or activities
                // directory with index tracking; any other mode opens it as a plain entry.
                if (args.containsKey(ARG_START_MODE) && args.getInt(ARG_START_MODE) == 4) {
                    pushSyncDirectory((CmisItem) args.getSerializable(ARG_OPEN_DIR_ENTRY), (SyncItem) args.getSerializable(ARG_SYNC_STATUS));
                } else if (args.containsKey(ARG_START_MODE) && args.getInt(ARG_START_MODE) == 6) {
                    pushInvitationsDirectory((CmisItem) args.getSerializable(ARG_OPEN_DIR_ENTRY), (SyncItem) args.getSerializable(ARG_SYNC_STATUS));
                } else if (args.containsKey(ARG_START_MODE) && args.getInt(ARG_START_MODE) == 5) {
                    pushActivitiesDirectory((CmisItem) args.getSerializable(ARG_OPEN_DIR_ENTRY), (SyncItem) args.getSerializable(ARG_SYNC_STATUS));
                } else {
                    openEntry((CmisItem) args.getSerializable(ARG_OPEN_DIR_ENTRY));
                    syncStatus = (SyncItem) args.getSerializable(ARG_SYNC_STATUS);
                }
            }
            if (args.containsKey(ARG_SEARCH_TERM)) {
                searchTerm = args.getString(ARG_SEARCH_TERM);
            }
            // Defines how to start / open directory
            if (args.containsKey(ARG_START_MODE)) {
                switch (args.getInt(ARG_START_MODE, 0)) {
                    case 0:
                        if (searchState != null) {
                            searchState.setExpanded(false);
                        }
                        break;
                    case 1: {
                        // lock settings
                        EventLogger logger = getServiceRegistry().getFileFragment();
                        try {
                            logger.logWithArgs(logToken, 1005L, (byte) 50, (byte) 1);
                            // The lock settings directory is looked up by its localized name; if
                            // findDirectory yields null, pushSettingsDirectory does nothing.
                            pushSettingsDirectory(getNavigationStack().findDirectory(getString(ResourceIds.StringResources.StrSettingsCategoryLock)),
                                    (SyncItem) args.getSerializable(ARG_SYNC_STATUS), logToken);
                        } finally {
                            logger.log(logToken, 1005L, (byte) 50, (byte) 2);
                        }
                    }
                    break;
                    case 2:
                        // Expands the search only when the stack is loaded and search is allowed
                        // while online; the result is not used.
                        hasSearch();
                        break;
                    case 3:
                        if (searchState != null) {
                            searchState.setExpanded(false);
                        }
                        // Force true skips popping the special directories, returns to the storage
                        // with all four indexes reset, and then opens the current folder.
                        showFolder(getNavigationStack().getCurrentFolder(), true);
                        break;
                    default:
                        break;
                }
            }

        }
        return true;
    }

    @Override
    public void onEntryChanged(SyncItem entry) {
        if (getNavigationStack() != null) {
            CmisItem curentDir = getNavigationStack().getCurrentEntry();
            // Keeps syncStatus only for the current entry and only while that entry is
            // synchronized; changes to other entries leave it as it is. The adapter is told in any
            // case.
            if (curentDir != null && curentDir.getId2().equals(entry.getValue())) {
                syncStatus = entry.isSynchronized() ? entry : null;
            }
        }
        if (getAdapter() != null) {
            getAdapter().onEntryChanged(entry);
        }
    }

    @Override
    public void onRequest(String action, CmisItem entry) {
        // Reacts to finished stack requests by action name: the workspace loading action does
        // nothing, and aspect loading only queues one redraw.
        if ("LoadWorkpacesForStorage".equals(action)) {

        } else if ("LoadStorageForAspects".equals(action)) {

            if (isVisible() && !getHandler3().hasMessages(2009)) {
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2009, action));
            }
        } else if (!"PreLoadEntryForCurrentSearch".equals(action)) {
            // Switching to another directory drops syncStatus. For an entry whose class is exactly
            // CmisFolder, with tracking on, a sync check is then queued under its own telemetry
            // span.
            if (syncStatus == null || entry == null || !syncStatus.getValue().equals(entry.getId2())) {
                syncStatus = null;
                Session session = getServiceHandle();
                if (session.isTracking() && (entry != null) && entry.getClass().equals(CmisFolder.class)) {
                    EventLogger logger = getServiceRegistry().getSyncFragment();
                    long token = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
                    try {
                        logger.logWithArgs(token, 1001L, (byte) 50, (byte) 1, getClass().getSimpleName() + "_onCmisBrowserDirectoryChanged", entry);
                        session.getSyncStatus().enqueueCheck((CmisFolder) entry, token);
                    } finally {
                        logger.log(token, 1001L, (byte) 50, (byte) 2);
                        Telemetry.end(token);
                    }
                }
            }

            // A loaded search with zero items shows a no-results toast.
            if (entry instanceof CmisSearch && entry.isLoaded() && entry.getItemCount() == 0) {
                getMainActivity().showToast(null, ResourceIds.StringResources.StrNoResults, Toast.LENGTH_LONG);
            }
            // After a back reload nothing more happens. Otherwise a clean storage is replaced by
            // the home workspace, a refresh triggered by a function is reported when online, and
            // one redraw is queued.
            if (!"ReloadAfterBack".equals(action)) {
                openWorkspaceIfStorage(entry);
                if ("ReloadByFunction".equals(action) && !getServiceHandle().isOfflineMode() && entry != null) {
                    String message = MessageFormat.format(getClientApp().getString(ResourceIds.StringResources.StrRefreshFinished), entry.getName());
                    getMainActivity().showToast(message, -1, Toast.LENGTH_SHORT);
                }
                if (isVisible() && !getHandler3().hasMessages(2009)) {
                    getHandler3().sendMessage(Message.obtain(getHandler3(), 2009, action));
                }
            }
        }
    }

    @Override
    public void onFilter(String reason, CmisEntry entry) {
        // A loaded search reports either the limit-reached or the no-more-results message before
        // the reason is looked at.
        if (entry instanceof CmisSearch) {
            CmisSearch search = (CmisSearch) entry;
            if (search.isLoaded()) {
                int message = search.isLimitReached() ? ResourceIds.StringResources.StrTooMuchSearchResults : ResourceIds.StringResources.StrNoMoreSearchResults;
                getClientApp().showToast(null, message, Toast.LENGTH_SHORT);
            }
        }
        if ("OpenEntryAfterLoad".equals(reason)) {
            if (entry instanceof CmisItem) {
                // hasMessages with an object only matches a message carrying that same object, so
                // repeats for one entry are dropped while different entries can queue.
                if (!getHandler3().hasMessages(2012, entry)) {
                    getHandler3().sendMessage(Message.obtain(getHandler3(), 2012, entry));
                }
            }
       } else if ("ShowPreviewAfterLoad".equals(reason)) {
            // Queues a preview of the entry via 2014, again at most once per entry object.
            if (!getHandler3().hasMessages(2014, entry)) {
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2014, entry));
            }
        } else if (isVisible()) {
            if ("browser.file.open".equals(reason)) {
                // A finished file open clears the busy flag set by the click.
                getAdapter().setBusy(false);
            }
            // Any other reason redraws through 2007, and only if the entry is still the current
            // one.
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2007, entry));
        }
    }

    @Override
    public void onLoaded(String reason, String message) {
        // The reason is compared with the current path, so only loads for the directory being
        // shown post 2004 with the message.
        if (isVisible() && getNavigationStack() != null) {
            String path = getNavigationStack().getCurrentPath();
            if (path != null && path.equals(reason)) {
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2004, message));
            }
        }
    }

    @Override
    public void onFlagChanged(String reason, boolean value) {
        // open the directory again
        if (value && "ReloadDirectory".equals(reason)) {
            // A raised ReloadDirectory flag reopens the directory id from the arguments inside the
            // current entry's workspace.
            Bundle args = getArguments();
            if (args != null) {
                openDirectoryById(args.getString(ARG_OPEN_DIR_ID), getNavigationStack().getCurrentEntry().getWorkspaceId());
            }
        }

        // A true flag posts 2005 and a false one 2008, each only if none of that kind is queued;
        // while hidden the message is delayed by 50 ms. handleMessage treats both alike, and the
        // reason string makes the redraw unanimated.
        if (value) {
            if (!getHandler3().hasMessages(2005)) {
                if (isVisible()) {
                    getHandler3().sendMessage(Message.obtain(getHandler3(), 2005, reason));
                } else {
                    getHandler3().sendMessageDelayed(Message.obtain(getHandler3(), 2005, reason), 50L);
                }
            }
        } else {
            if (!getHandler3().hasMessages(2008)) {
                if (isVisible()) {
                    getHandler3().sendMessage(Message.obtain(getHandler3(), 2008, reason));
                } else {
                    getHandler3().sendMessageDelayed(Message.obtain(getHandler3(), 2008, reason), 50L);
                }
            }
        }
    }

    /**
     * Runs a search in the current workspace.
     *
     * @param title
     *            title of the search, built from the last argument if null
     * @param args
     *            search arguments
     */
    public void doSearch(String title, Object[] args) {
        // Runs only for a current folder, with search enabled and a nonzero value from
        // getMaxSearchItems. With a null title, args must not be empty, since its last element
        // becomes the quoted title.
        CmisWorkspace workspace = getNavigationStack().getCurrentFolder();
        if (workspace != null && getServiceHandle() != null && getServiceHandle().isSearchEnabled()) {
            int searchMode = getServiceHandle().getMaxSearchItems();
            if (searchMode != 0) {
                if (title == null) {
                    title = "\"" + args[args.length - 1].toString() + "\"";
                }
                // The arguments are shifted right by one, leaving slot 0 null before
                // applySearchParams gets them: args [a, b] become [null, a, b].
                Object[] searchArgs = new Object[args.length + 1];
                System.arraycopy(args, 0, searchArgs, 1, args.length);
                getServiceHandle().applySearchParams(searchArgs, workspace);
                // The progress bar and overlay are shown and the list made unclickable until a
                // later refreshUi changes them.
                ViewUtils.setVisibleOrGone(loadingProgress, true);
                ViewUtils.setVisibleOrGone(grayOverlay, true);
                updateOverlayState();
                EventLogger logger = getServiceRegistry().getFileFragment();
                final long token = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
                try {
                    logger.logWithArgs(token, 1002L, (byte) 50, (byte) 1, title, args);
                    // resolves the synchronized folders
                    Callable<List<CmisFolder>> syncedFolderLoader = new Callable<List<CmisFolder>>() {
                        @Override
                        public List<CmisFolder> call() {
                            // Called by the stack, not here; it returns null when the session, the
                            // sync provider or its cached entries are missing.
                            List<CmisFolder> folders = null;
                            Session session = FileFragment.this.getServiceHandle();
                            if (session != null) {
                                SyncStatusProvider provider = session.getSyncStatus();
                                if (provider != null) {
                                    List<SyncItem> syncItems = provider.getCachedEntries();
                                    if (syncItems != null) {
                                        folders = provider.getBaseEntries(syncItems, true,
                                                FileFragment.this.getClientApp().getString(ResourceIds.StringResources.StrLoading), token, null);
                                    }
                                }
                            }
                            return folders;
                        }
                    };
                    // Opens the search as a directory under the workspace id, passing the value
                    // from getMaxSearchItems and the shifted arguments.
                    getNavigationStack().openDirectory(workspace.getId2(), searchMode, title, null, syncedFolderLoader, token, null, searchArgs);
                } finally {
                    logger.log(token, 1002L, (byte) 50, (byte) 2);
                    Telemetry.end(token);
                }
            }
        }
    }

    /**
     * Updates enabled/disabled state of progressbars etc. Runs inside host lock
     *
     */
    protected void refreshUi(boolean animated) {

        // The whole update is skipped when the host lock is taken.
        if (!getMainActivity().tryAcquireLock()) {
            return;
        }
        try {
            CmisItem entry = getNavigationStack().getCurrentEntry();

            // Empty means nothing to refresh, no items and not loaded yet; this state, like the
            // storage, shows the progress bar instead of the list.
            boolean empty = !getNavigationStack().canRefresh() && getNavigationStack().isEmpty() && !getNavigationStack().isLoaded();
            boolean isStorage = entry instanceof CmisStorage;
            boolean hasSyncStatus = entry != null && entry.isSynchronized();
            boolean showList = !isStorage && (getNavigationStack().isLoaded() || hasSyncStatus);
            boolean isSearch = entry instanceof CmisSearch;
            boolean displaySearch = searchState != null && searchState.isExpanded();
            // With animated true, the expanded state follows whether the entry is a search, and
            // the return value of setExpanded is used; otherwise the current state is kept.
            displaySearch = animated && searchState != null ? searchState.setExpanded(isSearch) : displaySearch;

            updateActionBar();
            ViewUtils.setVisibleOrGone(loadingProgress, isStorage || empty);

            // The overlay shows while the search is expanded over a non-search entry, or while a
            // search is still empty, and updateOverlayState then blocks the list.
            ViewUtils.setVisibleOrGone(grayOverlay, displaySearch && !isSearch || isSearch && empty);
            updateOverlayState();

            ViewUtils.setVisibleOrGone(getListView(), showList);
            // The empty text shows only when the entry has zero items and the empty state does not
            // apply, so it never appears together with the progress bar for that reason.
            boolean showEmptyText = !empty && entry != null && entry.getItemCount() == 0;
            ViewUtils.setVisibleOrGone(emptyText, showEmptyText);
            if (showEmptyText && ViewUtils.isAccessibilityEnabled(getClientApp())) {
                ViewUtils.requestViewFocus(getActivity(), emptyText, true);
            }
            // The remaining steps run only when openWorkspaceIfStorage did not open the home
            // workspace instead of this entry.
            if (openWorkspaceIfStorage(entry)) {
                if (entry != null && entry.getAlternateUrl() != null && !(entry instanceof CmisStorage)) {
                    getServiceHandle().setLastUrl(entry.getAlternateUrl().toString());

                } else {
                    // An empty string is stored for the storage or an entry without URL.
                    getServiceHandle().setLastUrl("");

                }
                updateRefreshing(entry != null && entry.isDirty(), entry instanceof CmisSearch);
                updateSearchMode();

                notifyEntryChanged();
            }
        } finally {
            getMainActivity().releaseLock();
        }
    }

    /**
     * Notifies {@link ActionFragment} about the changed entry. Does nothing if host is currently locked.
     *
     */
    private void notifyEntryChanged() {
        CmisItem entry = getNavigationStack().getCurrentEntry();
        if (entry != null) {
            ActionFragment aFragment = (ActionFragment) getMainActivity().getSecondFragment();
            if (aFragment != null && getMainActivity().tryAcquireLock()) {
                try {
                    // The storage clears the action fragment; any other entry passes the previous
                    // and the current entry.
                    if (entry instanceof CmisStorage) {
                        aFragment.updateFor(null, null, false);
                    } else {
                        aFragment.updateFor(getNavigationStack().getPreviousEntry(), entry, false);
                    }
                } finally {
                    getMainActivity().releaseLock();
                }
            }
        }
    }

    /**
     * Leaves the current search directory.
     *
     * @return true if the search directory has been left
     */
    private boolean popDirectoryEntry() {
        // Only a CmisSearch is left: it is reloaded against the storage first, then the stack goes
        // back, refreshing unless a fragment transaction is pending. An exception makes the method
        // return false.
        CmisItem item = getNavigationStack().getCurrentEntry();
        if (item != null && item instanceof CmisSearch) {
            try {
                ((CmisSearch) item).reload(getNavigationStack().getStorage());
                EventLogger logger = getServiceRegistry().getFileFragment();
                long token = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
                try {
                    logger.logWithArgs(token, 1003L, (byte) 50, (byte) 1);
                    getNavigationStack().goBack(true, !getMainActivity().hasPendingTransaction(), token);
                    return true;

                } finally {
                    logger.log(token, 1003L, (byte) 50, (byte) 2);
                    Telemetry.end(token);
                }
            } catch (Exception e) {
                // the search directory could not be left
            }
        }
        return false;
    }

    private void refreshList() {
        // Without an adapter there is nothing to refresh.
        if (getAdapter() != null) {
            getAdapter().refreshAsync();
        }
    }

    private void scheduleRefresh() {
        // Same as refreshList.
        refreshList();
    }

    private void refreshListAndNavigate() {
        // Same as refreshList.
        refreshList();
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.LayoutResources.fragment_file;
    }

    /**
     * @return returns the current set adapter.
     */
    protected ObjectListItem getAdapter() {
        return adapter;
    }

    /**
     * Makes the list clickable only while the overlay is hidden
     */
    private void updateOverlayState() {
        if (grayOverlay != null) {
            // The list takes clicks and focus only while the overlay is GONE; INVISIBLE still
            // counts as an active overlay.
            boolean active = grayOverlay.getVisibility() == View.GONE;
            if (getListView() != null) {
                getListView().setClickable(active);
                getListView().setFocusable(active);
                getListView().setFocusableInTouchMode(active);
            }
        }
    }


    @Override
    public void onRefresh() {
        // Only cancels the adapter's selection, and not while the app is paused.
        if (getAdapter() != null && !getClientApp().isPaused()) {
            getAdapter().cancelSelection();
        }
    }


    public void hideKeyboard() {
        // Needs both the manager and the container from onCreateView; after onDestroyView it does
        // nothing.
        if (inputMethodManager != null && containerView != null) {
            inputMethodManager.hideSoftInputFromWindow(containerView.getWindowToken(), 0);
        }
    }

    public NavigationStack getNavigationStack() {
        return navigation;
    }

    /**
     * handle handler messages.
     * @return true if message was consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        final NavigationStack stack = getNavigationStack();

        // While visible, every message is first offered to the adapter, with failures logged, and
        // is then handled below regardless; codes not listed go to the base class.
        if (getAdapter() != null && isVisible()) {
            try {
                getAdapter().handleMessage(msg);
            } catch (Throwable t) {
                log.warn(t, t);
            }
        }

        switch (msg.what) {
            // Codes 2005, 2008 and 2010 all redraw; a Boolean object selects the animated redraw,
            // and any other object, such as a reason string, a plain one.
            case 2005:
            case 2008:
            case 2010:
                if (isVisible()) {
                    // A finished function reload is reported by toast only when the current entry
                    // is clean.
                    if ("ReloadByFunction".equals(msg.obj) && !getServiceHandle().isOfflineMode() && stack != null) {
                        CmisItem entry = stack.getCurrentEntry();
                        if (entry != null && !entry.isDirty()) {
                            String message = MessageFormat.format(getString(ResourceIds.StringResources.StrRefreshFinished), entry.getName());
                            getMainActivity().showToast(message, -1, Toast.LENGTH_SHORT);
                        }
                    }
                    refreshUi(msg.obj != null && msg.obj instanceof Boolean ? ((Boolean) msg.obj).booleanValue() : false);
                }
                return true;

            case 2006: {
                Alert.ErrorKind type = Alert.ErrorKind.File;
                // A Throwable becomes the alert's cause; any other object gives the internal error
                // text.
                if (msg.obj != null && msg.obj instanceof Throwable) {
                    getClientApp().addPendingMessage(new Alert(type, (Throwable) msg.obj));
                } else {
                    getClientApp().addPendingMessage(new Alert(type, ResourceIds.StringResources.StrInternalError));
                }
                getClientApp().dismissErrorDialogs();
                return true;
            }

            case 2007: {
                if (stack != null) {
                    final CmisItem entry = stack.getCurrentEntry();
                    // Redraws only when the message carries the current entry; other entries are
                    // ignored.
                    if (msg.obj != null && entry != null && msg.obj.equals(entry) && isVisible()) {
                        showEntry(entry);
                        refreshUi(false);
                    } else if (msg.obj != null) {
                        final boolean isFile = msg.obj instanceof DocumentItem;
                    }
                }
                return true;
            }
            case 2009: {
                if (isVisible()) {
                    refreshUi(true);
                    // A storage load for aspects opens the sync fragment, or refreshes it when it
                    // is already on top.
                    if ("LoadStorageForAspects".equals(msg.obj)) {
                        Fragment fragment = getMainActivity().getTopFragment();
                        if (!fragment.getClass().equals(SyncFragment.class)) {
                            getMainActivity().openFragment(SyncFragment.class, SyncFragment.createArguments(), true, false);
                        } else {
                            ((SyncFragment) fragment).onRefresh();
                        }
                    }
                }
                return true;
            }

            case 2011: {
                if (stack != null) {
                    final CmisItem entry = stack.getCurrentEntry();
                    // The arguments are rewritten for the current entry; the failed entry from
                    // handleError goes to navigateToPending if it is the current one or the stack
                    // has no current entry.
                    showEntry(entry);
                    if (msg.obj != null && msg.obj instanceof CmisEntry && (entry == null || entry.equals(msg.obj))) {
                        navigateToPending((CmisEntry) msg.obj);
                    }
                }
                return true;
            }
            case 2012: {
                if (msg.obj != null && msg.obj instanceof CmisItem) {
                    openEntry((CmisItem) msg.obj);
                }
                return true;
            }
            case 2013: {
                // Runs the configured click action on the entry and logs its failures; the busy
                // flag is cleared afterwards even when no action ran.
                if (clickFunction != null && msg.obj != null && msg.obj instanceof CmisEntry && stack != null) {
                    try {
                        clickFunction.onAction(this, stack.getStorage(), stack.getCurrentEntry(), (CmisEntry) msg.obj, -1);
                    } catch (Throwable t) {
                        log.warn(log.getName() + "::handleMessage:: failed to execute mClickFunction from MESSAGE_ENTER_AFTER_LOAD: ", t);
                    }
                }
                getAdapter().setBusy(false);
                return true;
            }
            case 2014: {
                if (msg.obj != null && msg.obj instanceof CmisEntry) {
                    // Opens PreviewFragment for the current entry's id and the loaded entry's id,
                    // then clears the busy flag.
                    final Bundle bundle = PreviewFragment.createArguments(getNavigationStack().getCurrentEntry().getId2(), ((CmisEntry) msg.obj).getId2(), -1);
                    getMainActivity().openFragment(PreviewFragment.class, bundle, true, false);
                }
                getAdapter().setBusy(false);
                return true;
            }
            case 2015: {
                // resets the navigation spinner
                if (getMainActivity() != null && getMainActivity().getDrawerHelper() != null
                        && getMainActivity().getDrawerHelper().getAdapter() != null
                        && getMainActivity().getDrawerHelper().getAdapter().findItemById(10) != null
                        && getMainActivity().getDrawerHelper().getAdapter().findItemById(10).getSpinner() != null) {
                    // The spinner of the drawer item with id 10 is reset to its first position;
                    // each link in the chain is null-checked first.
                    getMainActivity().getDrawerHelper().getAdapter().findItemById(10).getSpinner().setSelection(0);
                }
                return true;
            }
            case 2016: {
                // TRUE pops one step without refresh; null or any other object runs the full
                // isCancelable back handling.
                if (msg.obj != null && msg.obj instanceof Boolean ? ((Boolean) msg.obj).booleanValue() : false) {
                    popIfNeeded(null, false);
                } else {
                    isCancelable();
                }
                return true;
            }
            default:
                return super.handleMessage(msg);
        }

    }

    public boolean isBusy() {
        // Evaluates as ((offline ? !sync : true) && sync) or invitations, activities or settings
        // active; so offline only the last three can make it true, and online any of the four.
        return (getServiceHandle().isOfflineMode() ? !isSyncActive() : true) && isSyncActive() || isInvitationsActive() || isActivitiesActive() || isSettingsActive();
    }

    /**
     * Expands the search.
     */
    @Override
    public boolean hasSearch() {
        // Expands only when the stack is loaded, search is allowed and the session is online; the
        // selection is dropped either way.
        selectedItem = null;
        if (searchState != null && getNavigationStack().isLoaded() && getServiceHandle().isSearchAllowed() && !getServiceHandle().isOfflineMode()) {
            searchState.setExpanded(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleError(CmisEvent event, Throwable e) {
        // Apart from file-open failures and only while visible, posts 2011 so handleMessage can
        // reconcile navigation with the failed object. It posts 2006 for an alert only when the
        // event was not handled, and marks it consumed. Always returns false.
        if (isVisible() && !"browser.file.open".equals(event.getMessage())) {
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2011, event.getObject()));
            // only report this error, if the event was not already handled
            if (!event.isHandled()) {
                event.setConsumed(true);
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2006, e));
            }
        }
        return false;
    }

    @Override
    public boolean setDrawerListener2(ClearCacheJob job) {
        // Any cache job notice resets the drawer spinner via 2015 on the handler.
        getHandler3().sendEmptyMessage(2015);
        return true;
    }

    @Override
    public boolean onProgress(String type, CmisItem directory, long token) {
        // Opens the reported directory unless the type starts with directoryUpload, ignoring case.
        // Returns true when the lock was acquired and no exception occurred; false when locked,
        // when there is no current entry, or when the directory is null.
        if (getNavigationStack().getCurrentEntry() != null && directory != null) {
            if (getMainActivity().tryAcquireLock()) {
                boolean updated = false;
                try {
                    if (type == null || !StringUtils.startsWithIgnoreCase(type, "directoryUpload")) {
                        openEntry(directory);
                    }
                    updated = true;
                } catch (Exception e) {
                    log.warn(e, e);
                } finally {
                    getMainActivity().releaseLock();
                }
                return updated;
            }
        }
        return false;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String term) {
        searchTerm = term;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves into outState, or into a fresh bundle, and also hands the result to restoreState.
        // The arguments are copied in first and then overridden by the current location, so a
        // restore opens where the user is, not where the fragment started.
        Bundle savedInstance = outState;
        if (savedInstance == null) {
            savedInstance = new Bundle();
        }
        // A fixed marker pair is always stored before the base class writes its own state.
        savedInstance.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstance);

        if (getArguments() != null) {
            savedInstance.putAll(getArguments());
        }

        if (getNavigationStack() != null && !getNavigationStack().isEmpty()) {
            CmisItem entry = getNavigationStack().getCurrentEntry();
            if (entry != null) {
                // Workspaces and the storage are saved by URL, folders by id and workspace id;
                // other entry types save no location of their own, so the copied arguments remain.
                if (entry instanceof CmisWorkspace || entry instanceof CmisStorage) {
                    if (entry.getAlternateUrl() != null) {
                        savedInstance.putString(ARG_OPEN_DIR_CONTENT_URL, entry.getAlternateUrl().toString());
                    }
                } else if (entry instanceof CmisFolder) {
                    String dirId = entry.getId2();
                    String wsId = entry.getWorkspaceId();
                    if (dirId != null) {
                        savedInstance.putString(ARG_OPEN_DIR_ID, dirId);
                    }
                    if (wsId != null) {
                        savedInstance.putString(ARG_WORKSPACE_ID, wsId);
                    }
                }
            }
            // Stored even when null, so the key is present and a restore sets searchTerm to null.
            // Start mode 2 is saved if a search is expanded or current, else 0.
            savedInstance.putString(ARG_SEARCH_TERM, searchTerm);
            if ((searchState != null && searchState.isExpanded()) || entry instanceof CmisSearch) {
                savedInstance.putInt(ARG_START_MODE, 2);
            } else {
                savedInstance.putInt(ARG_START_MODE, 0);
            }
        }
        if (syncStatus != null) {
            savedInstance.putSerializable(ARG_SYNC_STATUS, syncStatus);
        }
        // The finished bundle also becomes the state that restoreState keeps.
        restoreState(savedInstance);
    }

    @Override
    public void onStarted(Session session, boolean force) {
        // Queues one animated redraw; a start that is not forced also unwinds the navigation
        // history.
        if (isVisible() && !getHandler3().hasMessages(2005)) {
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2005, Boolean.valueOf(true)));
        }
        if (!force) {
            getNavigationStack().unwindHistory();
        }
    }

    @Override
    public void onCancelled(Session session, boolean force) {
        // At most one 2010 stays queued; handleMessage redraws for it.
        if (isVisible() && !getHandler3().hasMessages(2010)) {
            getHandler3().sendEmptyMessage(2010);
        }
    }

    @Override
    public void onClosed(Session session, CmisStorage loadedstorage, boolean hadSession, boolean stopped, long token) {
        // Closing an existing session queues an animated redraw and unwinds the history. Without a
        // previous session, the selection is cancelled only when isBusy is false.
        if (hadSession) {
            if (isVisible() && !getHandler3().hasMessages(2005)) {
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2005, Boolean.valueOf(true)));
            }
            getNavigationStack().unwindHistory();
        } else if (!isBusy()) {
            onRefresh();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo index;
        try {
            // Only an AdapterContextMenuInfo names a list row; any other menu info returns false
            // and leaves the item to other handlers.
            index = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        AdapterItem listItem = getAdapter().itemAt(index.position);
        if (listItem instanceof CmisListAdapter.EntryItem) {
            // The chosen row stays in selectedItem, so onActivityResult can later pass its entry
            // to the action that started an activity.
            selectedItem = (CmisListAdapter.EntryItem) listItem;
        } else {
            selectedItem = null;
        }
        if (selectedItem == null) {
            return false;
        }
        try {
            // Action failures are logged, and the item still counts as handled.
            getPreferences().execute(this, item.getItemId(), getNavigationStack().getStorage(), getNavigationStack().getCurrentEntry(), selectedItem.getEntry(), index.position);
        } catch (Exception e) {
            log.warn(e, e);
        }
        return true;
    }

    /**
     * Pops the special directories and goes back to the storage.
     *
     * @param loading
     *            if true, the special directories are not popped
     * @param state
     *            if true, the current entry is checked afterwards
     * @return true if no special directory has been popped and the storage has been restored
     */
    public boolean setLoadingFlag(boolean loading, boolean state) {
        // With loading false, every special directory is popped with refresh, and if any was
        // active the method returns false. Otherwise, or with loading true, the stack jumps to the
        // storage, may swap in the home workspace, and all four indexes are reset before returning
        // true.
        selectedItem = null;

        boolean popped;
        if (!loading) {
            try {
                // All four pops run even after an earlier one succeeded, because each result is
                // stored separately before they are combined.
                boolean switchedFromSync = popToSync(true);
                boolean switchedFromInvitations = popToInvitations(true);
                boolean switchedFromActivities = popToActivities(true);
                boolean switchedFromSettings = popToSettings(true);
                popped = switchedFromSync || switchedFromInvitations || switchedFromActivities || switchedFromSettings;
            } catch (Exception e) {
                log.warn(e, e);
                return false;
            }
        } else {
            popped = false;
        }
        try {
            if (!popped) {
                // Navigates to the storage object itself, with refresh.
                popIfNeeded(getNavigationStack().getStorage(), true);
                if (state) {
                    openWorkspaceIfStorage(getNavigationStack().getCurrentEntry());
                }
                syncStackIndex = -1;
                invitationsStackIndex = -1;
                activitiesStackIndex = -1;
                settingsStackIndex = -1;

                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn(e, e);
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // The search menu is released and all view references are dropped, so later view-based
        // calls such as hideKeyboard do nothing. The keyboard is hidden before the container
        // reference is cleared.
        if (searchState != null) {
            searchState.release();
            searchState = null;
        }
        if (spinnerAdapter != null) {
            spinnerAdapter = null;
        }
        hideKeyboard();
        this.inputMethodManager = null;
        this.containerView = null;
        this.loadingProgress = null;
        this.emptyText = null;

        this.grayOverlay = null;
        this.rootView = null;
        this.selectedItem = null;

        this.clickFunction = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Clears searchState and the activity's menu helper; the next loadContent builds a new
        // SearchMenu.
        setHasOptionsMenu(false);
        ViewUtils.applyActionBarBackground(getActionBar(), false);
        searchState = null;
        getMainActivity().setMenuHelper(searchState);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Leaves the job queue and clears the stack; the event source listener is removed in
        // unregisterListeners instead.
        if (getServiceHandle() != null && getServiceHandle().getJobQueue() != null) {
            getServiceHandle().getJobQueue().removeListener(this);
        }
        if (getNavigationStack() != null) {
            getNavigationStack().clear();
            navigation = null;
        }
        super.onDestroy();
    }

    /**
     * @return true if the given history index is the highest of all special directories
     */
    private boolean isAtOrAboveLevel(int level) {
        // Compares against the largest of the four indexes; absent ones are -1 and never beat a
        // set index. Example: sync 2 and invitations 4 leave sync hidden and invitations visible.
        return level >= Math.max(Math.max(Math.max(syncStackIndex, activitiesStackIndex), invitationsStackIndex), settingsStackIndex);
    }

    @Override
    public void onFinished(final ClearCacheJob job) {
        // The job reports on its own thread: the list's rows change on the main thread, and the
        // list is told.
        getHandler3().post(new Runnable() {
            @Override
            public void run() {
                if (getAdapter() != null) {
                    getAdapter().refreshItems(job);
                    getAdapter().notifyDataSetChanged();
                }
            }
        });
        // A detached job invalidates the cached content: the sync status is dropped and the
        // session's storage (not a closed session's) reloaded under the job's telemetry token. A
        // closed session has no storage: the stack keeps its own until the next session's.
        if (job.isDetached()) {
            syncStatus = null;
            // A telemetry span derived from the job's token; it is ended in the finally even if
            // the restore fails.
            long token = Telemetry.logBytes(0L, job.getToken());
            try {
                if (getServiceHandle().getStorage() != null) {
                    getNavigationStack().setStorage(getServiceHandle().getStorage());
                }
                // The restore is tagged for aspects the same way as the storage load in
                // loadContent.
                getNavigationStack().restoreStorage(getServiceHandle().isAspectsEnabled() ? "LoadStorageForAspects" : null, token);
            } catch (Throwable t) {
                log.warn(t, t);
            } finally {
                Telemetry.end(token);
            }
        } else {
            if (isVisible()) {
                // A job that is not detached only redraws, via 2007, when its cache store is the
                // current entry.
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2007, job.getCacheStore()));
            }
        }
    }

    @Override
    public void onEntriesChanged(List<SyncItem> list) {
        if (getNavigationStack() != null) {
            CmisItem item = getNavigationStack().getCurrentEntry();
            if (item != null) {
                // The first match by id decides syncStatus for the current entry; no match leaves
                // it unchanged.
                for (SyncItem syncItem : list) {
                    if (item.getId2().equals(syncItem.getValue())) {
                        syncStatus = syncItem.isSynchronized() ? syncItem : null;
                        break;
                    }
                }
            }
        }
        if (getAdapter() != null) {
            getAdapter().onEntriesChanged(list);
        }
    }

    public boolean isSyncActive() {
        // Same active test, applied to the sync index.
        return syncStackIndex >= 0 && getNavigationStack().getHistorySize() > syncStackIndex;
    }

    public boolean isInvitationsActive() {
        // Same active test, applied to the invitations index.
        return invitationsStackIndex >= 0 && getNavigationStack().getHistorySize() > invitationsStackIndex;
    }

    /**
     * Resolves the click function for list items.
     */
    private void resolveClickFunction() {
        // With the preview setting on, the info action is preferred and the open action is the fallback. An
        // action already of the preferred type is kept.
        if (getClientApp().getSession().isPreviewEnabled()) {
            // The lookup needs preferences; if neither action is found, clickFunction stays null
            // and document clicks then run nothing.
            if ((clickFunction == null || !(clickFunction instanceof PreviewInfoAction)) && getPreferences() != null) {
                clickFunction = getPreferences().findActionByClass(PreviewInfoAction.class);
                if (clickFunction == null) {
                    clickFunction = getPreferences().findActionByClass(FileOpenAction.class);
                }
            }
        } else if ((clickFunction == null || !(clickFunction instanceof FileOpenAction)) && getPreferences() != null) {
            clickFunction = getPreferences().findActionByClass(FileOpenAction.class);
        }
    }

    /**
     * Collapses the search when offline or without connection.
     */
    private void updateSearchMode() {
        boolean setDefaultSearch = getServiceHandle().isOfflineMode() || !getServiceHandle().hasUsableConnection();
        if (setDefaultSearch && searchState != null) {
            searchState.setExpanded(false);
        }
    }

    protected void runClickFunction(AdapterItem item, boolean showPopup) {
        try {
            // Folders and other CmisItem entries are opened; documents run an action instead. Any
            // failure is logged.
            if (item instanceof CmisListAdapter.EntryItem) {
                hideKeyboard();
                selectedItem = (CmisListAdapter.EntryItem) item;
                CmisStorage storage = getNavigationStack().getStorage();
                CmisItem directory = getNavigationStack().getCurrentEntry();
                CmisEntry entry = selectedItem.getEntry();
                if (entry instanceof CmisItem) {
                    openEntry((CmisItem) entry);
                    // Stores the URL of the directory that the entry was opened from, captured
                    // before the push.
                    getServiceHandle().setLastUrl(directory.getAlternateUrl().toString());
                } else if (entry != null) {
                    Action function = null;
                    // With showPopup (a long click), FileOpenAction is used when it is enabled for
                    // this entry, otherwise PreviewInfoAction. If no action is found, the
                    // configured clickFunction is the fallback.
                    if (showPopup && getPreferences() != null) {
                        function = getPreferences().findActionByClass(FileOpenAction.class);
                        if (!ActionRegistry.isActionEnabled(function, this, storage, directory, entry)) {
                            function = getPreferences().findActionByClass(PreviewInfoAction.class);
                        }

                    }
                    if (function == null) {
                        function = clickFunction;
                    }
                    if (function != null) {
                        function.onAction(this, storage, directory, entry, selectedItem.getPosition());
                    }
                }
            }
        } catch (Throwable t) {
            log.warn(t, t);
        }
    }

    @Override
    public void onItemLongClicked(AdapterItem selectedItem) {
        // Long click: the same dispatch as a short click, with the popup choice.
        runClickFunction(selectedItem, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Reselects the row under the menu; when menuInfo is null, the earlier selectedItem stays
        // and still decides the menu.
        if (menuInfo != null) {
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                AdapterItem listItem = getAdapter().itemAt(info.position);
                if (listItem instanceof CmisListAdapter.EntryItem) {
                    selectedItem = (CmisListAdapter.EntryItem) listItem;
                } else {
                    selectedItem = null;
                }
            } catch (ClassCastException e) {
                // no list item menu info
            }
        }
        if (selectedItem != null) {
            getPreferences().populateMenu(this, menu, null, getServiceHandle(), getNavigationStack().getStorage(),
                    getNavigationStack().getCurrentEntry(), selectedItem.getEntry());
        }
    }

    /**
     * registers this as listener of the session's event source and job queue
     */
    @Override
    public void registerListeners() {
        // The base class registers first; the event source and job queue are added only if the
        // session has them.
        super.registerListeners();

        if (getServiceHandle().getEventSource() != null) {
            getServiceHandle().getEventSource().addListener(this);
        }
        if (getServiceHandle().getJobQueue() != null) {
            getServiceHandle().getJobQueue().addListener(this);
        }
    }

    /**
     * unregisters this from the session's event source
     */
    @Override
    public void unregisterListeners() {
        // The session may already be gone here, so it is null-checked; the job queue listener is
        // removed in onDestroy instead.
        if (getServiceHandle() != null && getServiceHandle().getEventSource() != null) {
            getServiceHandle().getEventSource().removeListener(this);
        }
        super.unregisterListeners();
    }
}
