package com.talrania.android.utils.cache.job;

import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;

/**
 * Upload job that sends an existing document in chunks (CmisConnection.updateContent drives it
 * through TaskControl) and reports progress over the whole file.
 */
public class ProgressUploadJob extends DigestLockedJob implements TaskControl {

  /** Length of the whole content, 0 while unknown. */
  private int totalLength = 0;
  /** Bytes confirmed by the server so far. */
  private int offset = 0;
  /** -1 while no error is pending, else the error code of the last failure. */
  private int errorCode = -1;

  public ProgressUploadJob(CmisStorage manager, CmisItem parent, DocumentItem document, String label, Object content,
      int versioningState, boolean noConditional, CryptoService crypto, long now, CmisEventListener listener) {
    super(manager, parent, document, label, content, versioningState, noConditional, crypto, now, listener);
  }//end-ctor

  @Override
  public void setState(int state) {
    this.totalLength = state;
  }//end-method

  @Override
  public int getRetryCount() {
    return errorCode;
  }//end-method

  @Override
  public boolean shouldRetry(Exception error, int lastRetry, long now) {
    // Chunks are sent again while the storage stays active; otherwise the error is kept.
    boolean retry = getManager().isActive();
    errorCode = retry ? -1 : lastRetry;
    if (totalLength > 0) {
      fireError(scaleProgress((int) (offset * 100L / totalLength)), 0, totalLength, offset, error, now);
    }//end if
    return retry;
  }//end-method

  @Override
  public void reportProgress(int percentComplete, long timeStamp) {
    // The chunk loop reports the byte offset reached.
    this.offset = percentComplete;
    this.errorCode = -1;
    if (totalLength > 0) {
      fireStatus(scaleProgress((int) (offset * 100L / totalLength)), 0, totalLength, offset, timeStamp);
    }//end if
  }//end-method
}//end:class
