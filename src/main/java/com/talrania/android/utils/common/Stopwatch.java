package com.talrania.android.utils.common;

/**
 * Simple millisecond timer
 */
public class Stopwatch {

    /**
     * -1 marks a watch that was never started; elapsedMillis then reports 0.
     */
    private long startTime = -1;
    
    private long stopTime = -1;
    
    private boolean running = false;


    /**
     * Start the timer
     *
     * @return this instance for chaining
     */
    public Stopwatch start() {
        startTime = System.currentTimeMillis();
        running = true;
        return this;
    }

    /**
     * Stop the timer, elapsed time will be real while the timer is running all the time.
     *
     * @return this instance for chaining
     */
    public Stopwatch stop() {
        stopTime = System.currentTimeMillis();
        running = false;
        return this;
    }

    /**
     * Get the total elapsed milliseconds; if {@link #stop()} has been called then the timer will
     * return the total time from {@link #start()} to {@link #stop()}.
     *
     * @return the total runtime from {@link #start()} to {@link #stop()} or {@link #start()} until
     * now if the timer is still running
     */
    public long elapsedMillis() {
        // While running, the end point is now; after stop() it is stopTime. Calling start() again
        // restarts from zero. The wall clock can be adjusted, so the result can jump or go
        // negative.
        return startTime == -1 ? 0 : (running ? System.currentTimeMillis() - startTime : stopTime - startTime);
    }

    @Override
    public String toString() {
        return elapsedMillis() + "ms";
    }
}
