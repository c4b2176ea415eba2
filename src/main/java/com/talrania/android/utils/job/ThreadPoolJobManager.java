/*
 * Runs jobs on a ScheduledThreadPoolExecutor and keeps a map from each job's tag hash to the
 * JobRunner that wraps it, so jobs can be found, replaced, cancelled or removed by tag. Scheduling
 * registers a new runner, dequeuing any earlier one for the same tag, then hands it to the
 * executor at once, after a delay or at a date. When a runner finishes, it reads the job's delay
 * and date to decide whether to drop the registration or queue itself again. Each scheduling call
 * and each run is bracketed by paired telemetry events tied to the caller's scope.
 */
package com.talrania.android.utils.job;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.logging.Log2;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadPoolJobManager implements JobManager, ThreadFactory {

    private static final Log2 LOG = Log2.getLogger(ThreadPoolJobManager.class);
    /**
     * After this many dequeued runners, the executor queue is purged.
     */
    private static final int CLEAN_STEPS = 50;

    private final String poolName;


    /**
     * The pool uses this class as its ThreadFactory unless the constructor is given another one.
     */
    private ScheduledThreadPoolExecutor executor = null;
    private int priority = Thread.NORM_PRIORITY;
    private int threadCount = 1;
    private int removedCount = 0;

    /**
     * Keyed by getTag().hashCode(), so a second job whose tag has the same hash replaces the first
     * one's entry.
     */
    private final Map<Integer, JobRunner> jobs = new ConcurrentHashMap<>(100);


    /**
     * Creates the pool
     *
     * @param poolName     name of the pool, used for the thread names
     * @param corePoolSize number of core threads
     */
    public ThreadPoolJobManager(final String poolName, final int corePoolSize) {
        this(poolName, corePoolSize,null);
    }

    public ThreadPoolJobManager(final String poolName, final int corePoolSize, ThreadFactory threadFactory) {
        executor = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory==null?this:threadFactory);
        this.poolName = poolName;
    }

    /**
     * Storing the new runner and then removing the old one from the queue leaves at most one
     * registered runner per key. An old runner that is already running is not cancelled here.
     */
    private JobRunner register(final Job job, boolean force, long telemetryScope) {
        JobRunner runner = new JobRunner(job, force,telemetryScope);
        final JobRunner old = jobs.put(job.getTag().hashCode(), runner);
        if (old != null) {
            removeFromQueue(old);
        }
        return runner;
    }

    @Override
    public int size2() {
        // Counts tasks waiting in the executor queue, including delayed ones, but not tasks
        // already running or the map's registrations.
        return executor.getQueue().size();
    }

    @Override
    public Job remove(String tag) {
        final JobRunner runner = jobs.remove(tag.hashCode());
        if (runner != null) {
            // Cancelling first lets a runner that is already executing see isCancelled and skip
            // rescheduling itself.
            runner.job.cancel();
            removeFromQueue(runner);
            return runner.job;
        }
        return null;
    }

    private void removeFromQueue(JobRunner runner) {
        executor.remove(runner);
        // Example: with CLEAN_STEPS at 50, the 50th removal triggers purge and the count restarts
        // from zero.
        if(++removedCount >=CLEAN_STEPS ) {
            //otherwise it could grow forever
            executor.purge();
            removedCount=0;
        }
    }

    @Override
    public void cancel(Job job) {
        job.cancel();
        // remove looks the registration up by tag, so this also drops a different job registered
        // under the same tag.
        remove(job.getTag());
    }

    @Override
    public void schedule(Job job, long telemetryScope) {
        // After shutdown the job is dropped quietly instead of being rejected by the executor.
        if (!executor.isShutdown()) {
            EventLogger telemetry = getStore().getFunction();
            try {
                // The closing event is logged in finally, so it pairs with this one even when
                // registration or submission throws.
                telemetry.logWithArgs(telemetryScope, 1051L, (byte) 50, (byte) 5,getClass().getSimpleName()+"::scheduleJob", job);
                JobRunner runner = register(job, false,telemetryScope);
                executor.execute(runner);
            } finally {
                telemetry.log(telemetryScope, 1051L, (byte) 50, (byte) 6);
            }
        }
    }

    @Override
    public void scheduleDelayed(Job job, long ms, long telemetryScope) {
        if (!executor.isShutdown()) {
            final EventLogger telemetry = getStore().getFunction();
            try {
                telemetry.logWithArgs(telemetryScope, 1051L, (byte) 50, (byte) 5,getClass().getSimpleName()+"::scheduleJob", job, "delay: " + ms);
                JobRunner runner = register(job, false,telemetryScope);
                executor.schedule(runner, ms, TimeUnit.MILLISECONDS);
            } finally {
                telemetry.log(telemetryScope, 1051L, (byte) 50, (byte) 6);
            }
        }
    }

    @Override
    public void scheduleAt(Job job, Date date, long telemetryScope) {
        if (!executor.isShutdown()) {
            final EventLogger telemetry = getStore().getFunction();
            try {
                telemetry.logWithArgs(telemetryScope, 1051L, (byte) 50, (byte) 5,getClass().getSimpleName()+"::scheduleJob", job, "date: " + date);
                JobRunner runner = register(job, false,telemetryScope);
                // A date in the past gives a negative delta, which the executor treats as zero, so
                // the job runs as soon as a thread is free.
                long delta = date.getTime() - System.currentTimeMillis();
                executor.schedule(runner, delta, TimeUnit.MILLISECONDS);
            } finally {
                telemetry.log(telemetryScope, 1051L, (byte) 50, (byte) 6);
            }
        }
    }


    protected BaseApplication getConfig(){
        return BaseApplication.getInstance();
    }

    @Override
    public void onTick(long elapsedMillis) {
        // Interrupts running jobs, discards queued ones and forgets all registrations. Later
        // schedule calls then do nothing.
        executor.shutdownNow();
        jobs.clear();
    }

    @Override
    public void cancelAll(String name) {
        for (JobRunner runner : jobs.values()) {
            // A null prefix matches every tag, and persistent jobs are always kept. Example:
            // prefix "sync" matches "sync" and "syncPhotos" but not "photoSync".
            if ((name != null && !runner.job.getTag().startsWith(name)) || runner.job.isPersistent()) {
                continue;
            }
            runner.job.cancel();
            removeFromQueue(runner);
            // Removing entries while iterating is allowed because the map is a ConcurrentHashMap.
            jobs.remove(runner.job.getTag().hashCode());

        }
    }

    protected ServiceRegistry getStore(){
        return getConfig().getStatsManager();
    }

    @Override
    public boolean contains(String name) {
        return jobs.containsKey(name.hashCode());
    }

    @Override
    public Job get(String name) {
        JobRunner runner = jobs.get(name.hashCode());
        return runner != null ? runner.job : null;
    }

    @Override
    public boolean matches(int timeoutMillis) {
        boolean ok=false;
        try {
            ok=executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // treated as not terminated
        }
        return ok;
    }


    @Override
    public Thread newThread(Runnable r) {
        final StringBuilder name = new StringBuilder();
        if (poolName != null) {
            name.append(poolName).append("_");
        } else {
            name.append("ThreadPoolJobExecutor_");
        }
        // Threads are numbered from 1 in creation order; for example, pool "sync" yields "sync_1",
        // then "sync_2".
        name.append(threadCount++);
        final Thread thread = new Thread(r, name.toString());
        // Daemon threads do not keep the JVM alive on their own.
        thread.setDaemon(true);
        thread.setPriority(priority);
        return thread;
    }

    /**
     * Wraps one job for the executor, carries the caller's telemetry scope as bytes across threads
     * and counts failed runs.
     */
    private class JobRunner implements Runnable {

        private final Job job;
        /**
         * When true, the runner removes itself from the executor queue before requeueing and on
         * completion.
         */
        private final boolean repeat;
        protected boolean logging;
        protected byte[] token;
        private int failures = 0;

        private JobRunner(final Job job, final boolean repeat, long telemetryScope) {
            this.job = job;
            this.repeat = repeat;
            logging = true;
            Telemetry.getInstance();
            // Captures the caller's scope as bytes so that run, on a pool thread, can derive a
            // scope id from them.
            token = Telemetry.readBytes(telemetryScope);

        }

        @Override
        public void run() {
            boolean success = false;
            long scopeId=0;
            if(logging){
                Telemetry.getInstance();
                scopeId=Telemetry.logBytes(0, token);
            }

            EventLogger telemetry = getStore().getFunction();
            try {
                telemetry.logWithArgs(scopeId, 1050L, (byte) 50, (byte) 5,getClass().getSimpleName(), job);
                success = job.execute();
            } catch (Exception e) {
                LOG.warn(e, e);
                // Failures only accumulate across reruns requested through delay or date. Example:
                // a non-repeating job with delay 1000 that always throws runs six times; on the
                // sixth failure, success becomes true and its registration is dropped.
                failures++;
                // a non-repeating job is given up after more than five failures
                if (failures > 5 && !repeat) {
                    success = true;
                }
            } finally {
                // Logged in finally, so a closing event follows every opening one even when an
                // Error escapes execute.
                telemetry.logWithArgs(scopeId, 1050L, (byte) 50, (byte) 6,getClass().getSimpleName(), job, "finished: " + success);
                if(logging){
                    Telemetry.getInstance();
                    Telemetry.end(scopeId);
                }
            }

            try {
                // A cancelled job is deregistered like a finished one and never rescheduled.
                if (success || job.isCancelled()) {
                    // Removes the registration only if it still holds this runner, so a newer job
                    // registered under the same tag stays in place.
                    if (jobs.get(job.getTag().hashCode()) == this) {
                        jobs.remove(job.getTag().hashCode());
                        if (repeat) {
                            executor.remove(this);
                        }
                    }
                    return;
                }
                // A failed job with neither delay nor date is not rerun, and its registration
                // stays in the map.
                if (job.getDelay() < 0 && job.getDate() == null) {
                    //no delay -> done
                    return;
                }

                if (repeat) {
                    executor.remove(this);
                }

                // Delay takes precedence over date: 0 requeues at once, a positive value requeues
                // after that many milliseconds, and the date is used only when the delay is
                // negative.
                if (job.getDelay() == 0) {
                    executor.execute(this);
                    return;
                }

                if (job.getDelay() > 0) {
                    executor.schedule(this, job.getDelay(), TimeUnit.MILLISECONDS);
                    return;
                }

                if (job.getDate() != null) {
                    long delta = job.getDate().getTime() - System.currentTimeMillis();
                    //a date in the past runs the job at once
                    if (delta > 0) {
                        executor.schedule(this, delta, TimeUnit.MILLISECONDS);
                    } else {
                        executor.execute(this);
                    }
                }
            } catch (Exception e) {
                // A requeue the executor rejects, for example after shutdown, is only logged.
                LOG.warn(e, e);
            }
        }
    }
}
