package iaik.pki.revocation.dbcrl.concurrent.impl;

import iaik.logging.TransactionId;
import iaik.pki.revocation.dbcrl.concurrent.ConcurrentTaskManager;
import iaik.pki.revocation.dbcrl.concurrent.ScheduledTask;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;
import iaik.pki.store.revocation.j15.RevocationFactory15;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * Description: Task run by a {@link ScheduledExecutorService}.
 * Downloads a CRL and adds it to the database,
 * then schedules a {@link CertificateUpdateTask} that updates the CRL periodically.
 * <p/>
 */
public class DatabaseInitializeTask extends ScheduledTask {
    /**
     * Wait in seconds before a retry run, which is one hour.
     */
    public static final long RESCHEDULE_DELAY_IN_SEC = 3600;
    /**
     * No retry is scheduled once tries reaches this value. The fatal log message below has the
     * number 5 written into it, so keep the two in step.
     */
    public static final int NUMBER_OF_TRIES = 5;
    private final long maxRevocationAge;
    private final RevCertDBStore store;
    private final DBCrlConfigEntry entry;
    private final X509Certificate certificate;
    private final int tries;
    private final long initialDelay;
    private String crlRootDirectory;


    /**
     * Constructor setting needed variables.
     *
     * @param store
     * @param entry
     * @param certificate
     * @param tries
     * @param initialDelay
     * @param crlRootDirectory
     * @param tid
     */
    public DatabaseInitializeTask(final RevCertDBStore store, final DBCrlConfigEntry entry,
            final X509Certificate certificate, final int tries, final long initialDelay,
            final String crlRootDirectory,
            final TransactionId tid) {
        super(tid);
        this.store = store;
        this.entry = entry;
        this.certificate = certificate;
        // Read once here. Later changes to the entry's maximum age do not reach this task.
        this.maxRevocationAge = entry.getMaxRevocationAge();
        this.tries = tries;
        this.initialDelay = initialDelay;
        this.crlRootDirectory = crlRootDirectory;
    }


    /**
     * Downloads the CRL file and adds it to the database.<br>
     * If the CRL lifecycle can be read from the database, an update task is scheduled.<br>
     * Otherwise, if {@link #NUMBER_OF_TRIES} is not reached, this task is scheduled again
     * {@value #RESCHEDULE_DELAY_IN_SEC} seconds in the future.
     *
     * @throws java.io.IOException
     * @throws java.security.cert.CRLException
     */
    @Override
    protected void executeScheduled() throws IOException, CRLException {
        final RevCertCRLDownloader crlDownloader = new RevCertCRLDownloader(store, crlRootDirectory, tid_);

        log_.debug(tid_, "Going to download the CRL file and add it to the database.", null);
        // If this throws, the retry logic below runs and the cancel at the end is still reached.
        boolean downloaded = false;
        try {
            crlDownloader.downloadCRLAndAddToDB(entry, certificate);
            downloaded = true;
            log_.debug(tid_, "database is initialized, so won't be scheduled any more", null);
        } catch (Exception e) {
            log_.error(tid_, "Could not download the CRL file and add it to the database.", e);
        }

        // We are done with the intitialization don't schedule ourselfes any more.
        // Now need to fill in the initialDelayInMinutes and periodicDelayInMinutes with
        // values calculated from the crl file lifetime.
        Set<Long> nextUpdateDates = null;
        try {
            // On DBStoreException the value stays null, so the retry branch below runs instead of
            // the update branch.
            if (downloaded) {
                nextUpdateDates = this.store.getCRLLifecycle(entry.getUrl(), tid_);
            }
        } catch (DBStoreException e) {
            log_
                    .error(
                            tid_,
                            "Could not get values from DB to calculate initialDelayInMinutes and periodicDelayInMinutes for the update threads, using default.",
                            e.getCause());
        }

        if (nextUpdateDates != null) {
            // delays[0] is the initial delay and delays[1] is the period. CertificateUpdateTask
            // uses both as seconds.
            long[] delays = RevocationFactory15.getDelays(maxRevocationAge, nextUpdateDates);

            // Add the update task to the taskmanager.
            final ConcurrentTaskManager taskManager = ConcurrentTaskManager.getInstance(tid_);
            taskManager.addTask(new CertificateUpdateTask(store, entry, certificate, delays[0],
                    delays[1], crlRootDirectory, tid_), tid_);
            taskManager.startTasks();
        }
        else if (tries < NUMBER_OF_TRIES) {
            final ConcurrentTaskManager taskManager = ConcurrentTaskManager.getInstance(tid_);
            // Each retry carries tries + 1. Starting at 1, runs happen with tries 1 to 5, which is
            // five attempts about an hour apart. Starting at 0 gives six attempts.
            taskManager.addTask(new DatabaseInitializeTask(store, entry, certificate, tries + 1,
                    RESCHEDULE_DELAY_IN_SEC, crlRootDirectory, tid_), tid_);
            taskManager.startTasks();
        }
        else {
            log_
                    .fatal(
                            tid_,
                            "Could not download CRL, used all 5 tries, CRL will NOT be in database, this will cause failures .",
                            null);
        }

        // Special logic when calling a ScheduledExecutorService, we want this thread to no-longer exist.
        // So we cancle it.
        this.future_.cancel(false);
    }

    @Override
    protected boolean isInteruptable() {
        return false;
    }

    @Override
    protected final boolean isSingleton() {
        return false;
    }


    @Override
    protected ScheduledFuture<?> schedule(final ScheduledExecutorService scheduledExecutor) {
        // We will schedule at fix rate but this task will cancel when it is done.
        return scheduledExecutor.scheduleAtFixedRate(this, initialDelay, 100000L, TimeUnit.SECONDS);
    }

}
