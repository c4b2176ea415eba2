/*
 * Schedules jobs now, after a delay or at a date, and looks them up, cancels or removes them by
 * tag. Each scheduling call takes a telemetry scope.
 */
package com.talrania.android.utils.job;

import com.talrania.android.utils.common.Lifecycle;

import java.util.Date;

public interface JobManager extends Lifecycle {

    int size2();

    Job remove(String tag);

    void cancel(Job job);

    void schedule(Job job, long telemetryScope);

    void scheduleDelayed(Job job, long delay, long telemetryScope);

    void scheduleAt(Job job, Date date, long telemetryScope);

    void cancelAll(String tag);

    boolean contains(String tag);

    Job get(String tag);

}
