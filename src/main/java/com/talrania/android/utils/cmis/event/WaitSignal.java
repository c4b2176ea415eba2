package com.talrania.android.utils.cmis.event;

/**
 * A one-shot latch: a signal sent before await is kept, and each await consumes it.
 */
public class WaitSignal
{
    private final Monitor lock = new Monitor();
    private boolean signalled = false;

    public void signal()
    {
        synchronized (lock)
        {
            signalled = true;
            lock.notifyAll();
        }
    }

    public void await(long timeout)
    {
        synchronized (lock)
        {
            if (!signalled)
                try
                {
                    // Returns on timeout without a signal; an interrupt returns early with the flag kept set.
                    lock.wait(timeout);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            // Cleared in every case, so the next await waits again.
            signalled = false;
        }
    }
}
