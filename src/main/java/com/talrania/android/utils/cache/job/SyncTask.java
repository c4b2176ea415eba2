/*
 * Looks up the usage state of one entry and keeps it for callers to read through getPendingSync.
 * The inherited execute calls doWork, which holds the entry's lock count while a pre-consumed
 * ObjectEvent is fired to listeners. A listener that clears the consumed flag stops the
 * UsageTracker lookup. Telemetry brackets the whole run under one serial.
 */
package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cache.usage.LoadState;
import com.talrania.android.utils.cache.usage.UsageTracker;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;

/**
 * Task that looks up the usage state of its entry.
 */
@SuppressWarnings("javadoc")
public class SyncTask extends TransferTask
{
	/** State found by the last run, or null. */
	private LoadState pendingSync = null;

	public SyncTask (CmisStorage storage, CmisEntry p, String label, long timeOutMillis, CmisEventListener listener)
	{
		// Passes no parent and cacheOnly=false, so the superclass constructor also enqueues this
		// task in the storage's file cache when there is one.
		super(makeName(p), storage, p, null, label, false, timeOutMillis, listener);
	}

	private static String makeName (CmisEntry currentEntry)
	{
		return buildName(SyncTask.class, currentEntry);
	}

	@Override
	protected boolean doWork () 
	{
		Telemetry.getInstance();
		long serial = Telemetry.logBytes(0L, hash);
		try
		{
			this.getEntry().setLockCount(true);
			
			// The event starts out consumed; listeners must clear the flag to veto the lookup.
			ObjectEvent evt = new ObjectEvent(this, 0);
			evt.setConsumed(true);
			fireEvent(evt, serial);
			if (evt.isConsumed())
			{
				try
				{
					// If there is no tracker, or the lookup throws, pendingSync keeps its previous
					// value.
					UsageTracker tracker = this.getManager().getRootStore().getUsageTracker();
					if (tracker != null)
						pendingSync = tracker.findState(this.getEntry(), serial);
				}
				catch (Throwable t)
				{}
			}
			this.getEntry().setLockCount(false);
		}
		finally
		{
			Telemetry.getInstance();
			Telemetry.end(serial);
		}
		// Always reports the work as done, so execute fires completion rather than re-enqueuing.
		return true;
	}

	@Override
	public CacheJob.Operation getOperation ()
	{
		return CacheJob.Operation.findLock;
	}

	/**
	 * @return State found by the last run, or null.
	 */
	public LoadState getPendingSync ()
	{
		return pendingSync;
	}
}
