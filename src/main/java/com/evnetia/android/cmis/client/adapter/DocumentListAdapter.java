/*
 * Builds and keeps the list of synchronized folders shown by a sync fragment, putting a repository
 * title row before each repository's folders when more than one repository is configured. The
 * constructor fills the list at once from cached sync entries if the server list is already read.
 * Later refreshes go through refresh2: it starts a server-list read, whose LoadCallback schedules
 * a RefreshTask on the session, and that background job waits for reads to finish, reuses loaded
 * entries, fetches the rest and publishes them through setItems. setItems stores the list in
 * items2, stamps lastUpdate and posts message 2005, and reloadData copies items2 into the shown
 * items when they differ. pendingTask, items2 and lastUpdate are shared between the handler thread
 * and the background job; setItems and scheduleRefresh are synchronized on the adapter.
 */
package com.evnetia.android.cmis.client.adapter;

import android.os.Message;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.filter.NavigationStack;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.job.JobListener;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.action.RemoveSynchronizeAction;
import com.evnetia.android.cmis.client.action.SynchronizeAction2;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.BaseListFragment;
import com.evnetia.android.cmis.client.fragments.SyncFragment;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

public class DocumentListAdapter extends CmisListAdapter implements CmisEventListener {

    /**
     * The single queued or running RefreshTask, or null. scheduleRefresh cancels and replaces it,
     * and a background setItems cancels and clears it, so hasPendingTask and refresh2's test see
     * whether a refresh is still outstanding.
     */
    private RefreshTask pendingTask = null;

    /**
     * When the items were last published; refresh2 skips a refresh within minRefreshTimeout of it.
     */
    private long lastUpdate = 0;
    /**
     * The latest list built for display, which reloadData compares with the shown items. After any
     * setItems it is non-null, because a null input becomes an empty list.
     */
    protected List<AdapterItem> items2 = new ArrayList(50);

    public DocumentListAdapter(final SyncFragment fragment, final CmisStorage folder) {

        super(fragment, folder);

        getQuery().setStorage(getRequestContext().getStorage());
        SyncStatusProvider connection = getConnection();
        // A synchronous load is tried only when a session connection exists and no server read is
        // pending; otherwise the list stays unset until a refresh publishes one.
        if (connection != null && !connection.hasPendingRead()) {
            connection.lock();
            try {
                boolean read = connection.isServerListRead();

                // The pending-read check is repeated while the connection lock is held, so the
                // load runs only on state seen under the lock.
                if (!connection.hasPendingRead() && read) {
                    final EventLogger logger = getSettings().getListAdapter();
                    long logId = Telemetry.logText(0, getSettings().getCurrentUser());
                    // The telemetry span opened with logId is closed in the finally, even if
                    // loading throws.
                    try {
                        logger.logWithArgs(logId, 1000L, (byte) 50, (byte) 1, new Object[0]);
                       loadDocuments(logId);
                    } finally {
                        logger.log(logId, 1000L, (byte) 50, (byte) 2);
                        Telemetry.end(logId);
                    }
                }
            } finally {
                connection.unlock();
            }
        }
    }

    /**
     * Builds the rows only while nothing is shown yet, pairing each fetched folder with the sync
     * item of equal id. The outer loop over repositories decides grouping: with repositories A and
     * B, folder f1 on A's host and f2 on B's, pass A adds title A then f1 and pass B adds title B
     * then f2. With one repository there are no titles and each matched folder is added once. With
     * no repositories data stays an empty list.
     */
    private void loadDocuments(long logId) {
        List<AdapterItem> data = null;
        try {
            if (getItems() == null || isEmpty()) {
                SyncStatusProvider connection = getConnection();
                List<SyncItem> syncItems = connection.getCachedEntries();
                if (syncItems != null) {
                    List<CmisFolder> resultFolder = connection.getBaseEntries(syncItems, false, getClientContext().getString(ResourceIds.StringResources.StrLoading), logId, this);
                    if (resultFolder != null && !resultFolder.isEmpty()) {
                        data = new ArrayList(syncItems.size());
                        Map<String, String> repositoryMap = CmisClientApp.getInstance().getRepositories();
                        for (Map.Entry<String, String> repository : repositoryMap.entrySet()) {
                            boolean hasTitle = false;
                            if (!syncItems.isEmpty()) {
                                for (CmisFolder f : resultFolder) {
                                    for (SyncItem item : syncItems) {
                                        if (f.getId2().equals(item.getValue())) {
                                            EntryItem entryItem = new EntryItem(this, f);
                                            if (repositoryMap.size() > 1) {
                                                if (entryItem.getEntry() != null && entryItem.getEntry().getAlternateUrl() != null &&
                                                    repository.getKey().substring(0, repository.getKey().indexOf("/cmis")).contains(entryItem.getEntry().getAlternateUrl().getHost())) {
                                                    if (!hasTitle) {
                                                        data.add(new TitleItem(this, repository.getValue()));
                                                        hasTitle = true;
                                                    }

                                                    entryItem.setRequest(item);
                                                    data.add(entryItem);
                                                }
                                            } else {
                                                entryItem.setRequest(item);
                                                data.add(entryItem);
                                            }

                                            // Each folder takes only the first sync item with its
                                            // id, so further sync items sharing that id are not
                                            // paired with it.
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when fetching throws; a null data becomes an empty list inside setItems.
            setItems(data, false);
        }
    }

    /**
     * Removes from a copy of the shown items every entry row whose id equals the item's value and
     * whose workspace id equals its object id, and returns true if any row was removed. Each
     * removal is published at once.
     */
    private boolean removeItem(SyncItem item) {
        boolean success = false;
        if (!isEmpty()) {
            List<AdapterItem> tmpItems = new ArrayList(getItems());

            for (int i = 0; i < tmpItems.size(); i++) {
                AdapterItem aItem = tmpItems.get(i);
                if (aItem instanceof EntryItem) {
                    CmisEntry entry = ((EntryItem) aItem).getEntry();
                    if (entry != null && entry.getId2() != null && entry.getId2().equals(item.getValue())) {
                        if (entry.getWorkspaceId().equals(item.getObjectId())) {
                            boolean hasHeader = false;

                            // drop the repository title as well if it no longer has any entries
                            if (i > 0) {
                                boolean isLast = i + 1 == tmpItems.size();
                                boolean previousIsHeader = tmpItems.get(i -1) instanceof TitleItem;
                                boolean nextIsHeader = !isLast ? tmpItems.get(i +1) instanceof TitleItem : false;

                                // A title row goes too when it sits just before the removed row
                                // and is followed by another title or by the end. With [T1, e1,
                                // T2, e2], removing e1 at index 1 sees T1 before and T2 after,
                                // giving [T2, e2]. Removing e2 at index 3 is last with T2 before,
                                // giving [T1, e1].
                                hasHeader = previousIsHeader && (nextIsHeader || isLast);
                            }
                            tmpItems.remove(i);
                            if (hasHeader) {
                                tmpItems.remove(i -1);
                            }
                            // Published as a foreground update, so pendingTask is left as it is.
                            setItems(tmpItems, false);
                            success = true;
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Synchronized on the adapter, as setItems is, so pendingTask is never swapped while a
     * RefreshTask publishes. Any previous task is cancelled first, so its result is dropped by the
     * cancelled check in its execute.
     */
    private synchronized void scheduleRefresh(long logId) {
        if (getRequestContext() != null) {
            // One at a time.
            if (pendingTask != null) {
                pendingTask.cancel();
            }
            pendingTask = new RefreshTask(this, logId);
            getRequestContext().schedule(pendingTask, logId);
        }
    }

    private void refresh2(boolean force) {
        // Because && binds tighter than ||, this runs when the fragment exists and no task is
        // pending, or when forced, or when lastUpdate is older than minRefreshTimeout. For
        // example, after refreshItems sets lastUpdate to 0 the timeout test alone is enough.
        if (getClientContext() != null && pendingTask == null || force || lastUpdate + ViewUtils.minRefreshTimeout < System.currentTimeMillis()) {
            //refresh data
            final EventLogger logger = getSettings().getSyncFragment();
            long logId = Telemetry.logText(0, getSettings().getCurrentUser());
            try {
                logger.logWithArgs(logId, 1002L, (byte) 50, (byte) 1, new Object[0]);
                final SyncStatusProvider connection = getConnection();
                if (connection != null) {
                    final LoadCallback jobListener = new LoadCallback(this, logId);
                    // With a read already pending, the callback is told success at once; the
                    // RefreshTask it schedules then waits for that read itself.
                    if (connection.hasPendingRead()) {
                        jobListener.onFinished(true, null);
                    } else {
                        // Otherwise the callback runs when the started server-list read finishes.
                        connection.startReadServerList(logId, jobListener);
                    }
                }
            } finally  {
                logger.log(logId, 1002L, (byte) 50, (byte) 2);
                Telemetry.end(logId);
            }
        } else {
            // Republishes the shown items, which also resets lastUpdate and posts 2005 again.
            setItems(getItems(), false);
        }
    }

    public boolean canLoadMore() {
        return true;
    }

    /**
     * Null when there is no session, and getQuery likewise returns null without the fragment, so
     * callers must check both.
     */
    protected SyncStatusProvider getConnection(){
        return getRequestContext() != null ? getRequestContext().getSyncStatusProvider() : null;
    }

    @Override
    protected NavigationStack getQuery() {
        return  getClientContext() != null ? getClientContext().getSyncSession() : null;
    }

    @Override
    public void onEvent(CmisEvent e) {
        // A failed event with a cause that no one consumed is marked handled and its cause posted
        // as 2006. All other events, and failed ones when there is no handler, go to the query.
        if (getHandler() != null && e.isFailed() && e.getCause() != null && !e.isConsumed()) {
            e.setHandled(true);
            // 2006: show the exception
            getHandler().sendMessage(Message.obtain(getHandler(), 2006, e.getCause()));
        } else if (getQuery() != null) {
            getQuery().onEvent(e);
        }
    }

    @Override
    public void refreshItems(ClearCacheJob job) {
        // For a detached job, lastUpdate is reset so the next refresh2 passes its timeout test,
        // and the shown items are cleared only when the cache is missing or empty.
        if (job.isDetached()) {
            lastUpdate = 0;//force refresh
            SyncStatusProvider connection = getConnection();
            List<SyncItem> items = null;
            if (connection != null) {
                items = connection.getCachedEntries();
            }

            if ((items == null || items.size() == 0) && getItems() != null) {
                getItems().clear();
            }
        } else {
            super.refreshItems(job);
        }
    }

    @Override
    public void onEntryChanged(SyncItem item) {
        // An entry that is no longer synchronized is dropped, and 2005 is posted only when the
        // fragment is resumed and none is queued, so repeated changes post one message.
        if (!item.isSynchronized()) {
            removeItem(item);
            if (getClientContext() != null && getClientContext().isResumed()) {
                if (!getHandler().hasMessages(2005)){

                    // 2005: data loaded
                    getHandler().sendEmptyMessage(2005);
                }
            }
        } else {
            super.onEntryChanged(item);
        }
    }

    /**
     * Decides whether the list changed: either a row was removed, or the shown count differs from
     * the number of entries. Title rows count too, so two entries shown under one title give a
     * count of 3 against 2 and mark a change.
     */
    @Override
    public void onEntriesChanged(List<SyncItem> entries) {
        boolean dataChanged = false;
        if (entries != null) {
            for (SyncItem entry : entries) {
                if (!entry.isSynchronized()) {
                    dataChanged = removeItem(entry) || dataChanged;
                }
            }

            if (!dataChanged && getCount() != entries.size()) {
                dataChanged = true;
            }
        }

        if (dataChanged) {
            // Only reached with non-null entries, since dataChanged stays false otherwise. Every
            // matching row is rebound to its new sync item.
            for (SyncItem entry : entries) {
                List<EntryItem> items = findMatchingItems(entry);
                for (EntryItem item : items) {
                    item.setRequest(entry);
                }
            }

            if (getClientContext() != null && getClientContext().isResumed()) {
                if (!getHandler().hasMessages(2005)) {
                    getHandler().sendEmptyMessage(2005);
                }
            }
        } else {
            super.onEntriesChanged(entries);
        }
    }

    /**
     * Publishes a new list for display. A background publish, used only by RefreshTask, also
     * cancels and clears pendingTask so a new refresh can be scheduled and refresh2's pending test
     * passes. Message 2005 carries "ForceRepaint" for a background publish and null otherwise.
     */
    protected synchronized void setItems(final List<AdapterItem> itemsIn, boolean isBackground) {
        if (itemsIn == null) {
            items2 = new ArrayList(10);
        } else {
            items2 = itemsIn;
        }
        lastUpdate = System.currentTimeMillis();

        if (isBackground) {
            if (pendingTask != null) {
                pendingTask.cancel();
            }
            pendingTask = null;
        }

        // No message is sent while one is already queued, so the queued one keeps its own action
        // object. A handler must exist whenever the fragment does.
        if (getClientContext() != null && !getHandler().hasMessages(2005)) {
            String action = isBackground ? "ForceRepaint" : null;
            if (getClientContext().isResumed()) {
                getHandler().sendMessage(Message.obtain(getHandler(), 2005, action));
            } else {
                // While the fragment is not resumed, the message is delayed by 50 ms instead of
                // sent at once.
                getHandler().sendMessageDelayed(Message.obtain(getHandler(), 2005, action), 50);
            }
        }
    }

    @Override
    protected boolean reloadData(final boolean force) {
        if (force) {
            replaceItems(this.items2);
        } else {
            try {
                if (getItems() == null || this.items2 == null || getCount() != this.items2.size()) {
                    replaceItems(this.items2);
                    return true;
                }

                for (int n = getCount(), i = 0; i < n; ++i) {
                    if (!itemAt(i).equals(this.items2.get(i))) {
                        replaceItems(this.items2);
                        return true;
                    }
                }
                return false;
            }
            catch (ConcurrentModificationException ex2) {
                return false;
            }
            catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

   public void refreshLater(final boolean recurse) {

        // Runs refresh2 on the handler's thread; recurse is passed on as its force flag.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                refresh2(recurse);
            }
        });
    }

    @Override
    protected Session getRequestContext() {
        // Null when the app is not available, which makes getConnection return null as well.
        return getCmisApp() != null ? getCmisApp().getConfig() : null;
    }

    @Override
    protected Action[] getActions() {
        // Only the remove-synchronize action is offered, or none when there is no registry. The
        // fragment must exist here.
        final ActionRegistry registry = getClientContext().getPreferences();
        return registry != null ? new Action[]{registry.findActionByClass(RemoveSynchronizeAction.class)} : null;
    }

    @Override
    public BaseListFragment getHost2() {
        // Narrows the host to the sync fragment; getClientContext casts the superclass host, so a
        // host of any other type throws ClassCastException.
        return getClientContext();
    }

    public SyncFragment getClientContext() {
        return (SyncFragment) super.getHost2();
    }

    public boolean hasPendingTask() {
        return pendingTask != null;
    }

   public void notifyListeners(){
        // Runs the synchronize action for each shown row whose data is a CmisEntry with a non-null
        // id, passing the row's position. Other rows are skipped, and nothing runs when the list
        // is empty or there is no registry or action.
        if (!isEmpty() && getClientContext().getPreferences() != null) {
            SynchronizeAction2 action = (SynchronizeAction2) getClientContext().getPreferences().findActionByClass(SynchronizeAction2.class);
            if (action != null) {
                for (AdapterItem item : getItems()) {

                    if (item.getData() instanceof CmisEntry) {
                        CmisEntry entry = (CmisEntry) item.getData();
                        if (entry.getId2() != null) {
                            action.onExecute(getClientContext(), getSession(), null, entry, item.getPosition());
                        }
                    }
                }
            }
        }
    }

    /**
     * Background job that rebuilds the whole list from the cached sync entries and publishes it
     * with setItems as a background update.
     */
    private static class RefreshTask extends ClientJob {

        private final DocumentListAdapter owner;
        /**
         * Bytes read from Telemetry for the scheduling log id; execute hands them back to obtain
         * the log id it logs under on the worker thread.
         */
        protected final byte[] lockKey;

        protected RefreshTask(final DocumentListAdapter ownerIn, long logId) {

            super(DocumentListAdapter.RefreshTask.class.getSimpleName());
            this.owner = ownerIn;
            this.lockKey = Telemetry.getInstance().readBytes(logId);
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException {

            List<AdapterItem> syncList = null;
            super.execute();

            // Does nothing once the fragment is gone or the task is cancelled, and returns true
            // either way.
            if (owner.getClientContext() != null && !isCancelled()) {
                SyncStatusProvider connection = null;
                final EventLogger eventLogger;
                long logId = Telemetry.getInstance().logBytes(0, lockKey);
                eventLogger = getStore().getFunction();
                try {
                    eventLogger.logWithArgs(logId, 1050L, (byte) 50, (byte) 1, getClass().getSimpleName());
                    // Posts 2005 at the start when the fragment is resumed and none is queued.
                    if (owner.getClientContext().isResumed() && !owner.getHandler().hasMessages(2005)) {
                        owner.getHandler().sendEmptyMessage(2005);
                    }

                    connection = owner.getRequestContext().getSyncStatusProvider();
                    boolean read = connection.isServerListRead();
                    //wait for a running synchronization to be finished (at most 40 * 300ms = 12 s)
                    if (connection.hasPendingRead() || !read) {
                        boolean shouldWait = read ? connection.hasPendingRead() : (connection.hasPendingRead() || !connection.isServerListRead());
                        int tr = 0;
                        while (shouldWait && tr++ < 40 && !isCancelled()) {
                            Thread.sleep(300);
                            shouldWait = read ? connection.hasPendingRead() : (connection.hasPendingRead() || !connection.isServerListRead());
                        }
                    }
                    // If a read is still pending after the wait, syncList stays null and the
                    // finally publishes an empty list, unless the task was cancelled.
                    if (!connection.hasPendingRead()) {
                        connection.lock();
                        try {
                            List<SyncItem> items = connection.getCachedEntries();
                            if (items != null) {
                                syncList = new ArrayList(items.size());
                                Map<String, String> repositoryMap = CmisClientApp.getInstance().getRepositories();
                                for (Map.Entry<String, String> repository : repositoryMap.entrySet()) {
                                    boolean hasTitle = false;
                                    if (!items.isEmpty()) {
                                        List<SyncItem> itemsToIterate = items;
                                        // When rows are already shown, a sync item reuses the rows
                                        // matching it if the first row's entry exists and is
                                        // either not a CmisItem or already loaded. Any other item
                                        // goes into itemsToIterate to be fetched. This list is
                                        // rebuilt on each repository pass.
                                        if (!owner.isEmpty()) {
                                            // reuse loaded entries, only load the missing ones
                                            itemsToIterate = new ArrayList(items.size());
                                            for (SyncItem item : items) {
                                                List<EntryItem> entryItems = owner.findMatchingItems(item);
                                                CmisEntry entry = entryItems != null && !entryItems.isEmpty() ? entryItems.get(0).getEntry() : null;

                                                if (entry != null && (!(entry instanceof CmisItem) || ((CmisItem) entry).isLoaded())) {
                                                    if (repositoryMap.size() > 1) {
                                                        if (entry.getAlternateUrl() != null &&
                                                                repository.getKey().substring(0, repository.getKey().indexOf("/cmis")).contains(entry.getAlternateUrl().getHost())) {
                                                            if (!hasTitle) {
                                                                syncList.add(new TitleItem(owner, repository.getValue()));
                                                                hasTitle = true;
                                                            }

                                                            for (EntryItem entryItem : entryItems) {
                                                                entryItem.setRequest(item);
                                                            }

                                                            // Every matching row is added, after the
                                                            // repository's title if one is needed, so one sync
                                                            // item can yield several rows.
                                                            syncList.addAll(entryItems);
                                                        }
                                                    } else {
                                                        for (EntryItem entryItem : entryItems) {
                                                            entryItem.setRequest(item);
                                                        }

                                                        syncList.addAll(entryItems);
                                                    }
                                                } else {
                                                    itemsToIterate.add(item);
                                                }
                                            }

                                        }

                                        // A fetch happens only when something is missing and the
                                        // task is still running.
                                        if (!itemsToIterate.isEmpty() && !isCancelled()) {
                                            List<CmisFolder> resultFolder = connection.getBaseEntries(itemsToIterate, true, CmisClientApp.getInstance().getString(ResourceIds.StringResources.StrLoading), logId, owner);
                                            if (resultFolder != null && !resultFolder.isEmpty()) {
                                                for (CmisFolder f : resultFolder) {
                                                    for (SyncItem item : itemsToIterate) {
                                                        if (f.getId2().equals(item.getValue())) {
                                                            EntryItem entryItem = new EntryItem(owner, f);
                                                            if (repositoryMap.size() > 1) {
                                                                if (f.getAlternateUrl() != null && repository.getKey().substring(0, repository.getKey().indexOf("/cmis")).contains(f.getAlternateUrl().getHost())) {
                                                                    if (!hasTitle) {
                                                                        syncList.add(new TitleItem(owner, repository.getValue()));
                                                                        hasTitle = true;
                                                                    }

                                                                    entryItem.setRequest(item);
                                                                    syncList.add(entryItem);
                                                                }
                                                            } else {
                                                                entryItem.setRequest(item);
                                                                syncList.add(entryItem);
                                                            }

                                                            // As in loadDocuments, each fetched folder takes
                                                            // only the first sync item with its id.
                                                            break;
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            connection.unlock();
                        }
                    }
                } finally {
                    // The cancelled check and publish run under the adapter's monitor, which
                    // scheduleRefresh also holds while cancelling. A replaced task therefore never
                    // overwrites the list, and this still runs when the body throws.
                    synchronized (owner) {
                        if (!isCancelled()) {
                            owner.setItems(syncList, true);
                        }
                    }

                    eventLogger.log(logId, 1050L, (byte) 50, (byte) 2);
                    Telemetry.getInstance().end(logId);
                }
            }
            return true;
        }

    }

    /**
     * Refresh folder contents after synchronization is finished
     *
     */
    private static class LoadCallback extends ClientJob implements JobListener {


        /**
         * The adapter whose refresh is scheduled when the read succeeds.
         */
        private final DocumentListAdapter owner;
        /**
         * Log id from refresh2, passed to scheduleRefresh so the refresh is tracked under the same
         * id.
         */
        protected final long taskId;

        /**
         * Constructor.
         *
         */
        protected LoadCallback(final DocumentListAdapter ownerIn, long taskId) {

            super(LoadCallback.class.getSimpleName());
            this.owner = ownerIn;
            this.taskId = taskId;
        }

    	@Override
        public void onFinished(boolean success, Exception exception) {
            if (success) {

                if (owner != null) {
                    owner.scheduleRefresh(taskId);
                }

            } else {
                if (exception != null) {
                    // Tell the user what's wrong.
                    getClient().showToast(exception.getLocalizedMessage(), 0, Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
