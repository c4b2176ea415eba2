/*
 * Wraps a CacheLoader job as a request tracked by TransferManager, passing most queries and
 * commands straight through to the job. execute and isReady each open a root Telemetry entry
 * tagged with the job's tag and pass its id into the job call. The entry is ended in finally even
 * when the job throws. refreshStats copies byte and count figures from the job into local fields
 * that some getters return. cancel marks the request and removes it from the manager's directory
 * tasks.
 */
package com.talrania.android.utils.task;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cache.job.CacheLoader;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;

public class SyncRequest {

	private final CacheLoader job;
	private boolean cancelled = false;
	private boolean visible = true;
	/**
	 * Drawn from the manager's shared counter; equals compares only this value.
	 */
	private final int id;
	private long lastUpdate;
	private final TransferManager manager;
	private Throwable error;

	/**
	 * These three stay -1 until refreshStats first runs.
	 */
	private long totalSize = -1;
	private long processedSize = -1;
	private int status = -1;

	public SyncRequest(TransferManager manager, CacheLoader job) {
		this.id = manager.nextId.incrementAndGet();
		this.job = job;
		this.manager = manager;
	}

	public int getId() {
		return this.id;
	}

	protected void setLastUpdate(long time) {
		this.lastUpdate = time;
	}

	public void addMessage(String msg) {
		this.job.setLabel(msg);
	}

	public void reportError(Throwable e) {
		// With a job present the error is stored on the job, and getException reads from the same
		// place, so the local field is used only without a job.
		if (this.job != null) {
			this.job.setError(e);
		} else {
			this.error = e;
		}
	}

	public void execute(boolean silent) throws RepositoryException,
	InterruptedException {

		// The entry is opened with parent 0, and its id is passed to setForced and fireStatus.
		long tidRoot = Telemetry.getInstance().logText(0L,
				this.job.getTag());
		try {
			// A status of 0 is fired only when setForced returns true.
			if (this.job.setForced(silent, tidRoot)) {
				this.job.fireStatus(0, tidRoot);
			}
		} finally {
			// Ends the entry even if setForced or fireStatus throws.
			Telemetry.getInstance().end(tidRoot);
		}
	}

	public CacheLoader getJob() {
		return this.job;
	}

	public void setVisible(boolean active) {
		this.visible = active;
	}

	protected long getLastUpdate() {
		return this.lastUpdate;
	}

	public long getTotalSize() {
		return this.totalSize;
	}

	public int getStatus() {
		return this.status;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj == this)
				|| ((obj instanceof SyncRequest) && (((SyncRequest) obj).id == this.id));
	}

	protected void refreshStats() {
		// totalSize takes the job's missing bytes, processedSize its total bytes and status its
		// missing count, so getTotalSize and getStatus report missing figures.
		this.totalSize = this.job.getMissingBytes();
		this.processedSize = this.job.getTotalBytes();
		this.status = this.job.getMissingCount();
	}

	public int getMaxConnections() {
		return this.job.getFinishedFileCount();
	}

	public int getActiveConnections() {
		return this.job.getFileCount();
	}

	public int getQueuedCount() {
		return this.job.getUrlCount();
	}

	public int getSize() {
		return this.job.getProgress();
	}

	/**
	 * Each call runs job.requeue under a fresh telemetry entry and returns its result, so it acts
	 * on the job, not just queries it.
	 */
	public boolean isReady() throws RepositoryException, InterruptedException {
		long tidRoot = Telemetry.getInstance().logText(0L,
				this.job.getTag());
		try {
			return this.job.requeue(tidRoot);
		} finally {
			Telemetry.getInstance().end(tidRoot);
		}
	}

	public String getPath() {
		return this.job.getLabel();
	}

	public boolean isDone() {
		return this.job.isForced();
	}

	public Throwable getException() {
		return this.job != null ? this.job.getError() : this.error;
	}

	public CmisFolder getInfo() {
		return this.job.getDirectoryItem();
	}

	public void start() {
		// Same job.isComplete check that isPaused reports.
		if (this.job.isComplete()) {
			return;
		}
		this.job.cancel();
	}

	public CmisEntry getFilter() {
		return this.job.getCurrentItem();
	}

	public boolean isSilent() {
		return this.job.isAborting();
	}

	public boolean isInterrupted() {
		return this.job.isCancelled();
	}

	public void cancel() {
		this.cancelled = true;
		// Only the local flag changes, which isCancelled reports; isInterrupted instead asks the
		// job.
		this.manager.removeDirectoryTask(this);
	}

	public String toString() {
		// An item with a null name yields an empty string.
		return this.job.getDirectoryItem().getName() != null ? this.job
				.getDirectoryItem().getName() : "";
	}

	public boolean isPaused() {
		return this.job.isComplete();
	}

	public boolean isAutoRetry() {
		return this.job.isUrlsComplete();
	}

	public boolean isRetrying() {
		return this.job.isReady();
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public long getElapsed() {
		return this.job.getCreationTime();
	}

	public boolean isActive() {
		return this.visible;
	}
}
