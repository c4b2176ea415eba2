package iaik.pki.revocation.dbcrl.concurrent;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This class is the base class for the tasks run by a {@link ConcurrentTaskManager}.
 * 
 * 
 */

public abstract class ConcurrentTask<E> implements Callable<E> {

  /**
   * The Log class.
   */
  protected final Log log_ = LogFactory.getLog("pki");

  /**
   * The current TransactionId.
   */
  protected TransactionId tid_;

  /**
   * The future object.
   */
  protected Future<E> future_;

  /**
   * Create a ConcurrentTask.
   * 
   * @param tid The TransactionId.
   */
  public ConcurrentTask(TransactionId tid) {
    tid_ = tid;
  }

  /**
   * Cancel the execution of the concurrent task.
   */
  final synchronized void cancelExecution() {
    // Only a submitted task whose future is not done is cancelled. isInteruptable decides whether
    // the worker thread gets interrupted.
    if (isRunning()) {
      log_.warn(tid_, "Scheduled task execution is about to stop...", null);
      future_.cancel(isInteruptable());
    } else {
      log_.debug(tid_, "This task is not running...", null);
    }
  }

  /** 
   * Submit the ConcurrentTask to the given ExecutorService.
   *
   * @param executorService The ExecutorService
   * @param scheduledExecutor The ScheduledExecutorService
   */
  synchronized void startExecution(ExecutorService executorService, ScheduledExecutorService scheduledExecutor) {
    // Only a pending or running future blocks submission, so a finished task would be submitted
    // again here. addTask, however, rejects any instance that was ever submitted.
    if (!isRunning()) {
      log_.info(tid_, "Starting concurrent task execution...", null);
      future_ = executorService.submit(this);
    } else {
      log_.error(tid_, "This task is already running...", null);
    }
  }

  /**
   * Execute this task in the current thread. This implementation returns null after logging the
   * exception in case the task cannot be executed.
   * 
   * @see Callable#call()
   */
  public final E call() {
    // Every Throwable is caught, so the future never completes exceptionally. A failed run yields
    // null, which cannot be told apart from a task that returns null.
    E retVal = null;
    try {
      log_.info(tid_, "Executing concurrent task...", null);
      retVal = execute();
      log_.debug(tid_, "Execution of concurrent task completed.", null);
    } catch (Throwable t) {
      log_.error(tid_, "Failed to execute concurrent task", t);
    }
    return retVal;
  }

  /**
   * Executing this concurrent Task. Override this method to implement the task to be executed.
   * 
   * @return the result of the task
   */
  protected abstract E execute();

  /**
   * Get the future object for this concurrent task.
   * 
   * @return The future object
   */
  public Future<E> getFuture() {
    return future_;
  }

  /**
   * Check if this concurrent task has finished.
   * 
   * @return <code>true</code> if this concurrent task has finished, otherwise <code>false</code>.
   */
  public final boolean hasFinished() {
    // This is also true after cancellation, because isDone covers cancelled futures.
    return future_ != null && future_.isDone();
  }

  /**
   * Check whether this task may be interrupted when it is cancelled while running.
   * 
   * @return <code>true</code> if this task can be interrupted while running; <code>false</code>
   *         otherwise.
   */
  protected boolean isInteruptable() {
    return true;
  }

  /**
   * Check if this concurrent task is running.
   * 
   * @return <code>true</code> if this concurrent task is running, otherwise <code>false</code>.
   */
  public final boolean isRunning() {
    return future_ != null && !future_.isDone();
  }

  /**
   * Check if this concurrent task has been submitted for execution.
   * 
   * @return <code>true</code> if this concurrent task is either running, has finished or will
   *         be executed as soon as the next thread is idle. Returns <code>false</code> if this
   *         concurrent task was not started yet.
   */
  public final boolean isScheduled() {
    // This stays true after the task has finished or been cancelled.
    return future_ != null;
  }

  
  /**
   * Check if this task shall be implemented as singleton. The ConcurrentTaskManager refuses to add
   * a singleton task while unfinished tasks of the same class are present.
   * 
   * @return <code>true</code>if this task shall be implemented as singleton; <code>false</code>
   *         otherwise.
   */
  protected boolean isSingleton() {
    return false;
  }
 
}
