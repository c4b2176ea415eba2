/*
 * Stores a CRL in the database while a streaming parser walks it. header creates the CRL row from
 * version, issuer and update times, and computes the index key. revokedCertificate turns each
 * entry into a RevokedCertificateDBEntry keyed by issuer and serial. These entries are buffered
 * and written in batches of WRITE_TO_DB_THRESHOLD. signature completes the CRL row with the CRL
 * number, signature data, issuing distribution point and final file path, flushes the remaining
 * entries, then moves the temporary CRL file into a per-issuer directory. The callbacks must come
 * in the order header, entries, signature, because the later ones read crlIndex, thisUpdate,
 * nextUpdate and issuerName set by header. setFileOffsetAndSize must precede each
 * revokedCertificate.
 */
package iaik.pki.revocation.dbcrl.crl;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLIndexer;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.stream.RevokedCertificatesCRLListener;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

public class DBEntrysCRLListener extends RevokedCertificatesCRLListener {

    private static final String EMPTY = "";

    public static final boolean BUFFER_ALL_ENTRIES = false;

    private static final String HASH_ALGORITHM = "SHA-1";

    /**
     * The size of the revokedCertificate buffer for writing to the database.
     */
    public static final int WRITE_TO_DB_THRESHOLD = 2000;
    /**
     * Set in header to "<thisUpdate ms>-<nextUpdate ms>.clr". signature then prefixes the CRL
     * number and the issuer directory. For example, thisUpdate 1000, nextUpdate 2000 and CRL
     * number 5 become root + digest + separator + "5-1000-2000.clr".
     */
    private String crlFileName;
    // these fields will be set during parsing of the CRL:
    private int crlVersion;
    /**
     * The key shared by the CRL row and every revoked-entry row of this CRL.
     */
    private String crlIndex;
    private Date thisUpdate;
    private Date nextUpdate;
    private String issuerName;
    /**
     * Set by setFileOffsetAndSize just before each revokedCertificate call and copied into that
     * entry's row.
     */
    private int fileOffset;
    private int fileSize;
    private X509Certificate issuerCertificate;
    private TransactionId transactionId;
    private RevCertDBStore store;
    /**
     * Holds entries not yet written. After each batch the set is replaced rather than cleared.
     */
    private HashSet<RevokedCertificateDBEntry> pendingEntries;
    private File tmpCrlFile;
    private String crlUrl;
    private String rootDirectory;
    /**
     * The issuer used to index entries that carry no certificate issuer of their own. Once an
     * entry names an issuer, that issuer sticks for the following entries.
     */
    private String lastIssuerName = null;

    private final IssuerSerialIndexer issuerSerialIndexer;
    private final RevCertCRLIndexer crlIndexer;

    protected final Log log_ = LogFactory.getLog(getClass());

    public DBEntrysCRLListener(final X509Certificate expectedIssuerCert_,
            final RevCertDBStore store, final String crlDownloadUrl, final File tmpCrlFile,
            final String crlRootDirectory,
            final TransactionId transactionId) {
        super(new X509Certificate[0], expectedIssuerCert_.getPublicKey());
        this.store = store;
        this.transactionId = transactionId;
        this.pendingEntries = new HashSet<RevokedCertificateDBEntry>(WRITE_TO_DB_THRESHOLD);
        this.crlUrl = crlDownloadUrl;
        this.rootDirectory = crlRootDirectory;
        this.issuerSerialIndexer = IssuerSerialIndexer.getInstance();
        this.crlIndexer = RevCertCRLIndexer.getInstance();
        this.tmpCrlFile = tmpCrlFile;
        this.issuerCertificate = expectedIssuerCert_;
    }

    // ////////////////////////////////HELPER
    // METHODS/////////////////////////////////////////////

    private int getRevocationReason(final RevokedCertificate revokedCert)
            throws X509ExtensionInitException {
        final ReasonCode reasonCodeE = (ReasonCode)revokedCert.getExtension(ReasonCode.oid);
        // Reason code 0 is stored when the entry has no ReasonCode extension.
        return (reasonCodeE != null) ? reasonCodeE.getReasonCode() : 0;
    }

    private void flushEntries() throws DBStoreException {
        // If the batch write throws, the set is not replaced, so its entries stay buffered.
        this.store.storeRevokedCertificateEntryBatch(this.pendingEntries, this.transactionId);
        this.pendingEntries = new HashSet<RevokedCertificateDBEntry>(WRITE_TO_DB_THRESHOLD);
    }

    private void renameCrlFile(final String issuerDN) throws UtilsException {
        final File issuerOutputDir = new File(getIssuerDirectory());
        // The result of mkdir is ignored. A directory that cannot be created shows up as a failed
        // rename and a UtilsException. mkdir creates only the last path level, so rootDirectory
        // must already exist.
        issuerOutputDir.mkdir();
        final File desination = new File(crlFileName);
        if (!tmpCrlFile.renameTo(desination)) {
            throw new UtilsException("Error could not rename the tmp CRL file to " + crlFileName
                    + ".", (Exception)null, this.getClass().getName() + ":2");
        }
    }

    private String getIssuerDirectory() throws UtilsException {
        // No separator is inserted between rootDirectory and the digest, so the root must end with
        // one. The default in DBCrlConfig does.
        final String issuerDirectory = new StringBuffer().append(rootDirectory).append(
                hashIssuerName()).append(System.getProperty("file.separator")).toString();
        return issuerDirectory;
    }

    private String hashIssuerName() throws UtilsException {
        try {
            final MessageDigest digester = MessageDigest.getInstance(HASH_ALGORITHM);
            // Hashes the normalized issuer name as bytes in the platform default charset.
            // Util.toString turns the digest into a string with an empty separator. Any failure is
            // logged and rethrown as UtilsException.
            byte[] digest = digester
                    .digest(NameUtils.getNormalizedName(issuerName).getBytes());
            return Util.toString(digest, EMPTY);
        } catch (final Exception e) {
            this.log_.error(this.transactionId,
                    "Error could not compute the CRL files parrent directory from the issuerDN.",
                    e);
            throw new UtilsException("Error computing directory name from issuerDN:" + issuerName
                    + ".", e, this.getClass().getName() + ":1");
        }
    }

    // //////////////////////////////////////LISTENER METHODS////////////////////////////////////


    @Override
    public void header(final int version, final Name issuer, final Date theThisUpdate,
            final Date theNextUpdate) {
        // Lets the base listener record the header first, so getIssuer and the other base getters
        // work in later callbacks.
        super.header(version, issuer, theThisUpdate, theNextUpdate);
        RevCertCRLDBEntry entry = null;
        try {
            // CRL files start counting version with 0, table with 1
            crlVersion = version + 1;
            thisUpdate = theThisUpdate;
            nextUpdate = theNextUpdate;
            issuerName = issuer.getName();

            // Example: thisUpdate 1000 ms and nextUpdate 2000 ms give "1000-2000.clr".
            crlFileName = new StringBuffer().append(thisUpdate.getTime()).append("-").append(
                    nextUpdate.getTime()).append(".clr").toString();

            final Timestamp thisUpdateTS = new Timestamp(thisUpdate.getTime());
            // The index comes from the issuer, the thisUpdate timestamp and the download URL. The
            // revoked-entry rows reuse it to point back at this CRL.
            this.crlIndex = this.crlIndexer.getCRLIndex(issuer, thisUpdateTS, crlUrl);

            entry = new RevCertCRLDBEntry(crlUrl, crlVersion, issuer.getName(), thisUpdateTS,
                    new Timestamp(nextUpdate.getTime()), crlIndex);

            // Store and index failures are only logged. Parsing continues, so the entries may be
            // written against a CRL row that is missing or has a null index.
            store.storeCRLEntry(entry, transactionId);
        } catch (DBStoreException e) {
            this.log_.error(this.transactionId, "Error could not store a CRL entry.", e);
        } catch (UtilsException e) {
            this.log_.error(this.transactionId,
                    "Error calclculating the primary key hash for the CRL table.", e);
        }
    }


    /**
     * {@inheritDoc}
     *
     * @throws X509ExtensionInitException
     * @throws CRLException
     */
    @Override
    public void revokedCertificate(final RevokedCertificate rc)
            throws X509ExtensionInitException, CRLException {
        // A non-null value means this entry names its own certificate issuer.
        final X500Principal tempCheckForCertJava15Support = rc.getCertificateIssuer();
        String issuerFromThisRevokedCertificate = null;
        if (tempCheckForCertJava15Support != null) { // the entry names its own certificate issuer,
                                                     // so take the issuer of the revokedcert entry.
            issuerFromThisRevokedCertificate = tempCheckForCertJava15Support.getName();
        }

        try {
            // The first entry without its own issuer takes the CRL issuer. For entries A (no
            // issuer), B (issuer X) and C (no issuer), A is indexed under the CRL issuer, and B
            // and C under X.
            if (this.lastIssuerName == null && issuerFromThisRevokedCertificate == null) {
                // before anything happended so take the issuer of the CRL.
                lastIssuerName = getIssuer().getName();
            }
            else if (issuerFromThisRevokedCertificate != null
                    && !issuerFromThisRevokedCertificate.equals(lastIssuerName)) {
                // revoked certificate has a different issuer than the last time this method has
                // been called, so replace the lastIssuer reference with this one.
                lastIssuerName = issuerFromThisRevokedCertificate;
            }

            final int revocationReason = getRevocationReason(rc);
            final String serialHashEntry = issuerSerialIndexer.getIssuerSerialIndex(lastIssuerName,
                    false, rc.getSerialNumber());

            // Offset and size come from the latest setFileOffsetAndSize call, so each entry's row
            // records where that entry lies in the CRL file.
            final RevokedCertificateDBEntry currentEntry = new RevokedCertificateDBEntry(
                    serialHashEntry, revocationReason,
                    new Timestamp(rc.getRevocationDate().getTime()),
                    rc.hasUnsupportedCriticalExtension(), fileOffset, fileSize, this.crlIndex);
            this.pendingEntries.add(currentEntry);

            // The check is exact equality because each batch is flushed the moment the buffer
            // reaches the threshold. With 4500 entries, two batches of 2000 are written here and
            // the last 500 in signature.
            if (this.pendingEntries.size() == WRITE_TO_DB_THRESHOLD) {
                flushEntries();
            }
        } catch (DBStoreException dbse) {
            this.log_.error(this.transactionId,
                    "Error while writing a CRL entry into the database.", dbse);
            throw new CRLException("error while writing a CRL entry into the database: " + dbse);
        } catch (CertStoreException e) {
            this.log_
                    .error(
                            this.transactionId,
                            "Error could not calculate a serial/issuer hash for a CRL entry, while writing to a CRL entry to DB.",
                            e);

            throw new CRLException("Could generate a issuer serial number hash", e);
        }
    }

    protected void setFileOffsetAndSize(final int offset, final int size) {
        // The stored offset is one less than the reported position: offset 150 with size 51 is
        // kept as 149 and 51.
        this.fileOffset = offset - 1;
        this.fileSize = size;
    }

    @Override
    public void signature(final AlgorithmID signatureAlgorithmID, final byte[] signature,
            final boolean verified) {
        super.signature(signatureAlgorithmID, signature, verified);

        // The time this callback runs is written into the completed CRL row.
        final Date runDate = new Date();
        final Timestamp runDateTs = new Timestamp(runDate.getTime());

        // Fill in the missing values left blank in header
        final X509Extensions crlEx = this.getExtensions();
        // Stays -1 when the CRL has no extensions or no CRLNumber. The file name then starts with
        // "-1-".
        int crlNumberI = -1;
        try {
            final CRLNumber crlNumberE = (crlEx == null) ? null
                    : (CRLNumber)crlEx.getExtension(CRLNumber.oid);
            if (crlNumberE != null) {
                crlNumberI = crlNumberE.getCRLNumber().intValue();
            }
            crlFileName = new StringBuffer().append(crlNumberI).append("-").append(crlFileName)
                    .toString();
            // The file name gets the issuer directory here. If the CRLNumber lookup or
            // getIssuerDirectory throws before this line, the rename below uses the name without
            // it.
            crlFileName = getIssuerDirectory() + crlFileName;

            final IssuingDistributionPoint distPointE = (crlEx == null) ? null
                    : (IssuingDistributionPoint)crlEx.getExtension(IssuingDistributionPoint.oid);

            // updateCRLEntry completes the row that header created under the same crlIndex. It
            // adds the run time, signature data, file path, verification result,
            // unsupported-critical-extension flag, CRL number and distribution point.
            RevCertCRLDBEntry entry = new RevCertCRLDBEntry(runDateTs, this.getSignatureValue(),
                    crlFileName, this.crlIndex, isVerified(), getSignature().toString(),
                    crlEx != null && crlEx.hasUnsupportedCriticalExtension(), crlNumberI, distPointE,
                    this.issuerCertificate, crlVersion, new Timestamp(thisUpdate.getTime()),
                    new Timestamp(nextUpdate.getTime()));

            store.updateCRLEntry(entry, transactionId);
        } catch (X509ExtensionInitException e) {
            this.log_.fatal(this.transactionId, "Error could not get the CRL number for a CRL .",
                    e);
        } catch (DBStoreException e) {
            this.log_.fatal(this.transactionId, "Error could not update a CRL entry.", e);
        } catch (UtilsException e1) {
            this.log_
                    .fatal(this.transactionId,
                            "Error could not calcualte the folder prefix add the correct filepath of a CRL entry in the DB.",
                            e1);

        }

        // The remaining buffered entries are flushed before the file is moved. A failed flush
        // skips the rename, and the temporary file stays in place.
        try {
            flushEntries();
            renameCrlFile(issuerName);
        } catch (DBStoreException e2) {
            // if the CRL is not in the database, revocation will not work correctly
            this.log_
                    .fatal(
                            this.transactionId,
                            "Error could not flush CRL entries to DB. Now CRL and DB do NOT have the same entries.",
                            e2);
        } catch (UtilsException e2) {
            this.log_.error(this.transactionId, "Error could not properly rename the tmp CRL file.",
                    e2);
        }
    }
}
