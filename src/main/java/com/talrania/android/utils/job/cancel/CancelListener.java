/*
 * Adapts the platform CancellationSignal listener, available from API 16, to a support-library
 * listener, so that cancelling a platform signal reaches listeners such as BaseJob.
 */
package com.talrania.android.utils.job.cancel;

import android.annotation.TargetApi;
import android.os.CancellationSignal;

@TargetApi(16)
public class CancelListener implements CancellationSignal.OnCancelListener {

    private final android.support.v4.os.CancellationSignal.OnCancelListener listener;

    public CancelListener(android.support.v4.os.CancellationSignal.OnCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        // A null wrapped listener makes cancellation do nothing.
        if(listener !=null){
            listener.onCancel();
        }
    }

}
