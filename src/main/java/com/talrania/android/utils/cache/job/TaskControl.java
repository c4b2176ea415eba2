package com.talrania.android.utils.cache.job;

/**
 * View of a task that ensures access to the methods needed by other components.
 */
public interface TaskControl
{
	/**
	 * Associates a new state value with the task.
	 */
	void setState (int state);

	/**
	 * @return Whether the task was cancelled.
	 */
	boolean isCancelled ();

	/**
	 * @return Retry counter.
	 */
	int getRetryCount ();

	/**
	 * Asks the task to handle an unforeseen error.
	 * @param error Unforeseen error.
	 * @param lastRetry Retry count.
	 * @return Whether the task should be enqueued again by the caller.
	 */
	public boolean shouldRetry (Exception error, int lastRetry, long now);

	/**
	 * Notifies this task of completion of a new progress step.
	 * @param percentComplete Progress value.
	 * @param timeStamp Time we got to the milestone.
	 */
	public void reportProgress (int percentComplete, long timeStamp);

	/**
	 * @return Data of the task.
	 */
	public byte[] getData ();
}
