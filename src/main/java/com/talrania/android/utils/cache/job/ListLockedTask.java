/*
 * Refills a root folder with the entries recorded by the root store's usage tracker and reports
 * completion as a progress event at 100. The folder is flagged as loading for the whole refill,
 * and the flag is cleared on both success and failure. Errors are fired, not thrown, so execute
 * always returns true.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cache.usage.Usage;
import com.talrania.android.utils.cache.usage.UsageTracker;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.RootFolder;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import java.util.List;

public class ListLockedTask extends UrlCacheJob {

    public ListLockedTask(CmisStorage manager, RootFolder container, String bindTag,
            long delay, CmisEventListener listener) {
        super(keyFor(container), manager, container, bindTag, delay, listener);
    }

    private static String keyFor(RootFolder container) {
        return buildName(ListLockedTask.class, container);
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        long id = Telemetry.getInstance().logBytes(0L, hash);
        try {
            fireStatus(0, id);
            RootFolder folder = getFolder();
            folder.setLoading(true);
            try {
                UsageTracker tracker = manager.getRootStore().getUsageTracker();
                // Children are cleared first, so the folder ends up empty when there is no
                // tracker, when the tracker reports retryable, or when the list is null or empty.
                folder.clearChildren();
                if ((tracker != null) && (! tracker.isRetryable(true))) {
                    List<Usage> list = tracker.getUsages(true);
                    if ((list != null) && !list.isEmpty()) {
                        // Example: three usages set the child count to 3 and add their three
                        // entries in list order.
                        folder.setChildCount(list.size());
                        for (Usage holder : list) {
                            folder.addEntry(holder.getEntry());
                        }
                    }
                }
                folder.setResult(Boolean.TRUE);
                folder.setLoading(false);
                fireEvent(new ProgressEvent(this, 100, false, false), id);
            } catch (Exception e) {
                folder.setLoading(false);
                // The folder's result is not set on this path.
                fireError(e, id);
            }
        } finally {
            Telemetry.getInstance().end(id);
        }
        return true;
    }

    public RootFolder getFolder() {
        return (RootFolder) getEntry();
    }

    @Override
    public Operation getOperation() {
        return Operation.listLocked;
    }

}
