/*
 * Contract for a tagged unit of work: execute runs it once, and the delay and date reported
 * afterwards decide whether it runs again.
 */
package com.talrania.android.utils.job;

import com.talrania.android.utils.cmis.RepositoryException;

import java.util.Date;

public interface Job extends Cancellable {

    boolean execute() throws RepositoryException, InterruptedException;

    long getDelay();

    Date getDate();

    boolean isPersistent();

    void cancel();

    String getTag();
}
