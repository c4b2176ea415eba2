/*
 * Unlocks the storage's documents through its root store's usage tracker. doWork fires an
 * ObjectEvent already marked consumed; the tracker's onUpdate is called only if the event is still
 * consumed afterwards and a tracker exists. The task name comes from the class and the storage.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;

/**
 * Task to unlock all documents for the current storage
 */
public class UnlockAllTask extends TransferTask {

    /**
     * The constructor uses this same name.
     */
    public static String nameFor(CmisStorage manager) {
        return buildName(UnlockAllTask.class, manager);
    }

    public UnlockAllTask(CmisStorage manager, String taskName, long delay, CmisEventListener listener) {
        super(nameFor(manager), manager, manager, null, taskName, false, delay, listener);
    }

    @Override
    protected boolean doWork() {
        long hash = Telemetry.getInstance().logBytes(0L, this.hash);
        try {
            ObjectEvent evt = new ObjectEvent(this, 0);
            evt.setConsumed(true);
            fireEvent(evt, hash);
            // a listener can skip the unlock by clearing the consumed flag
            if (evt.isConsumed() && manager.getRootStore().getUsageTracker() != null) {
                // Receives this task and the telemetry hash.
                manager.getRootStore().getUsageTracker().onUpdate(this, hash);
            }
        } finally {
            Telemetry.getInstance().end(hash);
        }
        // Returns true whether or not the unlock ran.
        return true;
    }

    @Override
    public CacheJob.Operation getOperation() {
        return CacheJob.Operation.unlockAll;
    }

}
