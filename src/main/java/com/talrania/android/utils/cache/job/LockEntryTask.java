/*
 * Locks one entry as a transfer task. It raises the entry's lock count, asks listeners through a
 * pre-consumed event whether to go ahead, and then locks the entry, dropping the count and ending
 * telemetry afterwards on every path.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;

public class LockEntryTask extends TransferTask {

    public LockEntryTask(CmisStorage manager, CmisEntry entry,
            String bindTag, long delay, CmisEventListener listener) {
        super(keyFor(entry), manager, entry, null, bindTag, false, delay, listener);
    }

    private static String keyFor(CmisEntry entry) {
        return buildName(LockEntryTask.class, entry);
    }

    @Override
    protected boolean doWork() throws RepositoryException.EntryLockException {
        long id = Telemetry.getInstance().logBytes(0L, hash);
        try {
            getEntry().setLockCount(true);
            ObjectEvent event = new ObjectEvent(this, 0);
            // Pre-consumed, so locking happens unless a listener clears the flag.
            event.setConsumed(true);
            fireEvent(event, id);
            if (event.isConsumed()) {
                // The first argument is true only when the task's label equals this literal
                // string; an EntryLockException thrown here propagates after the finally block
                // runs.
                getEntry().lockEntry("browser.file.lock.write".equals(getLabel()), id);
            }
            return true;
        } finally {
            getEntry().setLockCount(false);
            Telemetry.getInstance().end(id);
        }
    }

    @Override
    public Operation getOperation() {
        return Operation.lockEntry;
    }

}
