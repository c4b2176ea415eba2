package com.talrania.android.utils.job.cancel;

import android.a.a.d.b_2;
import android.annotation.TargetApi;
import android.os.CancellationSignal;

/**
 * Forwards a CancellationSignal cancel to the given listener. A null listener is ignored. Needs
 * API 16.
 */
@TargetApi(16)
public class CancelListener implements CancellationSignal.OnCancelListener {

    private final b_2.a_2 listener;

    public CancelListener(b_2.a_2 listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        if(listener !=null){
            listener.g_();
        }
    }

}
