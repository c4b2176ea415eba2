/*
 * Backs a list of contacts that are loaded in the background. It supports text filtering, optional
 * letter section headers, single or multiple selection, and avatar bitmaps loaded one at a time.
 * startLoad marks the adapter as filtering and schedules the adapter itself as a Job; execute then
 * reads contacts from the ContactReader, sorts them and swaps them into items under the lock.
 * buildVisibleItems derives the shown list from items and the current query, called either by
 * applyFilter or by ContactFilter, and setVisibleItems publishes it. getView binds rows through
 * ViewHolder, while AvatarLoadTask decodes photos on the scheduler into a bitmap cache guarded by
 * the adapter's monitor rather than the lock.
 */
package com.talrania.android.utils.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.job.ThreadPoolJobManager;
import com.talrania.android.utils.logging.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ContactListAdapter extends BaseAdapter implements Filterable, Job {

    private static final Log2 LOG = Log2.getLogger(ContactListAdapter.class);

    /**
     * Full sorted list from the last load or setAllItems; it is replaced whole and read under the
     * lock.
     */
    protected List<Contact> items = new ArrayList<>();
    /**
     * The list the views show, which is items itself, a query-filtered copy, or either one with
     * section headers inserted; every position-based accessor reads this list.
     */
    protected List<Contact> visibleItems = new ArrayList<>();

    protected final Context context;
    protected final LayoutInflater inflater;
    protected ContactReader dataSource;
    /**
     * Guards items, query, filtering and pendingCallback between the UI thread, the filter thread
     * and the scheduler thread.
     */
    protected final ReentrantLock lock = new ReentrantLock();
    /**
     * Item type whose first value fills the secondary text line of each contact row in bindView.
     */
    protected ContactItem.ItemType sortKey;
    protected ContactItem.ItemType[] sortKeys;
    protected String query;
    /**
     * Selected contacts in selection order; toggleSelection keeps at most one entry when
     * multiSelect is false.
     */
    protected final ArrayList<Contact> selectedItems = new ArrayList<>(20);
    protected ContactFilter filter;
    protected JobManager scheduler;
    /**
     * Predicate handed from startLoad to execute, which takes it and clears it under the lock.
     */
    protected ContactPredicate pendingCallback = null;
    /**
     * True from startLoad until execute finishes, so a second startLoad in the meantime is
     * ignored.
     */
    protected boolean filtering = false;
    protected boolean loaded = false;
    /**
     * Created lazily by cacheBitmap, keyed by the contact id narrowed to int.
     */
    protected SparseArray<Bitmap> bitmapCache = null;
    protected final boolean sectioned;
    protected final boolean multiSelect;

    /**
     * Contact ids that restorePreselected adds to the selection each time items is replaced, in
     * multi-select mode only.
     */
    protected final long[] preselectedIds;

    public ContactListAdapter(final Context context,
                              final ContactReader dataSource,
                              final JobManager scheduler,
                              final ContactItem.ItemType[] sortKeys,
                              final ContactItem.ItemType sortKey,
                              final String query,
                              final boolean sectioned,
                              final boolean multiSelect,
                              final long[] preselectedIds) {
        // A null data source or scheduler is replaced by a default: a ContactReader on this
        // context and a one-thread pool, so loads and avatar decodes then run one after another.
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.dataSource = dataSource;
        if (null == this.dataSource) {
            this.dataSource = new ContactReader(this.context);
        }
        this.scheduler = scheduler;
        if (null == this.scheduler) {
            this.scheduler = new ThreadPoolJobManager(ContactListAdapter.class.getSimpleName() + "Executor", 1);
        }
        this.sortKeys = sortKeys;
        this.sortKey = sortKey;
        this.query = query;
        this.sectioned = sectioned;
        this.multiSelect = multiSelect;
        this.preselectedIds = preselectedIds;
    }

    /**
     * Falls back to the numeric id, so an unnamed contact still gets a title and a non-empty
     * string for its section letter; for example, id 42 gives the title "42" under header "4".
     */
    private String displayName(final Contact item) {
        return !StringUtils.isNullOrEmpty(item.getDisplayName()) ? item.getDisplayName() : String.valueOf(item.getId());
    }

    /**
     * Walks from the end so that removing index i never shifts entries still to be tested; returns
     * whether anything was dropped. The caller holds the lock.
     */
    private boolean removeFiltered(final ContactPredicate callback) {
        boolean removed = false;
        if (!this.items.isEmpty()) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                if (!callback.accept(this.items.get(i))) {
                    this.items.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * The load job is never reported as cancelled.
     */
    @Override
    public boolean isCancelled() {
        return false;
    }

    /**
     * Returns null for a missing entry and also for a recycled bitmap, so bindView treats a
     * recycled avatar as uncached and schedules a fresh decode.
     */
    protected synchronized Bitmap getCachedBitmap(final long contactId) {
        if (null != bitmapCache) {
            final Bitmap bitmap = bitmapCache.get((int) contactId);
            return null != bitmap && bitmap.isRecycled() ? (Bitmap) null : bitmap;
        }
        return null;
    }

    /**
     * Headers (id -1) inflate the title layout and contacts inflate the item layout. In
     * single-select mode the checkbox is hidden and its reference dropped, and the null checks
     * elsewhere then skip it.
     */
    protected View createView(final Contact item) {
        final View view = inflater.inflate(item.getId() == -1L ? ResourceIds.LayoutRes.contact_selector_title : ResourceIds.LayoutRes.contact_selector_item, null);
        final ViewHolder holder = new ViewHolder(view);
        if (!multiSelect) {
            ViewUtils.setVisibleOrGone(holder.checkBox, false);
            holder.checkBox = null;
        }
        view.setTag(holder);
        return view;
    }

    public Contact getItemAt(final int position) {
        // Out-of-range positions give null instead of throwing, and getView, isEnabled and
        // getItemViewType rely on that.
        return position < 0 || null == visibleItems || position >= visibleItems.size() ? null : visibleItems.get(position);
    }

    /**
     * Returns the first contact, in load order, that matchesIgnoreCase accepts; null for an empty
     * name or no match.
     */
    public Contact findByName(final String displayName) {
        lock.lock();
        try {
            if (!items.isEmpty() && !StringUtils.isNullOrEmpty(displayName)) {
                for (final Contact item : items) {
                    if (item.matchesIgnoreCase(displayName)) {
                        return item;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Synchronized with getCachedBitmap and clearCache because AvatarLoadTask calls it from the
     * scheduler thread. The initial capacity is the visible count, or 50 when that list is null or
     * empty, and is only a sizing hint.
     */
    protected synchronized void cacheBitmap(final long contactId, final Bitmap bitmap) {
        if (null == bitmapCache) {
            int count = (null != this.visibleItems ? this.visibleItems.size() : 50);
            if (count <= 0) {
                count = 50;
            }
            bitmapCache = new SparseArray<Bitmap>(count);
        }
        bitmapCache.put((int) contactId, bitmap);
    }

    /**
     * Hook called on the scheduler thread once a photo is cached; here it does nothing, so a new
     * avatar shows when getView rebinds the row and finds it in the cache.
     */
    protected void onBitmapLoaded(final long contactId, final Bitmap bitmap, final ViewHolder holder) {

    }

    /**
     * Expects a view tagged with a ViewHolder that has an image view, and a non-null bitmap since
     * isRecycled is called on it.
     */
    public void applyBitmap(final View view, final Bitmap bitmap) {
        if (null != view && !bitmap.isRecycled()) {
            ((ViewHolder) view.getTag()).imageView.setImageBitmap(bitmap);
        }
    }

    protected void loadAvatar(final Contact item,
                              final ViewHolder holder) {
        // Contacts without photo URIs keep the placeholder that bindView already set.
        if ((null == item.getPhotoUris()) || item.getPhotoUris().isEmpty()) {
            return;
        }
        try {
            scheduler.schedule(new AvatarLoadTask(this,
                    item.getId(),
                    item.getPhotoUris(),
                    holder), 0L);
        } catch (final Exception e) {
            // Can be skipped.
        }
    }

    public void setSortKey(ContactItem.ItemType sortKey) {
        this.sortKey = sortKey;
    }

    public void startLoad(final ContactPredicate callback) {
        // While a load is in flight the call returns at once and its predicate is dropped, not
        // queued. filtering is set under the lock before scheduling, so isLoading reports true
        // straight away.
        if (!filtering) {
            lock.lock();
            try {
                this.pendingCallback = callback;
                filtering = true;
            } finally {
                lock.unlock();
            }
            final EventLogger inv = getStore().getInvitation();
            final long logInstance = Telemetry.logText(0L, getStore().getCurrentUser());
            try {
                inv.log(logInstance, 1002L, (byte) 50, (byte) 1, new Object[0]);
                scheduler.schedule(this, logInstance);
            } catch (Exception e) {
                lock.lock();
                try {
                    filtering = false;
                } finally {
                    lock.unlock();
                }
                throw e;
            } finally {
                inv.log(logInstance, 1002L, (byte) 50, (byte) 2);
                Telemetry.end(logInstance);
            }
        }
    }

    /**
     * Replaces the shown list and tells attached views to redraw; ContactFilter calls it from
     * publishResults, which Filter runs on the UI thread.
     */
    protected void setVisibleItems(final List<Contact> items) {
        this.visibleItems = items;
        notifyDataSetChanged();
    }

    public void setSortKeys(ContactItem.ItemType[] sortKeys) {
        this.sortKeys = sortKeys;
    }

    /**
     * Header rows (id -1) are never selectable and give false. Tapping a selected contact
     * deselects it. In single-select mode, choosing a new contact first clears the old one, so one
     * entry remains.
     */
    protected boolean toggleSelection(final View view,
                                      final int position) {
        final Contact item = getItemAt(position);
        final boolean valid = item.getId() != -1L;
        if (valid) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
                if (null != holder && null != holder.checkBox) {
                    holder.checkBox.setChecked(false);
                }
            } else {
                if (!multiSelect) {
                    selectedItems.clear();
                }
                selectedItems.add(item);
                if (null != holder && null != holder.checkBox) {
                    holder.checkBox.setChecked(true);
                }
            }
        }
        return valid;
    }

    protected long[] getPreselectedIds() {
        return preselectedIds;
    }

    /**
     * Linear search over the visible list, headers included, so the result matches getView
     * positions; -1 when absent.
     */
    public int positionOfId(final long itemId) {
        int pos = 0;
        if (null != visibleItems) {
            for (final Contact item : visibleItems) {
                if (item.getId() == itemId) {
                    return pos;
                }
                ++pos;
            }
        }
        return -1;
    }

    /**
     * Headers get only their title. A contact row shows its first sortKey item, using the label
     * when the value is null, and hides the line when there is none. Without a cached avatar the
     * placeholder is set, a decode is scheduled and imageLoaded stays false, which makes getView
     * rebind the row later and pick up the cached bitmap.
     */
    protected void bindView(final Contact item,
                            final ViewHolder holder) {
        holder.itemId = item.getId();
        holder.titleView.setText(displayName(item));
        if (item.getId() != -1L) {
            final List<ContactItem> tmp = item.getItemsOfType(sortKey);
            if (null == tmp || tmp.isEmpty()) {
                ViewUtils.setVisibleOrGone(holder.textView, false);
            } else {
                final ContactItem val = tmp.get(0);
                ViewUtils.setVisibleOrGone(holder.textView, true);
                holder.textView.setText(null != val.getValue() ? val.getValue() : val.getLabel());
            }
            if (null != holder.imageView) {
                Bitmap bitmap = getCachedBitmap(item.getId());
                if (null == bitmap) {
                    holder.imageView.setImageResource(ResourceIds.DrawableRes.ic_contact);
                    loadAvatar(item, holder);
                    holder.imageLoaded = false;
                } else if (!bitmap.isRecycled()) {
                    holder.imageView.setImageBitmap(bitmap);
                    holder.imageLoaded = true;
                }
            } else {
                holder.imageLoaded = true;
            }
        }
    }

    public void applyFilter(final String query) {
        // Rebuilds only when updateQuery reports a change, which it compares ignoring case.
        if (updateQuery(query)) {
            refreshVisibleItems();
        }
    }

    /**
     * Replaces items without a reload; the unchecked cast means the list must hold only Contact
     * objects. Preselection is reapplied under the lock, but visibleItems changes only on a later
     * refreshVisibleItems.
     */
    public void setAllItems(final List<?> items) {
        lock.lock();
        try {
            this.items = (List<Contact>) items;
            restorePreselected();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on the scheduler thread. The predicate is taken and cleared under the lock so that a
     * later startLoad can hand over a new one.
     */
    @Override
    public boolean execute() {
        final ContactPredicate callback;
        lock.lock();
        try {
            callback = this.pendingCallback;
            this.pendingCallback = null;
        } finally {
            lock.unlock();
        }

        final List<Contact> allItems;
        try {
            allItems = dataSource.loadContacts(callback, this.sortKeys);
        } catch (Throwable e) {
            filtering = false;
            this.pendingCallback = null;
            markLoaded();
            throw e;
        }
        if (null != allItems) {
            // Sorting by Contact's natural order keeps equal initials adjacent, which
            // buildVisibleItems needs to emit one header per letter run.
            Collections.sort(allItems);
            lock.lock();
            try {
                this.items = allItems;
                if (null != this.pendingCallback) {
                    removeFiltered(this.pendingCallback);
                }
                restorePreselected();
            } finally {
                lock.unlock();
            }
        }
        // visibleItems is not rebuilt here; it changes only through refreshVisibleItems,
        // applyFilter or the filter.
        filtering = false;
        this.pendingCallback = null;
        markLoaded();
        return true;
    }

    /**
     * Asks the scheduler to cancel its jobs, then empties the cache under the same monitor as
     * cacheBitmap.
     */
    public void clearCache() {
        scheduler.cancelAll(null);
        synchronized (this) {
            if (null != bitmapCache) {
                bitmapCache.clear();
            }
        }
    }

    /**
     * Runs on every getView because a recycled row may still show another contact's check state.
     */
    protected void updateCheckState(final Contact item,
                                    final ViewHolder holder) {
        if (null != holder.checkBox && item.getId() != -1L) {
            holder.checkBox.setChecked(selectedItems.contains(item));
        }
    }

    /**
     * Returns false and keeps the old query when items is null or the new query equals the current
     * one ignoring case; otherwise stores it under the lock.
     */
    protected boolean updateQuery(final String query) {
        lock.lock();
        try {
            if (null == this.items || StringUtils.equalsIgnoreCaseNullSafe(this.query, query)) {
                return false;
            } else {
                this.query = query;
                return true;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Job settings for the load: no extra delay, no date, not persistent, and cancel does nothing.
     */
    @Override
    public long getDelay() {
        return 0;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    @Override
    public Date getDate() {
        return null;
    }

    public ArrayList<Contact> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void cancel() {

    }

    /**
     * Reloads with a null predicate, which execute passes on to loadContacts; ignored while a load
     * is in flight.
     */
    public void resetFilter() {
        startLoad(null);
    }

    @Override
    public int getCount() {
        return null == visibleItems ? 0 : visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        // Created once with showAll false, so an unchanged query hands back the current visible
        // list itself.
        if (null == this.filter) {
            this.filter = new ContactFilter(this, false);
        }
        return this.filter;
    }

    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    /**
     * Row id is the position, not the contact id; positionOfId and getItemAt map between the two.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Type 1 is used only for headers, which exist only when sectioned and getViewTypeCount
        // reports two types.
        final Contact item = getItemAt(position);
        // Section headers carry the id -1.
        return null != item && item.getId() == -1L ? 1 : 0;
    }

    @Override
    public View getView(final int position,
                        final View cachedView,
                        final ViewGroup parent) {
        final Contact item = getItemAt(position);
        View resultView = cachedView;
        if (null != item) {
            if (null == resultView) {
                resultView = createView(item);
            }
            final ViewHolder holder = (ViewHolder) resultView.getTag();
            // Rebinds when the avatar is still pending, when the holder is new or a header (itemId
            // -1), or when the recycled row showed another contact; otherwise only the check state
            // is refreshed.
            if (!holder.imageLoaded || -1L == holder.itemId || holder.itemId != item.getId()) {
                bindView(item, holder);
            }
            updateCheckState(item, holder);
        }
        return resultView;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep header and contact rows in separate recycling pools, since they use
        // different layouts.
        return this.sectioned ? 2 : 1;
    }

    public ContactReader getDataSource() {
        return dataSource;
    }

    /**
     * Reads filtering under the same lock that startLoad uses to set it.
     */
    public boolean isLoading() {
        lock.lock();
        try {
            return filtering;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isEnabled(final int position) {
        // Headers and out-of-range positions are not clickable.
        final Contact item = getItemAt(position);
        return null != item && item.getId() != -1L;
    }

    /**
     * Without a query the result is items itself, not a copy; with one it keeps contacts that
     * matchesPartial accepts. When sectioned, a header with id -1 is inserted before each run of
     * equal upper-cased initials; for example, anna, Ben, bob becomes A, anna, B, Ben, bob.
     */
    protected List<Contact> buildVisibleItems() {
        lock.lock();
        List<Contact> localVisibleItems;
        try {
            localVisibleItems = this.items;
            if (!items.isEmpty()) {
                if (query == null) {
                    localVisibleItems = this.items;
                } else {
                    localVisibleItems = new ArrayList<>(this.items.size());
                    for (final Contact item : this.items) {
                        if (item.matchesPartial(query)) {
                            localVisibleItems.add(item);
                        }
                    }
                }
                if (!localVisibleItems.isEmpty() && this.sectioned) {
                    // Insert a header item before each new initial letter.
                    final List<Contact> sectionedItems = new ArrayList<>(localVisibleItems.size() + 36);
                    // The first header comes from the first entry, so the loop's first comparison
                    // matches and adds no duplicate header.
                    char letter = Character.toUpperCase(displayName(localVisibleItems.get(0)).charAt(0));
                    final Contact header = new Contact(-1L);
                    header.setDisplayName(String.valueOf(letter));
                    sectionedItems.add(header);
                    char temp;
                    for (final Contact contact : localVisibleItems) {
                        temp = Character.toUpperCase(displayName(contact).charAt(0));
                        // letter holds the previous entry's initial, so a header is added only
                        // where the initial changes.
                        if (temp != letter) {
                            final Contact titleItem = new Contact(-1L);
                            titleItem.setDisplayName(String.valueOf(temp));
                            sectionedItems.add(titleItem);
                        } else {
                            temp = letter;
                        }
                        sectionedItems.add(contact);
                        letter = temp;
                    }

                    localVisibleItems = sectionedItems;
                }
            }
        } finally {
            lock.unlock();
        }
        return localVisibleItems;
    }

    public void refreshVisibleItems() {
        setVisibleItems(buildVisibleItems());
    }

    /**
     * loaded is never reset, so isLoaded stays true after the first load finishes or fails.
     */
    protected void markLoaded() {
        this.loaded = true;
    }

    /**
     * Snapshot copy taken under the lock so callers can iterate without holding it.
     */
    protected List<Contact> copyAllItems() {
        lock.lock();
        try {
            return new ArrayList<>(this.items);
        } finally {
            lock.unlock();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public String getTag() {
        return ContactListAdapter.class.getSimpleName();
    }

    /**
     * Callers hold the lock. Only multi-select adapters restore preselection, and matching
     * contacts not selected yet are added to selectedItems each time the items are replaced.
     */
    protected void restorePreselected() {
        if (!items.isEmpty() && multiSelect) {
            if (null != preselectedIds && preselectedIds.length > 0) {
                for (final Contact item : items) {
                    // The break stops at the first matching id, so an id listed twice still adds
                    // the contact once.
                    for (final long id : preselectedIds) {
                        if (item.getId() == id && !selectedItems.contains(item)) {
                            selectedItems.add(item);
                            break;
                        }
                    }
                }
            }
        }
    }

    protected BaseApplication getCore() {
        return BaseApplication.getInstance();
    }

    /**
     * Telemetry registry from the application singleton; startLoad gets its event logger and
     * current user from it.
     */
    protected ServiceRegistry getStore() {
        return getCore().getStatsManager();
    }

    /**
     * Filter whose performFiltering runs on a worker thread and whose publishResults runs on the
     * UI thread. An empty or null constraint yields null values, which invalidates the view and
     * leaves the query as it was.
     */
    protected static class ContactFilter extends Filter {

        private final ContactListAdapter owner;
        private final boolean showAll;

        public ContactFilter(final ContactListAdapter owner,
                             final boolean showAll) {
            this.owner = owner;
            this.showAll = showAll;
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            List<Contact> visibleItems = null;
            if (null != constraint && constraint.length() > 0) {

                // A changed query rebuilds the list. An unchanged one reuses the visible list, as
                // the same object when showAll is false and as a copy when it is true.
                if (owner.updateQuery(constraint.toString())) {
                    visibleItems = owner.buildVisibleItems();
                } else {
                    if (!showAll) {
                        visibleItems = owner.visibleItems;
                    } else {
                        // The copy keeps the removals below from altering the list the views are
                        // showing.
                        visibleItems = new ArrayList<>(owner.visibleItems);
                    }
                }

                if (null != visibleItems && !visibleItems.isEmpty()) {
                    // With showAll, selected and preselected contacts are removed so that the
                    // results list only contacts not yet chosen.
                    if (showAll) {
                        if (!owner.getSelectedItems().isEmpty()) {
                            for (final Contact item : owner.getSelectedItems()) {
                                visibleItems.remove(item);
                            }
                        }
                        final long[] preselectedIds = owner.getPreselectedIds();
                        if (null != preselectedIds && preselectedIds.length > 0) {
                            // Removing by index is followed at once by break, so the loop never
                            // continues over the changed list; each preselected id removes at most
                            // one entry.
                            int i = 0;
                            for (final long id : preselectedIds) {
                                i = 0;
                                for (final Contact item : visibleItems) {
                                    if (item.getId() == id) {
                                        visibleItems.remove(i);
                                        break;
                                    }
                                    ++i;
                                }
                            }
                        }
                    }
                }
            }
            final FilterResults res = new FilterResults();
            res.count = null != visibleItems ? visibleItems.size() : 0;
            res.values = visibleItems;
            return res;
        }

        @Override
        protected void publishResults(final CharSequence constraint,
                                      final FilterResults results) {
            // Null values come only from an empty constraint; any list, even an empty one,
            // replaces the visible items.
            if (null != results.values) {
                owner.setVisibleItems((List<Contact>) results.values);
            } else {
                owner.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Job named after the contact id that tries the contact's photo URIs in order. The first one
     * that decodes to a non-recycled bitmap is cached and passed to onBitmapLoaded. A URI that
     * throws is skipped, and the job returns true even when none decoded.
     */
    private static class AvatarLoadTask extends BaseJob {
        private final ContactListAdapter owner;
        private final long contactId;
        private final List<String> urls;
        private final ViewHolder holder;

        protected AvatarLoadTask(final ContactListAdapter owner,
                                 final long contactId,
                                 final List<String> urls,
                                 final ViewHolder holder) {
            super(AvatarLoadTask.class.getSimpleName() + "_" + contactId);
            this.owner = owner;
            this.contactId = contactId;
            this.urls = urls;
            this.holder = holder;
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException {
            super.execute();
            Bitmap temp = null;
            for (final String url : urls) {
                try {
                    temp = owner.getDataSource().decodePhoto(Uri.parse(url));
                    if (null != temp && !temp.isRecycled()) {
                        owner.cacheBitmap(contactId, temp);
                        owner.onBitmapLoaded(contactId, temp, holder);
                        break;
                    }
                } catch (final Throwable e) {
                    // Try the next photo URI.
                }
            }
            return true;
        }
    }

    /**
     * Holds a row's child views, looked up once per inflated view. checkBox is not final because
     * createView clears it in single-select mode.
     */
    public static class ViewHolder {
        /**
         * -1 marks a holder that was never bound or belongs to a header, and getView always
         * rebinds it.
         */
        protected long itemId = -1L;
        protected final TextView titleView;
        protected final TextView textView;
        protected final ImageView imageView;
        protected CheckBox checkBox;
        protected boolean imageLoaded;

        public ViewHolder(final View view) {
            this.titleView = (TextView) view.findViewById(ResourceIds.IdRes.tv_title);
            this.textView = (TextView) view.findViewById(ResourceIds.IdRes.tv_text);
            this.imageView = (ImageView) view.findViewById(ResourceIds.IdRes.iv_image);
            this.checkBox = (CheckBox) view.findViewById(ResourceIds.IdRes.cb_selected);
            // Layouts without an image view start as loaded, so getView never rebinds them while
            // waiting for an avatar.
            this.imageLoaded = null == this.imageView;
        }
    }

}
