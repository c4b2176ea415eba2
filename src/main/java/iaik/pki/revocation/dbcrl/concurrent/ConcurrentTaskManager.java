package iaik.pki.revocation.dbcrl.concurrent;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The <code>ConcurrentTaskManager</code> manages two executor services: a scheduled thread pool
 * with 6 threads for {@link ScheduledTask} instances and a cached thread pool for other
 * {@link ConcurrentTask} instances.
 * <ol>
 * <li>The ConcurrentTaskManager is implemented as a Singleton; {@link #getInstance(TransactionId)}
 * returns the single instance and schedules the {@link CleanupTask} when it is created.</li>
 * <li>The executor services are shut down (allowing up to 40 seconds for completion of currently
 * executed tasks) when the virtual machine is terminated.</li>
 * <li>A task that is implemented as singleton cannot be added while unfinished tasks of the same
 * class are present.</li>
 * </ol>
 * 
 */
public class ConcurrentTaskManager {

  /** The log */
  private static final Log log = LogFactory.getLog("pki");

  /** The number of threads for scheduled tasks */
  private static final int SCHEDULER_THREADS = 6;

  /** The ConcurrentTaskManager */
  private static ConcurrentTaskManager instance;

  /** Indicates if the TaskManager is running */
  private static boolean running = false;

  /**
   * The concurrent tasks grouped by Collections for each implementing class.
   */
  private final Map<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>> tasksByClass = new HashMap<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>>();

  /** The ScheduledExecutorService */
  private final ScheduledExecutorService scheduledExecutor = Executors
      .newScheduledThreadPool(SCHEDULER_THREADS);

  /** The CachedThreadPool */
  private final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

  /** A task that cleans up finished tasks. */
  protected static class CleanupTask extends ScheduledTask {

    /**
     * Constructor
     * 
     * @param tid The TransactionId.
     */
    public CleanupTask(TransactionId tid) {
      super(tid);
    }

    /**
     * Calls the cleanup method.
     * 
     * @see iaik.pki.revocation.dbcrl.concurrent.ScheduledTask#executeScheduled()
     */
    protected void executeScheduled() {
      ConcurrentTaskManager.getInstance(tid_).cleanup();
    }

    /**
     * Returns true, this is a singleton.
     * 
     * @see iaik.pki.revocation.dbcrl.concurrent.ConcurrentTask#isSingleton()
     */
    @Override
    protected boolean isSingleton() {
      return true;
    }

    /**
     * Run cleanup every hour.
     * 
     * @see iaik.pki.revocation.dbcrl.concurrent.ScheduledTask#schedule(ScheduledExecutorService)
     */
    @Override
    protected ScheduledFuture<?> schedule(ScheduledExecutorService executor) {
      // The first run comes one hour after scheduling. After that there is one hour between the
      // end of a run and the start of the next, so runs never overlap.
      return executor.scheduleWithFixedDelay(this, 3600L, 3600L, TimeUnit.SECONDS);
    }
  };

  /**
   * The Constructor.
   */
  private ConcurrentTaskManager() {
    running = true;
  }

  /**
   * Shutdown the ExecutorService (<code>executor</code>).
   * 
   * @param executor The ExecutorService
   * @param writer The PrintWriter
   * @param tid The TransactionId
   * @return A Thread handling the shutdown.
   */
  private Thread startShutdownWatchdog(final ExecutorService executor, final PrintWriter writer,
      final TransactionId tid) {
    // Calling shutdown first stops new submissions while queued and running work may still finish.
    // Waiting 20 s, then shutdownNow plus another 20 s, gives the 40 s maximum.
    executor.shutdown();
    final String taskListing = toString();
    Thread t = new Thread(new Runnable() {

      public void run() {
        try {
          if (!executor.awaitTermination(20, TimeUnit.SECONDS)) {
            if (executor instanceof ScheduledExecutorService) {
              String message = "Scheduled executor service shutting down NOW:\n" + taskListing;
              log.warn(tid, message, null);
              writer.println(message);
              writer.flush();
              executor.shutdownNow();
            } else {
              // shutdownNow returns the tasks that never started, and the message lists them.
              String message = "Cached executor service shutting down NOW: " 
                               + executor.shutdownNow();
              log.warn(tid, message, null);
              writer.println(message);
              writer.flush();
            }
            executor.shutdownNow();
            if (!executor.awaitTermination(20, TimeUnit.SECONDS)) {
              String msg = executor.getClass().getName() + " did not terminate";
              log.warn(tid, msg, null);
              writer.println(msg);
              writer.flush();
            }
          }
        } catch (InterruptedException ie) {
          // When interrupted while waiting, stop at once and restore the interrupt flag for the
          // caller.
          executor.shutdownNow();
          Thread.currentThread().interrupt();
        }
      }

    }, executor.getClass().getName() + " shutdown thread");
    t.start();
    return t;
  }

  /**
   * Return the one instance of {@link ConcurrentTaskManager} for this VM. The
   * {@link CleanupTask} is scheduled when the instance is created.
   * 
   * @param tid The TransactionId
   * @return The {@link ConcurrentTaskManager} instance.
   */
  public static synchronized ConcurrentTaskManager getInstance(TransactionId tid) {
    // Creation is guarded by the class lock, so only one instance and one CleanupTask ever exist.
    // The cleanup task and the shutdown hook keep the transaction id of the first caller.
    if (instance == null) {
      instance = new ConcurrentTaskManager();
      instance.addAndStartTask(new CleanupTask(tid), tid);
      Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
        public void run() {
          ConcurrentTaskManager manager = getInstance(tid);
          manager.shutdown(new PrintWriter(System.out), tid);
        }
      }, "ScheduledTaskManager-ShutdownHook"));
    }
    return instance;
  }

  /**
   * Add a concurrent task to this manager and invoke it.
   * 
   * @param task The concurrent task
   * @param tid The TransactionId
   * @return The task's future object.
   */
  public synchronized <E> Future<E> addAndStartTask(ConcurrentTask<E> task, TransactionId tid) {
    // Adding first means a rejected task throws before it is ever submitted.
    addTask(task, tid);
    task.startExecution(cachedExecutor, scheduledExecutor);
    return task.future_;
  }

  /**
   * Add a concurrent task to this manager. 
   * 
   * @param task The ConcurrentTask to be added.
   * @param tid The TransactionId.
   * @throws IllegalStateException if the executor service has been shut down, the task has
   *           already been added, or isSingleton is set and tasks of this class are already present.
   */
  public synchronized void addTask(ConcurrentTask task, TransactionId tid) {
    // Only the scheduled executor is checked. shutdown always stops both executors together.
    if (scheduledExecutor.isShutdown()) {
      throw new IllegalStateException("The executor service has already been shut down.");
    }
    // An instance that was ever submitted cannot be added again, even after it has finished.
    if (task.isScheduled()) {
      throw new IllegalStateException("Each instance can only be added once");
    }
    Collection<ConcurrentTask> instances;
    // Finished singleton instances are pruned first, so a new singleton is accepted once earlier
    // ones are done. Non-singleton groups are pruned only by the hourly cleanup.
    if (task.isSingleton()) {
      instances = cleanup(tasksByClass.get(task.getClass())); 
    } else {
      instances =  tasksByClass.get(task.getClass());
    }
    if (instances != null) {
       if (task.isSingleton()) {
        String msg = "Scheduled task \"" + task.getClass().getName()
                     + "\" is implemented as singleton, but already part of the " +
                     getClass().getSimpleName();
        log.error(tid, msg, null);
        throw new IllegalStateException(msg);
      }
      instances.add(task);
    }
    else {
      log.info(tid, "Adding scheduled task \"" + task.getClass().getName() + "\" to the "
                    + getClass().getSimpleName(), null);
      // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size and
      // later adds would throw. For a singleton whose old group was emptied, this replaces that
      // empty list.
      tasksByClass.put(task.getClass(), new ArrayList<ConcurrentTask>(Arrays.asList(task)));
    }
  }

  /**
   * Cleanup finished tasks from the specified collection of
   * {@link ConcurrentTask} objects.
   * 
   * @param instances a collection of objects implementing the
   *          {@link ConcurrentTask} class or {@code null}
   * @return a collection of objects implementing the {@link ConcurrentTask} class which are not
   *         finished yet or {@code null} as soon as there is no instance other than a finished one
   *         left.
   */
  protected final synchronized Collection<ConcurrentTask> cleanup(Collection<ConcurrentTask> instances) {
    // Modifies the given collection in place. It returns null when nothing unfinished remains,
    // even though the emptied collection itself still exists.
    Collection<ConcurrentTask> retVal = instances;
    if (instances == null) {
      retVal = null;
    } else {
      // Finished tasks are collected first and removed afterwards, so the collection is not
      // changed while being iterated.
      Collection<ConcurrentTask> finished = new ArrayList<ConcurrentTask>();
      for (ConcurrentTask task : instances) {
        if (task.hasFinished()) {
          finished.add(task);
        }
      }
      instances.removeAll(finished);
      if (instances.size() == 0) {
        retVal = null;
      }
    }
    return retVal;
  }

  /**
   * Cleanup finished tasks. This runs each hour.
   */
  protected final synchronized void cleanup() {
    // Empty groups are removed after the loop, so the map is not changed while its entry set is
    // iterated.
    Collection<Class<? extends ConcurrentTask>> emptyGroups = new ArrayList<Class<? extends ConcurrentTask>>();
    for (Map.Entry<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>> entry : tasksByClass
        .entrySet()) {
      if (cleanup(entry.getValue()) == null) {
        emptyGroups.add(entry.getKey());
      }
    }
    for (Class<? extends ConcurrentTask> c : emptyGroups) {
      tasksByClass.remove(c);
    }
  }

  /**
   * Shutdown this task manager. Allows up to 40 seconds for completion of running tasks. This
   * method is called automatically when the virtual machine exits. After shutting down, new tasks
   * cannot be added any more.
   * 
   * @param writer a PrintWriter to log warnings
   * @param tid The TransactionId
   */
  public synchronized void shutdown(PrintWriter writer, TransactionId tid) {
    // The static flag makes shutdown run once. An explicit earlier call turns the shutdown hook
    // into a no-op.
    if (running) {
      running = false;
      log.info(tid,
          "Shutting down executor services. Please allow up to 40 seconds to complete running tasks.",
          null);
      writer
          .println("Shutting down executor services. Please allow up to 40 seconds to complete running tasks.");
      writer.flush();
      // Both watchdogs run in parallel, so the total wait stays near 40 s instead of adding up.
      Thread watchdog0 = startShutdownWatchdog(scheduledExecutor, writer, tid);
      Thread watchdog1 = startShutdownWatchdog(cachedExecutor, writer, tid);
      try {
        // Blocks the caller, including the shutdown hook, until both executors have terminated or
        // been given up on.
        watchdog0.join();
        watchdog1.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Start all task instances that have not started yet.
   */
  public synchronized void startTasks() {
    for (Collection<ConcurrentTask> instances : tasksByClass.values()) {
      for (ConcurrentTask task : instances) {
        // Tasks added with addTask alone stay unsubmitted until this runs. Tasks already submitted
        // are skipped.
        if (!task.isScheduled()) {
          task.startExecution(cachedExecutor, scheduledExecutor);
        }
      }
    }
  }

  /**
   * {@inheritDoc} <b>Note:</b> As a side effect, this will call {@link #cleanup()}.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public synchronized String toString() {
    String retVal = null;
    if (tasksByClass.size() == 0) {
      retVal = "<ScheduledTaskManager />";
    } else {
      StringBuilder sb = new StringBuilder("<ScheduledTaskManager>\n");
      for (Map.Entry<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>> entry : tasksByClass
          .entrySet()) {
        sb.append("  <").append(entry.getKey().getName()).append(">\n");
        for (ConcurrentTask task : entry.getValue()) {
          sb.append("    ").append(task).append("\n");
        }
        sb.append("  </").append(entry.getKey().getName()).append(">\n");
      }
      // Cleanup runs after the listing, so the output still shows finished tasks that this call
      // then removes.
      cleanup();
      sb.append("</ScheduledTaskManager>");
      retVal = sb.toString();
    }
    return retVal;
  }

}
