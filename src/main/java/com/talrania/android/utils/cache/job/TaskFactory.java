/*
 * Declares how each kind of cache job or task is built. Every create method takes a CmisStorage, a
 * delay and a CmisEventListener, plus the targets and options specific to that job. Three further
 * methods expose a UsageTracker, a DigestCalculator and an expire(long) hook.
 */
package com.talrania.android.utils.cache.job;

import java.net.URL;
import java.util.Date;
import java.util.List;

import com.talrania.android.utils.cache.usage.UsageTracker;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.atom.EntryFilter;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.document.EntryComparator;
import com.talrania.android.utils.cmis.document.RootFolder;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.job.JobManager;

/**
 * Protocol performing creation of a task object.
 */
public interface TaskFactory {
  /**
   * Takes both the calling item and the folder to reload, with a bind tag, an untyped source
   * object and a logCall flag.
   */
  ReloadDirectoryJob createReloadDirectory(
    CmisStorage manager,
    CmisItem caller,
    CmisFolder folder,
    String bindTag,
    Object source,
    boolean logCall,
    long delay,
    CmisEventListener listener);

  DeleteJob createDelete(
    CmisStorage manager,
    CmisItem caller,
    CmisEntry e,
    String bindTag,
    boolean logCall,
    long delay,
    CmisEventListener listener);

  /**
   * Only this method takes a JobManager, a CacheLoader.Decider and an EntryFilter, with a flag
   * telling it whether to ignore the resource.
   */
  CacheLoader createCacheLoader(
    CmisFolder folder,
    CmisStorage manager,
    String bindTag,
    long delay,
    CmisEventListener listener,
    JobManager jobs,
    CacheLoader.Decider decider,
    EntryFilter filter,
    boolean ignoreResource);

  /**
   * pageSize and flush shape how the folder's listing is loaded.
   */
  DirectoryLoader createDirectoryLoader(
    CmisStorage manager,
    CmisFolder folder,
    String bindTag,
    int pageSize,
    boolean flush,
    long delay,
    CmisEventListener listener);

  EntryLoader createEntryLoader(
    CmisStorage manager,
    CmisEntry entry,
    String bindTag,
    long delay,
    CmisEventListener listener);

  /**
   * Content loads take an EntryFilter and a CryptoService alongside the document item.
   */
  FileLoadTask createFileLoad(
    CmisStorage manager,
    DocumentItem e,
    String bindTag,
    EntryFilter filter,
    CryptoService crypto,
    long delay,
    CmisEventListener listener);

  ListLockedTask createListLocked(
    CmisStorage manager,
    RootFolder container,
    String bindTag,
    long delay,
    CmisEventListener listener);

  /**
   * Builds from a UrlTemplate and an entry rather than a fixed URL, and forceRefresh asks for a
   * reload.
   */
  UrlDataLoadTask createUrlDataLoad(
    String id,
    UrlTemplate source,
    CmisEntry e,
    CmisStorage manager,
    boolean forceRefresh,
    long delay,
    CmisEventListener listener);

  /**
   * Same as the overload below without the isSquare flag.
   */
  ImageLoadTask createImageLoad(
    String id,
    UrlTemplate source,
    CmisEntry e,
    CmisStorage manager,
    long delay,
    CmisEventListener listener);

  ImageLoadTask createImageLoad(
    String id,
    UrlTemplate source,
    CmisEntry e,
    CmisStorage manager,
    long delay,
    CmisEventListener listener,
    boolean isSquare);

  /**
   * Works on a concrete URL with an optional If-Modified-Since date and a retry flag, with no
   * entry attached.
   */
  UrlLoadTask createUrlLoad(
    String id,
    URL url,
    Date ifModSinceDate,
    CmisStorage manager,
    boolean retry,
    long delay,
    CmisEventListener listener);

  CmisLogoutJob createLogout(
    CmisStorage manager,
    long delay,
    CmisEventListener listener);

  /**
   * The comparator is supplied together with the new name.
   */
  CmisRenameJob createRename(
    CmisStorage manager,
    CmisItem caller,
    CmisEntry e,
    String bindTag,
    String newName,
    boolean logCall,
    EntryComparator comparator,
    long delay,
    CmisEventListener listener);

  /**
   * maxItems caps the results while pageSize sets the paging; useCache permits cached answers.
   */
  CmisSearchJob createSearch(
    CmisStorage manager,
    CmisSearch search,
    String bindTag,
    List<CmisFolder> parents,
    int maxItems,
    int pageSize,
    boolean useCache,
    long delay,
    CmisEventListener listener);

  StorageLoadTask createStorageLoad(
    CmisStorage manager,
    String bindTag,
    boolean forceRefresh,
    long delay,
    CmisEventListener listener);

  /**
   * Creates an upload job.
   */
  UploadJob2 createUpload(
    CmisStorage manager,
    CmisItem caller,
    DocumentItem e,
    String bindTag,
    Object source,
    int id,
    boolean logCall,
    CryptoService crypto,
    long delay,
    CmisEventListener listener);

  /**
   * Source of the tracker that SyncTask queries for usage state.
   */
  UsageTracker getUsageTracker();

  void expire(long delay);

  /**
   * FileDigestCalculator in this package is one implementation that can be returned here.
   */
  DigestCalculator getDigestCalculator();
}
