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
   * Builds a ReloadDirectoryJob for a target item and a source folder.
   */
  ReloadDirectoryJob createReloadDirectory(
    CmisStorage currentStorage,
    CmisItem targetEntry,
    CmisFolder sourceEntry,
    String payload,
    Object label,
    boolean timeOutMillis,
    long p,
    CmisEventListener serial);

  /**
   * Builds a DeleteJob for an entry under a target item.
   */
  DeleteJob createDelete(
    CmisStorage currentStorage,
    CmisItem newAlternateUrl,
    CmisEntry p,
    String transient2,
    boolean serial,
    long lockId,
    CmisEventListener retryCount);

  /**
   * Builds a CacheLoader for a folder, using the job manager, decider and entry filter passed in.
   */
  CacheLoader createCacheLoader(
    CmisFolder entry,
    CmisStorage storage,
    String directoryLabel,
    long p,
    CmisEventListener timeOutMillis,
    JobManager serial,
    CacheLoader.Decider transient2,
    EntryFilter l,
    boolean label);

  /**
   * Builds a DirectoryLoader for a folder with an int page size.
   */
  DirectoryLoader createDirectoryLoader(
    CmisStorage currentStorage,
    CmisFolder targetEntry,
    String sourceEntry,
    int payload,
    boolean label,
    long timeOutMillis,
    CmisEventListener p);

  EntryLoader createEntryLoader(
    CmisStorage currentStorage,
    CmisEntry targetEntry,
    String p,
    long transient2,
    CmisEventListener serial);

  /**
   * Builds a FileLoadTask for a document, using the filter and crypto service passed in.
   */
  FileLoadTask createFileLoad(
    CmisStorage storage,
    DocumentItem documentItem,
    String folder,
    EntryFilter cacheOnly,
    CryptoService label,
    long timeOutMillis,
    CmisEventListener p);

  ListLockedTask createListLocked(
    CmisStorage currentStorage,
    RootFolder rootEntry,
    String entry,
    long p,
    CmisEventListener serial);

  UrlDataLoadTask createUrlDataLoad(
    String retryCount,
    UrlTemplate urlTemplate,
    CmisEntry sourceEntry,
    CmisStorage targetEntry,
    boolean p,
    long transient2,
    CmisEventListener serial);

  ImageLoadTask createImageLoad(
    String property,
    UrlTemplate template,
    CmisEntry transient2,
    CmisStorage trk,
    long timeOutMillis,
    CmisEventListener l);

  /**
   * Same as the six-argument overload plus a trailing boolean flag.
   */
  ImageLoadTask createImageLoad(
    String property,
    UrlTemplate weight,
    CmisEntry s,
    CmisStorage itemsLoadType,
    long transient2,
    CmisEventListener serial,
    boolean n);

  UrlLoadTask createUrlLoad(
    String directoryLabel,
    URL keyword,
    Date locationHierarchy,
    CmisStorage locationHierarchy2,
    boolean p,
    long entry,
    CmisEventListener weight);

  CmisLogoutJob createLogout(
    CmisStorage metaModel,
    long timeOutMillis,
    CmisEventListener p);

  /**
   * Builds a rename job that takes both the current and the new name, and a comparator for
   * ordering.
   */
  CmisRenameJob createRename(
    CmisStorage currentStorage,
    CmisItem targetEntry,
    CmisEntry sourceEntry,
    String name,
    String newName,
    boolean p,
    EntryComparator cmp,
    long timeOutMillis,
    CmisEventListener l);

  /**
   * Builds a search job over a list of folders, with two int bounds.
   */
  CmisSearchJob createSearch(
    CmisStorage currentStorage,
    CmisSearch search,
    String currentEntry,
    List<CmisFolder> entryList,
    int count,
    int p,
    boolean serial,
    long timeOutMillis,
    CmisEventListener cmp);

  StorageLoadTask createStorageLoad(
    CmisStorage currentStorage,
    String tag,
    boolean p,
    long timeOutMillis,
    CmisEventListener serial);

  /**
   * Creates an upload job.
   */
  UploadJob2 createUpload(
    CmisStorage storage,
    CmisItem target,
    DocumentItem p,
    String tag,
    Object transient2,
    int label,
    boolean maxRetryCount,
    CryptoService isEmbedded,
    long p4,
    CmisEventListener progressPeriod);

  /**
   * Tracker used to look up usage state, as SyncTask does through the root store.
   */
  UsageTracker getUsageTracker();

  /**
   * Receives the caller's current time.
   */
  void expire(long now);

  /**
   * Calculator used to compute content digests of entries.
   */
  DigestCalculator getDigestCalculator();
}
