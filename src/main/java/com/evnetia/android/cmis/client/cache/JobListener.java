/*
 * Callback contract for session events: open, delayed open, save and close of storage items,
 * mailing and sending through a cloud service, start and cancel of a run, and failure. Most
 * callbacks receive the originating session and several carry a long tag.
 */
package com.evnetia.android.cmis.client.cache;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.sync.CloudServices;

public interface JobListener {
    
    /**
     * Single-method callback receiving one resulting entry.
     */
    interface ResultCallback
    {
        void onResult(CmisEntry item);
    }

    void onOpened(Session context, CmisStorage item);
    void onOpenedDelayed(Session context, CmisStorage item, long tag);
    void onSaved(Session sender, CmisStorage item, String sync, long tag);
    void onClosed(Session sender, CmisStorage item, boolean saved, boolean silent, long tag);

    void onMailed(Session context, CloudServices.CloudService mailer, long tag);
    void onStarted(Session sender, boolean empty);
    void onSent(Session context, CloudServices.CloudService mailer, long tag);
    void onCancelled(Session sender, boolean empty);
    void onFailed(Session sender, CmisStorage item);

}
