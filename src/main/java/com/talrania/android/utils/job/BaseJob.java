/*
 * Base for jobs run by a job manager. Each job has a tag, and the tag alone decides equality and
 * hashing. It also holds a volatile cancelled flag, plus the delay and date that tell a manager
 * such as ThreadPoolJobManager whether and when to run the job again after execute returns.
 * Cancelling sets the flag and, on API 16 and later, also cancels a platform CancellationSignal,
 * created on first request, that work inside the job can watch.
 */
package com.talrania.android.utils.job;

import android.os.Build;
import android.os.CancellationSignal;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.logging.Log2;

import java.util.Date;

public abstract class BaseJob implements android.support.v4.os.CancellationSignal.OnCancelListener, Job {

    protected static final Log2 LOG = Log2.getLogger(BaseJob.class);

    protected static BaseApplication getConfig(){
        return BaseApplication.getInstance();
    }

    /**
     * volatile so that a cancel from another thread is seen by the thread running the job.
     */
    private volatile boolean cancelled;

    private CancellationSignal cancellationSignal;

    /**
     * -1 means no rerun. ThreadPoolJobManager reruns the job at once for 0, and after that many
     * milliseconds for a positive value. It reads the date only while this is negative.
     */
    private long delay = -1;

    private Date date = null;
    private final String tag;

    protected BaseJob(String tag) {
        cancelled = false;
        cancellationSignal = null;
        this.tag = tag;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }


    /**
     * Created on the first call, and the same instance is returned until reset2. Below API 16 this
     * stays null, so callers must handle null.
     */
    public CancellationSignal getCancellationSignal(){
        if(cancellationSignal == null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            cancellationSignal = new CancellationSignal();
        }
        return cancellationSignal;
    }


    protected ServiceRegistry getStore(){
        return getConfig().getStatsManager();
    }


    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Clears delay and date so that, unless they are set again during the run, the job is not
     * rescheduled, and reports success.
     */
    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        this.delay = -1;
        date = null;
        return true;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Any Job with an equal tag counts as equal, so two different instances with the same tag
        // are interchangeable in sets and maps.
        return this == o || o instanceof Job && tag.equals(((Job) o).getTag());
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public void cancel() {
        cancelled = true;
        // Only a signal that getCancellationSignal has already created is cancelled here.
        if(cancellationSignal!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onCancel() {
        // Lets the job act as a support-library cancel listener, for instance when wrapped by
        // CancelListener, so a fired signal cancels the job.
        cancel();
    }


    /**
     * Restores delay, date, the cancellation signal and the cancelled flag to their initial values so the job can be
     * scheduled again.
     */
    protected void reset2(){
        this.delay=-1;
        this.date=null;
        this.cancelled = false;
        this.cancellationSignal = null;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return tag;
    }
}
