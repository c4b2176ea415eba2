/*
 * Answers trust queries for TSL profiles by delegating to a DBStore whose only requested table is
 * the SQLite TSL trust table, keyed pkim_trust_tsl. The constructor obtains that store from
 * DBStoreFactory for the profile URI and fixes the profile id, which both isCertificateTrusted
 * variants pass to the store as the trust profile to match. Adding, removing and listing
 * certificates are refused: they log and return false or an empty set. Store errors during a trust
 * check are logged and turned into an untrusted result, so callers of a check never receive an
 * exception.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreFactory;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of a trust store using a database.
 *
 */
public class TSLDBTrustStore implements TrustStore {
    /**
     * Log.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * The DBStore used by this TrustStore instance.
     */
    protected DBStore dbStore_;

    /**
     * Profile id.
     */
    protected String profileId_;

    /**
     * Constructor.
     */
    public TSLDBTrustStore(TrustStoreProfile trustStoreProfile, TransactionId transactionID) throws TrustStoreException {
        try {
            // The map key is TSLDBTrustTable.TABLE_NAME, the same name as the view that the table
            // queries.
            Map dbTables = new HashMap(1);
            dbTables.put(TSLDBTrustTable.TABLE_NAME, new TSLDBTrustTableSQLite());
            // The store is acquired before the id checks below, so a bad profile id is reported
            // only after the database store has been obtained.
            dbStore_ = DBStoreFactory.getInstance(trustStoreProfile.getURI(), dbTables, transactionID);
        } catch (DBStoreException e) {
            throw new TrustStoreException("Error getting DB store", e, getClass().getName() + ":" + 1);
        }

        profileId_ = trustStoreProfile.getId();
        //check profile id
        if (profileId_ == null) {
            // This check and the factory failure above share code suffix 1, so only the message
            // tells them apart.
            throw new TrustStoreException(
                    "Trust profile id must not be null.",
                    null, getClass().getName() + ":" + 1);
        }
        // The 60-character cap matches the VARCHAR(60) trust_profile_id column declared by
        // TSLDBTrustTableSQLite.
        if (profileId_.length() > 60) {
            throw new TrustStoreException(
                    "Trust store id specified within trust store profile must not contain more than 60 characters.",
                    null, getClass().getName() + ":" + 2);
        }
    }

    /**
     * @see iaik.pki.store.truststore.TrustStore#addCertificate(iaik.x509.X509Certificate, iaik.logging.TransactionId)
     */
    @Override
    public boolean addCertificate(X509Certificate x509Certificate, TransactionId transactionID) {
        log_.info(transactionID, "Adding certificates to TSL truststore is not supported.", null);
        return false;
    }

    /**
     * @see iaik.pki.store.truststore.TrustStore#getTrustedCertificates(iaik.logging.TransactionId)
     */
    @Override
    public Set getTrustedCertificates(TransactionId transactionID) {
        log_.info(transactionID, "Returning trusted certificates is not supported by this truststore.", null);
        // Collections.EMPTY_SET is immutable, so a caller that tries to add to the result gets an
        // UnsupportedOperationException.
        return Collections.EMPTY_SET;
    }

    /**
     * @see iaik.pki.store.truststore.TrustStore#getType()
     */
    @Override
    public String getType() {
        return "TSL";
    }

    /**
     * @see iaik.pki.store.truststore.TrustStore#isCertificateTrusted(iaik.x509.X509Certificate, iaik.logging.TransactionId)
     */
    @Override
    public TrustStoreResult isCertificateTrusted(X509Certificate x509Certificate, TransactionId transactionID) {
        TrustStoreResult result;
        try {
            result = dbStore_.isCertificateTrusted(x509Certificate, profileId_, transactionID);
        } catch (DBStoreException e) {
            // A store failure gives the same untrusted result as a certificate that is simply
            // absent. Only the fatal log entry distinguishes the two cases.
            log_.fatal(transactionID, "Cannot check trust status of certificate", e);
            result = new TrustStoreResultImpl(false);
        }
        return result;
    }

    /**
     * @see iaik.pki.store.truststore.TrustStore#isCertificateTrusted(iaik.x509.X509Certificate, java.util.Date, iaik.logging.TransactionId)
     */
    @Override
    public TrustStoreResult isCertificateTrusted(X509Certificate certificate, Date time, TransactionId transactionID) {
        TrustStoreResult result;
        try {
            // Unlike the two-argument variant, this passes the check time on to the store's
            // time-aware overload. Failures are handled the same way.
            result = dbStore_.isCertificateTrusted(certificate, profileId_, time, transactionID);
        } catch (DBStoreException e) {
            log_.fatal(transactionID, "Cannot check trust status of certificate", e);
            result = new TrustStoreResultImpl(false);
        }
        return result;
    }

    /**
     * @see iaik.pki.store.truststore.TrustStore#removeCertificate(iaik.x509.X509Certificate, iaik.logging.TransactionId)
     */
    @Override
    public boolean removeCertificate(X509Certificate x509Certificate, TransactionId transactionID) {
        log_.info(transactionID, "Removing certificates from TSL truststore is not supported.", null);
        return false;
    }
}
