package com.talrania.android.utils.cache.job;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;
import com.talrania.android.utils.download.DownloadListener;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Common superclass for each loading/transfer operation
 * (load entry metadata, content, image, upload, etc).
 *
 */
public abstract class TransferTask extends CacheJob implements DownloadListener
{
	/** Indicates that {@link #fail(Throwable)} hasn't been called. */
	protected boolean succeeded = true;
	/** Flag passed to the constructor. */
	protected boolean cacheOnly = false;
	/** Parent item passed to the constructor, or null. */
	protected CmisItem parent = null;

	/**
	 * @param name Name of the task.
	 * @param storage Current storage object.
	 * @param entry Target entry of the operation.
	 * @param parent Parent item or null.
	 * @param label Label of the task.
	 * @param cacheOnly Flag returned by {@link #isCached()}.
	 * @param timeOutMillis Timeout interval for execution.
	 * @param listener Acceptor of the events.
	 */
	protected TransferTask (final String name, final CmisStorage storage, final CmisEntry entry,
		CmisItem parent, String label, boolean cacheOnly, long timeOutMillis, CmisEventListener listener)
	{
		super(name, storage, entry, label, timeOutMillis, listener);
		this.parent = parent;
		this.cacheOnly = cacheOnly;
		// Registration relies on the manager set up by the superclass constructor and is skipped
		// when there is no manager or file cache.
		if (manager != null && manager.getFileCache() != null)
		{
			manager.getFileCache().enqueue(this);
		}
	}

	/**
	 * Calls {@link #TransferTask(String, CmisStorage, CmisEntry, CmisItem, String, boolean, long, CmisEventListener)} with parent=null and cacheOnly=false
	 */
	protected TransferTask (final String name, final CmisStorage storage, final CmisEntry entry,
		String label, long timeOutMillis, CmisEventListener listener)
	{
		this(name, storage, entry, null, label, false, timeOutMillis, listener);
	}

	// DownloadListener interface Implementation

	@Override
	public int getPriority (URL url)
	{
		// Every URL gets the same priority.
		return 1;
	}

	@Override
	public void onStart (String tag, URL url, Object body, String method, Map<String, String> headers, long serial, long now)
	{
		// The start of a download is reported as 0 percent progress.
		fireStatus(0, now);
	}

	@Override
	public void onResponse (DownloadResponse response, long now)
	{
	}

	/**
	 * Called with null on cancel and after a completed run, so isActive returns false once the
	 * task has ended in any way; e can therefore be null.
	 */
	protected void fail (Throwable e)
	{
		succeeded = false;
		markCompleted();
		if (manager != null && manager.getFileCache() != null)
		{
			manager.getFileCache().removeFailed(this, e);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void onProgress (URL url, int percentComplete, long bytesRead, long bytesTotal, long period, long elapsed, int retry, long now)
	{
		if (percentComplete != 100) // no 100%: will notify when job finishes
		{
			fireStatus(percentComplete, now);
		}
	}

	@Override
	public int getRetryCount (URL url)
	{
		// Allows one retry only for a cancelled task; otherwise downloads are not retried.
		return isCancelled() ? 1 : 0;
	}

	// CacheJob Overrides

	@SuppressWarnings("finally")
	@Override
	public boolean execute () throws RepositoryException, InterruptedException
	{
		// The superclass result is ignored; this method decides completion. Returning false leaves
		// the task to run again, returning true ends it.
		super.execute();
		Telemetry.getInstance();
		// The telemetry serial is closed in the finally block on every exit path, including the
		// early return.
		long execSerial = Telemetry.logBytes(0L, this.hash);
		try
		{
			// A cancelled task goes through the error path, where isCancelled forces it to fail
			// rather than be rescheduled.
			if (isCancelled())
				throw new RepositoryException.ActionCanceledException(this);
			// When no work was done, nothing is fired and the task is not failed, so it runs
			// again.
			if (!doWork())
				return false;
			fire(execSerial);
		}
		catch (final Exception e)
		{
			// Other exceptions are wrapped so listeners always receive a RepositoryException.
			ObjectEvent cause = null;
			if (e instanceof RepositoryException)
				cause = fireError((RepositoryException) e, execSerial);
			else
				cause = fireError(new RepositoryException(this, e), execSerial);
			// unless the handler consumed the error, fail the task instead of re-enqueuing it
			if (!cause.isConsumed() || isCancelled())
			{
				fail(e);
				return true;
			}
			// A consumed error sets the retry delay from the event's progress; a negative value
			// falls back to 5000.
			setDelay(cause.getProgress() >= 0 ? cause.getProgress() : 5000L);
			return false;
		}
		finally
		{
			Telemetry.getInstance();
			Telemetry.end(execSerial);
		}
		// Reached only after doWork returned true and the events were fired; this marks the task
		// completed.
		fail(null);
		return true;
	}

	/**
	 * @return Flag passed to constructor.
	 */
	public boolean isCached ()
	{
		return cacheOnly;
	}

	public CmisItem getParent ()
	{
		return parent;
	}

	@Override
	public boolean equals (final Object other)
	{
		// Equality is left to the superclass but is limited to other TransferTask instances.
		return this == other || other instanceof TransferTask && super.equals(other);
	}

	@Override
	public void cancel ()
	{
		// The guard keeps fail from running twice; fail runs before the superclass marks the task
		// cancelled.
		if (!isCancelled())
		{
			fail(null);
			super.cancel();
		}
	}

	/**
	 * Default implementation.
	 * @return {@link #succeeded}.
	 */
	@Override
	public boolean isActive ()
	{
		return succeeded;
	}

	// TransferTask abstract methods

	/**
	 * Performs the operation.
	 * @return false if operation was not done.
	 */
	abstract protected boolean doWork () throws RepositoryException, FscRequestException, HttpException, IOException, InterruptedException, NoSuchAlgorithmException, ParserConfigurationException;

	/**
	 * Resets the {@link #succeeded} flag.
	 */
	@Override
	public void reset2 ()
	{
		// Restores the flag before the superclass reset, so a reset task reports itself active
		// again.
		succeeded = true;
		super.reset2();
	}

	// Diagnostic

	@Override
	public String toString ()
	{
		return getClass().getSimpleName() + " [" + getOperation() + "] " + super.getTag();
	}
}
