/*
 * Shows the activities list and opens the entry an activity points to, given a file id and a
 * storage id, through a NavigationStack. Loader callbacks and session events never touch the view
 * directly. They post handler messages: 2005 refreshes, 2009 reports a finished request, 2006
 * raises an error alert and 2017 scrolls. handleMessage passes each message to the adapter first
 * and then acts on it. Each load is tagged with a key built from the static loadCounter. When a
 * 2009 carrying the current key finds a plain folder, the counter goes up, FileFragment opens and
 * the loader steps back.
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
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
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
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.adapter.ActivityListAdapter;
import com.evnetia.android.cmis.client.adapter.AdapterItem;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;

import java.net.URL;
import java.util.ArrayList;

public class ActivitiesFragment extends BaseListFragment implements ResultListener, AbstractImageLoader.ImageListener
    {
    private static final Log2 log = Log2.getLogger(ActivitiesFragment.class);

    /**
     * Set in onCreateView and nulled in clearEmptyView. updateView shows it when there is no
     * adapter or the adapter is empty, and it takes accessibility focus when the list has no
     * items.
     */
    private TextView emptyView;
    /**
     * Created in onCreate only when a session exists and null otherwise; refreshEntry, reloadEntry
     * and loadActivityEntry then do nothing.
     */
    private NavigationStack loader = null;
    private ActivityListAdapter adapter = null;
    /**
     * Static, so every instance of this fragment shares it. It is the suffix of the load key and
     * only grows, in handleMessage, once a load has opened its file view.
     */
    private static long loadCounter = 0L;

    /**
     * Opens an entry already found in the storage. It runs only when the loader exists and the
     * main activity's lock is free. The outer finally releases the lock even when logging or
     * opening throws. When tryOpenEntry returns true, the adapter's busy flag is cleared.
     */
    private void refreshEntry(final CmisItem entry, String loadKey)
        {
        NavigationStack loader = getLoader();

        if (loader != null && getMainActivity().tryAcquireLock())
            {
            try
                {
                EventLogger logger = getSettings().getActivitiesFragment();
                // The log id ties the start record, the end record and Telemetry.end together. The
                // end record and Telemetry.end sit in finally, so they run even when opening
                // throws.
                long logID = Telemetry.logText(0L, getSettings().getCurrentUser());

                try
                    {
                    logger.logWithArgs(logID, 1000L, (byte) 50, (byte) 1, entry.getId(), loadKey);
                    if (loader.tryOpenEntry(entry, loadKey, false, logID))
                        isLoading2().setBusy(false);
                    }
                catch (Exception e)
                    {
                    // Failures here are only logged; no error alert is posted, unlike the
                    // placeholder path in loadActivityEntry.
                    log.warn(e, e);
                    }
                finally
                    {
                    logger.log(logID, 1000L, (byte) 50, (byte) 2);
                    Telemetry.end(logID);
                    }

                }
            finally
                {
                getMainActivity().releaseLock();
            }
        }
    }

    private void setAdapter(ActivityListAdapter activityListAdapter)
        {
        adapter = activityListAdapter;
        }

    /**
     * With a non-null entry the loader navigates to it. With null it goes back, and isTransit
     * passes through only when the main activity has no pending transaction. Returns true once the
     * navigation call is made. Returns false when the loader is null or an exception is thrown and
     * logged. handleMessage calls it with null to step back after opening the file view.
     */
    private boolean reloadEntry(final CmisItem entry, final boolean isTransit)
        {
        NavigationStack loader = getLoader();
        try
            {
            if (loader != null)
                {
                CmisItem next = entry;
                if (next != null)
                    {
                    EventLogger logger = getSettings().getNavigation();
                    long logID = Telemetry.logText(0L, getSettings().getCurrentUser());

                    try
                        {
                        logger.logWithArgs(logID, 1001L, (byte) 50, (byte) 1, new Object[0]);
                        getLoader().navigateTo(next, false, isTransit, logID);
                        }
                    finally
                        {
                        logger.log(logID, 1001L, (byte) 50, (byte) 2);
                        Telemetry.end(logID);
                        }
                    return true;
                    }
                else
                    {
                    EventLogger logger = getSettings().getNavigation();
                    long logID = Telemetry.logText(0L, getSettings().getCurrentUser());

                    try
                        {
                        logger.logWithArgs(logID, 1001L, (byte) 50, (byte) 1, new Object[0]);
                        getLoader().goBack(true, (isTransit && !getMainActivity().hasPendingTransaction()), logID);
                        }
                    finally
                        {
                        logger.log(logID, 1001L, (byte) 50, (byte) 2);
                        Telemetry.end(logID);
                        }
                    return true;
                    }
                }
            }
        catch (Exception e)
            {
            log.warn(e, e);
            }

        return false;
        }

    private void updateView()
        {
        // Starts true so that, when there is no adapter, the empty view is shown.
        boolean isEmpty = true;

        setHomeEnabled(true);
        setDrawerIndicator(true);
        setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
        setTitleRes(ResourceIds.StringResources.StrActivities);
        if (isLoading2() != null)
            {
            // Refresh comes before reading isEmpty so that the flag reflects the refreshed
            // contents.
            isLoading2().refresh();
            isEmpty = isLoading2().isEmpty();
        }

        ViewUtils.setVisibleOrGone(emptyView, isEmpty);
        }

    /**
     * Compares against the key for the current loadCounter, so keys from loads before the last
     * increment no longer match. Example: after one increment, "LoadActivitiesEntry_0" fails and
     * "LoadActivitiesEntry_1" passes.
     */
    private boolean isLoadEntryKey(String key)
        {
        return getLoadEntryKey().equals(key);
    }
    
    @Override
    protected ListAdapter createListAdapter()
        {
        // Without a session, no adapter is made and null is returned. With one, a new
        // ActivityListAdapter replaces the field and is returned.
        if (hasSession())
            {
            setAdapter(new ActivityListAdapter(this, true));
            return isLoading2();
            }

        return null;
        }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
        {
        final View view = createView(aInflater, aContainer, false);

        initRefreshLayout(view);
        
        // Looked up in the view just built; updateView and the focus runnable in loadContent both
        // rely on it.
        emptyView = (TextView) view.findViewById(ResourceIds.ViewIdResources.tv_empty);
        return view;
        }

    @Override
    public void onCreate(Bundle aSavedInstanceState)
        {
        super.onCreate(aSavedInstanceState);

        // The loader sorts by name unless the service disables sorting; the comparator is set
        // either way.
        if (hasSession())
            {
            loader = new NavigationStack(getServiceHandle().getClient(), this);
            getLoader().setSorted(!getServiceHandle().isSortingDisabled());
            getLoader().setComparator(new EntryComparator(EntryComparator.BY_NAME, false, false));
            }

        }

    @Override
    protected void onListReady(ListView aListView)
        {
        aListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        aListView.setItemsCanFocus(true);
        }

    @Override
    public void onListItemClick(final ListView aListView, final View aView, final int aPosition, final long aID)
        {
        // Clicks are ignored while the main activity holds its lock, as it does during
        // refreshEntry. A position with no item gives null and nothing happens.
        if (!getMainActivity().isLocked())
            {
            final ActivityListAdapter.ListItem item = isLoading2().itemAt(aPosition);
            if (item != null)
                item.onClick(aView);
            }

        }

    @Override
    public void onItemClicked(AdapterItem anItem)
        {
        }

    @Override
    public void onStarted(Session aSession, boolean isDetached)
        {
        // The hasMessages check coalesces refreshes: at most one 2005 waits in the queue, so a
        // burst of session events leads to a single updateView. onClosed and scheduleRefresh use
        // the same pattern.
        if (isAdded() && !getHandler3().hasMessages(2005))
            getHandler3().sendEmptyMessage(2005);

        }

    @Override
    public void onClosed(Session aSession, CmisStorage aStorage, boolean isDetached, boolean serverLost, final long anEventID)
        {
        if (isAdded() && !getHandler3().hasMessages(2005))
            getHandler3().sendEmptyMessage(2005);

        }

    @Override
    public void onRequest(final String aKey, final CmisItem item)
        {
        // Only one 2009 is pending at a time; a request that arrives while one is queued is
        // dropped along with its key. When the fragment isn't attached, the message is delayed by
        // 50 ms. handleMessage still checks isAdded and isResumed when it is delivered.
        if (!getHandler3().hasMessages(2009))
            {
            if (isAdded())
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2009, aKey));
            else
                getHandler3().sendMessageDelayed(Message.obtain(getHandler3(), 2009, aKey), 50L);
            }

        }

    @Override
    public void onFilter(final String aKey, final CmisEntry anEntry)
        {
        }

    @Override
    public void onLoaded(final String aKey, final String aMessage)
        {
        // 2004 has no case in this class's switch, so after the adapter sees it, handleMessage
        // hands it to the base class.
        if (isAdded())
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2004, aMessage));
        }

    @Override
    public void onFlagChanged(String aKey, boolean isBusy)
        {
        }

    @Override
    public boolean handleError(final CmisEvent anEvent, final Throwable aThrowable)
        {
        // Only errors whose event message equals the current load key are taken. The event is
        // marked handled and a 2006 alert is posted. The busy flag is cleared for every error, and
        // false is always returned.
        if (isAdded() && anEvent != null && !anEvent.isHandled() && isLoadEntryKey(anEvent.getMessage()))
            {
            anEvent.setHandled(true);
            getHandler3().sendMessage(Message.obtain(getHandler3(), 2006, aThrowable));
            }

        isLoading2().setBusy(false);
        return false;
        }

    @Override
    public boolean onProgress(String s, CmisItem cmisItem, long l)
        {
        return false;
        }

    @Override
    protected void resetAdapter()
        {
        // The adapter is cleared and dropped before the base reset; a new one comes only from
        // createListAdapter.
        if (isLoading2() != null)
            {
            isLoading2().clear();
            setAdapter(null);
            }
        super.resetAdapter();
        }

    @Override
    protected ServiceRegistry getSettings()
        {
        // The EventLoggers and the current user used for telemetry in this class all come from
        // this registry.
        return getClientApp().getStatsManager();
        }

    @Override
    public void loadContent() 
    {
    // No work is done without a session or while the activity is finishing.
    if (!hasSession() || getActivity().isFinishing())
        return;

    String entryKey = null;

    final Bundle args = getArguments();
    // The "FragmentFocusListEntry" argument names the item id to scroll to.
    if (args != null && args.containsKey("FragmentFocusListEntry"))
        {
        entryKey = args.getString("FragmentFocusListEntry");
        setArguments(BaseListFragment.createArguments(null)); // consume the focus entry once used
        }

    updateView();

    if (entryKey != null)
        {
        if (isLoading2() != null)
            {
            // A missing id gives a negative index and no scroll. The scroll goes through 2017, so
            // it runs after messages already queued.
            final int pos = isLoading2().indexOfItemId(entryKey);
            if (pos >= 0)
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2017, pos));

            }
        }
    else
        {
        // Posted to the handler so it runs after the current work. hideContent's setReady(false)
        // stops it from moving focus.
        getHandler3().post(new Runnable()
            {
            @Override
            public void run()
                {
                // Focus goes to the empty view when there are no items, otherwise to the list. It
                // only moves when isReady() is true and accessibility is enabled.
                if (isReady() && ViewUtils.isAccessibilityEnabled(getClientApp()))
                    {
                    final boolean isEmpty = isLoading2() != null ? isLoading2().isEmpty() : true;
                    if (isEmpty)
                        ViewUtils.requestViewFocus(getActivity(), emptyView, true);
                    else
                        ViewUtils.requestViewFocus(getActivity(), getListView(), true);
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutId()
       {
       return ResourceIds.LayoutResources.fragment_activities;
       }

    @Override
    public void onRefresh() 
       {
	   }

    /**
     * Returns the adapter field, which is null without a session, before createListAdapter, or
     * after resetAdapter.
     */
    public ActivityListAdapter isLoading2()
        {
        return adapter;
        }

    public NavigationStack getLoader()
        {
        return loader;
        }

    /**
     * Example: with loadCounter at 3 the key is "LoadActivitiesEntry_3".
     */
    public String getLoadEntryKey()
        {
        return "LoadActivitiesEntry_" + loadCounter;
        }

    /**
     * Public entry to the same single-pending 2005 refresh. handleMessage calls it for 2009
     * results that don't open a file view.
     */
    public void scheduleRefresh()
        {
        if (isAdded() && !getHandler3().hasMessages(2005))
            getHandler3().sendEmptyMessage(2005);

        }

    @Override
    public void onItemLongClicked(AdapterItem anItem)
        {
        //NOP
        }

    /**
     * Opens the entry for an activity. It first checks whether the loader is already on it, then
     * searches the storage, and as a last resort builds a placeholder folder and fetches its
     * children under the current load key.
     */
    public void loadActivityEntry(final String aFileId, final String aStorageId)
        {
        final NavigationStack loader = getLoader();
        final String loadKey = getLoadEntryKey();

        if (loader != null)
            {
            final CmisItem currentEntry = loader.getCurrentEntry();
            // When both ids match the loader's current entry, the entry counts as loaded. 2009 is
            // sent straight away with the current key, skipping the lookup and onRequest's
            // single-pending check.
            if (currentEntry != null && currentEntry.getId() != null && currentEntry.getWorkspaceId() != null && currentEntry.getId().equals(aFileId) && currentEntry.getWorkspaceId().equals(aStorageId))
                {
                getHandler3().sendMessage(Message.obtain(getHandler3(), 2009, loadKey));
                }
            else
                {
                CmisWorkspace workspace = null;

                // With a storage id, the workspace is searched first. A null storage id or a
                // missing workspace falls back to searching the whole storage by id.
                if (aStorageId != null)
                    workspace = (CmisWorkspace) loader.getStorage().findChild(aStorageId);

                CmisEntry entry = null;

                if (workspace != null)
                    {
                    entry = workspace.findChild(aFileId);
                    }

                if (entry == null)
                    {
                    entry = loader.getStorage().findById(aFileId);
                    }

                // A found CmisItem is opened under the lock by refreshEntry. Anything else,
                // including a found entry that isn't a CmisItem, gets a placeholder.
                if (entry != null && entry instanceof CmisItem)
                    {
                    refreshEntry((CmisItem) entry, loadKey);
                    }
                else
                    {
                    // The placeholder takes the workspace id when the workspace was found and the
                    // raw storage id otherwise, which may be null. Its id is set to the file id so
                    // the URL templates can render from it.
                    final CmisItem tmp = new CmisFolder(workspace != null ? workspace.getId() : aStorageId);
                    tmp.setId(aFileId);

                    EventLogger logger = getSettings().getActivitiesFragment();
                    long logID = Telemetry.logText(0L, getSettings().getCurrentUser());

                    try
                        {
                        logger.logWithArgs(logID, 1000L, (byte) 50, (byte) 1, tmp.getId(), loadKey);

                        // Cached queries 3001 and 3003 render the alternate and self URLs. new URL
                        // throws MalformedURLException on malformed output, which lands in the
                        // catch.
                        final UrlTemplate childrenURL = loader.getStorage().getCachedQuery(3001);
                        tmp.setAlternateUrl(new URL(childrenURL.renderEntry(0, loader.getStorage(), tmp).toString()));

                        final UrlTemplate tree = loader.getStorage().getCachedQuery(3003);
                        tmp.setSelfUrl(new URL(tree.renderEntry(0, loader.getStorage(), tmp).toString()));

                        // Passing loadKey ties this request to the key that handleError and case
                        // 2009 compare against.
                        tmp.refreshChildren(loader.getStorage(), loadKey, true, logID, null);

                        loader.getStorage().addEntry(tmp);
                        }
                    catch (Exception e)
                        {
                        log.warn(e, e);
                        // On failure the busy flag is cleared and an error alert is posted through
                        // 2006.
                        isLoading2().setBusy(false);
                        getHandler3().sendMessage(Message.obtain(getHandler3(), 2006, e));
                        }
                    finally
                        {
                        logger.log(logID, 1000L, (byte) 50, (byte) 2);
                        Telemetry.end(logID);
                        }
                    }

                }

            }

        }

    @Override
    public ArrayList<String> getHistory()
        {
        // The breadcrumb history is always the single activities title.
        final ArrayList<String> historyList = new ArrayList<>();
        historyList.add(getString(ResourceIds.StringResources.StrActivities));
        return historyList;
        }

    @Override
    public boolean handleMessage(final Message aMessage)
        {
        boolean result;

        // The adapter sees every message first, even ones handled below. Its exceptions are logged
        // and don't stop the switch. The list view is passed only while the fragment is attached.
        if (isLoading2() != null)
            {

            try
                {
                isLoading2().handleMessage(aMessage, isAdded() ? getListView() : null);
                }
            catch (Throwable e)
                {
                log.warn(e, e);
                }
            }

        switch (aMessage.what)
            {
            case 2017:
                // Scrolls only while attached, and only when obj is the Integer index that
                // loadContent sends.
                if (isAdded() && aMessage.obj instanceof Integer)
                    {
                    ViewUtils.scrollToPosition(getActivity(), getListView(), (Integer) aMessage.obj);
                    }
                result = true;
                break;

            case 2005:
                if (isAdded())
                    updateView();
                result = true;
                break;

            case 2009:
                // Acted on only while added and resumed; otherwise the message is dropped but
                // still counts as handled.
                if (isAdded() && isResumed())
                    {
                    final CmisItem currentEntry = getLoader().getCurrentEntry();
                    if (currentEntry != null)
                        {
                        // With a storage as the current entry, a refresh happens only for the
                        // "LoadWorkpacesForStorage" key; any other key is ignored.
                        if (currentEntry instanceof CmisStorage)
                            {
                            if ("LoadWorkpacesForStorage".equals(aMessage.obj))
                                scheduleRefresh();
                            }
                        else if (aMessage.obj instanceof String && isLoadEntryKey((String) aMessage.obj))
                            {
                            // Only a plain CmisFolder, not a CmisWorkspace, opens the file view. The
                            // counter goes up first, so late results for this load no longer
                            // match. Afterwards the loader steps back.
                            if (currentEntry instanceof CmisFolder && !(currentEntry instanceof CmisWorkspace))
                                {
                                loadCounter++;
                                getMainActivity().openFragment(FileFragment.class, FileFragment.createDirectoryArgs((CmisFolder) currentEntry, null, 5), true, false);
                                reloadEntry(null, false);
                                }
                            else
                                scheduleRefresh();
                            }
                        else
                            scheduleRefresh();

                        }
                    }

                result = true;
                break;

            case 2006:
                // Every alert here uses the File kind. A Throwable gives the details; anything
                // else falls back to the internal error string. Pending messages are then shown at
                // once as a long toast.
                Alert.ErrorKind errorKind = Alert.ErrorKind.File;
                if (aMessage.obj != null && aMessage.obj instanceof Throwable)
                    {
                    getClientApp().addPendingMessage(new Alert(errorKind, (Throwable) aMessage.obj));
                    }
                else
                    {
                    getClientApp().addPendingMessage(new Alert(errorKind, ResourceIds.StringResources.StrInternalError));
                    }

                getClientApp().showPendingMessages(android.widget.Toast.LENGTH_LONG);
                result = true;
                break;

            default:
                result = false;
                break;
            }

        // Messages not handled by the switch, such as 2004, fall through to the base class.
        return !result ? super.handleMessage(aMessage) : result;
        }

    @Override
    public void registerListeners()
        {
        // The base class registers first; then this fragment listens to session events and the
        // adapter observes the document cache.
        super.registerListeners();

        if (getServiceHandle() != null)
            {
            if (getServiceHandle().getSessionManager() != null)
                getServiceHandle().getSessionManager().addListener(this);

            if (getServiceHandle().getClient() != null)
                {
                final TransferManager transferManager = getServiceHandle().getClient().getDocumentCache();
                if (transferManager != null)
                    transferManager.addObserver(isLoading2());
                }

            }
        }

    @Override
    public void unregisterListeners()
        {
        if (getServiceHandle() != null)
            {
            if (getServiceHandle().getSessionManager() != null)
                getServiceHandle().getSessionManager().removeListener(this);

            // Unsubscribes before the base teardown, the reverse of the order in
            // registerListeners.
            if (isLoading2() != null && getServiceHandle().getClient() != null)
                {
                final TransferManager transferManager = getServiceHandle().getClient().getDocumentCache();
                if (transferManager != null)
                    transferManager.removeObserver(isLoading2());
                }
            }

        super.unregisterListeners();
        }

    @Override
    public void clearEmptyView()
        {
        emptyView = null;

        super.clearEmptyView();
        }

    @Override
    public void hideContent()
        {
        // Clearing ready stops the focus runnable posted in loadContent from moving focus.
        setReady(false);
        super.hideContent();
        }

    @Override
    public void releaseLoader()
        {
        // The navigation stack is cleared before the base class releases the loader; the field
        // still holds the object.
        if (getLoader() != null)
            getLoader().clear();

        super.releaseLoader();        
        }
    }
