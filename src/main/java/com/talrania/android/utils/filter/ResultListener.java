/*
 * Receiver for reports about filtered entries, requests, timed progress, flag changes and errors;
 * onProgress and handleError hand a boolean back to the caller.
 */
package com.talrania.android.utils.filter;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.event.CmisEvent;

public interface ResultListener {
    void onFilter(String description, CmisEntry target);

    void onRequest(String description, CmisItem target);

    boolean onProgress(String description, CmisItem target, long elapsed);

    void onFlagChanged(String flagName, boolean value);

    boolean handleError(CmisEvent values, Throwable e);
}
