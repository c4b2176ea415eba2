/*
 * Keeps one CRL refreshed in the database store on a timer. Each run asks the store for the most
 * recent CRL for the entry's URL and the certificate's issuer DN, then builds a fresh
 * RevCertCRLDownloader over the same store and CRL root directory and downloads the CRL for the
 * entry into the database. The task runs on a ScheduledExecutorService at a fixed rate. The
 * initial delay and period are in seconds and come either from the caller or from fixed defaults.
 * The transaction id given to the constructor goes to the ScheduledTask base, and every run reuses
 * it as tid_.
 */
package iaik.pki.revocation.dbcrl.concurrent.impl;

import iaik.logging.TransactionId;
import iaik.pki.revocation.dbcrl.concurrent.ScheduledTask;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CertificateUpdateTask extends ScheduledTask {

    /**
     * Both timing fields are in seconds, because schedule passes TimeUnit.SECONDS.
     */
    private final long                    initialDelay;
    private final String                  crlRootDirectory;
    private final DBCrlConfigEntry        entry;
    private final long                    period;
    private final X509Certificate         certificate;
    private final RevCertDBStore          store;

    /**
     * Caller-chosen timing. DatabaseInitializeTask uses this constructor with the delays it
     * computes from the CRL lifecycle read from the store.
     */
    public CertificateUpdateTask(final RevCertDBStore store, final DBCrlConfigEntry entry,
                                 final X509Certificate certificate, final long initialDelay,
                                 final long period, final String crlRootDirectory,
                                 final TransactionId tid) {
        super(tid);
        this.store = store;
        this.entry = entry;
        this.certificate = certificate;
        this.crlRootDirectory = crlRootDirectory;
        this.initialDelay = initialDelay;
        this.period = period;
    }


    /**
     * Default timing: the first run comes after 60 seconds, then one every 3 * 3600 = 10800
     * seconds (three hours).
     */
    public CertificateUpdateTask(final RevCertDBStore store, final DBCrlConfigEntry entry,
                                 final X509Certificate certificate,
                                 final String crlRootDirectory, final TransactionId tid) {
        super(tid);
        this.store = store;
        this.entry = entry;
        this.certificate = certificate;
        this.crlRootDirectory = crlRootDirectory;
        this.initialDelay = 60;
        this.period = 3 * 3600;
    }

    @Override
    protected void executeScheduled() throws DBStoreException, UtilsException, IOException,
                                     CRLException {
        store.getMostRecentCRL(entry.getUrl(), certificate.getIssuerDN().getName(), tid_);
        // A new downloader is built on every run, so no downloader state carries over from one run
        // to the next.
        RevCertCRLDownloader crlDownloader = new RevCertCRLDownloader(store, crlRootDirectory, tid_);
        crlDownloader.downloadCRLAndAddToDB(entry, certificate);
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
        return scheduledExecutor
                .scheduleAtFixedRate(this, initialDelay, period, TimeUnit.SECONDS);
    }

}
