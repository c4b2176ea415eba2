/*
 * Models one repository entry, a document or folder, as a mutable record of metadata (path, id,
 * dates, type, encryption, URLs, label) that is read from and written to compact JSON and merged
 * from other entries through guarded setters. Most setters ignore null or empty input and refuse
 * some replacements, so repeated merges from server data or copies only fill gaps or apply allowed
 * changes. A few setters also fill a partner field: creation and modified date, and path and
 * modified by. Loading, locking, syncing, listing and searching are handed to jobs built by the
 * storage's root store and submitted through the storage, with results reported to listeners or a
 * future. Locking combines an in-process ReentrantLock and counter with an optional Usage object
 * that tracks shared or write holds.
 */
package com.talrania.android.utils.cmis.document;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.EntryLoader;
import com.talrania.android.utils.cache.job.LockEntryTask;
import com.talrania.android.utils.cache.job.LockedJob;
import com.talrania.android.utils.cache.job.SyncTask;
import com.talrania.android.utils.cache.usage.Usage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.logging.Log2;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CmisEntry implements Serializable, Cloneable, Comparable {

    static final protected Log2 LOG = Log2.getLogger(CmisEntry.class);

    /**
     * Short keys used by both toJson and loadFromJson; a stored entry is read back only if both
     * sides keep the same key for each field, so a key must not be renamed or reused for another
     * field.
     */
    static final String JSON_PATH = "1";
    static final String JSON_NAME = "2";
    static final String JSON_ID = "3";
    static final String JSON_CREATE_DATE = "4";
    static final String JSON_UPDATE_DATE = "5";
    static final String JSON_CHANGE_DATE = "17";
    static final String JSON_MODIFIED_BY = "6";
    static final String JSON_TYPE_ID = "7";
    static final String JSON_TYPE_NAME = "15";
    static final String JSON_BASE_TYPE_NAME = "16";
    static final String JSON_DESCRIPTION = "8";
    static final String JSON_COMMENT = "9";
    static final String JSON_SELF_ROOT = "10";
    static final String JSON_MAX_DEPTH = "11";
    static final String JSON_LABEL = "12";
    static final String JSON_ALT_ROOT = "13";
    static final String JSON_WORKSPACE_ID = "14";
    static final String JSON_ENCRYPTION_ALGORITHM = "18";
    static final String JSON_ENCRYPTED = "19";
    static final String JSON_VERSION = "20";

    protected String path = null;
    protected String name = null;
    protected String id = null;
    protected Date creationDate = null;
    protected Date modifiedDate = null;
    protected Date changeDate = null;
    protected String modifiedBy = null;
    protected String typeId = null;
    protected String typeName = null;
    protected String baseTypeName = null;
    protected String encryptionAlgorithm = null;
    protected boolean encrypted = false;
    protected int version = 0;
    protected String description = null;
    protected String comment = null;
    protected URL selfUrl = null;
    /**
     * Integer.MAX_VALUE means no depth has been set; hasMaxDepth, toJson and loadFromJson all test
     * against this value.
     */
    protected int maxDepth = Integer.MAX_VALUE;
    protected String label = null;
    protected URL alternateUrl = null;
    protected String workspaceId;
    /**
     * The transient fields are not restored by Java deserialization and come back null; hasLocks
     * and setLockCount recreate lockCount, and the lock accessors null-check lock for this reason.
     */
    private transient boolean dirty = false;
    /**
     * Counts holds taken through changeLock, including those for non-normal files that never touch
     * the ReentrantLock.
     */
    private transient AtomicInteger lockCount = new AtomicInteger(0);
    private final transient ReentrantLock lock = new ReentrantLock();
    private transient Usage session =null;
    /**
     * -1 means never refreshed; setRefreshTime only accepts positive values, so this default can
     * only be restored by a new instance.
     */
    protected long refreshTime = -1;
    protected CacheFile localFile = null;

    public CmisEntry(String workspaceId) {
        this.workspaceId =  workspaceId;
    }

    /**
     * Picks the subclass from two boolean flags in the JSON, each defaulting to the caller's value
     * when the key is absent. The document flag is tested first, so an object with both flags true
     * becomes a DocumentItem. Returns null when json is null or neither flag is true.
     */
    public static CmisEntry createFromJson(CmisStorage storage, String dirPath, JSONObject json, boolean isDocByDefault, boolean isFolderByDefault, long now) {
        CmisEntry entry = null;

        if (json != null) {
            boolean isDocument = json.optBoolean(String.valueOf("105"), isDocByDefault);
            boolean isFolder = json.optBoolean(String.valueOf("304"), isFolderByDefault);

            if (isDocument) {
                entry = new DocumentItem(storage, dirPath, json, now);
            } else if (isFolder) {
                entry = new CmisFolder(storage, dirPath, json, now);
            }
        }

        return entry;
     }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    /**
     * True whenever a type id is present; toJson uses the same test to decide whether the type id
     * is written.
     */
    public boolean hasLocalFile() {
        return !StringUtils.isNullOrEmpty(getTypeId());
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getBaseTypeName() {
        return baseTypeName;
    }

    public boolean hasEncryption() {
        return isEncrypted() || getEncryptionAlgorithm() != null;
    }

    public boolean isEncryptionSet() {
        return isEncrypted() || getEncryptionAlgorithm() != null;
    }

    /**
     * Delegates to isCacheReady on the cached local file, so the result reflects whether a
     * complete decrypted cache copy is held, not the state of either lock.
     */
    public boolean isFileLocked() {
        return isCacheReady(getLocalFile());
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Maps the three recognised algorithm names, compared exactly and case-sensitively, to fixed
     * integer codes. Any other name, or none, yields -1.
     */
    public int getEncryptionType() {
        int encType = -1;
        String encryptionAlgorithm = getEncryptionAlgorithm();

        if (!StringUtils.isNullOrEmpty(encryptionAlgorithm)) {
            if ("AES 256 CBC".equals(encryptionAlgorithm)) {
                encType = 1025601;
            } else if ("Cryptographic Message Syntax".equals(encryptionAlgorithm)) {
                encType = 7;
            } else if ("Microsoft EFS".equals(encryptionAlgorithm)) {
                encType = 16384;
            }
        }

        return encType;
    }

    public int getVersion() {
        return version;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Picks the newer of modified and change date when both exist, otherwise whichever exists, and
     * falls back to the creation date, which may be null. Example: modified at 1000 ms and changed
     * at 2000 ms returns the change date; with neither set, the creation date is returned.
     */
    public Date getLatestDate() {
        Date latestDate;

        if (getModifiedDate() != null && getChangeDate() != null) {
            latestDate = getChangeDate().after(getModifiedDate()) ? getChangeDate() : getModifiedDate();
        } else if (getModifiedDate() != null) {
            latestDate = getModifiedDate();
        } else if (getChangeDate() != null) {
            latestDate = getChangeDate();
        } else {
            latestDate = getCreationDate();
        }

        return latestDate;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public URL getSelfUrl() {
        return selfUrl;
    }

    /**
     * Returns a plain CmisEntry built by copy, not an instance of the runtime subclass.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public URL getAlternateUrl() {
        return alternateUrl;
   }

    /**
     * Never returns null, so compareToEntry and equals can use the name without null checks.
     */
    public String getName() {
        return name != null ? name : "";
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Recreates the counter under the object monitor because it is null after deserialization; the
     * read itself happens outside the monitor.
     */
    public boolean hasLocks() {
        synchronized (this) {
            if (lockCount == null) {
                lockCount = new AtomicInteger(0);
            }
        }

        return lockCount.get() > 0;
    }

    public boolean isLockedNow() {
        return lock != null && lock.isLocked();
    }

    /**
     * Waits up to 3 seconds for the in-process lock. On interruption, the interrupt flag is
     * restored and false is returned so callers can still see the interruption.
     */
    public boolean tryLock() {
        try {
            if (lock != null && lock.tryLock(3, TimeUnit.SECONDS)) {
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return false;
    }

    /**
     * Returns 0 when no Usage is attached; otherwise the Usage decides the value from the given
     * map.
     */
    public int getSessionValue(Map<String, String> data) {
        return getUsage() != null ? getUsage().process(data) : 0;
    }

    /**
     * Blocks until the loader submitted through the storage finishes, then returns what the future
     * holds. Without a root store, null is returned. When no loader is created, nothing is awaited
     * and the future's result is read as it stands.
     */
    public CmisEntry loadEntry(CmisStorage storage, String token, Uri uri, final CancellationSignal signal, long timeout) throws Throwable {

        CmisEntry resultEntry = null;

        if (storage.getRootStore() != null) {
            LoadFuture loadFuture = new LoadFuture(CacheJob.Operation.loadEntry, uri, signal);

            EntryLoader loadTask = storage.getRootStore().createEntryLoader(storage, this, token, timeout, loadFuture);

            if (loadTask != null) {
                storage.findCachedResponse(loadTask);
                loadFuture.awaitFinished(loadTask);
            }

            resultEntry = loadFuture.getResult();
        }

        return resultEntry;
    }

    /**
     * Only one label is held, so the index is not consulted.
     */
    public String getLabel(int index) {
        return getLabel();
    }

    public String getLabel() {
        return label;
    }

    /**
     * The server-supplied type name wins. When it is empty, the type id is matched by substring
     * against the known root, team room and folder types. Root and team room map to their
     * localized strings, the two folder types map to the folder string, and every other type gets
     * an empty label.
     */
    public String getTypeLabel(Context context, int mode) {
        String typeLabel = getTypeName();

        // Fall back to a localized label for the well-known container types
        if (StringUtils.isNullOrEmpty(typeLabel)) {
            if (hasTypeId("COOSYSTEM@1.1:RootObject")) {
                typeLabel = context.getString(ResourceIds.StringRes.StrLocation);
            } else if (hasTypeId("FSCTEAMROOM@1.1001:TeamRoom")) {
                typeLabel = context.getString(ResourceIds.StringRes.StrTeamroom);
            } else if (!hasTypeId("COODESK@1.1:Folder") && !hasTypeId("FSCFOLIO@1.1001:CollaborationFolder")) {
                typeLabel = "";
            } else {
                typeLabel = context.getString(ResourceIds.StringRes.StrFolder);
            }
        }

        return typeLabel;
    }

    /**
     * Calls setLabel, which calls back here with index 0; the recursion stops because setLabel
     * ignores a label equal to the current one.
     */
    public void setLabelIfIndexZero(int index, String label) {
        if (!StringUtils.isNullOrEmpty(label) && index == 0) {
            setLabel(label);
        }
    }

    public void setRefreshTime(long refreshTime) {
        if (refreshTime > 0) {
            this.refreshTime = refreshTime;
        }
    }

    /**
     * Orders by name, ignoring case; passing an object that is not a CmisEntry fails with
     * ClassCastException from the cast.
     */
    @Override
    public int compareTo(Object another) {
        return compareToEntry((CmisEntry) another);
    }

    /**
     * Copies through the setters, so each field is subject to that setter's rules. An empty source
     * field does not clear the target, an id is not replaced when the target's id contains "$",
     * and a source refresh time of -1 is ignored. The source's cache file and Usage are shared by
     * reference.
     */
    public void copyFrom(CmisEntry entry) {
        if (entry != null) {
            setAlternateUrl(entry.getAlternateUrl());
            setPath(entry.getPath());
            setName(entry.getName());
            setCreationDate(entry.getCreationDate());
            setModifiedBy(entry.getModifiedBy());
            setModifiedDate(entry.getModifiedDate());
            setChangeDate(entry.getChangeDate());
            setId(entry.getId());
            setWorkspaceId(entry.getWorkspaceId());
            setCacheFile(entry.getLocalFile());
            setTypeId(entry.getTypeId());
            setTypeName(entry.getTypeName());
            setBaseTypeName(entry.getBaseTypeName());
            setEncryptionAlgorithm(entry.getEncryptionAlgorithm());
            // The boolean passes through its string form because setEncrypted only accepts a
            // string.
            setEncrypted(Boolean.toString(entry.isEncrypted()));
            setVersion(entry.getVersion());
            setDescription(entry.getDescription());
            setRefreshTime(entry.getRefreshTime());
            setComment(entry.getComment());
            setSelfUrl(entry.getSelfUrl());
            setMaxDepth(entry.getMaxDepth());
            setLabel(entry.getLabel());
            setUsage(entry.getUsage());
        }
    }

    /**
     * Does nothing without a Usage. With no storage, the hold is taken directly: a write hold only
     * when errorString equals the write-lock marker, a shared hold otherwise. The Usage is then
     * checked to confirm the hold really exists, and an exception is thrown if it does not. With a
     * storage, a LockEntryTask is queued instead, and failures to create or submit it are
     * swallowed, so this path never throws.
     */
    public void lockEntry(CmisStorage storage, long timeout, CmisEventListener listener, String errorString) throws RepositoryException.EntryLockException {
        if (getUsage() != null) {
            if (storage == null)   {
                boolean needsWriteLock = "browser.file.lock.write".equals(errorString);
                try {
                    getUsage().acquire(needsWriteLock, timeout);
                } catch (Exception e) {
                    throw new RepositoryException.EntryLockException(this, e);
                }
                if ((needsWriteLock && !getUsage().isWriteHeld()) || (!needsWriteLock && !getUsage().isInUse())) {
                    throw new RepositoryException.EntryLockException(this);
                }
            } else {
                try {
                    LockEntryTask task = new LockEntryTask(storage, this, errorString, timeout, listener);
                    storage.findCachedResponse(task);
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * The boolean is turned into the marker string that the direct path of lockEntry tests for;
     * the null storage forces that direct path.
     */
    public void lockEntry(boolean writeLock, long timeout) throws RepositoryException.EntryLockException {
        lockEntry(null, timeout, null, writeLock ? "browser.file.lock.write" : null);
    }

    /**
     * Brackets the sync request with start and end telemetry events; the end event and
     * Telemetry.end run in finally, so they are always logged. Errors while creating or submitting
     * the SyncTask are swallowed.
     */
    public void startSync(CmisStorage storage, CmisEventListener listener, String token) {
        EventLogger lg = getApplication().getStatsManager().getFunction();
        long tt = Telemetry.logText(0, getApplication().getStatsManager().getCurrentUser());

        try {
            lg.logWithArgs(tt, 1054L, (byte) 50, (byte)1, getId());
            try {
                SyncTask task = new SyncTask(storage, this, token, tt, listener);
                storage.findCachedResponse(task);
            } catch (Exception e) {
                //ignore
            }
        } finally {
            lg.log(tt, 1054L, (byte) 50, (byte)2);
            Telemetry.end(tt);
        }
    }

    /**
     * Merges JSON into the current state. Each read defaults to the current value, so absent keys
     * leave fields untouched, and the setters still reject empty or disallowed values.
     */
    protected void loadFromJson(CmisStorage storage, JSONObject json, long now) {

        setPath(json.optString(JSON_PATH, getPath()));
        // Dates are applied only when the stored millisecond value is positive, so 0 or an
        // unparsable value keeps the existing date.
        if (json.has(JSON_CREATE_DATE)) {

            long time = json.optLong(JSON_CREATE_DATE, 0);
            if (time > 0) {
                setCreationDate(new Date(time));
            }
        }
        setWorkspaceId(json.optString(JSON_WORKSPACE_ID, getWorkspaceId()));
        setId(json.optString(JSON_ID, getId()));
        setModifiedBy(json.optString(JSON_MODIFIED_BY, getModifiedBy()));
        if (json.has(JSON_UPDATE_DATE)) {

            long time = json.optLong(JSON_UPDATE_DATE, 0);
            if (time > 0) {
                setModifiedDate(new Date(time));
            }
        }
        if (json.has(JSON_CHANGE_DATE)) {

            long time = json.optLong(JSON_CHANGE_DATE, 0);
            if (time > 0) {
                setChangeDate(new Date(time));
            }
        }
        setName(json.optString(JSON_NAME, getName()));
        setTypeId(json.optString(JSON_TYPE_ID, getTypeId()));
        setTypeName(json.optString(JSON_TYPE_NAME, getTypeName()));
        setBaseTypeName(json.optString(JSON_BASE_TYPE_NAME, getBaseTypeName()));
        setEncryptionAlgorithm(json.optString(JSON_ENCRYPTION_ALGORITHM, getEncryptionAlgorithm()));
        setEncrypted(Boolean.toString(json.optBoolean(JSON_ENCRYPTED, isEncrypted())));
        setVersion(json.optInt(JSON_VERSION, getVersion()));
        setDescription(json.optString(JSON_DESCRIPTION, getDescription()));
        setComment(json.optString(JSON_COMMENT, getComment()));
        // Once a finite depth is set, later JSON cannot change it.
        if (getMaxDepth() >= Integer.MAX_VALUE) {
            setMaxDepth(json.optInt(JSON_MAX_DEPTH, getMaxDepth()));
        }
        setLabel(json.optString(JSON_LABEL, getLabel()));
        // A malformed URL string is dropped and the previous URL kept.
        if (json.has(JSON_SELF_ROOT)) {

            try {
                setSelfUrl(new URL(json.optString(JSON_SELF_ROOT, null)));
            } catch (MalformedURLException e) {
                //Ignore
            }
        }
        if (json.has(JSON_ALT_ROOT)) {

            try {
                setAlternateUrl(new URL(json.optString(JSON_ALT_ROOT, null)));
            } catch (MalformedURLException e) {
                //ignore
            }
        }
        // The id check comes after all merging, so an id already on the entry satisfies it even
        // when the JSON lacks one.
        if (StringUtils.isNullOrEmpty(getId())) {
            throw new IllegalArgumentException("Saved CMIS entry contains no id");
        }
        // A new Usage is created from the tracker on every load and replaces any previous one.
        if (storage.getRootStore() != null && storage.getRootStore().getUsageTracker()!=null) {
            setUsage(storage.getRootStore().getUsageTracker().createUsage(this, now));
        }
    }

    /**
     * The seconds are multiplied as a long, so large values do not overflow int. Example: seconds
     * 60 and lastUse 30000 ms ago gives lastUse + 60000 > now, so true.
     */
    protected boolean isNotExpired(int seconds, long lastUse) {
        return lastUse + seconds * 1000L > System.currentTimeMillis();
    }

    public boolean hasMaxDepth() {
        return getMaxDepth() != Integer.MAX_VALUE;
    }

    /**
     * Entries without a max depth are never offered to the visitor.
     */
    public boolean acceptVisitor(AllowableAction visitor) {
        return hasMaxDepth() && visitor.isAllowed(this);
    }

    /**
     * Unlike loadEntry, this returns as soon as the loader is submitted, and it reads the root
     * store without a null check. Returns true only if a loader was created.
     */
    public boolean startLoad(CmisStorage storage, String token, long expiration, CmisEventListener listener) throws RepositoryException, InterruptedException {
        boolean started = false;
        EntryLoader task = storage.getRootStore().createEntryLoader(storage, this, token, expiration, listener);
        if (task != null) {
            storage.findCachedResponse(task);
            started = true;
        }

        return started;
    }

    /** A complete cache file holding the decrypted content (CryptoService.decrypt flags it so). */
    public boolean isCacheReady(CacheFile cacheFile) {
        return cacheFile != null && !cacheFile.isPartial() && cacheFile.isDecrypted();
    }

    /**
     * Builds its job through the root store's createRename and runs it with runJob; with no root
     * store, nothing happens.
     */
    public void runSearch(CmisStorage storage, CmisItem rootItem, String filter, String query, boolean includeSubFolders, EntryComparator sortOrder, long expiration, CmisEventListener listener) throws RepositoryException, InterruptedException {
        if (storage.getRootStore() != null) {
            Job task = storage.getRootStore().createRename(storage, rootItem, this, filter, query, includeSubFolders, sortOrder, expiration, listener);
            storage.runJob(task);
        }
    }

    /**
     * Builds its job through the root store's createDelete and runs it with runJob; with no root
     * store, nothing happens.
     */
    public void runList(CmisStorage storage, CmisItem rootItem, String filter, boolean includeSubFolders, long expiration, CmisEventListener listener) throws RepositoryException, InterruptedException {
        if (storage.getRootStore() != null) {
            Job task = storage.getRootStore().createDelete(storage, rootItem, this, filter, includeSubFolders, expiration, listener);
            storage.runJob(task);
        }
    }

    /**
     * Mirrors lockEntry. With no storage, the Usage is reset directly under the telemetry id;
     * otherwise a LockedJob is queued. All errors are swallowed, and the end telemetry event is
     * logged in finally.
     */
    public void releaseLock(CmisStorage storage, CmisEventListener listener, String errorString) {
        EventLogger lg = getApplication().getStatsManager().getFunction();
        long tt = Telemetry.logText(0, getApplication().getStatsManager().getCurrentUser());

        try {
            lg.logWithArgs(tt, 1022L, (byte) 50, (byte) 1);

            if (getUsage() != null) {
                if (storage == null) {
                    try {
                        getUsage().reset(tt);
                    } catch (Exception e) {
                        //ignore
                    }
                } else {
                    LockedJob task = null;
                    try {
                        task = new LockedJob(storage, this, errorString, tt, listener);
                        storage.findCachedResponse(task);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        } finally {
            lg.log(tt, 1022L, (byte) 50, (byte) 2);
            Telemetry.end(tt);
        }
    }

    /**
     * Releases one Usage hold, passing the file kind and telemetry id through; failures are
     * swallowed.
     */
    public void releaseLock(boolean isNormalFile, long tt) {
        if (getUsage() != null) {
            try {
                getUsage().release(isNormalFile, tt);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Only normal files use the ReentrantLock, while the counter is always adjusted. A failed
     * tryLock returns false before the counter changes, so counter and lock stay paired for normal
     * files.
     */
    public boolean changeLock(boolean doLock, boolean isNormalFile) {
        if (isNormalFile) {
            if (doLock) {
                if (!tryLock()) {
                    return false;
                }
            } else {

                // May be called by a thread that does not hold the lock; unlock then swallows the
                // IllegalMonitorStateException.
                unlock();
            }
        }

        setLockCount(doLock);
        return true;
    }

    /**
     * Recreates the counter under the monitor because it is null after deserialization; the
     * increments themselves rely on AtomicInteger rather than the monitor.
     */
    public void setLockCount(boolean increment) {
        synchronized (this) {
            if (lockCount == null) {
                lockCount = new AtomicInteger(0);
            }
        }

        if (increment) {
            lockCount.incrementAndGet();
        } else {
            int count = lockCount.decrementAndGet();
            // Never let the counter stay below zero
            if (count < 0) {
                // Resets to zero only if no other thread changed the count meanwhile. Example: 0
                // decremented to -1 becomes 0 again.
                lockCount.compareAndSet(count, 0);
            }
        }
    }

    /**
     * Catches IllegalMonitorStateException, which ReentrantLock throws when the calling thread
     * does not hold the lock.
     */
    public void unlock() {
        if (lock != null) {
            try {
                lock.unlock();
            } catch (IllegalMonitorStateException e) {
                //Ignore
            }
        }
    }

    public Usage getUsage() {
        return session;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    /**
     * Returns the cached file without trying to resolve it again.
     */
    public CacheFile getLocalFile() {
        return getLocalFile(null);
    }

    /**
     * Skips empty or default values to keep stored JSON small. The version is always written, and
     * the max depth only when it is finite.
     */
    protected JSONObject toJson(List<CmisEntry> processed) throws JSONException {

        JSONObject json = new JSONObject();
        if (!StringUtils.isNullOrEmpty(getPath())) {
            json.put(JSON_PATH, getPath());
        }
        if (getCreationDate() != null) {
            json.put(JSON_CREATE_DATE, getCreationDate().getTime());
        }
        if (!StringUtils.isNullOrEmpty(getId())) {
            json.put(JSON_ID, getId());
        }
        if (!StringUtils.isNullOrEmpty(getWorkspaceId())) {
            json.put(JSON_WORKSPACE_ID, getWorkspaceId());
        }
        if (!StringUtils.isNullOrEmpty(getModifiedBy())) {
            json.put(JSON_MODIFIED_BY, getModifiedBy());
        }
        // A modified date equal to the creation date is omitted; on reload, setCreationDate copies
        // the creation date into the empty modified date, so the value is restored.
        if (getModifiedDate() != null && (getCreationDate() == null || !getModifiedDate().equals(getCreationDate()))) {
            json.put(JSON_UPDATE_DATE, getModifiedDate().getTime());
        }
        if (getChangeDate() != null) {
            json.put(JSON_CHANGE_DATE, getChangeDate().getTime());
        }
        if (getName() != null) {
            json.put(JSON_NAME, getName());
        }
        if (hasLocalFile()) {
            json.put(JSON_TYPE_ID, getTypeId());
        }
        if (!StringUtils.isNullOrEmpty(getTypeName())) {
            json.put(JSON_TYPE_NAME, getTypeName());
        }
        if (!StringUtils.isNullOrEmpty(getBaseTypeName())) {
            json.put(JSON_BASE_TYPE_NAME, getBaseTypeName());
        }
        if (!StringUtils.isNullOrEmpty(getEncryptionAlgorithm())) {
            json.put(JSON_ENCRYPTION_ALGORITHM, getEncryptionAlgorithm());
        }
        if (isEncrypted()) {
            json.put(JSON_ENCRYPTED, isEncrypted());
        }
        json.put(JSON_VERSION, getVersion());
        if (!StringUtils.isNullOrEmpty(getDescription())) {
            json.put(JSON_DESCRIPTION, getDescription());
        }
        if (!StringUtils.isNullOrEmpty(getComment())) {
            json.put(JSON_COMMENT, getComment());
        }
        if (getSelfUrl() != null) {
            json.put(JSON_SELF_ROOT, getSelfUrl().toString());
        }
        if (getAlternateUrl() != null) {
            json.put(JSON_ALT_ROOT, getAlternateUrl().toString());
        }
        if (getMaxDepth() < Integer.MAX_VALUE) {
            json.put(JSON_MAX_DEPTH, getMaxDepth());
        }
        if (!StringUtils.isNullOrEmpty(getLabel())) {
            json.put(JSON_LABEL, getLabel());
        }

        return json;
    }

    public void visit(AllowableAction visitor) {
        visitor.visitEntry(this);
    }

    /**
     * A URL containing "root" has every occurrence replaced with the workspace id, unless that id
     * is missing or is itself "root". Example: a path segment "/root/items" with workspace "ws1"
     * becomes "/ws1/items". The result is stored only when it is non-null and its text differs
     * from the current URL, so null never clears the field.
     */
    public void setSelfUrl(URL selfUrl) {
        // Replace the root placeholder with the workspace id
        if (selfUrl != null && selfUrl.toString().contains("root")) {
            if (getWorkspaceId() == null || getWorkspaceId().equals("root")) {
                if (this.selfUrl != null) {
                    this.selfUrl.toString().contains("root");
                }
            } else {
                try {
                    selfUrl = new URL(selfUrl.toString().replace("root", getWorkspaceId()));
                } catch (MalformedURLException e) {
                    //ignore
                }
            }
        }

        if (selfUrl != null && (this.selfUrl == null || this.selfUrl != null && !this.selfUrl.toString().equals(selfUrl.toString()))) {
            if (this.selfUrl == null) {
                if (selfUrl != null) {
                    selfUrl.toString().contains("root");
                }
            }

            this.selfUrl = selfUrl;
        }
    }

    /**
     * Same rules as setSelfUrl: "root" is replaced with a usable workspace id, and only a non-null
     * URL whose text differs is stored.
     */
    public void setAlternateUrl(URL alternateUrl) {
        // Replace the root placeholder with the workspace id
        if (alternateUrl != null && alternateUrl.toString().contains("root")) {
            if (getWorkspaceId() == null || getWorkspaceId().equals("root")) {
                if (getAlternateUrl() != null) {
                    getAlternateUrl().toString().contains("root");
                }
            } else {
                try {
                    alternateUrl = new URL(alternateUrl.toString().replace("root", getWorkspaceId()));
                } catch (MalformedURLException e) {
                    //ignore
                }
            }
        }

        if (alternateUrl != null && (getAlternateUrl() == null || getAlternateUrl() != null && !getAlternateUrl().toString().equals(alternateUrl.toString()))) {
            if (getAlternateUrl() == null) {
                if (alternateUrl != null) {
                    alternateUrl.toString().contains("root");
                }
            }

            this.alternateUrl = alternateUrl;
        }
    }

    /**
     * Also fills an empty modified date. The mutual call with setModifiedDate stops because the
     * creation date is now non-null.
     */
    public void setCreationDate(Date creationDate) {
        if (creationDate != null) {
            this.creationDate = creationDate;

            if (getModifiedDate() == null) {
                setModifiedDate(creationDate);
            }
        }
    }

    /**
     * Also fills an empty creation date with the same value; a null argument is ignored.
     */
    public void setModifiedDate(Date modifiedDate) {
        if (modifiedDate != null) {
            this.modifiedDate = modifiedDate;

            if (getCreationDate() == null) {
                setCreationDate(modifiedDate);
            }
        }
    }

    /**
     * Boolean.valueOf yields true only for "true", ignoring case; null or any other text gives
     * false.
     */
    public void setEncrypted(String encrypted) {
        this.encrypted = Boolean.valueOf(encrypted);
    }

    /**
     * Resolves the cache file through the storage first; only an existing, complete file counts.
     */
    public boolean existsIn(CmisStorage storage) {

        CacheFile localFile = getLocalFile(storage);
        return localFile != null && localFile.exists() && !localFile.isPartial();
    }

    public void accept(AllowableAction visitor) {
        visitor.acceptEntry(this);
    }

    public void setChangeDate(Date changeDate) {
        if (changeDate != null) {
            this.changeDate = changeDate;
        }
    }

    /**
     * Passing Integer.MAX_VALUE cannot overwrite a depth that is already set: for a non-negative
     * value the bitwise AND leaves it unchanged. Example: 5 & Integer.MAX_VALUE is 5.
     */
    protected void setMaxDepth(int maxDepth) {
        if (maxDepth == Integer.MAX_VALUE) {
            this.maxDepth &= maxDepth;
        } else {
            this.maxDepth = maxDepth;
        }
    }

    /**
     * Asks the storage for a cached loadEntry response under this entry's cache key; any failure,
     * including errors, counts as not cached.
     */
    public boolean refreshIn(CmisStorage storage) {
        boolean exists = false;

        try {
            exists = storage.hasEntry(EntryLoader.buildCacheKey(this), CacheJob.Operation.loadEntry);
        } catch (Throwable throwable) {
            //ignore
        }

        return exists;
    }

    /**
     * Requires the same runtime class. When id, workspace id and alternate URL are set on both
     * sides, all three must match; otherwise two ids are compared alone. When either id is
     * missing, name, path, creation, modified and latest dates must all match.
     */
    @Override
    public boolean equals(Object another) {
        boolean result = true;
        if (this != another) {
            if (another != null && another.getClass().equals(getClass())) {
                CmisEntry entry = (CmisEntry) another;

                //We compare by id, workspace_id and alternate url
                if (getId() != null && entry.getId() != null && getWorkspaceId() != null && entry.getWorkspaceId() != null && getAlternateUrl() != null && entry.getAlternateUrl() != null) {
                    if (!getId().equals(entry.getId()) || !getWorkspaceId().equals(entry.getWorkspaceId()) || !getAlternateUrl().equals(entry.getAlternateUrl())) {
                        result = false;
                    }
                } else if(getId() != null && entry.getId() != null) {
                    result = getId().equals(entry.getId());
                } else {
                    if (!StringUtils.equalsNullSafe(entry.getName(), getName()) || !StringUtils.equalsNullSafe(entry.getPath(), getPath())
                            || !StringUtils.datesEqual(entry.getCreationDate(), getCreationDate()) || !StringUtils.datesEqual(entry.getModifiedDate(), getModifiedDate())
                            || !StringUtils.datesEqual(entry.getLatestDate(), getLatestDate())) {
                        result = false;
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Entries without a creation date, or checked without storage, count as fresh; otherwise the
     * creation time must lie within the storage's sync depth in seconds.
     */
    public boolean isFresh(CmisStorage storage) {
        boolean result = true;

        if (getCreationDate() != null && storage != null) {
            long val = getCreationDate().getTime();
            result = isNotExpired(storage.getSyncDepth(), val);
        }

        return result;
    }

    /**
     * Without storage, this is true when a refresh time has been recorded. With storage, the
     * refresh time must be within the sync depth, so the -1 default effectively reads as expired.
     */
    public boolean isRefreshed(CmisStorage storage) {
        long val = getRefreshTime();
        boolean result = val >= 0;

        return storage != null ? isNotExpired(storage.getSyncDepth(), val) : result;
    }

    public int compareToEntry(CmisEntry cmisEntry) {
        return getName().compareToIgnoreCase(cmisEntry.getName());
    }

    /**
     * Asks the storage again when no file is cached or the cached file no longer exists; a
     * FileNotFoundException clears the cached reference.
     */
    public CacheFile getLocalFile(CmisStorage storage) {

        if (storage != null && (localFile == null || !localFile.exists())) {
            try {
                setCacheFile(storage.getCacheFileOf(this));
            } catch (FileNotFoundException e) {
                //Cannot do anything
                localFile = null;
            }
        }

        return localFile;
    }

    /**
     * Empty labels and labels equal to the current one are ignored, which also ends the call back
     * from setLabelIfIndexZero.
     */
    public void setLabel(String label) {
        if (!StringUtils.isNullOrEmpty(label) && !label.equals(getLabel())) {
            this.label = label;
            setLabelIfIndexZero(0, label);
        }
    }

    /**
     * Uses only the id, or 1 with a warning when there is none; both id branches give the same
     * hash.
     */
    @Override
    public int hashCode()
    {
        int hash;
        if (getWorkspaceId() != null && getId() != null) {
            hash = getId().hashCode();
        } else if (getId() != null) {
            hash = getId().hashCode();
        } else {
            LOG.warn("CmisEntry::hashCode: no WorkspaceId and no Id at all");
            hash = 1;
        }
        return hash;
    }

    /**
     * An empty comment is ignored. An empty current comment is always replaced; otherwise a
     * different comment is accepted only while the id contains no "$".
     */
    public void setComment(String comment) {
        if (!StringUtils.isNullOrEmpty(comment) && (StringUtils.isNullOrEmpty(this.comment) || !comment.equals(this.comment) && !hasDollarInId())) {
            this.comment = comment;
        }
    }

    /**
     * An empty current id is always replaced. Otherwise a new id is accepted only if it differs,
     * contains no "root", and the current id has no "$", so such ids are fixed once set.
     */
    public void setId(String id) {
        if (!StringUtils.isNullOrEmpty(id) && (StringUtils.isNullOrEmpty(this.id) || !id.equals(this.id) && !id.contains("root") && !hasDollarInId())) {
            this.id = id;
        }
    }

    /**
     * Fills an empty workspace id from any non-empty value; an existing one is replaced only by a
     * different value that does not contain "root".
     */
    public void setWorkspaceId(String workspaceId) {
        if (!StringUtils.isNullOrEmpty(workspaceId) && (StringUtils.isNullOrEmpty(this.workspaceId) || (!StringUtils.isNullOrEmpty(this.workspaceId) && !this.workspaceId.equals(workspaceId) && !workspaceId.contains("root")))) {
            this.workspaceId = workspaceId;
        }
    }

    protected BaseApplication getApplication() {
        return BaseApplication.getInstance();
    }

    /**
     * Once a path is set, a value matching the whole pattern COO followed by four dot groups of
     * digits, such as "COO.1.2.3.4", is refused. An empty modified-by is filled with the same
     * value.
     */
    public void setPath(String path) {
        if (!StringUtils.isNullOrEmpty(path) && (this.path == null || !path.matches("COO(\\.[0-9]*){4}"))) {
            this.path = path;

            if (getModifiedBy() == null) {
                setModifiedBy(path);
            }
        }
    }

    public void setName(String name) {

        setNameChecked(name, false);
    }

    /**
     * Server names replace the current name only when it is empty, or when they differ and the id
     * has no "$". Local names are always stored, including null.
     */
    public void setNameChecked(String name, boolean isFromServer) {
        if (isFromServer) {
            if (StringUtils.isNullOrEmpty(this.name) || !name.equals(this.name) && !hasDollarInId()) {
                this.name = name;
            }
        } else {
            this.name = name;
        }
    }

    public void setCacheFile(CacheFile localFile) {
        this.localFile = localFile;
    }

    public void setDescription(String description) {
        if (!StringUtils.isNullOrEmpty(description)) {
            this.description = description;
        }
    }

    /**
     * Matches by substring, so a type id containing the tested value, for example with a prefix or
     * suffix, also counts.
     */
    public boolean hasTypeId(String typeIdToTest) {
        return getTypeId() != null && getTypeId().contains(typeIdToTest);
    }

    public void setTypeId(String typeId) {
        if (!StringUtils.isNullOrEmpty(typeId) && !typeId.equals(this.typeId)) {
            this.typeId = typeId;
        }
    }

    public void setTypeName(String typeName) {
        if (!StringUtils.isNullOrEmpty(typeName)) {
            this.typeName = typeName;
        }
    }

    /**
     * Starts from a new CmisEntry with the same workspace id and merges through copyFrom;
     * transient state such as locks, counter and dirty flag is fresh.
     */
    public CmisEntry copy() {
        CmisEntry result = new CmisEntry(workspaceId);
        result.copyFrom(this);

        return result;
    }

    public void setBaseTypeName(String baseTypeName) {
        if (!StringUtils.isNullOrEmpty(baseTypeName)) {
            this.baseTypeName = baseTypeName;
        }
    }

    /**
     * The null storage sends releaseLock down its direct path, which resets the Usage if one is
     * attached.
     */
    public void reset() {
        releaseLock(null, null, null);
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as non-numeric text, so both
     * keep the current version.
     */
    public void setVersionFromString(String version) {
        try {
            setVersion(Integer.parseInt(version));
        } catch (NumberFormatException nfe) {
            //Keep the current version
        }
    }

    public boolean isSessionLocked() {
        return getUsage() != null && getUsage().isInUse();
    }

    public boolean isSessionWritable() {
        return getUsage() != null && getUsage().isWriteHeld();
    }

    /**
     * Mirrors setPath: once set, a value matching the COO pattern is refused, and an empty path is
     * filled with the same value. The mutual call stops because the path is then non-null.
     */
    public void setModifiedBy(String modifiedBy) {
        if (!StringUtils.isNullOrEmpty(modifiedBy) && (this.modifiedBy == null || !modifiedBy.matches("COO(\\.[0-9]*){4}"))) {
            this.modifiedBy = modifiedBy;

            if (getPath() == null) {
                setPath(modifiedBy);
            }
        }
    }

    protected int getMaxDepth() {
        return maxDepth;
    }

    public String getComment() {
        return comment;
    }

    /**
     * A "$" in the id marks an entry whose id, name and comment setters refuse changes once those
     * fields have values.
     */
    public boolean hasDollarInId() {
        return getId() != null && getId().contains("$");
    }

    public String getId() {
        return id;
    }

    public String getId2() {
        return getId();
    }

    public void setUsage(Usage session) {
        this.session = session;
    }

    /**
     * Shows "~" in place of the modified date and author when no modified date is set, and adds
     * the alternate URL only when present.
     */
    @Override
    public String toString() {
        return new StringBuilder().append(getClass().getSimpleName()).append(": ").append(getName())
                .append(" (").append(getModifiedDate() != null ? getModifiedDate() + " - " + getModifiedBy() : "~").append(")")
                .append(getAlternateUrl() != null ? " [" + getAlternateUrl() + "]" : "").toString();
    }
}
