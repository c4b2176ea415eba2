/*
 * Callback reporting whether work finished successfully, together with an exception value.
 */
package com.talrania.android.utils.job;

public interface JobListener {

    void onFinished(boolean success, Exception e);

}
