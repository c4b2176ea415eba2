package com.talrania.android.utils.cache.job;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.CmisEntryParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.xml.XmlParser;

/** Base job that sends an entry to the server and parses the entry returned in the response.
 * Progress is fired to the {@link CmisEventListener}s of the job.
 */
public abstract class UploadJob extends TransferTask {
  protected byte[] payload;
  protected final ReentrantLock lock = new ReentrantLock();
  private Object result;
  /** True when the entry had no server id yet. */
  private final boolean local;

  protected UploadJob(String name, CmisStorage manager, CmisItem _parent, CmisEntry entry, String label, Object object, boolean uiFree, long now, CmisEventListener listener) {
    super(name, manager, entry, _parent, label, uiFree, now, listener);
    this.result = object;
    // Fixed at construction. A server id assigned later does not change it.
    this.local = getEntry().getId2() == null;
  }//end-method

  /**
   * Takes the in-memory lock first and throws JobLockedException if it is already held. Entries
   * with a server id also wait for the server lock. On any failure there, the in-memory lock is
   * released again so the entry is not left held. Failures other than EntryLockException are
   * wrapped in one. The telemetry span is always ended.
   */
  protected void acquireEntry() throws RepositoryException.JobLockedException, RepositoryException.EntryLockException {
    long lockToken = Telemetry.getInstance().logBytes(0, hash);
    try {
      if (!getEntry().changeLock(true, true)) {
        throw new RepositoryException.JobLockedException(UploadJob.this);
      }//end if
      else if (!isLocal()) {
        try {
          getEntry().lockEntry(true, lockToken);
        }//end-try
        catch (RepositoryException.EntryLockException e) {
          getEntry().changeLock(false, true);//release in case of an error on getting the lock
          throw e;
        }//end-catch

        catch (Throwable e) {
          getEntry().changeLock(false, true);//release in case of an error on getting the lock
          throw new RepositoryException.EntryLockException(getEntry(), e);
        }//end-catch

      }//end if
    }//end-try
    finally {
      Telemetry.getInstance().end(lockToken);
    }//end finally
  }//end-method

  /**
   * Returns true if any other task for the same entry and operation exists, even one already
   * cancelled. Of two live tasks the older is cancelled. With equal creation times this job
   * cancels itself. Local entries never have duplicates here.
   */
  protected boolean cancelDuplicates() {
    boolean result = false;
    if (!isLocal()) {
      if (manager.getFileCache() != null) {
        List<TransferTask> duplicates = manager.getFileCache().findAll(getEntry(), getOperation());
        if (duplicates != null&&!duplicates.isEmpty()) {
          result = false;
          for (TransferTask task : duplicates) {
            if (!task.equals(this)) {
              result = true;//anything else but this
              if (!task.isCancelled()) {
                if (task.getCreationTime()<getCreationTime()) {
                  task.cancel();//older one - cancel it
                }//end if
                else {
                  cancel();//a newer one exists - cancel us
                }//end if
              }//end if
            }//end if
          }//end for
        }//end if
      }//end if
    }//end if
    return result;
  }//end-method

  public ObjectEvent fireStatus(int percent, int retryCount, long rate, long downloaded, long now) {
    return fireEvent(new ProgressEvent(this, percent, retryCount, rate, downloaded), now);
  }//end-method

  public ObjectEvent fireError(int percent, int retryCount, long rate, long downloaded, Throwable exception, long now) {
    return fireEvent(new ProgressEvent(this, percent, retryCount, rate, downloaded, exception), now);
  }//end-method

  @Override
  public ObjectEvent fireStatus(int percent, long now) {
    return fireStatus(percent, 0, 0, 0, now);
  }//end-method

  @Override
  public ObjectEvent fire(long now) {
    return fireEvent(new ProgressEvent(this, true, false, false), now);
  }//end-method

  @Override
  public ObjectEvent fireError(Throwable exception, long now) {
    return fireEvent(new ProgressEvent(this, exception), now);
  }//end-method

  /** Parse the http response from the server into the given entry. */
  protected void parseStream(CmisEntry entry, long now, DownloadResponse response) throws RepositoryException, IOException, ParserConfigurationException {
    String mimeType = response.getMimeType();
    if (mimeType != null) {
      // The response mime type is stored as the entry label before parsing.
      entry.setLabel(mimeType);
    }//end if
    InputStream is = null;
    try {
      XmlParser xmlParser = manager.getTaskRunner().createParser();
      is = response.getStream();
      // A null stream parses nothing and raises no error.
      if (is != null) {
        try {
          xmlParser.parse(is, new CmisEntryParser(manager, entry, now));
        }//end-try
        catch (SAXException e) {
          // The encoding is kept with the parse error.
          throw new RepositoryException(UploadJob.this, response.getEncoding(), e);
        }//end-catch

        // The session value is resolved only when parsing left the entry with a server id and it
        // is not session-locked.
        if (manager.getRootStore().getUsageTracker() != null&&
                !entry.isSessionLocked()&&entry.getId2()!=null) {
          entry.setUsage(manager.getRootStore().getUsageTracker().createUsage(entry, now));
        }//end if
      }//end if
    }//end-try
    finally {//cleanup always
      if (is != null) {
        try {
          // Close failures are ignored so they cannot hide the parse result.
          is.close();
        }//end-try
        catch (IOException e) {
        }//end-catch

      }//end if
    }//end finally
  }//end-method

  protected void setResult(Object result) {
    this.result = result;
  }//end-method

  @Override
  public void onProgress(URL url, int percent, long rate, long downloaded, long total, long bytesLeft, int retry, long now) {
    // 100% is not forwarded, because fireEvent would mark the job completed before the response is
    // parsed.
    if (percent!=100) {
      fireStatus(percent, retry, rate, downloaded, now);
    }//end if
  }//end-method

  public void setPayload(byte[] data) {
    this.payload = data;
  }//end-method

  /**
   * Reverse order of acquireEntry: the server lock is released first (only for non-local entries),
   * then the in-memory lock.
   */
  protected void releaseEntry(long now) {
    if (!isLocal()) {
      getEntry().releaseLock(true, now);
    }//end if
    getEntry().changeLock(false, true);
  }//end-method

  @Override
  public void cancel() {
    super.cancel();
    // Drops the payload so a cancelled job no longer holds it. getData returns null afterwards.
    this.payload = null;
  }//end-method

  @Override
  public Operation getOperation() {
    return Operation.upload;
  }//end-method

  public boolean isLocal() {
    return local;
  }//end-method

  protected boolean hasResult() {
    return result != null;
  }//end-method

  public Object getResult() {
    return result;
  }//end-method

  protected void clearResult() {
    setResult(null);
  }//end-method

  public DigestCalculator getInfo() {
    // Null when there is no storage or root store.
    return manager != null&&manager.getRootStore() != null? manager.getRootStore().getDigestCalculator() : null;
  }//end-method

  public byte[] getData() {
    return this.payload;
  }//end-method
}//end:class
