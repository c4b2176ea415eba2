package com.evnetia.android.cmis.client.cache;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.sync.CloudServices;

/**
 * Callbacks through which jobs report progress. Each one receives the session that raised it.
 */
public interface JobListener {
    
    /**
     * Takes a single entry as a result.
     */
    interface ResultCallback
    {
        void onResult(CmisEntry item);
    }

    void onOpened(Session2 context, CmisStorage item);
    void onOpenedDelayed(Session2 context, CmisStorage item, long tag);
    void onSaved(Session2 sender, CmisStorage item, String sync, long tag);
    void onClosed(Session2 sender, CmisStorage item, boolean saved, boolean silent, long tag);

    void onMailed(Session2 context, CloudServices.CloudService mailer, long tag);
    void onStarted(Session2 sender, boolean empty);
    void onSent(Session2 context, CloudServices.CloudService mailer, long tag);
    void onCancelled(Session2 sender, boolean empty);
    void onFailed(Session2 sender, CmisStorage item);

}
