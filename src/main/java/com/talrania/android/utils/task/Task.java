/*
 * Base for transfer tasks tracked by TransferManager, holding progress, sizes, attempts and an
 * error around a CacheJob source. A progress of 100 means complete. setError forces that value,
 * isComplete tests it, and requestStop cancels the source only while the task is incomplete.
 * execute resets and reruns the source through its CmisStorage only when the task is complete and
 * the source is not cancelled. abort marks the task, hands it to scheduleTask and stops it if it
 * is still running. LocalTask wraps an UploadJob2 and RemoteTask a FileLoadTask; on stop both
 * cancel their source again and fire its status inside a telemetry entry.
 */
package com.talrania.android.utils.task;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.FileLoadTask;
import com.talrania.android.utils.cache.job.TaskControl;
import com.talrania.android.utils.cache.job.UploadJob2;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.job.Job;

public abstract class Task
		implements
		android.support.v4.os.CancellationSignal.OnCancelListener {

	protected int attempts;
	protected long startTime;
	protected long totalSize;
	protected long downloaded;
	/**
	 * -1 means nothing reported yet; reset sets 0, and 100 marks completion.
	 */
	protected int progress;
	protected boolean cancelled;
	protected boolean retryable;
	protected Throwable error;
	protected final TransferManager manager;
	protected final CacheJob source;
	protected final int id;

	protected Task(TransferManager manager,
			CacheJob source) {
		this.retryable = true;
		this.cancelled = false;
		this.progress = -1;
		this.attempts = 0;
		this.totalSize = -1;
		this.downloaded = 0L;
		this.manager = manager;
		this.startTime = 0L;
		this.id = manager.nextId.incrementAndGet();
		this.source = source;
	}

	protected void setAttempts(int attempt) {
		this.attempts = attempt;
	}

	protected void updateProgress(int progress, long totalSize, long downloaded) {
		// A value strictly between 0 and 100 clears retryable, and only setRetryable can set it
		// again; 0 and 100 leave it as it is.
		if ((progress < 100) && (progress > 0)) {
			this.retryable = false;
		}
		// Out-of-range values leave a field unchanged, e.g. updateProgress(-1, 0, 500) only sets
		// downloaded to 500.
		if (progress >= 0) {
			this.progress = progress;
		}
		if (totalSize > 0L) {
			this.totalSize = totalSize;
		}
		if (downloaded > 0L) {
			this.downloaded = downloaded;
		}
	}

	protected void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void addMessage(String message) {
		this.source.setLabel(message);
	}

	public void setError(Throwable e) {
		// A null argument is ignored; a real error also sets progress to 100, so the task then
		// counts as complete.
		if (e != null) {
			this.error = e;
			this.progress = 100;
		}
	}

	protected void setRetryable(boolean retryable) {
		this.retryable = retryable;
	}

	public void removeTask() {
		this.manager.removeTask(this);
	}

	public void execute() throws RepositoryException,
			InterruptedException {
		// Reruns only a finished task, including one ended by setError, whose source is not
		// cancelled; reset clears progress and error first, so the rerun starts from 0.
		if ((isComplete()) && (!isStopped())) {
			reset();
			getQueue().runJob(this.source);
		}
	}

	public void abort() {
		this.cancelled = true;
		// The manager is told before the stop is requested, and the stop is skipped for tasks
		// already complete or stopped.
		this.manager.scheduleTask(this);
		if ((!isComplete()) && (!isStopped())) {
			requestStop();
		}
	}

	public long getDuration() {
		return this.source.getCreationTime();
	}

	public boolean equals(Object obj) {
		// Equality rests on id alone.
		return (obj == this)
				|| (((obj instanceof Task)) && (((Task) obj).id == this.id));
	}

	protected long getStartTime() {
		return this.startTime;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public void onCancel() {
		// Called by a CancellationSignal; it takes the same path as a manual stop.
		requestStop();
	}

	public boolean isRetryable() {
		return this.retryable;
	}

	public int getId() {
		return this.id;
	}

	public CacheJob getSource() {
		return this.source;
	}

	public CmisEntry getFilter() {
		return this.source.getEntry();
	}

	public CmisStorage getQueue() {
		return this.source.getManager();
	}

	protected void reset() {
		this.progress = 0;
		this.error = null;
		this.source.reset2();
	}

	public String getPath() {
		return this.source.getLabel();
	}

	public int getState() {
		return this.progress;
	}

	public long getTotal() {
		return this.totalSize;
	}

	public long getDownloaded() {
		return this.downloaded;
	}

	public int getAttempts() {
		return this.attempts;
	}

	public boolean isComplete() {
		return this.progress == 100;
	}

	public Throwable getError() {
		return this.error;
	}

	public void requestStop() {
		if (!isComplete()) {
			this.source.cancel();
		}
	}

	public boolean isStopped() {
		return this.source.isCancelled();
	}

	public abstract boolean isLocal();

	public String getLabel() {
		return "";
	}

	public String toString() {
		// The base label is empty, so only the entry name appears unless a subclass supplies a
		// label.
		return getFilter().getName() + getLabel();
	}

	public static class LocalTask extends Task {
		protected LocalTask(
				TransferManager manager, UploadJob2 target) {
			super(manager, target);
			// Upload tasks start out not retryable, unlike the base default of true.
			this.retryable = false;
		}

		public void setError(Throwable e) {
			// For a TaskControl source even null is stored, clearing the error. Unlike the base,
			// progress is never set to 100 here, so an error alone does not make this task
			// complete.
			if ((getTypedSource() instanceof TaskControl)) {
				this.error = e;
			} else if (e != null) {
				this.error = e;
			}
		}

		public CacheJob getSource() {
			return getTypedSource();
		}

		public void requestStop() {
			// The base cancels only an incomplete task; this cancels the source unconditionally
			// and then reports the current progress.
			super.requestStop();
			UploadJob2 source = getTypedSource();
			source.cancel();

			Telemetry t = Telemetry.getInstance();
			long tidRoot = t.logText(0L, source.getTag());
			try {
				source.fireStatus(this.progress, tidRoot);
			} finally {
				Telemetry.getInstance().end(tidRoot);
			}
		}

		public boolean isLocal() {
			return true;
		}

		public String getLabel() {
			UploadJob2 target = getTypedSource();
			return target != null ? target.getStateText() : "";
		}

		public UploadJob2 getTypedSource() {
			return (UploadJob2) this.source;
		}

		public CmisItem getInfo() {
			return getTypedSource().getItem();
		}
	}

	public static class RemoteTask extends Task {
		protected RemoteTask(
				TransferManager manager, FileLoadTask target) {
			super(manager, target);

			// A download starts out retryable only when its file already exists in the job's
			// storage.
			this.retryable = target.getFile().existsIn(target.getManager());
		}

		public CacheJob getSource() {
			return getTypedSource();
		}

		/**
		 * Uses the file name alone, with no label suffix.
		 */
		public String toString() {
			return getTypedSource().getFile().getName();
		}

		public void requestStop() {
			super.requestStop();
			FileLoadTask source = getTypedSource();
			source.cancel();

			Telemetry t = Telemetry.getInstance();
			long tidRoot = t.logText(0L, source.getTag());
			try {
				// Reports the current progress with the remaining numeric arguments passed as
				// zero.
				source.fireStatus(this.progress, 0, 0L, 0L, tidRoot);
			} finally {
				Telemetry.getInstance().end(tidRoot);
			}
		}

		public boolean isLocal() {
			return false;
		}

		public FileLoadTask getTypedSource() {
			return (FileLoadTask) this.source;
		}
	}
}
