/*
 * Base for background jobs on a CMIS entry that fan each event out to up to three audiences: the
 * storage, the job's own listener and extra listeners merged in from other jobs. Every fire method
 * wraps its event and calls fireEvent, which brackets delivery with a begin/end pair of stats log
 * entries and marks the job completed on a successful or 100 percent event. That final event is
 * kept so that addListenersFrom can replay it to listeners merged in later. Jobs order by creation
 * time, which reset2 restarts, and buildName derives each job's name from its entry.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.logging.Log2;

/** Base of the background jobs working on a CMIS entry. A job fires its progress and result events
 * to its storage, to its own listener and to any extra listeners taken over from other jobs.
 */
public abstract class CacheJob extends BaseJob implements Comparable {
  /**
   * Logger is created per concrete subclass, because getClass() is resolved at run time.
   */
  protected final Log2 logger;
  /**
   * Null members are skipped when firing, because addListenersFrom may add a null own listener
   * taken from another job.
   */
  private final WeakSet<CmisEventListener> extraListeners = new WeakSet<>();
  protected final CmisStorage manager;
  private CmisEntry entry;
  protected CmisEventListener listener;
  protected String label;
  /**
   * Bytes read from Telemetry for the constructor's now value; subclasses pass them back to
   * Telemetry.logBytes around their work.
   */
  protected final byte[] hash;
  /** Own creationTime. */
  private long creationTime;
  /** Own completionTime. */
  private long completionTime;
  /**
   * Holds the latest event that was successful or reached 100 percent, replayed by
   * addListenersFrom to listeners merged in afterwards.
   */
  private CmisEvent lastEvent = null;
  protected boolean silent = false;

  /**
   * creationTime comes from the wall clock, not from now, which is used only to read the hash;
   * completionTime -1 means not completed yet.
   */
  protected CacheJob(String name, CmisStorage manager, CmisEntry entry, String label, long now, CmisEventListener listener) {
    super(name);
    this.creationTime = System.currentTimeMillis();
    this.completionTime = -1;
    this.logger = Log2.getLogger(getClass());
    this.manager = manager;
    this.entry = entry;
    this.label = label;
    this.hash = Telemetry.getInstance().readBytes(now);
    this.listener = listener;
  }

  /**
   * Types of operations known to the system.
   */
  public static enum Operation {
    upload, delete, rename, setProperty, loadIconImage, loadUrlImage, loadUrlData, loadUrl,
    findLock, lockEntry, unlockAll, unlock, deepCacheDirectory, searchUrl,
    listLocked, loadDirectory, loadFile, loadEntry, loadStorage, loadLogout;
  }//end:enum

  /**
   * For an entry the id is preferred, then the DocumentItem name, then the plain name. Example: no
   * id, an empty name2 and the name "report.pdf" give "DeleteJob_report.pdf", or the string of
   * that name's hashCode when Log2.initConfig returns false.
   */
  protected static String buildName(Class<? extends CacheJob> clazz, Object object) {
    String simpleName = clazz.getSimpleName();
    String suffix;
    if (object instanceof CmisEntry) {
      if (((CmisEntry)object).getId2() != null) {
        suffix = ((CmisEntry)object).getId2();
      }//end if
      else {
        suffix = null;
        if (object instanceof DocumentItem) {
          suffix = ((DocumentItem)object).getName2();
        }//end if
        if (StringUtils.isNullOrEmpty(suffix)) {
          suffix = ((CmisEntry)object).getName();
        }//end if
        if (!StringUtils.isNullOrEmpty(suffix)) {
          if (!Log2.initConfig(getApp())) {
            suffix = String.valueOf(suffix.hashCode());//names are shown in clear only when debugging
          }//end if
        }//end if
        else {
          suffix = "unnamed";
        }//end if
      }//end if
    }
    else if (object != null) {
      // Non-entry objects only contribute their hashCode, so the name is stable for the same
      // object.
      suffix = String.valueOf(object.hashCode());
    }
    else {
      suffix = "no_entry";
    }
    return simpleName+"_"+suffix;
  }//end-method

  protected static BaseApplication getApp() {
    return BaseApplication.getInstance();
  }//end-method

  public ObjectEvent fireStatus(int percent, long now) {
    return fireEvent(new ObjectEvent(this, percent), now);
  }//end-method

  public ObjectEvent fire(long now) {
    return fireEvent(new ObjectEvent(this), now);
  }//end-method

  /**
   * The finally block logs the end entry even when the storage notification throws, because only
   * listener failures are caught here.
   */
  protected ObjectEvent fireEvent(ObjectEvent event, long now) {
    EventLogger uel = getApp().getStatsManager().getFunction();
    try {
      uel.log(now, 1052L, (byte)50, (byte)1, new Object[0]);
      // Completion is stamped before any listener runs, so listeners reading getCompletionTime
      // already see the new value.
      if (event.isSuccessfulFlag()||event.getProgressPercent() == 100) {
        markCompleted();
      }//end if
      // With this label the storage broadcast is skipped, and only the job's own and extra
      // listeners receive the event.
      if (!"browser.listener.self.only".equals(getLabel())) {
        manager.notifyListeners(event);
      }//end if
      if (getListener() != null) {
        try {
          getListener().onEvent(event);
        }//end try
        catch (Throwable e) {
          logger.warn("ACmisJob::fireEvent:: failed to fireEvent for listener: "+getListener(), e);
        }//end-catch

      }//end if
      // The terminal event is recorded after the own listener has run and before the extra
      // listeners are called.
      if (event.isSuccessfulFlag()||event.getProgressPercent() == 100) {
        lastEvent = event;
      }//end if

      // Any exception raised by the iteration itself is ignored, so the event is still returned.
      try {
        for (CmisEventListener extraListener : getExtraListeners()) {
          if (extraListener != null) {
            try {
              extraListener.onEvent(event);
            }//end try
            catch (Throwable e) {
              logger.warn("ACmisJob::fireEvent:: failed to fireEvent for extraListener: "+extraListener, e);
            }//end-catch

          }//end if
        }//end-for

      }//end try
      catch (Exception e1) {
      }

      return event;
    }//end-try
    finally {
      uel.log(now, 1052L, (byte)50, (byte)2);
    }//end try
  }//end-method

  public ObjectEvent fireError(Throwable exception, long now) {
    return fireEvent(new ObjectEvent(this, exception), now);
  }//end-method

  public void setEntry(CmisEntry entry) {
    this.entry = entry;
  }//end-method

  public void setListener(CmisEventListener listener) {
    this.listener = listener;
  }//end-method

  /**
   * Adds the other job's own listener and extras to this job. If this job already fired a terminal
   * event, only those other-job listeners get it again, so late joiners still learn the result.
   */
  public void addListenersFrom(CacheJob job) {
    if (job != null) {
      this.extraListeners.add(job.getListener());
      this.extraListeners.addAll(job.getExtraListeners());
      if (lastEvent != null) {
        try {
          if (job.getListener() != null) {
            job.getListener().onEvent(lastEvent);
          }//end-if
        }//end-try
        catch (Throwable e) {
          logger.warn("ACmisJob::addAdditionalListenersFromJob:: failed to fireEvent with already fired one for listener: "+job.getListener(), e);
        }//end-catch

        try {
          for (CmisEventListener extraListener : job.getExtraListeners()) {
            if (extraListener != null) {
              try {
                extraListener.onEvent(lastEvent);
              }//end try
              catch (Throwable e) {
                logger.warn("ACmisJob::addAdditionalListenersFromJob:: failed to fireEvent with already fired one for extraListener: "+extraListener, e);
              }//end-catch

            }//end-if
          }//end-for
        }//end try
        catch (Exception e1) {
        }
      }//end if
    }//end if
  }//end-method

  public void setLabel(String label) {
    this.label = label;
  }//end-method

  public void setSilent(boolean silent) {
    this.silent = silent;
  }//end-method

  /**
   * Example: creation times 1000 and 1500 give -1, equal times give 0.
   */
  public int compareByTime(CacheJob second) {
    return this.creationTime<second.creationTime? -1 : (this.creationTime==second.creationTime? 0 : 1);
  }//end-method

  public boolean hasExtraListener(CmisEventListener listener) {
    return extraListeners.contains(listener);
  }//end-method

  public long getCreationTime() {
    return creationTime;
  }//end-method

  @Override
  public int compareTo(Object another) {
    return compareByTime((CacheJob)another);
  }//end-method

  @Override
  public boolean equals(Object object) {
    // Two jobs are equal only when their operations match and BaseJob equality also holds.
    return this == object || object instanceof CacheJob&&getOperation() == ((CacheJob)object).getOperation()&&super.equals(object);
  }//end-method

  public boolean isActive() {
    return !isCancelled();
  }//end-method

  public CmisStorage getManager() {
    return manager;
  }//end-method

  public CmisEntry getEntry() {
    return entry;
  }//end-method

  /**
   * Restarting creationTime makes a reused job sort as newly created; completion is cleared to -1
   * again.
   */
  @Override
  public void reset2() {
    super.reset2();
    this.creationTime = System.currentTimeMillis();
    this.completionTime = -1;
  }//end-method

  public String getLabel() {
    return label;
  }//end-method

  public CmisEventListener getListener() {
    return listener;
  }//end-method

  public WeakSet<CmisEventListener> getExtraListeners() {
    return extraListeners;
  }//end-method

  public boolean isSilent() {
    return silent;
  }//end-method

  public void markCompleted() {
    this.completionTime = System.currentTimeMillis();
  }//end-method

  public long getCompletionTime() {
    return completionTime;
  }//end-method

  public byte[] getHash() {
    return hash;
  }//end-method

  /** Operation performed by this job. */
  public abstract Operation getOperation();
}//end:class
