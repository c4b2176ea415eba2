/*
 * Represents a repository folder that holds child entries and persists them as a compressed or
 * plain JSON cache file. Reading the cache goes through loadFromCache, then loadFromJson, then
 * addChildEntry, which reuses entries already present in a shared child map so that the same id
 * resolves to the same object. Writing goes the other way through writeCache and the recursive
 * toJson. The loading methods ask root.getRootStore() for loader or reload jobs and run them on
 * the storage; uploadChild and loadChildren block on a LoadFuture, while the others return at
 * once. toAtomXml renders the folder as a CMIS Atom entry for sending to a server.
 */
package com.talrania.android.utils.cmis.document;

import android.net.Uri;
import android.os.CancellationSignal;

import com.google.common.base.Charsets;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.EntryFilter;
import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.CacheLoader;
import com.talrania.android.utils.cache.job.DirectoryLoader;
import com.talrania.android.utils.cache.job.ReloadDirectoryJob;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.xml.XmlEscaper;
import com.talrania.android.utils.download.CacheFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmisFolder extends CmisItem implements Cloneable {
    /**
     * Static, so one value is shared by every instance; it is set and read through setStorageDir
     * and getStorageDir.
     */
    private static String storageDir = null;

    /**
     * Takes the workspace id from the given entry and copies its fields with copyFrom; copyFolder,
     * clone and copy all come through here.
     */
    public CmisFolder(CmisEntry entry) {
        super(entry.workspaceId);
        copyFrom(entry);
    }

    /**
     * loadFromJson clears the current children before reading, so a folder built here holds only
     * the children listed in the JSON.
     */
    protected CmisFolder(CmisStorage root, String wsId, JSONObject jsonObject, long timestamp) {
        super(wsId);
        loadFromJson(root, jsonObject, timestamp);
    }

    public CmisFolder(String workspaceId) {
        super(workspaceId);
    }

    public CmisFolder(String wsId, String name, String path) {
        this(wsId, name, path, null);
    }

    /**
     * Builds a local folder stamped with the current time; alternateUrl is cleared, and the cache
     * methods below return early while getAlternateUrl() is null.
     */
    public CmisFolder(String wsId, String name, String path, String typeId) {
        super(wsId);

        setPath(path);
        setName(name);
        setTypeId(typeId);
        setCreationDate(new Date());
        alternateUrl = null;
    }

    /**
     * Resolves one serialized child: if its id under "3" is already in childMap, that existing
     * object is appended; otherwise a new entry is created and registered. If createFromJson
     * returns null, nothing is added. If any of the three inputs is null, the call does nothing.
     */
    private void addChildEntry(CmisStorage root, JSONObject jsonObject, ArrayList<CmisEntry> children, HashMap<String, CmisEntry> childMap, boolean pinEntry, boolean evictableEntry, long timestamp) {
        try {
            if (jsonObject == null || childMap == null || children == null) {
                return;
            }

            // With null as the fallback, a child without an id skips the lookup and is always
            // created anew.
            String entryId = jsonObject.optString("3", null);
            CmisEntry original = null;
            CmisEntry update = null;

            // reuse an already known entry with the same id
            if (entryId != null) {
                original = childMap.get(entryId);
                update = original;
            }

            if (original == null) {
                update = CmisEntry.createFromJson(root, workspaceId, jsonObject, pinEntry, evictableEntry, timestamp);
            }
            if (update != null) {
                if (original != null) {
                    children.add(original);
                } else {
                    children.add(update);
                    // Registering the new entry here means a later occurrence of the same id, in
                    // this array or the next, reuses this object.
                    childMap.put(update.getId2(), update);
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so that one malformed child is logged and skipped while the
            // caller's loop carries on with the rest.
            LOG.error(e, e);
        }
    }

    /**
     * Derives the cache key from the alternate URL's hash code, e.g. a hash of 12345 gives
     * "12345_storage". If the string does not parse as a java.net.URL, the hash of the value
     * returned by getAlternateUrl is used instead.
     */
    private String storageName() {
        String testUrl = null;

        try {
            testUrl = getAlternateUrl().toString();
            return new URL(testUrl).hashCode() + "_storage";
        } catch (MalformedURLException e) {
            return getAlternateUrl().hashCode() + "_storage";
        }
    }

    public static void setStorageDir(String value) {
        storageDir = value;
    }

    /**
     * Returns null when root is null; addChildEntry then adds nothing, so the children list stays
     * as it was after clearing.
     */
    private HashMap<String, CmisEntry> loadChildMap(CmisStorage root) {
        HashMap<String, CmisEntry> childMap = null;
        Object child = null;
        if (root == null) {
            return childMap;
        }
        String wsId = getWorkspaceId();

        if (!StringUtils.isNullOrEmpty(wsId)) {
            child = root.findChild(wsId);
        }

        // A CmisWorkspace found under the workspace id gets a fresh map built from its own contents
        // and the root's paths. Otherwise the root's shared map is used, and new children are
        // registered into it.
        if (child instanceof CmisWorkspace) {
            childMap = new HashMap<>(50);
            ArrayList<String> paths = new ArrayList<>(50);

            CmisWorkspace root2 = (CmisWorkspace) child;

            root2.fillMap(childMap, paths);
            root.fillPaths(childMap, paths);
        } else {
            childMap = root.getChildMap();
        }
        return childMap;
    }

    public static String getStorageDir() {
        return storageDir;
    }

    /**
     * Builds a CacheLoader for this folder. If a document cache exists, a directory task already
     * queued for this folder is returned unchanged while it is retrying; otherwise that task is
     * cancelled and the new one is enqueued. Returns null when there is no root store, no document
     * cache, or enqueue yields something other than a SyncRequest.
     */
    public SyncRequest requestChildren(final CmisStorage root, String lockid, final JobManager jobManager, final CacheLoader.Decider decider, final EntryFilter filter, boolean quickLoad, long timestamp, final CmisEventListener listener) throws RepositoryException, InterruptedException {
        SyncRequest req = null;
        if (root.getRootStore() == null) {
            return null;
        }

        final CacheLoader task = root.getRootStore().createCacheLoader(this, root, lockid, timestamp, listener, jobManager, decider, filter, quickLoad);

        if (root.getDocumentCache() != null) {
            req = root.getDocumentCache().findDirectoryTaskByKey(this);
            if (req != null) {
                if (req.isRetrying()) {
                    return req;
                } else {
                    req.cancel();
                    req = null;
                }
            }

            // Only a SyncRequest result is handed back; any other value leaves req null.
            Object result = root.getDocumentCache().enqueue(task);

            if (result != null && (result instanceof SyncRequest)) {
                req = (SyncRequest) result;
            }
        }

        // Reached even without a document cache, so the loader is requeued with the timestamp in
        // that case too; the early return for a retrying request skips this.
        task.requeue(timestamp);
        return req;
    }

    /**
     * Runs a reload job tied to a LoadFuture for the upload operation, then blocks until the
     * future reports the task finished and returns its result. The cancellation signal is passed
     * to the future.
     */
    public CmisEntry uploadChild(CmisStorage root, CmisFolder parent, String path, Uri data, CancellationSignal cancel, long timestamp) throws Throwable {
        if (root.getRootStore() == null) {
            return null;
        }

        LoadFuture future = new LoadFuture(CacheJob.Operation.upload, data, cancel);

        ReloadDirectoryJob task = root.getRootStore().createReloadDirectory(root, this, parent, path, null, true, timestamp, future);

        root.runJob(task);
        future.awaitFinished(task);

        return future.getResult();
    }

    @Override
    public CmisEntry loadChildren (CmisStorage root, String lockid, Uri data, CancellationSignal cancel, Runnable started, Runnable finished, long timestamp) throws Throwable {
        if (root.getRootStore() == null) {
            return null;
        }

        LoadFuture future = new LoadFuture(CacheJob.Operation.loadDirectory, data, cancel);
        future.setStartedCallback(started);
        future.setFinishedCallback(finished);

        DirectoryLoader task = root.getRootStore().createDirectoryLoader(root, this, lockid, 0, true, timestamp, future);

        root.runJob(task);
        future.awaitFinished(task);

        return future.getResult();
    }

    @Override
    protected void saveToCache(CmisStorage root) throws IOException, JSONException{
        writeCache(root);
    }

    /**
     * Fire-and-forget: the reload job reports through the listener and this method does not wait
     * for it.
     */
    public void createChild(CmisStorage root, CmisFolder parent, String lockid, Object route, long timestamp, CmisEventListener listener) throws RepositoryException, InterruptedException {
        if (root.getRootStore() == null) {
            return;
        }

        root.runJob(root.getRootStore().createReloadDirectory(root, this, parent, lockid, route, true, timestamp, listener));
    }

    @Override
    public void refreshChildren(CmisStorage root, String lockid, boolean quickLoad, long timestamp, CmisEventListener listener) throws RepositoryException, InterruptedException {
        if (root.getRootStore() == null) {
            return;
        }

        DirectoryLoader task = root.getRootStore().createDirectoryLoader(root, this, lockid, isRoot() ? 0 : getDepth(), quickLoad, timestamp, listener);

        root.runJob(task);
    }

    @Override
    protected void loadFromJson(CmisStorage root, JSONObject jsonObject, long timestamp) {
        clearChildren();
        super.loadFromJson(root, jsonObject, timestamp);

        if (jsonObject.has("303")) {
            // The child list and map are changed only while childLock is held; toJson takes the
            // same lock.
            childLock.lock();

            try {
                JSONArray jsonArray = jsonObject.optJSONArray("303");

                if (jsonArray != null) {
                    ArrayList<CmisEntry> children = getChildren();
                    HashMap<String, CmisEntry> childMap = loadChildMap(root);

                    // Every entry in "303" is added as neither pinned nor evictable.
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        addChildEntry(root, jsonArray.optJSONObject(i), children, childMap, false, false, timestamp);
                    }

                    setChildren(children);
                }
            } finally {
                childLock.unlock();
            }
        } else if (jsonObject.has("301") || jsonObject.has("302")) {
            childLock.lock();

            try {
                JSONArray childEntries = jsonObject.optJSONArray("301");
                JSONArray evictableEntries = jsonObject.optJSONArray("302");
                ArrayList<CmisEntry> children = null;
                HashMap<String, CmisEntry> childMap = null;

                if (childEntries != null || evictableEntries != null) {
                    children = getChildren();
                    childMap = loadChildMap(root);
                }
                // Pinned entries are added before evictable ones, so an id found in both keeps the
                // pinned object, and that object is appended a second time.
                if (childEntries != null) {
                    int size = childEntries.length();
                    for (int i = 0; i < size; i++) {
                        addChildEntry(root, childEntries.optJSONObject(i), children, childMap, true, false, timestamp);
                    }
                }
                if (evictableEntries != null) {
                    int size = evictableEntries.length();
                    for (int i = 0; i < size; i++) {
                        addChildEntry(root, evictableEntries.optJSONObject(i), children, childMap, false, true, timestamp);
                    }
                }
                setChildren(children);
            } finally {
                childLock.unlock();
            }
        }
    }

    /**
     * Returns false when sync is off, there is no alternate URL, or no complete cache file exists.
     * In sync-always mode the file is read as gzip. If the gzip header is missing, the file is
     * reopened as plain text and flagged so that it is written back compressed. A file whose "0"
     * marker is not "1" is deleted.
     */
    public boolean loadFromCache(CmisStorage root, long timestamp) throws IOException, JSONException {
        if (!root.isSyncEnabled() || getAlternateUrl() == null) {
            return false;
        }

        CacheFile cacheFile = root.getCacheStore().getEntryIfPresent(storageName());

        // Partial files are ignored, so a write that was cut short is never parsed.
        if (cacheFile != null && cacheFile.exists() && !cacheFile.isPartial()) {
            InputStream is = new FileInputStream(cacheFile);
            boolean deleteFile = false;

            if (root.isSyncAlways()) {
                try {
                    is = new GZIPInputStream(is, 32 * 1024);
                } catch (IOException e) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            // NOP
                        }
                    }

                    // not compressed yet: read it plain and write it again compressed
                    is = new FileInputStream(cacheFile);
                    deleteFile = true;
                }
            }

            JSONObject jsonData;
            try {
                jsonData = new JSONObject(ViewUtils.readStreamAsString(is));
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        // NOP
                    }
                }
            }

            String type = jsonData.optString("0", null);
            // "1" is the marker that writeCache stores under "0"; the check ignores case.
            if (type != null && type.equalsIgnoreCase("1")) {
                loadFromJson(root, jsonData, timestamp);
                setLoaded(true);

                // Rewrites the plain file so that the next read finds it gzip-compressed.
                if (deleteFile) {
                    writeCache(root);
                }
                return true;
            }
            cacheFile.delete();
        }

        return false;
    }

    @Override
    protected JSONObject toJson(List<CmisEntry> visitedObjects) throws JSONException {
        if (visitedObjects == null) {
            visitedObjects = new ArrayList<>();
        }
        visitedObjects.add(this);

        JSONObject jsonObject = super.toJson(visitedObjects);
        jsonObject.put("304", true);

        childLock.lock();
        try {
            JSONArray children = new JSONArray();

            List<CmisEntry> data = getChildren();

            // Removes entries already written higher up, so each object is serialized once per
            // call.
            data.removeAll(visitedObjects);

            int size = data.size();
            for (int i = 0; i < size; i ++) {
                children.put(i, data.get(i).toJson(visitedObjects));
            }

            // "303" is written only when there are children, which matches the "303" branch in
            // loadFromJson.
            if (children.length() > 0) {
                jsonObject.put("303", children);
            }
        } finally {
            childLock.unlock();
        }
        return jsonObject;
    }

    @Override
    public void reloadChildren(CmisStorage root, String lockid, boolean quickLoad, long timestamp, CmisEventListener listener) throws RepositoryException, InterruptedException {
        if (root.getRootStore() == null) {
            return;
        }

        DirectoryLoader task = root.getRootStore().createDirectoryLoader(root, this, lockid, 0, quickLoad, timestamp, listener);

        root.runTask(task, "ReloadDirectory".equals(lockid));
    }

    @Override
    public boolean isCachedOnDisk(CmisStorage root) {
        if (root == null || !root.isSyncEnabled() || getAlternateUrl() == null) {
            return super.isCachedOnDisk(root);
        }

        CacheFile cacheFile = root.getCacheStore().getEntryIfPresent(storageName());

        return cacheFile != null && cacheFile.exists() && !cacheFile.isPartial();
    }

    /**
     * Only a root folder writes a file, so one file holds the whole tree under the key from
     * storageName. Unlike getEntryIfPresent, loadEntry is used here to obtain an entry to write
     * into. The "0":"1" marker is what loadFromCache checks for.
     */
    public void writeCache(CmisStorage root) throws IOException, JSONException {
        if (root == null || !root.isSyncEnabled() || getAlternateUrl() == null || !isRoot()) {
            return;
        }

        CacheFile cacheFile = root.getCacheStore().loadEntry(storageName());

        if (cacheFile != null) {
            JSONObject jsonData = toJson(null);
            jsonData.put("0", "1");

            OutputStream os = root.getCacheStore().openOutput(cacheFile, false);
            // Compression depends on the same isSyncAlways flag that loadFromCache tests, so the
            // two stay in step.
            if (root.isSyncAlways()) {
                os = new GZIPOutputStream(os, 32 * 1024);
            }

            try {
                os.write(jsonData.toString().getBytes());
            } finally {
                // Closing the gzip wrapper also finishes the compressed stream; without it the
                // file would be truncated.
                os.close();
            }
        }
    }

    @Override
    public Object clone() {
        return copyFolder();
    }

    @Override
    public int compareTo(Object another) {
        return compareToEntry((CmisEntry) another);
    }

    /**
     * Returns true only when a cache entry exists and its delete succeeds.
     */
    public boolean deleteCache(CmisStorage root) {
        if (!root.isSyncEnabled() || getAlternateUrl() == null) {
            return false;
        }

        CacheFile cacheFile = root.getCacheStore().getEntryIfPresent(storageName());
        if (cacheFile != null) {
            return cacheFile.delete();
        }
        return false;
    }

    @Override
    public int compareToEntry(CmisEntry another) {
        if (!(another instanceof CmisFolder)) {
            return -1;
        }

        return super.compareToEntry(another);
    }

    public CmisFolder copyFolder() {
        return new CmisFolder(this);
    }

    /**
     * Every text value passes through XmlEscaper before it is appended. The id and objectId
     * elements are written only when getId2() is not null. The description, lastModifiedBy and the
     * dates are written only when present.
     */
    public byte[] toAtomXml() {

        StringBuilder result = new StringBuilder(500);
        result.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<entry xmlns=\"http://www.w3.org/2005/Atom\" " +
                "xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" " +
                "xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\">");

        if (getId2() != null) {
            result.append("<id>");
            XmlEscaper.escape(result, getId2()).append("</id>");
        }

        result.append("<title>");
        XmlEscaper.escape(result, getName()).append("</title>" +
                "<cmisra:object>" +
                "<cmis:properties>");

        if (getId2() != null) {
            result.append("<cmis:propertyId propertyDefinitionId=\"cmis:objectId\">" +
                    "<cmis:value>");

            XmlEscaper.escape(result, getId2()).append("</cmis:value></cmis:propertyId>");
        }

        result.append("<cmis:propertyId propertyDefinitionId=\"cmis:objectTypeId\">" +
                "<cmis:value>");
        // With a local file, the entry's own type id is sent; otherwise the type is "cmis:folder".
        XmlEscaper.escape(result, hasLocalFile() ? getTypeId() : "cmis:folder").append("</cmis:value></cmis:propertyId>");


        result.append("<cmis:propertyId propertyDefinitionId=\"cmis:baseTypeId\">" +
                "<cmis:value>cmis:folder</cmis:value>" +
                "</cmis:propertyId>");

        if (!StringUtils.isNullOrEmpty(getDescription())) {
            result.append("<cmis:propertyString propertyDefinitionId=\"atom:summary\">" +
                    "<cmis:value>");
            XmlEscaper.escape(result, getDescription()).append("</cmis:value></cmis:propertyString>");
        }

        result.append("<cmis:propertyString propertyDefinitionId=\"cmis:name\">" +
                "<cmis:value>");
        XmlEscaper.escape(result, getName()).append("</cmis:value></cmis:propertyString>");

        result.append("<cmis:propertyString propertyDefinitionId=\"cmis:createdBy\">" +
                "<cmis:value>");
        // The createdBy property is filled from getPath().
        XmlEscaper.escape(result, getPath()).append("</cmis:value></cmis:propertyString>");

        if (getModifiedBy() != null) {
            result.append("<cmis:propertyString propertyDefinitionId=\"cmis:lastModifiedBy\">" +
                    "<cmis:value>");
            XmlEscaper.escape(result, getModifiedBy()).append("</cmis:value></cmis:propertyString>");
        }

        if (getCreationDate() != null) {
            result.append("<cmis:propertyDateTime propertyDefinitionId=\"cmis:creationDate\">" +
                    "<cmis:value>");
            // Dates are formatted with the same format that WorkspaceParser creates.
            XmlEscaper.escape(result, WorkspaceParser.createDateFormat().format(getCreationDate())).append("</cmis:value></cmis:propertyDateTime>");
        }

        if (getModifiedDate() != null) {
            result.append("<cmis:propertyDateTime propertyDefinitionId=\"cmis:lastModificationDate\">" +
                    "<cmis:value>");
            XmlEscaper.escape(result, WorkspaceParser.createDateFormat().format(getModifiedDate())).append("</cmis:value></cmis:propertyDateTime>");
        }

        result.append("</cmis:properties></cmisra:object></entry>");
        // The bytes are encoded as UTF-8 to match the encoding declared in the XML header.
        return result.toString().getBytes(Charsets.UTF_8);
    }

    @Override
    public CmisEntry copy() {
        return copyFolder();
    }
}
