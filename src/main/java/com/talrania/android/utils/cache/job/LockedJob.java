/*
 * Fires an event that listeners can veto, then releases the entry's hold; a telemetry span keyed
 * by the job's hash brackets the work.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;

/**
 * Releases an entry's usage hold, the counterpart of LockEntryTask; listeners may veto it by
 * clearing the consumed flag of the event.
 */
public class LockedJob extends TransferTask {

    public LockedJob(CmisStorage manager, CmisEntry entry, String bindTag, long delay, CmisEventListener listener) {
        super(buildName(LockedJob.class, entry), manager, entry, null, bindTag, false, delay, listener);
    }

    @Override
    protected boolean doWork() {
        long id = Telemetry.getInstance().logBytes(0L, hash);
        try {
            ObjectEvent event = new ObjectEvent(this, 0);
            // Consumed starts true so the release is the default; a listener must clear it to keep
            // the hold.
            event.setConsumed(true);
            fireEvent(event, id);
            if (event.isConsumed()) {
                // The first argument is true only when the label equals "browser.file.lock.write";
                // any other label, null included, gives false.
                getEntry().releaseLock("browser.file.lock.write".equals(getLabel()), id);
            }
            // The job counts as done even when a listener vetoed the release, so it does not run
            // again.
            return true;
        } finally {
            // The span is closed even when a listener throws.
            Telemetry.getInstance().end(id);
        }
    }

    @Override
    public Operation getOperation() {
        return Operation.unlock;
    }
}
