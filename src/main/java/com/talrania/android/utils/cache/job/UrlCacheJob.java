/*
 * Turns download callbacks into ProgressEvents for the job's listeners. onStart reports 0 percent,
 * and onProgress reports intermediate percentages with retry, rate and byte counts. The fire,
 * fireStatus and fireError overrides all build ProgressEvents, so every event delivered by
 * CacheJob.fireEvent carries progress details.
 */
package com.talrania.android.utils.cache.job;

import java.net.URL;
import java.util.Map;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.download.DownloadListener;
import com.talrania.android.utils.download.DownloadResponse;

/** Job that reports download progress as progress events.
 */
public abstract class UrlCacheJob extends CacheJob implements DownloadListener {

  public UrlCacheJob(String name, CmisStorage manager, CmisEntry entry, String label, long now, CmisEventListener listener) {
    super(name, manager, entry, label, now, listener);
  }//end-method

  @Override
  public int getPriority(URL url) {
    // Every URL gets the same fixed priority of 1.
    return 1;
  }//end-method

  public ObjectEvent fireStatus(int percent, int retryCount, long rate, long downloaded, long now) {
    return fireEvent(new ProgressEvent(this, percent, retryCount, rate, downloaded), now);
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

  @Override
  public void onResponse(DownloadResponse response, long now) {
  }//end-method

  @Override
  public void onStart(String threadInfo, URL url, Object sender, String name,
          Map<String,String> headers, long contentLength, long now) {
    // Reports 0 percent with zero retries, rate and bytes as soon as a download starts.
    fireStatus(0, 0, 0, 0, now);
  }//end-method

  @Override
  public void onProgress(URL url, int percent, long rate, long downloaded, long total, long bytesLeft, int retry, long now) {
    // A 100 percent progress event would mark the job completed in fireEvent, so it is skipped
    // here.
    if (percent!=100) {
      fireStatus(percent, retry, rate, downloaded, now);
    }//end if
  }//end-method

  @Override
  public int getRetryCount(URL url) {
    // The retry count is 1 once the job is cancelled and 0 otherwise.
    return isCancelled()? 1 : 0;
  }//end-method
}//end:class
