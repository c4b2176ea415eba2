/*
 * Exposes whether an object has been cancelled, which job runners check before rescheduling.
 */
package com.talrania.android.utils.job;

public interface Cancellable {

    boolean isCancelled();

}
