/*
 * Serves CRL revocation data from a database store instead of from a downloaded CRL. The
 * constructor parses the URI into JDBC parameters and obtains a RevCertDBStore. init then looks up
 * the certificate's revoked entry and the matching CRL row, and fills the inherited CRL fields
 * from that row. Every other accessor reads the two entries cached by the last init, so init must
 * run before them. Signature checking and CRL parsing are replaced by flags and a file name stored
 * in the database.
 */
package iaik.pki.store.revocation.j15;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.CRLRevocationSourceImpl;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.UtilsException;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.sql.Timestamp;
import java.util.Date;

/**
 * DBCrlRevocationSource should be used to query the database based revocation
 * storage.
 * 
 */
class DBCrlRevocationSource extends CRLRevocationSourceImpl implements
        DBCRLRevocationSource {

    /**
     * CRL row chosen by the last init; after a successful init it is never null.
     */
    private RevCertCRLDBEntry crlEntry;
    /**
     * Revoked-certificate row for the certificate passed to the last init, or null if the database
     * has no such entry.
     */
    private RevokedCertificateDBEntry rcEntry;
    /**
     * Assigned once in the constructor; construction fails if the factory throws.
     */
    private RevCertDBStore store = null;
    /**
     * A single transaction id created per instance and used for every database call and log
     * message.
     */
    private TransactionId transactionId = new TransactionIdImpl("pki");

    /**
     * A failure to create the store is logged and thrown as a RevocationStoreException.
     */
    DBCrlRevocationSource(String uri) throws RevocationStoreException {
        // The type passed to the superclass is "crldb", not "crl", which matters to equals and any
        // type-based dispatch.
        super("crldb", uri);
        // The same uri string carries both the JDBC URL and the table names for the store.
        DBRevCertStoreParameters dbrcstoreParam = new DBRevCertStoreParameters(
                uri);
        try {
            store = (RevCertDBStore) RevCertDBStoreFactory.getInstance(
                    dbrcstoreParam.getJDBCUrl(),
                    dbrcstoreParam.getDBTables(), transactionId);
        } catch (DBStoreException dbse) {
            log.error(transactionId,
                    "could not instantiate database crl revocation source ",
                    dbse.getCause());
            throw new RevocationStoreException(
                    "could not instantiate database crl revocation source ",
                    dbse, ":0");
        }
    }

    /**
     * The certificate argument is ignored; the result is whatever init cached, so it only fits the
     * certificate given to the most recent init.
     */
    public RevokedCertificateDBEntry containsCertificate(X509Certificate cert) {
        // return dbentry here used to retrieve additional entry info
        // such as revocationdate and -reason
        return rcEntry;
    }

    /**
     * Requires the superclass match and also that the other object is this class, so a plain CRL
     * source with equal fields is never equal to it.
     */
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof DBCrlRevocationSource;
    }

    /**
     * Opens the file named in the cached CRL row; returns null and logs when the file is missing,
     * and the caller owns and must close the stream.
     */
    public InputStream getCRL() {
        File file = new File(crlEntry.getFileName());
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException fne) {
            log
                    .error(transactionId,
                            "error while opening CRL file with filename taken from DB (file not found).",
                            fne.getCause());
        }
        return is;
    }

    /**
     * Only the IssuingDistributionPoint extension is stored in the database; asking for any other
     * OID throws instead of returning null.
     */
    public V3Extension getExtension(ObjectID type)
            throws RevocationStoreException {
        if (!type.equals(IssuingDistributionPoint.oid)) {
            throw new RevocationStoreException(type.toString()
                    + " extension is not available, only IssuingDistributionPoint is in DB ",
                    null, ":1");
        } else {
            return crlEntry.getIssuingDistributionPoint();
        }
    }

    public X509Certificate getIssuerCert() {
        return crlEntry.getIssuerCertificate();
    }

    /**
     * Reads a flag stored with the CRL row rather than inspecting any CRL extensions here.
     */
    public boolean hasUnsupportedCriticalExtensions() {
        return crlEntry.getHasUnsupportedCriticalCrlExtension();
    }

    /**
     * Looks up the revoked entry by serial number and issuer DN string, then chooses a CRL row and
     * copies its dates, issuer and version into the inherited fields.
     */
    @Override
    public void init(String type, Date time, X509Certificate cert, Name issuer)
            throws RevocationStoreException {
        try {
            log.debug(transactionId,
                    "initializing revocation source from DB.", null);
            // A null issuer falls back to the certificate's issuer DN, which is then used for the
            // CRL queries in the not-revoked branch.
            if (issuer == null) {
                issuer = (Name) cert.getIssuerDN();
            }
            rcEntry = store.getRevokedCertificateEntry(cert.getSerialNumber(),
                    cert.getIssuerDN().getName(), transactionId);

            if (rcEntry != null) {
                // When the certificate is listed as revoked, the CRL that revoked it is found by
                // the identity hash stored on the revoked entry, regardless of type or time.
                crlEntry = store.getCLREntry(rcEntry.getCRLIdentityHash(),
                        transactionId);
            } else {
                int result = CertUtil.checkValidity(cert, time, transactionId);
                // A result of 0 takes the most recent CRL of this type for the issuer. A result of
                // -1 searches from the given time up to notAfter plus the lifetime of the most
                // recent CRL. Any other result clears crlEntry.
                if (result == 0) {
                    crlEntry = store.getMostRecentCRL(type, issuer.getName(),
                            transactionId);
                } else if (result == -1) {
                    // Example: with notAfter at day 30 and a most recent CRL lifetime of 7 days,
                    // the query spans from the given time to day 37.
                    Date notafter = cert.getNotAfter();
                    crlEntry = store.getMostRecentCRL(type, issuer.getName(),
                            transactionId);
                    // The first query only supplies the lifetime; its row is replaced by the
                    // interval query, whose result may be null.
                    if (crlEntry != null) {
                        long lifetime = crlEntry.getLifeCycleTime();
                        crlEntry = store.getNewestCRLInTimeInterval(
                                new Timestamp(time.getTime()), new Timestamp(
                                        notafter.getTime() + lifetime), issuer
                                        .getName(), type, transactionId);
                    }
                } else {
                    crlEntry = null;
                    log.debug(transactionId,
                            "trying to verify cert in the future.", null);
                }
            }
            // Throwing a DBStoreException here routes the "nothing found" case through the catch
            // below, so callers always see a RevocationStoreException.
            if (crlEntry == null) {
                throw new DBStoreException(
                        "problem initializing, no entry found in database",
                        null, ":0");
            }
        } catch (DBStoreException dbse) {
            log.error(transactionId,
                    "error while initializing revocation source from DB.", dbse
                            .getCause());
            // The cause of the DBStoreException is passed on instead of the exception itself; for
            // the "no entry found" case that cause is null.
            throw new RevocationStoreException(
                    "error while initializing revocation source from DB.", dbse
                            .getCause(), ":1");
        } catch (UtilsException utilex) {
            log.error(transactionId,
                    "error while initializing revocation source from DB.",
                    utilex.getCause());
            throw new RevocationStoreException(
                    "error while initializing revocation source from DB.",
                    utilex.getCause(), ":2");
        }
        // A copy is stored so that later changes to the row's date object do not affect this
        // source.
        nextUpdate_ = crlEntry.getNextUpdate() == null ? null : new Date(
                crlEntry.getNextUpdate().getTime());
        this.time = new Date(crlEntry.getThisUpdate().getTime());
        if (nextUpdate_ == null) {
            lifeCycleTime = -1;
        } else {
            // Example: thisUpdate at day 1 and nextUpdate at day 8 give 7 * 86,400,000 =
            // 604,800,000 ms; a missing nextUpdate yields -1.
            lifeCycleTime = nextUpdate_.getTime() - this.time.getTime();
        }
        log.debug(transactionId,
                "calculated lifeCycleTime for crl, lifeCycleTime "
                        + lifeCycleTime, null);
        // The inherited issuer field holds the issuer certificate, and the issuer name is taken
        // from that certificate's subject DN.
        this.issuer = crlEntry.getIssuerCertificate();
        issuerName_ = (Name) this.issuer.getSubjectDN();
        version_ = crlEntry.getVersion();
        // The download time is the date the signature was verified in the database, not the time
        // of this call.
        downloadTime = new Date(crlEntry.getSignatureVerificationDate()
                .getTime());
    }

    /**
     * Overridden as a no-op, so a retriever that streams data into this source changes nothing.
     */
    @Override
    public void readFrom(InputStream is, TransactionId transactionId) {
    // nothing to do, the crl is read from the file referenced in the database
    }

    @Override
    public boolean removeRevokedCertificateEntry(BigInteger serial, String issuer) {
        boolean removed = false;
        try {
            // A database error is logged and reported as false, so false can mean either "not
            // found" or "failed".
            removed = store.removeRevocedCertificatEntry(serial, issuer, transactionId);
        } catch (DBStoreException e) {
                log.error(transactionId,
                        "error removing revoked certificate entry from DB.",
                        e.getCause());
        }
        return removed;
    }

    @Override
    public byte[] toByteArray() {
        // Reads the whole CRL file named in the cached row into memory.
        File file = new File(crlEntry.getFileName());
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException fne) {
            log
                    .error(transactionId,
                            "error while opening CRL file with filename taken from DB (file not found).",
                            fne.getCause());
            // A missing file yields an empty array instead of an exception.
            return new byte[0];
        }
        // The size is taken before reading; if the file shrinks, the unread tail of the array
        // stays zero.
        int length = (int) file.length();
        byte[] data = new byte[length];
        try {
            int offset = 0;
            int read;
            // read may return fewer bytes than asked, so the loop advances the offset until the
            // array is full or end of stream is reached.
            while (offset < length
                    && (read = fis.read(data, offset, length - offset)) != -1) {
                offset += read;
            }
        } catch (IOException e) {
            log
                    .error(transactionId,
                            "error while reading CRL file with filename taken from DB.",
                            e.getCause());
        } finally {
            try {
                // Runs after both successful and failed reads; a close error is only logged and
                // the buffer is still returned.
                fis.close();
            } catch (IOException e1) {
                log.error(transactionId,
                        "error closing file stream after reading CRL file with filename taken from DB.",
                        e1.getCause());
            }
        }

        return data;
    }

    /**
     * The key is not used; verification passes only if the signer equals the issuer certificate
     * stored with the CRL row and the row records a valid signature, otherwise it throws.
     */
    @Override
    public void verify(PublicKey key, X509Certificate signer)
            throws RevocationStoreException {
        // don't consider key

        if (signer.equals(crlEntry.getIssuerCertificate())
                && crlEntry.isSignatureOk()) {
            // signature is already checked
        } else {
            throw new RevocationStoreException(
                    "could not verify the signature of the crl with this issuer certificate",
                    null, ":2");
        }

    }

}
