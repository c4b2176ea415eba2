package com.evnetia.android.cmis.client.session;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.common.FileUtils;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.ClientJob;

import java.lang.ref.WeakReference;

/**
 * Scheduled job that reloads the items of a list adapter on the main thread. A cancelled task does
 * nothing; the adapter is held weakly so a closed list is not kept alive.
 */
public class RefreshTask extends ClientJob {

    private final WeakReference<CmisListAdapter> adapterRef;
    private final byte[] token;
    private volatile boolean detached = false;

    public RefreshTask(CmisListAdapter adapter, long logId) {
        super(RefreshTask.class.getSimpleName());
        adapterRef = new WeakReference<CmisListAdapter>(adapter);
        token = Telemetry.getInstance().readBytes(logId);
    }

    /**
     * True once the task has left the queue and runs on its own, and was not cancelled.
     */
    public boolean isDetached() {
        return detached && !isCancelled();
    }

    /**
     * The telemetry context of the scheduling call.
     */
    public byte[] getToken() {
        return token;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        final CmisListAdapter adapter = adapterRef.get();
        if (adapter != null && !isCancelled()) {
            detached = true;
            FileUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    adapter.refreshItems(RefreshTask.this);
                }
            });
        }
        return true;
    }
}
