/*
 * Turns each request from the cache layer into a concrete job or task object, passing the storage
 * manager, bind tag, delay and event listener straight through to each constructor. Most methods
 * build one fixed type, but a few choose the type from their input: the folder class for directory
 * loaders, the manager's active state for searches, and the useAlt flag for uploads. Upload ids
 * are first normalised by adjustHash. The factory also holds a usage tracker and a digest
 * calculator for other components. expire hands the delay to the tracker and then drops both
 * references, so both getters return null afterwards.
 */
package com.talrania.android.utils.cache.job;

import com.talrania.android.utils.cache.usage.UsageTracker;
import com.talrania.android.utils.cmis.atom.EntryFilter;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.document.EntryComparator;
import com.talrania.android.utils.cmis.document.RootFolder;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.job.JobManager;
import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class DefaultTaskFactory implements TaskFactory {

    /**
     * Digest calculator handed out by getDigestCalculator and cleared by expire.
     */
    protected DigestCalculator owner;
    /**
     * Usage tracker returned by getUsageTracker, expired by expire and null afterwards.
     */
    protected UsageTracker holder;
    /**
     * Chooses the upload job type in createUpload: true gives ProgressUploadJob, false gives
     * DigestLockedJob.
     */
    protected boolean useAlt;

    public DefaultTaskFactory(DigestCalculator owner, UsageTracker holder, boolean useAlt) {
        super();
        this.owner = owner;
        this.holder = holder;
        this.useAlt = useAlt;
    }

    /**
     * Derives an upload id from a file source when the caller gave none. Only a File source with
     * id 0 and a non-empty path is changed; any other source, or a nonzero id, is returned as
     * passed.
     */
    protected int adjustHash(Object source, int id) {
        if ((source instanceof File) && (id == 0)) {
            String path = ((File) source).getPath();
            if (! StringUtils.isNullOrEmpty(path)) {
                // The id becomes the path's String hash, e.g. new File("a") has path "a" and gives
                // 97, and the same path always gives the same id.
                id = path.hashCode();
            }
        }
        return id;
    }

    @Override
    public ReloadDirectoryJob createReloadDirectory(CmisStorage manager, CmisItem caller, CmisFolder folder,
            String bindTag, Object source, boolean logCall, long delay, CmisEventListener listener) {
        return new ReloadDirectoryJob(manager, caller, folder, bindTag, source, logCall, delay, listener);
    }

    @Override
    public DeleteJob createDelete(CmisStorage manager, CmisItem caller, CmisEntry e,
            String bindTag, boolean logCall, long delay, CmisEventListener listener) {
        return new DeleteJob(manager, caller, e, bindTag, logCall, delay, listener);
    }

    @Override
    public CacheLoader createCacheLoader(CmisFolder folder, CmisStorage manager,
            String bindTag, long delay, CmisEventListener listener, JobManager jobs, CacheLoader.Decider decider,
            EntryFilter filter, boolean ignoreResource) {
        // The decider, filter and ignoreResource flag are passed through untouched for the loader
        // to apply.
        return new CacheLoader(folder, manager, bindTag, delay, listener, jobs, decider, filter, ignoreResource);
    }

    @Override
    public DirectoryLoader createDirectoryLoader(CmisStorage manager, CmisFolder folder,
            String bindTag, int pageSize, boolean flush, long delay, CmisEventListener listener) {
        // CmisWorkspace folders get the workspace loader; all others get the plain directory loader.
        if (folder instanceof CmisWorkspace) {
            return new CmisWorkspaceLoader(manager, folder, bindTag, pageSize, flush, delay, listener);
        } else {
            return new DirectoryLoader(manager, folder, bindTag, pageSize, flush, delay, listener);
        }
    }

    @Override
    public EntryLoader createEntryLoader(CmisStorage manager, CmisEntry entry, String bindTag,
            long delay, CmisEventListener listener) {
        // Returns null instead of a loader when the entry has no self URL, so callers must check
        // the result before scheduling it.
        return ((entry.getSelfUrl() != null) ?
                new EntryLoader(manager, entry, bindTag, delay, listener) : null);
    }

    @Override
    public FileLoadTask createFileLoad(CmisStorage manager, DocumentItem e,
            String bindTag, EntryFilter filter, CryptoService crypto, long delay, CmisEventListener listener) {
        return new FileLoadTask(manager, e, bindTag, filter, crypto, delay, listener);
    }

    @Override
    public ListLockedTask createListLocked(CmisStorage manager, RootFolder container, String bindTag,
                long delay, CmisEventListener listener) {
        return new ListLockedTask(manager, container, bindTag, delay, listener);
    }

    @Override
    public UrlDataLoadTask createUrlDataLoad(String id, UrlTemplate source, CmisEntry e, CmisStorage manager,
            boolean forceRefresh, long delay, CmisEventListener listener) {
        // The id argument is passed in the constructor's bindTag position, and forceRefresh
        // becomes the task's reuse flag that is handed to the fetch.
        return new UrlDataLoadTask(manager, e, source, id, forceRefresh, delay, listener);
    }

    @Override
    public ImageLoadTask createImageLoad(String id, UrlTemplate source, CmisEntry e, CmisStorage manager,
            long delay, CmisEventListener listener) {
        // Builds a task with iconMode left false, so it reports Operation.loadUrlImage.
        return new ImageLoadTask(manager, e, source, id, delay, listener);
    }

    @Override
    public ImageLoadTask createImageLoad(String id, UrlTemplate source, CmisEntry e, CmisStorage manager,
                long delay, CmisEventListener listener, boolean isSquare) {
        // isSquare sets iconMode, which switches the reported operation to loadIconImage.
        return new ImageLoadTask(manager, e, source, id, delay, listener, isSquare);
    }

    @Override
    public UrlLoadTask createUrlLoad(String id, URL url, Date ifModSinceDate, CmisStorage manager,
            boolean retry, long delay, CmisEventListener listener) {
        // ifModSinceDate and retry are handed to the fetch as the conditional date and its flag;
        // the task carries no entry.
        return new UrlLoadTask(manager, url, ifModSinceDate, id, retry, delay, listener);
    }

    @Override
    public CmisLogoutJob createLogout(CmisStorage manager, long delay, CmisEventListener listener) {
        return new CmisLogoutJob(manager, delay, listener);
    }

    @Override
    public CmisRenameJob createRename(CmisStorage manager, CmisItem caller, CmisEntry e, String bindTag,
            String newName, boolean logCall, EntryComparator comparator, long delay, CmisEventListener listener) {
        return new CmisRenameJob(manager, caller, e, bindTag, newName, logCall, comparator, delay, listener);
    }

    @Override
    public CmisSearchJob createSearch(CmisStorage manager, CmisSearch search, String bindTag,
            List<CmisFolder> parents, int maxItems, int pageSize, boolean useCache, long delay, CmisEventListener listener) {
        // An active, non-null manager gets a ChildLoadTask, which the return type makes a
        // CmisSearchJob subtype; a null or inactive manager gets the base CmisSearchJob with the
        // same arguments.
        if ((manager != null) && manager.isActive()) {
            return new ChildLoadTask(manager, search, bindTag, parents, maxItems, pageSize,
                    useCache, delay, listener);
        } else {
            return new CmisSearchJob(manager, search, bindTag, parents, maxItems, pageSize,
                    useCache, delay, listener);
        }
    }

    @Override
    public StorageLoadTask createStorageLoad(CmisStorage manager, String bindTag, boolean forceRefresh,
            long delay, CmisEventListener listener) {
        return new StorageLoadTask(manager, bindTag, forceRefresh, delay, listener);
    }

    @Override
    public UploadJob2 createUpload(CmisStorage manager, CmisItem caller, DocumentItem e,
            String bindTag, Object source, int id, boolean logCall, CryptoService crypto, long delay, CmisEventListener listener) {
        // The id is normalised before either job sees it, so both upload variants receive the same
        // value for the same source.
        id = adjustHash(source, id);
        // Both branches take identical arguments; only the job class differs, and the return type
        // makes both UploadJob2 types.
        if (useAlt) {
            return new ProgressUploadJob(manager, caller, e, bindTag, source, id,
                    logCall, crypto, delay, listener);
        } else {
            return new DigestLockedJob(manager, caller, e, bindTag, source, id,
                    logCall, crypto, delay, listener);
        }
    }

    @Override
    public UsageTracker getUsageTracker() {
        return holder;
    }

    @Override
    public void expire(long delay) {
        // The tracker may already be null, either from construction or from an earlier expire
        // call; a second expire then only clears the fields again.
        if (holder != null) {
            holder.expire(delay);
        }
        holder = null;
        // After this, getDigestCalculator returns null as well.
        owner = null;
    }

    @Override
    public DigestCalculator getDigestCalculator() {
        return owner;
    }

}
