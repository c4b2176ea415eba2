package com.evnetia.android.cmis.client.cache.listener;

import com.evnetia.android.cmis.client.cache.JobListener;

/**
 * A result callback for updated entries that also tells whether its list is still loading.
 */
public interface CallbackListener extends JobListener.ResultCallback {

    boolean inProgress();
}
