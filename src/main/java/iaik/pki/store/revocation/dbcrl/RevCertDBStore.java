package iaik.pki.store.revocation.dbcrl;

import iaik.asn1.DerCoder;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreHandler;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevCertDatabaseCacheLinkedHashMap;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Set;

/**
 * This is the RevocationCertificateDBStore class. Its purpose is to handle, manage
 * and provide access to entities which are downloaded from CRls (revoked certificates and CRLs)
 * in a persistent way, by using a DB.
 */
public class RevCertDBStore extends DBStore {

    /**
     * Cache size for query results
     */
    public static final int CACHE_SIZE = 5;

    /**
     * The revoked certificate table in the DB
     */
    protected DBRevCertificateTable revCertTable_;


    /**
     * The CRL table in the DB
     */
    protected DBRevCrlTable revCrlTable_;

    /**
     * The view to query CRLs in a time interval
     */
    protected DBRevCertGetCRLInIntervalView revCrlCRLInIntervalQueryView_;

    /**
     * The view to query the CRL lifecycle
     */
    protected DBRevCertGetCRLLifeCycleView revCrlCRLLifeCylcleView_;

    /**
     * The view to query the unique CRL urls
     */
    protected DBRevCertGetUniqueURLsView revCrlCRLForUniqueURLQueryView_;

    /**
     * The view to query the most recent CRL of an issuer
     */
    protected DBRevCertGetMostCurrentCRLView revCrlCRLForMostCurrentForIssuerQueryView_;


    /**
     * Our issuer-serial hash generator
     */
    private final IssuerSerialIndexer issuerSerialIndexer;

    /**
     * Cache to speed up things
     */
    private RevCertDatabaseCacheLinkedHashMap cache;

    /**
     * Constructor
     *
     * @param dbHandler     The database handler for this certstore
     * @param transactionId TransactionId that can be used for logging and debugging
     */
    public RevCertDBStore(DBStoreHandler dbHandler, TransactionId transactionId) throws DBStoreException {

        // Nothing is assigned before this check, so a null handler leaves the object unbuilt.
        if (dbHandler == null) {
            // We cannot continue
            throw new NullPointerException("DB connection handler mustn't be null");
        }
        this.dbHandler_ = dbHandler;

        // Each lookup key must match a key produced by the handler's getFinalTables. A value of
        // the wrong type fails at the cast, and a missing key is caught by the null checks below.
        this.tablesUsed_ = dbHandler.getDBTables();
        this.revCertTable_ = (DBRevCertificateTable) tablesUsed_.get("revcert_revcerts");
        this.revCrlTable_ = (DBRevCrlTable) tablesUsed_.get("revcert_crldown");
        this.revCrlCRLInIntervalQueryView_ = (DBRevCertGetCRLInIntervalView) tablesUsed_.get("revcert_crlintervalview");
        this.revCrlCRLLifeCylcleView_ = (DBRevCertGetCRLLifeCycleView) tablesUsed_.get("revcert_crllifecycleview");
        this.revCrlCRLForUniqueURLQueryView_ = (DBRevCertGetUniqueURLsView) tablesUsed_.get("revcert_crluniqueurlview");
        this.revCrlCRLForMostCurrentForIssuerQueryView_ = (DBRevCertGetMostCurrentCRLView) tablesUsed_.get("revcert_mostrecentview");

        // Each missing table or view gets its own error code (1 to 6), so the exception identifies
        // which entry is absent.
        if (revCertTable_ == null) {
            throw new DBStoreException("No proper cert table found.", null, this.getClass().getName() + ":" + 1);
        }

        if (revCrlTable_ == null) {
            throw new DBStoreException("No proper CRL table found.", null, this.getClass().getName() + ":" + 2);
        }


        if (revCrlCRLInIntervalQueryView_ == null) {
            throw new DBStoreException("No proper CRL view found.", null, this.getClass().getName() + ":" + 3);
        }

        if (revCrlCRLLifeCylcleView_ == null) {
            throw new DBStoreException("No proper CRL view found.", null, this.getClass().getName() + ":" + 4);
        }

        if (revCrlCRLForUniqueURLQueryView_ == null) {
            throw new DBStoreException("No proper CRL view found.", null, this.getClass().getName() + ":" + 5);
        }

        if (revCrlCRLForMostCurrentForIssuerQueryView_ == null) {
            throw new DBStoreException("No proper CRL view found.", null, this.getClass().getName() + ":" + 6);
        }

        // The cache is created only after every required table and view has been found.
        this.issuerSerialIndexer = IssuerSerialIndexer.getInstance();
        this.cache = new RevCertDatabaseCacheLinkedHashMap(CACHE_SIZE);
    }

    /**
     * Check if some given crl entry is in the database
     *
     * @param identityHash  identity hash of the CRL
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return true if CRL entry Exists false if not.
     * @throws DBStoreException Thrown in case of any error querying the database
     */
    protected boolean containsCRL(String identityHash, TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: check if CRL entry is in DB.", null);

        if (revCrlTable_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
                    null, this.getClass().getName() + ":" + 15);
        }
        // A non-null entry is the only test of existence. This lookup does not use the cache.
        RevCertCRLDBEntry entry = revCrlTable_.getCRLEntry(identityHash, transactionId);
        if (entry != null) return true;
        return false;
    }

    /**
     * Check if some specific revoked certificate is in the database
     *
     * @param serialNumber  Serial number of the certificate
     * @param issuer        Issuer of the certificate
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return true if certificate entry Exists false if not.
     * @throws DBStoreException Thrown in case of any error querying the database
     */
    public boolean containsCertificate(BigInteger serialNumber, String issuer, TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: check if revoked certificate entries is in DB.", null);
        boolean result = false;

        if (revCertTable_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no revoked certificate table).",
                    null, this.getClass().getName() + ":" + 15);
        }

        //Get hash value for serial and issuer
        String issuerSerialHash = null;
        try {
            // The issuer and serial number are reduced to a single hash, which is the key of the
            // revoked-certificate table.
            issuerSerialHash = this.issuerSerialIndexer.getIssuerSerialIndex(issuer, false, serialNumber);

            // This method always queries the table directly and neither reads nor fills the cache.
            RevokedCertificateDBEntry entry = revCertTable_.getRevokedCertificateEntry(issuerSerialHash, transactionId);
            if (entry != null) result = true;

        } catch (CertStoreException cse) {
            throw new DBStoreException("Could get issuer serial number hash.", cse, this.getClass().getName() + ":" + 22);
        }


        return result;
    }

    /**
     * Flush all cached records.
     */
    public synchronized void flushDBCache() {
        // The cache is replaced rather than cleared, so later lookups start from an empty cache of
        // CACHE_SIZE entries.
        this.cache = new RevCertDatabaseCacheLinkedHashMap(CACHE_SIZE);
    }

    /**
     * Get a given crl entry from the database
     *
     * @param identityHash  identity hash of the CRL
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return the CRL entry, or null if there is none
     * @throws DBStoreException Thrown in case of any error querying the database
     */
    public RevCertCRLDBEntry getCLREntry(String identityHash, TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: get CRL entries from DB.", null);

        if (revCrlTable_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
                    null, this.getClass().getName() + ":" + 15);
        }

        return revCrlTable_.getCRLEntry(identityHash, transactionId);
    }


    /**
     * Used to check if an update thread is obsolete.
     *
     * @param url           String
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return the lifecycle values of the CRLs for the given url
     * @throws DBStoreException Thrown in case of any error querying the database
     */
    public Set<Long> getCRLLifecycle(String url, TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: check if update thread for given url is obsolete.", null);

        if (revCrlCRLLifeCylcleView_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
                    null, this.getClass().getName() + ":" + 15);
        }
        return revCrlCRLLifeCylcleView_.getCRLLifecycle(url, transactionId);
    }

    /**
     * Get the most current CRL by time and issuer
     *
     * @param url           String
     * @param issuerName    name of the issuer
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return RevCertCRLDBEntry
     * @throws DBStoreException Thrown in case of any error querying the database
     */
    public RevCertCRLDBEntry getMostRecentCRL(String url, String issuerName, TransactionId transactionId)
            throws DBStoreException, UtilsException {
        log_.debug(transactionId, "DBStore: get the most recent CRL for the issuer " + issuerName + ".", null);

        if (revCrlCRLForMostCurrentForIssuerQueryView_ == null) {
            log_.error(transactionId, "DBStore: db is not yet initialized (contains no CRL table)", null);
            throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
                    null, this.getClass().getName() + ":" + 15);
        }
        // The issuer name is normalized before the query, so different spellings of the same name
        // select the same CRL.
        return revCrlCRLForMostCurrentForIssuerQueryView_.getMostRecentCRL(url, NameUtils.getNormalizedName(issuerName), transactionId);
    }

    /**
     * Get the newest CRL in a given time interval.
     *
     * @param startTime       Timestamp
     * @param endTime         Timestamp
     * @param uniqueCrlURL    String
     * @param issuerPublicKey String
     * @param transactionId   TransactionId that can be used for logging and debugging
     * @throws DBStoreException Thrown in case of any error querying the database
     * @return RevCertCRLDBEntry
     */
    public RevCertCRLDBEntry getNewestCRLInTimeInterval(Timestamp startTime, Timestamp endTime, String uniqueCrlURL,
                                                     String issuerPublicKey, TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: getting newest CRL in a given time interval.", null);

        if (revCrlCRLInIntervalQueryView_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
                    null, this.getClass().getName() + ":" + 17);
        }
        try {
            // The URL argument goes through name normalization, and the result is passed to the
            // view in the issuer position.
            String fqIssuer = NameUtils.getNormalizedName(uniqueCrlURL);

            return revCrlCRLInIntervalQueryView_.getNewestCRLInInterval(startTime, endTime, fqIssuer, issuerPublicKey, transactionId);
        } catch (CertificateException ce) {

            log_.error(transactionId, "failed getting CRL entry for a given interval", ce);
            // A failed read also triggers a rollback before the exception is wrapped. Each
            // exception type gets its own code (32 or 33).
            this.rollBack(true, transactionId);
            throw new DBStoreException("Could not get CRL for given interval.", ce, this.getClass().getName() + ":" + 32);
        } catch (UtilsException e) {
            log_.error(transactionId, "failed to properly normalize issuer name while fetching a CRL entry for a given interval", e);
            this.rollBack(true, transactionId);
            throw new DBStoreException("Could not properly normalize the issuer name while fetching the CRL for given interval.", e, this.getClass().getName() + ":" + 33);

        }
    }

    /**
     * Get a given revoked certificate entry from the database
     *
     * @param serialNumber  BigInteger
     * @param issuer        String
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return RevokedCertificateDBEntry
     * @throws DBStoreException Thrown in case of any error querying the database
     */
    public RevokedCertificateDBEntry getRevokedCertificateEntry(BigInteger serialNumber, String issuer,
                                                                TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: get revoked certificate entries fromn DB.", null);

        if (revCertTable_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no revoked certificate table).",
                    null, this.getClass().getName() + ":" + 15);
        }

        //Get hash value for serial and issuer
        String issuerSerialHash = null;
        try {
            // The hash computed here is also the cache key, so a cached lookup and a database
            // lookup for the same issuer and serial use the same key.
            issuerSerialHash = this.issuerSerialIndexer.getIssuerSerialIndex(issuer, false, serialNumber);

            RevokedCertificateDBEntry entry = null;
            // containsKey is used instead of a null check on get. A lookup that found no row
            // caches null, and later calls return that null without querying again.
            if (this.cache.containsKey(issuerSerialHash)) {
                log_.debug(transactionId, "DBStore: get revoked certificate entry,  found in cache, returning cache result .", null);
                entry = cache.get(issuerSerialHash);

            } else {
                entry = revCertTable_.getRevokedCertificateEntry(issuerSerialHash, transactionId);
                // The result is cached whether or not a row was found, within the CACHE_SIZE limit
                // of the cache map.
                cache.put(issuerSerialHash, entry);
            }

            return entry;
        } catch (CertStoreException cse) {
            throw new DBStoreException("Could get issuer serial number hash.", cse, this.getClass().getName() + ":" + 21);
        }
    }

    /**
     * Get a given revoked certificate entry from the database
     *
     * @param serialNumber  BigInteger
     * @param issuer        String
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return RevokedCertificate
     * @throws DBStoreException Thrown in case of any error querying the database
     */
    public RevokedCertificate getRevokedCertificateEntryFromFile(BigInteger serialNumber, String issuer,
                                                                 TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: get revoked certificate entries from a CRL file.", null);

        if (revCertTable_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no revoked certificate table).",
                    null, this.getClass().getName() + ":" + 15);
        }

        //Get hash value for serial and issuer
        String issuerSerialHash = null;
        try {
            issuerSerialHash = this.issuerSerialIndexer.getIssuerSerialIndex(issuer, false, serialNumber);

        } catch (CertStoreException cse) {
            throw new DBStoreException("Could get issuer serial number hash.", cse, this.getClass().getName() + ":" + 22);
        }

        //Get Start Position from the database
        RevokedCertificateDBEntry entry = revCertTable_.getRevokedCertificateEntry(issuerSerialHash, transactionId);
        // The database row supplies the byte offset of the entry inside the CRL file and the
        // identity hash of the CRL that holds it.
        if (entry == null) throw new DBStoreException("Revoked Certificate Entry not in DB", null, this.getClass().getName());

        int startPos = entry.getStartPosition();
        String crlEntry = entry.getCRLIdentityHash();

        // Get CRL file from the database using the crlEntry
        RevCertCRLDBEntry crlFromDB = revCrlTable_.getCRLEntry(crlEntry, transactionId);

        //Read the revoked certificate from the CRL file at the stored position
        try {
            // The CRL's stored file name locates the raw CRL on disk, from which the single entry
            // is decoded.
            File file = new File(crlFromDB.getFileName());
            try (BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(file))) {
                // skip may move fewer bytes than requested, so the remainder is skipped again. For
                // example, with startPos 1000, a first skip of 600 leaves 400, and a second skip
                // of 400 ends the loop.
                long skip = inStream.skip(startPos);
                while (skip < startPos) {
                    startPos -= skip;
                    skip = inStream.skip(startPos);
                }
                // Exactly one DER object is decoded from the current position. The stream is
                // closed by try-with-resources.
                return new RevokedCertificate(DerCoder.decode(inStream));
            }
        } catch (Exception e) {
            // Any failure, whether I/O, decoding or a missing CRL row, is reported as one
            // DBStoreException.
            throw new DBStoreException("Problems while retrieving revoked certificate from CRL file", e, this.getClass().getName());
        }

    }

    /**
     * This methods retrieves the CRL urls without duplicates together with
     * the newest issuer certificates.
     *
     * @param transactionId TransactionId that can be used for logging and debugging
     * @throws DBStoreException Thrown in case of any error querying the database
     * @return Map of the unique CRL urls and the issuer certs
     */
    public HashMap<String, X509Certificate> getUniqueCRLUrlsEntry(TransactionId transactionId) throws DBStoreException {
        log_.debug(transactionId, "DBStore: get CRL urls (without duplicates) and newest issuer certs.", null);

        if (revCrlCRLForUniqueURLQueryView_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
                    null, this.getClass().getName() + ":" + 17);
        }
        return revCrlCRLForUniqueURLQueryView_.getUniqueCRLUrlsEntry(transactionId);

    }


    /**
     * Remove a given crl entry  from the database
     *
     * @param identityHash  String
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return boolean true if any CRL entry was deleted
     * @throws DBStoreException Thrown in case of an error querying the database
     */
    public synchronized boolean removeCRLEntry(String identityHash, TransactionId transactionId) throws DBStoreException {
        // initialize runs before each write, so the connection is available when auto-commit is
        // switched off.
        this.initialize(transactionId);

        try {
            // The delete runs in an explicit transaction. Auto-commit is restored only after a
            // successful commit. On failure that line is skipped and rollBack is called instead.
            dbConnection_.setAutoCommit(false);
            boolean result = revCrlTable_.removeCRLEntry(identityHash, transactionId);
            dbConnection_.commit();
            dbConnection_.setAutoCommit(true);
            return result;
        } catch (Exception e) {
            // something went wrong - rollback
            log_.error(transactionId, "DBStore: could not remove CRL entry", e);
            this.rollBack(true, transactionId);
            throw new DBStoreException("could not remove CRL entry.", e, this.getClass().getName() + ":" + 13);
        }


    }


    /**
     * Remove a given revoked certificate entry from the database.
     *
     * @param serialNumber  BigInteger
     * @param issuer        String
     * @param transactionId TransactionId that can be used for logging and debugging
     * @return boolean true if any revoked certificate entry was removed
     * @throws DBStoreException Thrown in case of an error querying the database
     */

    public synchronized boolean removeRevocedCertificatEntry(BigInteger serialNumber, String issuer, TransactionId transactionId) throws DBStoreException {
        // Initialization happens before the table check, unlike the read methods, which only check
        // the table.
        this.initialize(transactionId);

        log_.debug(transactionId, "DBStore: remove revoked certificate entries fromn DB.", null);

        if (revCertTable_ == null) {
            throw new DBStoreException("Database store not yet initialized (contains no revoked certificate table).",
                    null, this.getClass().getName() + ":" + 15);
        }

        String issuerSerialHash = null;
        try {
            issuerSerialHash = this.issuerSerialIndexer.getIssuerSerialIndex(issuer, false, serialNumber);
            // The hash is computed inside the try block, so an indexing failure is also logged,
            // rolled back and reported with code 14.
            dbConnection_.setAutoCommit(false);
            boolean result = revCertTable_.removeRevokedCertificateEntry(issuerSerialHash, transactionId);
            dbConnection_.commit();
            dbConnection_.setAutoCommit(true);
            return result;
        } catch (Exception e) {
            // something went wrong - rollback
            log_.error(transactionId, "DBStore: could not remove revoked certificate entry", e);
            this.rollBack(true, transactionId);
            throw new DBStoreException("could not remove revoked certificate entry.", e, this.getClass().getName() + ":" + 14);
        }
    }


    /**
     * Store a given CRL entry into the database
     *
     * @param entry         RevCertCRLDBEntry
     * @param transactionId TransactionId that can be used for logging and debugging
     * @throws DBStoreException Thrown in case of an error querying the database
     */

    public synchronized void storeCRLEntry(RevCertCRLDBEntry entry, TransactionId transactionId) throws DBStoreException {
        this.initialize(transactionId);

        try {
            // Storing follows the same pattern as the other writes: auto-commit off, a single
            // commit, then auto-commit back on.
            dbConnection_.setAutoCommit(false);
            revCrlTable_.storeCRLEntry(entry, transactionId);
            dbConnection_.commit();
            dbConnection_.setAutoCommit(true);
        } catch (Exception e) {
            // something went wrong - rollback
            log_.error(transactionId, "DBStore: CRL insertion failed", e);
            this.rollBack(true, transactionId);
            throw new DBStoreException("Could not store CRL.", e, this.getClass().getName() + ":" + 13);
        }
    }

    /**
     * Store a given set of RevokedCertificateDBEntry into the database in a batch process
     *
     * @param entries       Set<RevokedCertificateDBEntry>
     * @param transactionId TransactionId that can be used for logging and debugging
     * @throws DBStoreException Thrown in case of an error querying the database
     */

    public synchronized void storeRevokedCertificateEntryBatch(Set<RevokedCertificateDBEntry> entries, TransactionId transactionId) throws DBStoreException {
        this.initialize(transactionId);

        try {
            // All entries share one transaction and are committed only after the last one is
            // stored, so a failing entry leaves none of the batch committed by this method. An
            // empty set commits an empty transaction.
            dbConnection_.setAutoCommit(false);
            for (RevokedCertificateDBEntry entry : entries) {
                this.revCertTable_.storeRevokedCertificateEntry(entry, transactionId);
            }
            dbConnection_.commit();
            dbConnection_.setAutoCommit(true);
        } catch (Exception e) {
            // something went wrong - rollback
            log_.error(transactionId, "Certificate insertion failed", e);
            this.rollBack(true, transactionId);
            throw new DBStoreException("Could not store certificate.", e, this.getClass().getName() + ":" + 13);
        }
    }


    /**
     * Update a given CRL entry from the database with further information.
     *
     * @param transactionId TransactionId that can be used for logging and debugging
     * @param entry         RevCertCRLDBEntry
     * @throws DBStoreException Thrown in case of an error querying the database
     */

    public synchronized void updateCRLEntry(RevCertCRLDBEntry entry, TransactionId transactionId) throws DBStoreException {
        initialize(transactionId);
        log_.debug(transactionId, "DBStore: update a given CRL entry with further information.", null);

        try {
            // The update is committed on its own transaction. A failure rolls back and is reported
            // with code 31.
            dbConnection_.setAutoCommit(false);

            revCrlTable_.updateCRLEntry(entry, transactionId);

            dbConnection_.commit();
            dbConnection_.setAutoCommit(true);

        } catch (Exception e) {
            // something went wrong - rollback
            log_.error(transactionId, "DBStore: CRL entry update failed", e);
            this.rollBack(true, transactionId);

            throw new DBStoreException("Could not update CRL.", e, this.getClass().getName() + ":" + 31);
        }

    }

}
