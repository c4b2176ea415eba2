/*
 * Reloads a folder's children from the server into the cached folder entry and then refreshes the
 * parent. doWork first resolves duplicate reload tasks for the same entry. It then locks the
 * folder, stamps its modifier and date, and loads and parses the server response through
 * loadEntries. A failed load throws, and the lock and telemetry span are released in finally.
 */
package com.talrania.android.utils.cache.job;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.download.DownloadResponse;

/** Reload folder children.
 */
public class ReloadDirectoryJob extends UploadJob {

  public ReloadDirectoryJob(CmisStorage manager, CmisItem parent, CmisFolder folder, String label, Object result, boolean uiFree, long now, CmisEventListener listener) {
    super(nameOf(folder), manager, parent, folder, label, result, uiFree, now, listener);
  }//end-method

  private static String nameOf(CmisEntry entry) {
    return buildName(ReloadDirectoryJob.class, entry);
  }//end-method

  /** Return true - loaded and parsed, false - nothing parsed. */
  protected boolean loadEntries(CmisEntry entry, CmisItem parent, long now) throws RepositoryException, IOException, ParserConfigurationException {
    // Parsing happens only when the response exists and isCached() is true; a null or uncached
    // response yields false, which doWork turns into a RepositoryException.
    DownloadResponse response = manager.getConfig().createEntry(manager, parent, (CmisFolder)entry, cacheOnly, now, this);
    boolean result;
    if (response != null&&response.isCached()) {
      parseStream(entry, now, response);
      result = true;
    }//end if
    else {
      result = false;
    }//end if
    return result;
  }//end-method

  @Override
  protected boolean doWork() throws RepositoryException, IOException, InterruptedException, ParserConfigurationException {
    boolean result;
    // When other tasks exist, the job finishes if it was itself cancelled. Otherwise it sets a
    // delay of 1000 and returns false.
    if (cancelDuplicates()) {
      if (isCancelled()) {
        result = true;
      }//end if
      else {
        setDelay(1000);
        result = false;
      }//end if
    }//end if
    else if (isCancelled()) {//canceled even before start
      result = true;
    }//end if
    else {
      CmisItem parent = getParent();
      CmisEntry folder = getEntry();
      // A failed lock attempt throws JobLockedException before the telemetry span opens, so the
      // finally block never runs for it.
      if (!folder.changeLock(true, true)) {
        throw new RepositoryException.JobLockedException(this);
      }//end if
      long now = Telemetry.getInstance().logBytes(0, hash);
      boolean loaded = false;
      try {
        // The modifier and date are set before loading.
        Date modifiedDate = new Date();
        folder.setModifiedBy(manager.getModifiedBy());
        folder.setModifiedDate(modifiedDate);
        loaded = loadEntries(folder, parent, now);
        if (!loaded) {
          throw new RepositoryException(ReloadDirectoryJob.this);
        }//end if
        // A cancellation during loading still returns true, but the parent is neither marked
        // loaded nor reloaded.
        if (isCancelled()) {
          result = true;//cancelled while loading
        }//end if
        else {
          result = true;
          if (parent != null) {
            // The parent records this folder as loaded and then reloads its own children, passing
            // the job's listener along.
            parent.markLoaded(folder, false, -1);
            parent.reloadChildren(manager, "ReloadDirectory", true, now, listener);
          }//end if
          manager.countMatching(folder.getId2());
        }//end if
      }//end try
      finally {
        // Runs on success and on failure alike, so the folder lock taken above is always released.
        Telemetry.getInstance().end(now);
        getEntry().changeLock(false, true);
      }//end finally
    }//end if
    return result;
  }//end-method
}//end:class
