package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.download.HttpException;

/** Job that deletes a file or folder on the server and removes it from its parent.
 * Progress is fired to the {@link CmisEventListener}s of the job.
 */
public class DeleteJob extends TransferTask {

  /**
   * @param manager
   * @param parent parent of the entry
   * @param entry file/folder to delete
   * @param label
   * @param uiFree
   */
  public DeleteJob(CmisStorage manager, CmisItem parent, CmisEntry entry, String label, boolean uiFree, long now, CmisEventListener listener) {
    super(nameOf(entry), manager, entry, parent, label, uiFree, now, listener);
  }//end-ctor

  private static String nameOf(CmisEntry entry) {
    return buildName(DeleteJob.class, entry);
  }//end-method

  @Override
  protected boolean doWork() throws RepositoryException.JobLockedException, HttpException {
    // Fails at once if another job holds the entry's in-memory lock. It is released in the finally
    // block.
    if (!getEntry().changeLock(true, true)) {
      throw new RepositoryException.JobLockedException(this);
    }//end if
    long now = Telemetry.getInstance().logBytes(0, hash);
    try {
      // Server removal comes first. If it throws, the parent and local caches are left unchanged.
      manager.getConfig().deleteEntry(manager, getEntry(), cacheOnly, now, this);
      CmisItem parent = getParent();
      if (parent!=null) {
        parent.removeEntry(getEntry());
        // The parent cache is rewritten only for a folder that is not dirty. A write failure is
        // logged and the delete still succeeds.
        if (!parent.isDirty()&&parent instanceof CmisFolder) {
          try {
            ((CmisFolder)parent).writeCache(manager);//store the parent without the deleted child
          }//end-try
          catch (Throwable e) {
            logger.warn(e, e);
          }//end-catch

        }//end if
      }//end if

      // The entry is forgotten only after it is detached from its parent.
      manager.deleteEntry(getEntry().getPath());
    }//end-try
    finally {
      Telemetry.getInstance().end(now);
      getEntry().changeLock(false, true);
    }//end finally
    // Any failure leaves by exception, so a normal return is always true.
    return true;
  }//end-method

  @Override
  public Operation getOperation() {
    return Operation.delete;
  }//end-method
}//end:class
