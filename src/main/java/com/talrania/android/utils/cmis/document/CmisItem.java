package com.talrania.android.utils.cmis.document;

import android.net.Uri;
import android.os.CancellationSignal;

import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.common.ListStack;
import com.talrania.android.utils.download.CacheFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * An entry that holds child entries: the storage, its workspaces, folders, searches and the
 * in-memory root. Children are kept in load order under childLock; getChildren hands out a copy.
 */
public abstract class CmisItem extends CmisEntry implements Iterable<CmisEntry> {

    protected final transient ReentrantLock childLock = new ReentrantLock();
    protected final transient ReentrantLock lock = childLock;
    private transient ArrayList<CmisEntry> children = new ArrayList<>();
    /** Snapshot of the children handed to iterators; dropped whenever the children change. */
    protected transient ArrayList<CmisEntry> cachedItems = null;
    /** The item this one was last added to. */
    protected transient CmisItem cachedParent = null;
    protected transient boolean syncing = false;
    /** Whether the last load finished successfully. */
    protected transient boolean ready = false;
    private transient boolean loaded = false;
    private transient boolean loading = false;
    private transient Boolean result = null;
    protected String title = null;
    /** The sort order asked of the server for the children; null for the storage's. */
    private MobileAppConfig.OrderByCategory orderBy = null;
    private int childCount = -1;
    private int progress = 0;
    private int progressTotal = 0;
    private int depth = 0;

    protected CmisItem(String workspaceId) {
        super(workspaceId);
    }

    public abstract CmisEntry loadChildren(CmisStorage storage, String lockId, Uri uri, CancellationSignal signal,
                                           Runnable started, Runnable finished, long timeout) throws Throwable;

    public abstract void refreshChildren(CmisStorage storage, String lockId, boolean quickLoad, long timeout,
                                         CmisEventListener listener) throws RepositoryException, InterruptedException;

    /** Loads the children again; by default the same as a refresh. */
    public void reloadChildren(CmisStorage storage, String lockId, boolean quickLoad, long timeout,
                               CmisEventListener listener) throws RepositoryException, InterruptedException {
        refreshChildren(storage, lockId, quickLoad, timeout, listener);
    }

    /** Refreshes the children only when they are not up to date. */
    public void refreshIfActive(CmisStorage storage, String lockId, boolean quickLoad, long timeout,
                                CmisEventListener listener) throws RepositoryException, InterruptedException {
        if (!isUpToDate()) {
            refreshChildren(storage, lockId, quickLoad, timeout, listener);
        }
    }

    public void createEntry(CmisStorage storage, CmisItem parent, String name, String typeId, boolean overwrite,
                            EntryComparator comparator, long timeout, CmisEventListener listener) {
        throw new UnsupportedOperationException();
    }

    public void refreshEntry(CmisStorage storage, CmisItem parent, String lockId, boolean quickLoad, long timeout,
                             CmisEventListener listener) {
        throw new UnsupportedOperationException();
    }

    protected void onAttached(CmisStorage storage) {
    }

    protected void saveToCache(CmisStorage storage) throws IOException, JSONException {
    }

    public boolean isCachedOnDisk(CmisStorage storage) {
        return isCacheReady(getLocalFile(storage));
    }

    public boolean isCacheFile(CmisStorage storage, File file) {
        CacheFile cacheFile = getLocalFile(storage);
        return cacheFile != null && file != null && cacheFile.getAbsolutePath().equals(file.getAbsolutePath());
    }

    public boolean isAllowed(AllowableAction action) {
        return acceptVisitor(action);
    }

    public MobileAppConfig.OrderByCategory getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(MobileAppConfig.OrderByCategory orderBy) {
        this.orderBy = orderBy;
        // children loaded in the former order are out of date (refreshIfActive loads them again)
        this.refreshTime = -1;
    }

    public String getTitle() {
        return title != null ? title : getName();
    }

    public boolean isFolder() {
        return true;
    }

    public boolean isRoot() {
        return this instanceof CmisWorkspace;
    }

    public int getDepth() {
        return depth;
    }

    public void setLoadDepth(int depth) {
        this.depth = depth;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** The outcome of the last load: null while none finished. */
    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
        if (result != null) {
            ready = result;
            setLoaded(result);
        }
    }

    /** Loaded by a load that succeeded, and not loading again. */
    public boolean isReady() {
        return ready && isLoaded() && !isLoading();
    }

    public boolean isSynchronized() {
        return syncing;
    }

    /** The folder's list shows a row above its children: the "Encrypted" title (CmisListAdapter.reloadData). */
    public boolean hasParentEntry() {
        return hasEncryption();
    }

    public boolean isUpToDate() {
        return isReady() && isRefreshed(null);
    }

    /** The number of children the server reported; the loaded count until one is reported. */
    public int getItemCount() {
        return childCount >= 0 ? childCount : getChildCount();
    }

    public void setChildCount(int count) {
        this.childCount = count;
    }

    /** Loading progress of the children: done of total. */
    public void setProgress(int done, int total) {
        this.progress = done;
        this.progressTotal = total;
    }

    public int getProgress() {
        return progress;
    }

    public int getProgressTotal() {
        return progressTotal;
    }

    /** Puts a loaded child into this item (once) and sets its dirty flag; a child item also gets its reported count. */
    public void markLoaded(CmisEntry child, boolean dirty, int count) {
        if (child == null) {
            return;
        }
        addEntry(child);
        child.setDirty(dirty);
        if (child instanceof CmisItem) {
            ((CmisItem) child).setChildCount(count);
        }
    }

    public ArrayList<CmisEntry> getChildren() {
        childLock.lock();
        try {
            return new ArrayList<>(children);
        } finally {
            childLock.unlock();
        }
    }

    public void setChildren(ArrayList<CmisEntry> entries) {
        childLock.lock();
        try {
            children = entries != null ? new ArrayList<>(entries) : new ArrayList<CmisEntry>();
            cachedItems = null;
        } finally {
            childLock.unlock();
        }
    }

    /**
     * Drops the snapshot of the children that iteration hands out; the next iteration rebuilds it.
     */
    public void releaseResources() {
        childLock.lock();
        try {
            cachedItems = null;
        } finally {
            childLock.unlock();
        }
    }

    public void clearChildren() {
        childLock.lock();
        try {
            children.clear();
            cachedItems = null;
        } finally {
            childLock.unlock();
        }
    }

    public int getChildCount() {
        childLock.lock();
        try {
            return children.size();
        } finally {
            childLock.unlock();
        }
    }

    public int size() {
        return getChildCount();
    }

    public CmisEntry getChild(int index) {
        childLock.lock();
        try {
            return index >= 0 && index < children.size() ? children.get(index) : null;
        } finally {
            childLock.unlock();
        }
    }

    /** Adds the entry unless an equal one is already a child; true when it was added. */
    public boolean addEntry(CmisEntry entry) {
        childLock.lock();
        try {
            if (entry == null || children.contains(entry)) {
                return false;
            }
            cachedItems = null;
            if (entry instanceof CmisItem) {
                ((CmisItem) entry).cachedParent = this;
            }
            return children.add(entry);
        } finally {
            childLock.unlock();
        }
    }

    /** Adds each entry that is not a child yet. */
    public void addEntries(List<CmisEntry> entries) {
        for (CmisEntry entry : entries) {
            addEntry(entry);
        }
    }

    public boolean removeEntry(CmisEntry entry) {
        childLock.lock();
        try {
            cachedItems = null;
            return children.remove(entry);
        } finally {
            childLock.unlock();
        }
    }

    public CmisEntry findChildByName(String name) {
        for (CmisEntry child : this) {
            if (name != null && name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /** The child with the given id. */
    public CmisEntry findChild(String id) {
        for (CmisEntry child : this) {
            if (id != null && id.equals(child.getId())) {
                return child;
            }
        }
        return null;
    }

    /** The descendant whose alternate URL is url; direct children are looked at first. */
    public CmisEntry findEntryByUrl(String url) {
        return url != null ? findEntryByUrl(url, new ArrayList<CmisItem>()) : null;
    }

    private CmisEntry findEntryByUrl(String url, List<CmisItem> visited) {
        visited.add(this);
        for (CmisEntry child : this) {
            if (child.getAlternateUrl() != null && url.equals(child.getAlternateUrl().toString())) {
                return child;
            }
        }
        for (CmisEntry child : this) {
            if (child instanceof CmisItem && !visited.contains(child)) {
                CmisEntry found = ((CmisItem) child).findEntryByUrl(url, visited);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The descendant with the given id. */
    public CmisEntry findById(String id) {
        return id != null ? getChildMap().get(id) : null;
    }

    /**
     * The path from here down to the loaded descendant with that id, the descendant on top and its
     * directory below it; empty when none is loaded.
     */
    public ListStack<CmisEntry> findEntriesById(String id) {
        ListStack<CmisEntry> path = new ListStack<>();
        if (id != null) {
            fillPath(id, path, new ArrayList<String>(50));
        }
        return path;
    }

    private boolean fillPath(String id, ListStack<CmisEntry> path, List<String> visited) {
        for (CmisEntry child : this) {
            path.push(child);
            if (id.equals(child.getId())) {
                return true;
            }
            if (child instanceof CmisItem && child.getId() != null && !visited.contains(child.getId())) {
                visited.add(child.getId());
                if (((CmisItem) child).fillPath(id, path, visited)) {
                    return true;
                }
            }
            path.pop();
        }
        return false;
    }

    /** Every descendant under its id. */
    public HashMap<String, CmisEntry> getChildMap() {
        HashMap<String, CmisEntry> map = new HashMap<>(50);
        fillMap(map, new ArrayList<String>(50));
        return map;
    }

    @Override
    public Iterator<CmisEntry> iterator() {
        childLock.lock();
        try {
            if (cachedItems == null) {
                cachedItems = new ArrayList<>(children);
            }
            return cachedItems.iterator();
        } finally {
            childLock.unlock();
        }
    }

    /** Puts every descendant under its id; visited holds the ids of the items already walked. */
    public void fillMap(HashMap<String, CmisEntry> map, List<String> visited) {
        for (CmisEntry child : this) {
            if (child.getId() != null) {
                map.put(child.getId(), child);
            }
            if (child instanceof CmisItem && child.getId() != null && !visited.contains(child.getId())) {
                visited.add(child.getId());
                ((CmisItem) child).fillMap(map, visited);
            }
        }
    }

    /** The first descendant whose path is path. */
    protected CmisEntry findEntry(String path, List<String> visited) {
        if (path == null) {
            return null;
        }
        for (CmisEntry child : this) {
            if (path.equals(child.getPath())) {
                return child;
            }
        }
        for (CmisEntry child : this) {
            if (child instanceof CmisItem && child.getId() != null && !visited.contains(child.getId())) {
                visited.add(child.getId());
                CmisEntry found = ((CmisItem) child).findEntry(path, visited);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Removes every descendant of item whose path is path; returns how many were removed. */
    protected int deleteEntries(CmisItem item, String path, List<String> visited) {
        int removed = 0;
        for (CmisEntry child : item) {
            if (path != null && path.equals(child.getPath())) {
                if (item.removeEntry(child)) {
                    removed++;
                }
            } else if (child instanceof CmisItem && child.getId() != null && !visited.contains(child.getId())) {
                visited.add(child.getId());
                removed += deleteEntries((CmisItem) child, path, visited);
            }
        }
        return removed;
    }

    /** Counts the descendants of item whose path contains segment. */
    protected int countMatches(CmisItem item, String segment, List<String> visited) {
        int count = 0;
        for (CmisEntry child : item) {
            if (segment != null && child.getPath() != null && child.getPath().contains(segment)) {
                count++;
            }
            if (child instanceof CmisItem && child.getId() != null && !visited.contains(child.getId())) {
                visited.add(child.getId());
                count += countMatches((CmisItem) child, segment, visited);
            }
        }
        return count;
    }
}
