package iaik.pki.revocation.dbcrl.concurrent;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.utils.UtilsException;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * This class is the base class for the scheduled tasks run by a {@link ConcurrentTaskManager}.
 * 
 * 
 */
public abstract class ScheduledTask extends ConcurrentTask<Void> implements Runnable {

  /**
   * Create a ScheduledTask.
   * 
   * @param tid The TransactionId.
   */
  public ScheduledTask(TransactionId tid) {
    super(tid);
  }

  /** 
   * Schedule the task through the given ScheduledExecutorService.
   *
   * @param executorService The ExecutorService, not used
   * @param scheduledExecutor The ScheduledExecutorService
   */
  @Override
  synchronized void startExecution(ExecutorService executorService, ScheduledExecutorService scheduledExecutor) {
    if (!isRunning()) {
      log_.info(tid_, "Starting concurrent task execution...", null);
      // Scheduled tasks always go to the scheduled pool, and the cached executor is ignored. For
      // periodic schedules the future is never done unless cancelled, so isRunning stays true.
      future_ = (ScheduledFuture<Void>) schedule(scheduledExecutor);
    } else {
      log_.error(tid_, "This task is already running...", null);
    }
  }

  /**
   * This method is final for a scheduled task. The {@link #executeScheduled()} method is
   * provided instead.
   * 
   * @see iaik.pki.revocation.dbcrl.concurrent.ConcurrentTask#execute()
   */
  protected final Void execute() {
    // Executors invoke run(), not call(). If call() were used, this exception would be caught
    // there and logged, and the result would be null.
    throw new UnsupportedOperationException(
        "This is a scheduled task - only executeScheduled() must be called");
  }

  /**
   * This is the replacement for the {@link #execute()} method. It will be called from
   * {@link #run()} if placed in an executor. Override this method to implement the task to be
   * executed.
   * 
   * @throws DBStoreException
   * @throws UtilsException
   * @throws CRLException
   * @throws IOException
   */
  protected abstract void executeScheduled () throws DBStoreException, UtilsException, IOException, CRLException;

  /**
   * Execute this task in the current thread. Exceptions are logged and not rethrown.
   * 
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // Every Throwable is caught here. With a periodic schedule, an exception escaping run would
    // suppress all later executions.
    try {
      log_.info(tid_, "Executing scheduled task...", null);
      executeScheduled();
      log_.debug(tid_, "Execution of scheduled task completed.", null);
    } catch (Throwable t) {
      log_.error(tid_, "Failed to execute scheduled task", t);
    }
  }

  /**
   * Schedules this task in the given {@link ScheduledExecutorService}.
   * 
   * @param scheduledExecutor the scheduled executor
   * @return the future
   */
  protected abstract ScheduledFuture<?> schedule(ScheduledExecutorService scheduledExecutor);
}
