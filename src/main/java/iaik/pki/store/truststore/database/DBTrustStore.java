package iaik.pki.store.truststore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreFactory;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a trust store using a database.
 *
 */
class DBTrustStore implements TrustStore {

    /**
     * Log.
     */
    protected static Log log = LogFactory.getLog("pki");

    /**
     * The DBStore used by this TrustStore instance.
     */
    protected DBStore dbStore;

    /**
     * Profile id.
     */
    protected String profileId;

    /**
     * Constructor.
     */
    DBTrustStore(TrustStoreProfile trustStoreProfile, TransactionId transactionID)
            throws TrustStoreException {

        // Only the certificate and trust tables are registered. Both are placeholders that the
        // store handler replaces with concrete tables for the database in use.
        try {
            Map dbTables = new HashMap(2);
            dbTables.put("pkim_certs", new DBDummyTable("pkim_certs"));
            dbTables.put("pkim_trust", new DBDummyTable("pkim_trust"));
            dbStore = DBStoreFactory.getInstance(trustStoreProfile.getURI(), dbTables, transactionID);
        } catch (DBStoreException e) {
            // This error code is ":1", the same code the null-id check below uses.
            throw new TrustStoreException("Error getting DB store", e, getClass().getName() + ":" + 1);
        }

        // Every read and write below is scoped to this id, so two stores on the same database with
        // different ids see different trusted sets.
        profileId = trustStoreProfile.getId();
        //check profile id
        if (profileId == null) {
            throw new TrustStoreException(
                    "Trust profile id must not be null.",
                    null, getClass().getName() + ":" + 1);
        }
        // At most 60 characters, matching the VARCHAR(60) width of trust_profile_id in the SQLite
        // trust table. Longer ids are rejected before any row could be written with them.
        if (profileId.length() > 60) {
            throw new TrustStoreException(
                    "Trust store id specified within trust store profile must not contain more than 60 characters.",
                    null, getClass().getName() + ":" + 2);
        }

    }

    /**
     * Return the dbStore used by this TrustStore.
     *
     * @return the DBStore used.
     */
    public DBStore getDbStore() {
        return dbStore;
    }

    /**
     * Add a trusted certificate to the trust store.
     *
     * @param x509Certificate the new trusted certificate.
     * @param transactionID
     * @return true if the certificate was set trusted, false if an error occurred.
     */
    @Override
    public boolean addCertificate(X509Certificate x509Certificate, TransactionId transactionID) {
        // Stays false unless the database call returns normally.
        boolean result = false;
        try {
            dbStore.setCertificateTrusted(x509Certificate, profileId, transactionID);
            // Reached only when no DBStoreException was thrown.
            result = true;
        } catch (DBStoreException e) {
            //Just log the exception as can only return true/false.
            log.error(transactionID, "Cannot add trusted certificate", e);
        }

        // Errors are logged and reported only as false; the exception does not reach the caller.
        return result;
    }

    /**
     * Returns all certificates which are trusted for the profile of this trust store.
     *
     * @param transactionID
     * @return a Set of X509Certificate containing all trusted certificates.
     * @throws TrustStoreException if an error occurs while getting the trusted certificates.
     */
    @Override
    public Set getTrustedCertificates(TransactionId transactionID) throws TrustStoreException {
        // Filled from an array, so certificates the database returns more than once appear only
        // once in the set.
        Set result = new HashSet();
        try {
            X509Certificate[] certs = dbStore.getTrustedCertificates(profileId, transactionID);
            for (int i = 0; i < certs.length; i++) {
                result.add(certs[i]);
            }
        } catch (DBStoreException e) {
            // Unlike add and remove, a failure here is both logged and rethrown.
            log.error(transactionID, "Cannot get set of trusted certificates", e);
            throw new TrustStoreException("Cannot get set of trusted certificates", e, getClass().getName() + ":" + 3);
        }
        return result;
    }

    /**
     * Returns the type of this TrustStore.
     *
     * @return Returns the type of this TrustStore.
     */
    @Override
    public String getType() {
        return "database";
    }

    /**
     * Checks whether a given certificate is trusted.
     *
     * @param x509Certificate the certificate to be checked.
     * @param transactionID
     * @return the information about its trust status.
     */
    @Override
    public TrustStoreResult isCertificateTrusted(X509Certificate x509Certificate, TransactionId transactionID) {
        TrustStoreResult result;
        try {
            // On a database error this does not throw. It returns an untrusted result, so a failed
            // lookup is treated as "not trusted".
            result = dbStore.isCertificateTrusted(x509Certificate, profileId, transactionID);
        } catch (DBStoreException e) {
            log.fatal(transactionID, "Cannot check trust status of certificate", e);
            result = new TrustStoreResultImpl(false);
        }

        return result;
    }

    /**
     * The time argument is not used. The result is the same as the untimed check for the current
     * database contents.
     */
    @Override
    public synchronized TrustStoreResult isCertificateTrusted(X509Certificate x509Certificate,
                                                              java.util.Date time,
                                                              TransactionId transactionID) {
        return isCertificateTrusted(x509Certificate, transactionID);
    }

    /**
     * Remove a trusted certificate from the trust store.
     *
     * @param x509Certificate the certificate to be removed.
     * @param transactionID
     * @return true if the certificate was set untrusted, false if an error occurred.
     */
    @Override
    public boolean removeCertificate(X509Certificate x509Certificate, TransactionId transactionID) {
        boolean result = false;
        try {
            // Errors are reported as false, exactly as in addCertificate.
            dbStore.setCertificateUntrusted(x509Certificate, profileId, transactionID);
            result = true;
        } catch (DBStoreException e) {
            //Just log the exception as can only return true/false.
            log.error(transactionID, "Cannot remove trusted certificate", e);
        }
        return result;
    }

}
