package com.evnetia.android.cmis.client.adapter;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.view.ExtendedListView;
import com.talrania.android.utils.ui.view.ExtendedSwipeRefreshLayout;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for entry lists. It also tracks scrolling and recycled views to load items ahead of
 * the viewport and invalidate items behind it. At most one holder is the current selection at a
 * time, and it is kept in currentHolder.
 */
public abstract class EntryListAdapter extends BaseAdapter
        implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {
    /**
     * The log object
     */
    protected static final Log2 LOG = Log2.getLogger(EntryListAdapter.class);

    /**
     * Guards currentHolder. Touch, key, refresh, release and cancel paths all take it. Java
     * monitors are reentrant, so the nested updateSelection calls made while holding it do not
     * block.
     */
    private final Object lock = new Object();

    private BaseListFragment host = null;

    private Handler handler = null;

    private ItemHolder currentHolder;

    private LayoutInflater inflater = null;

    protected long requestId = 0;

    protected int scrollState = -1;

    protected int lastFirstVisible = -1;

    protected boolean scrolling = false;

    protected boolean pendingRefresh = false;

    private boolean busy = false;

    private List<AdapterItem> items = new ArrayList<>(50);

    private boolean loading = false;

    protected int visibleItemCount;

    protected int firstVisibleItem;

    protected int totalItemCount;

    /**
     * Creates the adapter for the given host
     *
     * @param host
     *            The host fragment
     */
    protected EntryListAdapter(BaseListFragment host) {
        // The host is required: its context is read below without a null check. A null host would
        // only leave the handler unset.
        this.host = host;
        if (host != null) {
            handler = host.getHandler3();
        }
        inflater = LayoutInflater.from(host.x_());
    }

    /**
     * Creates a default click listener
     *
     * @param holder
     *            The item holder
     * @param action
     *            The action object
     * @return the listener
     */
    protected View.OnClickListener createClickListener(final ItemHolder holder, final Action action) {
        // The click resets the holder without activation, then passes the action to the host
        // preferences with the context key, list key, item data and position. A null holder or
        // action makes the click do nothing. Any exception is swallowed, so a failing action
        // leaves no trace here.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (holder != null && action != null) {
                        holder.reset(false);

                        if (holder.item != null && getHost2().getPreferences() != null) {
                            Object data = holder.item.getData();
                            getHost2()
                                    .getPreferences()
                                    .execute(getHost2(), action.getUid(), getRequestContext().getContextKey(),
                                            getListKey(), data, holder.position);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        };
    }

    /**
     * Callback to handle the fetch of data
     *
     * @param traceId
     *            The trace id
     * @throws RepositoryException
     *             in case of any access problems
     * @throws InterruptedException
     *             in case the execution was interrupted
     */
    protected abstract void fetchItems(long traceId) throws RepositoryException, InterruptedException;

    /**
     * Handles the message
     *
     * @param msg
     *            The message
     */
    public void handleMessage(Message msg) {
        // Dispatches on message codes. 2006 and 2007 rebind matching visible items. 2008 loads
        // only into an empty list. 2009 reloads with selection, and calls onRefreshFinished only
        // when the data changed.
        switch (msg.what) {
            case 2006:
                if (msg.obj != null && msg.obj instanceof RepositoryException) {
                    refreshMatching(((RepositoryException) msg.obj).getType());
                }

                // Busy is cleared whatever the payload was, so a click lock set in onItemClick is
                // released here as well.
                setBusy(false);
                break;

            case 2007:
                if (msg.obj != null) {
                    refreshMatching(msg.obj);
                }
                break;

            case 2008:
                if (items.isEmpty()) {
                    refresh(false);
                }
                break;

            case 2009:
                if (refresh(true)) {
                    onRefreshFinished();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds the action at the given index to the view
     *
     * @param pView
     *            The holder
     * @param pButton
     *            The view showing the action
     * @param pActions
     *            The action array
     * @param index
     *            The index of the action that is visible
     * @param hideContext
     *            Passed on to the availability check
     * @param showBack
     *            Passed on to the availability check
     * @param hideDeleted
     *            Passed on to the availability check
     */
    protected void bindActions(final ItemHolder pView, final TextView pButton, final Action[] pActions,
            final int index, boolean hideContext, boolean showBack, boolean hideDeleted) {
        // When an action is present at index, pView.item must be non-null, because its data is
        // read unconditionally.
        if (pButton != null) {
            if (pActions != null && pActions.length > index) {
                Action action = pActions[index];

                Object key = pView.item.getData();

                // check whether the action is available
                boolean isAvailable =
                        ActionRegistry.checkActionEnabled(action, getHost2(),
                                getRequestContext().getContextKey(), getListKey(), key, hideContext, showBack,
                                hideDeleted);

                // Unavailable actions use GONE rather than INVISIBLE, so they take no space in the
                // row.
                ViewUtils.setVisibilitySafe(pButton, (isAvailable ? View.VISIBLE : View.GONE));

                if (isAvailable) {
                    ViewUtils.setTextSafe(pButton, action.getTitle());

                    // The themed getDrawable overload exists from API 21. Older versions fall back
                    // to the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Drawable img =
                                getHost2()
                                        .getResources()
                                        .getDrawable(action.getBackgroundRes(),
                                                getApp().getTheme());

                        ViewUtils.setViewBackground(pButton, img);
                    } else {
                        ViewUtils.setViewBackground(pButton, getHost2().getResources()
                                .getDrawable(action.getBackgroundRes()));
                    }
                }
                // The listener is set even for a hidden action. A selected item gets a null
                // action, so its button click does nothing.
                pButton.setOnClickListener(createClickListener(pView, pView.item.isSelected() ? null : action));
            } else {
                // Clearing the listener keeps a recycled button from firing an action bound for an
                // earlier row.
                pButton.setOnClickListener(null);
                ViewUtils.setVisibilitySafe(pButton, View.GONE);
            }
        }
    }

    /**
     * Callback when an item is activated
     *
     * @param item
     *            The holder
     */
    protected abstract void activateItem(AdapterItem item);

    /**
     * Refreshes the Matching data with the proposed value
     *
     * @param data
     *            The data
     */
    public void refreshMatching(Object data) {
        // Matching is by identity (matchesData). Only items whose view can be found are rebound.
        updateViews(findItems(data));
    }

    /**
     * Selects the holder
     *
     * @param holder
     *            The holder
     * @param activate
     *            Activate
     * @return true in case of a new selection
     */
    public boolean selectHolder(ItemHolder holder, boolean activate) {
        return updateSelection(holder, activate, true);
    }

    /**
     * Updates the selection of an item
     *
     * @param pHolder
     *            The holder
     * @param activate
     *            Activate
     * @param forceUpdate
     *            Force update
     * @return true in case of a new selection
     */
    public boolean updateSelection(ItemHolder pHolder, boolean activate, boolean forceUpdate) {
        // This toggles rather than replaces. If a holder is current, it is cleared and pHolder is
        // ignored. Only when nothing is current does pHolder become current. Example: with A
        // current, selecting B leaves nothing current and returns true, and B needs a second call.
        synchronized (lock) {
            if (currentHolder == null && pHolder == null) {
                return false;
            }

            ItemHolder old = currentHolder;

            currentHolder = null;

            if (old != null) {
                if (forceUpdate) {
                    // With forceUpdate false, the old holder's view state is left untouched.
                    old.reset(activate);
                }
            } else {
                currentHolder = pHolder;
            }

            boolean updated = (currentHolder != old);

            try {
                // The new current holder (or null) is pushed to the list view and the swipe
                // layout. An IllegalStateException while reaching them is ignored, so the returned
                // flag still reflects the change.
                if (getHost2().getListView() instanceof ExtendedListView) {
                    ((ExtendedListView) getHost2().getListView())
                            .setCurrentViewHolderReference(currentHolder);
                }
            } catch (IllegalStateException e) {
                // gracefully handle the issue
            }

            try {
                if (getHost2().getRefreshLayout() instanceof ExtendedSwipeRefreshLayout) {
                    ((ExtendedSwipeRefreshLayout) getHost2().getRefreshLayout())
                            .setCurrentViewHolderReference(currentHolder);
                }
            } catch (IllegalStateException e) {
                // gracefully handle the issue
            }
            return updated;
        }
    }

    /**
     * Refreshes the data that should be displayed
     *
     * @param withSelectionRefresh
     *            The flag passed on by the refresh
     * @return true in case of changes
     */
    protected abstract boolean reloadData(boolean withSelectionRefresh);

    /**
     * Returning false makes the list ask isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Gets the holder
     *
     * @param v
     *            The view
     * @return The holder
     */
    protected ItemHolder getHolder(View v) {
        // Only views tagged with an ItemHolder get listeners. Any other tag yields null. The
        // listeners are replaced on every call and capture this holder.
        Object holder = v != null ? v.getTag() : null;
        ItemHolder iHolder =
                (holder != null && holder instanceof ItemHolder ? (ItemHolder) holder
                        : null);

        // register touch and key listeners on the holder's view
        if (iHolder != null) {
            if (iHolder.rootView != null) {
                final ItemHolder finalIHolder = iHolder;
                iHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean selectionUpdated = false;

                        // While input is blocked, the touch is not consumed and the selection
                        // stays as it is.
                        if (getHost2().isInputBlocked() == false) {
                            synchronized (lock) {
                                // ACTION_DOWN toggles the selection. Later events of the gesture
                                // go to whichever holder is current.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    // update the selection
                                    selectionUpdated = selectHolder(finalIHolder, false);
                                }

                                if (currentHolder != null) {
                                    if (currentHolder.handleTouchEvent(event) == true || selectionUpdated == true) {
                                        return true;
                                    }
                                } else {
                                    return selectionUpdated;
                                }
                            }
                        }
                        return false;
                    }
                });
                iHolder.rootView.setOnKeyListener(new View.OnKeyListener() {

                    /**
                     * @see android.view.View.OnKeyListener#onKey(View, int, KeyEvent)
                     */
                    @Override
                    public boolean onKey(View view, int iKeyCode, KeyEvent iKeyEvent) {
                        boolean selectionUpdated = false;

                        synchronized (lock) {
                            // A repeated key press clears the selection. Navigation and enter keys
                            // clear it on the first press. DPAD_LEFT selects this holder on key
                            // down only.
                            if (iKeyEvent.getRepeatCount() == 0) {
                                switch (iKeyCode) {
                                    case KeyEvent.KEYCODE_DPAD_UP:
                                    case KeyEvent.KEYCODE_DPAD_DOWN:
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    case KeyEvent.KEYCODE_ENTER:
                                    case KeyEvent.KEYCODE_DPAD_CENTER:
                                        // disable selection
                                        selectionUpdated = selectHolder(null, false);
                                        break;

                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        if (iKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                            // update the selection
                                            selectionUpdated = selectHolder(finalIHolder, false);
                                        }
                                        break;
                                }

                                if (currentHolder != null) {
                                    if (currentHolder.handleKeyEvent(iKeyCode, iKeyEvent) == true
                                            || selectionUpdated == true) {
                                        return true;
                                    }
                                } else {
                                    return selectionUpdated;
                                }
                            } else {
                                selectionUpdated = selectHolder(null, false);
                            }
                            return selectionUpdated;
                        }
                    }
                });
            }
        }

        return iHolder;
    }

    /**
     * Gets the item at the given position
     *
     * @param position
     *            The position
     * @return The item or null
     */
    public AdapterItem itemAt(int position) {
        // Out-of-range positions yield null instead of throwing. getItem, isEnabled and getView
        // rely on this.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Find the given items with the given data
     *
     * @param name
     *            The data of the item
     * @return The list of adapter items
     */
    public List<AdapterItem> findItems(Object name) {
        ArrayList<AdapterItem> result = new ArrayList<AdapterItem>();

        // Null data matches nothing. The comparison is by identity, so an equal but distinct data
        // object is not found.
        if (name != null) {
            for (AdapterItem item : items) {
                if (item.matchesData(name)) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Callback when an item is deactivated
     *
     * @param item
     *            The holder
     */
    protected abstract void deactivateItem(AdapterItem item);

    /**
     * Updates all views in the list, as soon as they are available
     *
     * @param result
     *            The items to update
     */
    public void updateViews(List<AdapterItem> result) {
        for (AdapterItem item : result) {
            int pos = -1;

            // For the item whose holder still shows it, the holder position is used. Otherwise the
            // index in the list is searched.
            if (item.isCurrentItem()) {
                pos = item.getHolder().position;
            }

            if (pos < 0) {
                pos = items.indexOf(item);
            }

            // Needs a host, so this must not run after clearItems. Views not currently found are
            // skipped, and forced binding is used for the rest.
            if (pos >= 0 && host.hasListView()) {
                // get the view
                View view = ViewUtils.getChildViewAt(host.getListView(), pos);

                // check if we have a valid view
                if (view != null) {
                    // set the item
                    item.bindView(view, pos, true);
                }
            }
        }
    }

    /**
     * Sets the item busy
     *
     * @param busy
     *            The flag
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Releases the holder
     *
     * @param holder
     *            The holder to release
     * @param activate
     *            The activation
     * @param forceUpdate
     *            Whether this was forced by an update
     * @return true when it was reset
     */
    protected boolean releaseHolder(ItemHolder holder, boolean activate, boolean forceUpdate) {
        synchronized (lock) {
            // Only the current holder is released. Releasing any other holder returns false and
            // leaves the selection alone.
            if (currentHolder == holder) {
                // reset the current holder
                updateSelection(null, activate, forceUpdate);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the index of the item
     *
     * @param name
     *            The data of the item
     * @return The index or -1
     */
    public int indexOfItem(Object name) {
        // Example: with 3 items and none matching, the loop ends at 3, which equals the size and
        // is turned into -1. A null argument matches items whose data is null.
        int result = 0;
        for (AdapterItem item : items) {
            if (item.matchesData(name)) {
                break;
            }
            result++;
        }

        if (result == items.size()) {
            result = -1;
        }

        return result;
    }

    /**
     * Callback when we land in idle state
     */
    protected abstract void onIdle();

    /**
     * Performs the default handling of an item click
     *
     * @param item
     *            The item that should handle the clicks
     */
    protected void onItemClick(AdapterItem item) {
        // if we are busy, leave
        if (isBusy() == false && getHost2().getMainActivity().isLocked() == false) {
            // set busy
            setBusy(true);

            // handle the click
            getHost2().onItemClicked(item);
        }
    }

    /**
     * Sets the item loading
     *
     * @param loading
     *            Whether we are loading
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Updates the given items
     *
     * @param result
     *            The items to replace with
     * @return true when update has happened
     */
    protected boolean replaceItems(List<AdapterItem> result) {
        // Comparison uses AdapterItem.equals, which compares data. A new list with the same data
        // in the same order is not adopted. An adopted list is kept by reference.
        if (!items.equals(result)) {
            items = result;
            return true;
        }

        return false;
    }

    /**
     * Performs the default handling of an item long click
     *
     * @param item
     *            The item that should handle the clicks
     */
    protected void onItemLongClick(AdapterItem item) {
        // if we are busy or input is blocked, leave
        if (isBusy() == false && getHost2().getMainActivity().isLocked() == false
                && getHost2().isInputBlocked() == false) {
            // set busy
            setBusy(true);

            // handle the click
            getHost2().onItemLongClicked(item);
        }
    }

    /**
     * Refreshes the list
     *
     * @param withSelectionRefresh
     *            Whether should refresh the selection
     * @return true when the list has changed
     */
    public boolean refresh(final boolean withSelectionRefresh) {
        // The dataset is notified only on change. The current holder's view is marked selected
        // again afterwards, so it stays marked after a rebind. Busy is always cleared.
        final boolean hasChanged = reloadData(withSelectionRefresh);

        if (hasChanged) {
            // notify that the data set has been changed
            notifyDataSetChanged();
        }

        synchronized (lock) {
            if (currentHolder != null) {
                // activate it again
                ViewUtils.setSelectedIfChanged(currentHolder.rootView, true);
            }
        }

        setBusy(false);

        return hasChanged;
    }

    /**
     * Gets all items
     *
     * @return The list of items in the list
     */
    public List<AdapterItem> getItems() {
        return items;
    }

    /**
     * Callback when the refresh is finished
     */
    protected abstract void onRefreshFinished();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when items move.
        return position;
    }

    /**
     * A non-null convertView is reused whatever item it showed before. For a missing item,
     * convertView is returned unchanged and may be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterItem item = itemAt(position);

        if (item != null) {
            // This is a item that we are showing. It is either recycled or
            // a new view that was just constructed.
            // Tell the item to set itself up appropriately.
            if (convertView == null) {
                // create a view with this link
                convertView = item.createView(inflater, parent);
            }

            // bind the view
            item.bindView(convertView, position, false);
        }

        return convertView;
    }

    /**
     * Get the current app
     *
     * @return The current application
     */
    protected static CmisClientApp getApp() {
        return CmisClientApp.getInstance();
    }

    /**
     * Gets the current settings
     *
     * @return The current settings
     */
    protected ServiceRegistry getSettings() {
        return getApp().getStatsManager();
    }

    /**
     * Get the host fragment
     *
     * @return The host fragment
     */
    public BaseListFragment getHost2() {
        return host;
    }

    /**
     * Gets the current handler
     *
     * @return The handler
     */
    protected Handler getHandler() {
        return handler;
    }

    /**
     * Refreshes the list
     */
    protected void runRefresh() {
        // get the function
        EventLogger fn = getSettings().getFunction();

        // open trace
        long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());

        // The start and end log calls use the same ids and differ only in the last argument. The
        // end call and the trace release are in finally, so every opened trace is closed.
        try {
            // log function
            fn.logWithArgs(traceId, 1014L, (byte) 50, (byte) 1, "RefreshDirectoryFunction");

            try {
                // Fetch failures are logged, and an interruption restores the thread's interrupt
                // flag.
                fetchItems(traceId);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                LOG.warn("Refresh interrupted", e);
            } catch (final Exception e) {
                LOG.error("Refresh failed", e);
            }
        } finally {
            // end trace
            fn.log(traceId, 1014L, (byte) 50, (byte) 2);

            // release trace id
            Telemetry.end(traceId);
        }
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        AdapterItem item = itemAt(position);
        if (item != null) {
            return item.isItemEnabled();
        }

        return false;
    }

    /**
     * Gets the list key
     *
     * @return The list key
     */
    public abstract Object getListKey();

    /**
     * Refreshes asynchronous
     */
    public void refreshAsync() {
        // Runs the whole fetch on the host handler's thread. The handler is null after clearItems
        // or without a host.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                runRefresh();
            }
        });
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // the entry to load ahead
        int loadAhead = -1;

        // the entry not needed
        int invalidateIndex = -1;

        // default load range
        int range = (visibleItemCount + (2 * getPrefetchDistance()));

        // get the associated holder
        Object holder = view.getTag();
        // The recycled view's holder is released first, so a scrapped row cannot stay the current
        // selection.
        if (holder instanceof ItemHolder) {
            releaseHolder((ItemHolder) holder, true, true);

            // the view was recycled while scrolling
            if (scrolling && getItems().size() > range) {
                // get the position
                int pos = ((ItemHolder) holder).position;

                // Example with 10 visible, 1000 items and prefetch 200 (range 410): scrolling up
                // past position 500 while first visible is 505 loads 300 ahead and invalidates
                // 490.
                if (pos <= firstVisibleItem) {
                    // we are scrolling up
                    if (pos >= getPrefetchDistance() && pos <= (getItems().size() - range)) {
                        loadAhead = pos - getPrefetchDistance();
                    }

                    if (pos >= visibleItemCount) {
                        invalidateIndex = pos - visibleItemCount;
                    }
                } else if (pos >= (firstVisibleItem + visibleItemCount - 1)) {
                    // we are scrolling down
                    if (pos <= (totalItemCount - 200) && pos >= range) {
                        loadAhead = pos + 200;
                    }

                    if (pos <= (totalItemCount - visibleItemCount)) {
                        invalidateIndex = pos + visibleItemCount;
                    }
                }

                if (loadAhead >= 0) {
                    // activate a view that will be needed
                    AdapterItem item = itemAt(loadAhead);
                    activateItem(item);

                    if (item instanceof CmisListAdapter.EntryItem) {
                        if (((CmisListAdapter.EntryItem) item).isInvalidated()) {
                            ((CmisListAdapter.EntryItem) item).load();
                        }
                    }
                }

                if (invalidateIndex >= 0) {
                    // deactivate a view that is no longer needed
                    AdapterItem item = itemAt(invalidateIndex);
                    deactivateItem(item);

                    if (item instanceof CmisListAdapter.EntryItem) {
                        if (((CmisListAdapter.EntryItem) item).isInvalidated() == false) {
                            ((CmisListAdapter.EntryItem) item).invalidate();
                        }
                    }
                }
            }
        }
    }

    /**
     * lastFirstVisible is recorded only while idle or touch scrolling. A fling resets it to -1.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // store in case of the scroll state
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            lastFirstVisible = firstVisibleItem;
        }

        // assign to the vars
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // onIdle runs while scrolling is still true. A refresh deferred during scrolling
                // runs once here.
                onIdle();
                scrolling = false;

                if (pendingRefresh) {
                    pendingRefresh = false;
                    refresh(true);
                }

                lastFirstVisible = -1;

                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                // Falls through on purpose: a fling also sets scrolling.
                lastFirstVisible = -1;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;
        }
    }

    /**
     * Clears all items from the list
     */
    public void clearItems() {
        // The host, handler and inflater are dropped as well, so the adapter must not create
        // views, refresh or rebind afterwards.
        for (AdapterItem item : items) {
            item.detach();
        }

        items.clear();

        // release references
        host = null;
        handler = null;
        inflater = null;
    }

    /**
     * The number of items to prefetch, before reaching the max
     *
     * @return The number of items to prefetch
     */
    protected int getPrefetchDistance() {
        // Also sets the load range in onMovedToScrapHeap: visible count plus twice this value.
        return 200;
    }

    /**
     * Get the context
     *
     * @return The current request context
     */
    protected Session getRequestContext() {
        // Null without a host. Callers in this class dereference the result directly.
        return getHost2() != null ? getHost2().getServiceHandle() : null;
    }

    /**
     * Get the actions
     *
     * @return The actions of the list
     */
    protected abstract Action[] getActions();

    /**
     * Whether we are currently busy handling something
     *
     * @return The busy state
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Whether we are currently loading
     *
     * @return The loading state
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Cancels the selection
     *
     * @return true when cancelled
     */
    public boolean cancelSelection() {
        synchronized (lock) {
            // With a holder current, selecting null always clears it, so this returns true exactly
            // when something was selected.
            if (currentHolder != null) {
                selectHolder(null, false);
                return true;
            }
        }

        return false;
    }
}
