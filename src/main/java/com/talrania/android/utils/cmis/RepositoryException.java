/*
 * Exception that records the CMIS storage and entry a repository failure concerns, plus the cache
 * job when it is built from one. The job-based constructors take the storage from job.getManager()
 * and the entry from job.getEntry(), so they need a non-null job. Nested subclasses supply fixed
 * messages for lock failures and canceled actions. toString returns only the message, without the
 * class name.
 */
package com.talrania.android.utils.cmis;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.common.StringUtils;

public class RepositoryException extends Exception
{
	private final CmisStorage type;
	private final CmisEntry entry;
	/**
	 * Stays null for the constructors that take storage and entry directly, so getJob returns null
	 * for those.
	 */
	private CacheJob job;

	public RepositoryException(CmisStorage type, CmisEntry entry, String message) {
		super(message);
		this.type  = type;
		this.entry = entry;
	}

	public RepositoryException(CmisStorage type, CmisEntry entry, String message, Throwable cause) {
		super(message, cause);
		this.type  = type;
		this.entry = entry;
	}

	/**
	 * Leaves the message null, so toString returns null.
	 */
	public RepositoryException(CacheJob job) {
		this.type  = job.getManager();
		this.entry = job.getEntry();
		this.job = job;
	}

	public RepositoryException(CacheJob job, String message) {
		super(message);
		this.type  = job.getManager();
		this.entry = job.getEntry();
		this.job = job;
	}

	public RepositoryException(CacheJob job, String message, Throwable cause) {
		super(message, cause);
		this.type  = job.getManager();
		this.entry = job.getEntry();
		this.job = job;
	}

	/**
	 * The message is copied from the cause, which must therefore be non-null.
	 */
	public RepositoryException(CacheJob job, Throwable cause) {
		super(cause.getMessage(), cause);
		this.type  = job.getManager();
		this.entry = job.getEntry();
		this.job = job;
	}

	/**
	 * Returns the stored entry.
	 */
	public CmisEntry getType() {
		return entry;
	}

	public CacheJob getJob() {
		return job;
	}

	@Override
	public String toString() {
		String msg = getMessage();
		if (StringUtils.isNullOrEmpty(msg)) {
			msg = super.getMessage();
		}
		return msg;
	}

	/**
	 * Every field is null and the constructor is protected, so only subclasses or classes in this
	 * package can create it.
	 */
	public static class UnspecifiedException extends RepositoryException {
		protected UnspecifiedException() {
			super((CmisStorage) null, null, null);
		}
	}

	/**
	 * Storage is null; the entry must be non-null because its getId2 value is built into the
	 * message.
	 */
	public static class EntryLockException extends RepositoryException {
		public EntryLockException(CmisEntry entry) {
			super(null, entry, "Could not lock CMIS entry \"" + entry.getId2() + "\"");
		}

		public EntryLockException(CmisEntry entry, Throwable cause) {
			super(null, entry, "Could not lock CMIS entry \"" + entry.getId2() + "\"", cause);
		}
	}

	/**
	 * The job and its entry must both be non-null to build the message.
	 */
	public static class JobLockedException extends RepositoryException {
		public JobLockedException(CacheJob job) {
			super(job, "Could not execute job, entry \"" + job.getEntry().getId2() + "\" is locked");
		}
	}

	public static class ActionCanceledException extends RepositoryException {
		public ActionCanceledException(CacheJob job) {
			super(job, "Action Canceled");
		}
	}
}
