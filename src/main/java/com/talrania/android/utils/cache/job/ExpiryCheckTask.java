package com.talrania.android.utils.cache.job;

import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.job.BaseJob;

import java.util.Date;

/**
 * Use to check that the expiry interval has not yet expired on the data
 * Use setDate to re-run at the date of expiration if expiration is in the future
 */
public class ExpiryCheckTask extends BaseJob {

    /*
     * used to check and watch for expiry state
     */
    public interface ExpiryListener {
        public void onExpired(CmisStorage ref);
    }

    private final ExpiryListener listener;
    private final CmisStorage item;

    public static String getTaskName() {
        return ExpiryCheckTask.class.getSimpleName();
    }

    public ExpiryCheckTask(CmisStorage item, ExpiryListener listener) {
        super(getTaskName());
        this.listener = listener;
        this.item = item;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        // An active storage ends the check without looking at its expiry.
        if (!item.isActive()) {
            final long expiryDate = item.getConfig().getExpiry();
            // no expiry date set
            if (expiryDate < 0) {
                return true;
            }
            // An expiry date at or before the current time counts as expired. For
            // example, a date 500 ms ago fires instead of being rescheduled.
            long after1S = System.currentTimeMillis();
            // not yet expired: run again at the expiry date
            if (expiryDate > after1S) {
                // Returning false reruns this task at the expiry date.
                setDate(new Date(expiryDate));
                return false;
            } else {
                // expired: notify the listener
                try {
                    // Anything the listener throws is dropped, and the task ends either way.
                    listener.onExpired(item);
                } catch (Throwable ex) {
                }
                return true;
            }
        }
        return true;
    }

}
