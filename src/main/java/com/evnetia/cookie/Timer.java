/*
 * A background thread that calls the application's activateSession once the time since the last
 * recorded ping exceeds the interval, and then stops. Callers record activity with updateLastPing.
 * run polls in steps of at most five seconds, and stopTimer ends the loop after the current pass.
 */
package com.evnetia.cookie;

import android.os.SystemClock;

import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;

public class Timer extends Thread {
	private final static Log2 logger = Log2.getLogger(Timer.class);

	private final double intervalMillis;
	private volatile long lastPingTime;
    private volatile boolean stopped;

	public Timer(double intervalSeconds) {
		intervalMillis = 1000.0 * intervalSeconds;
        stopped = false;

	}

	/**
	 * returns the {@link CmisClientApp} instance
	 */
	private CmisClientApp getClient() {
		return CmisClientApp.getInstance();
	}

	public synchronized void updateLastPing() {
		// A time is recorded only for intervals above one second; otherwise lastPingTime keeps its
		// previous value.
		if (intervalMillis > 1000.0) {
			lastPingTime = SystemClock.elapsedRealtime();
		}
	}

    public synchronized void stopTimer() {
        this.stopped = true;
    }

    public synchronized boolean isStopped() {
        return this.stopped;
    }

	@Override
	public void run() {
        updateLastPing();
        do {
            if (SystemClock.elapsedRealtime() - lastPingTime > intervalMillis) {
                stopTimer();
                getClient().activateSession();
            }
            if (!stopped) {
                try {
                    // Example: a 12.5 s interval sleeps 5000 ms per pass, so with no pings it
                    // fires on the pass near 15 s.
                    long millis = intervalMillis < 5000.0 ? (long) intervalMillis : 5000;
                    Thread.sleep(millis);
                } catch (InterruptedException ie) {
                    // Do nothing...
                }
            }
        } while (!stopped);
	}
}
