package iaik.pki.store.truststore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.x509.X509Certificate;

/**
 * Selector for the trust table. Its selector name matches the "pkim_trust" table key registered by
 * DBTrustStore.
 */
public class DBTrustSelector implements DBCertSelector {

    /**
     * The index, which is used as primary key.
     */
    private String index;

    //private constructor so instances can not be created w/o mandatory params.
    private DBTrustSelector() {
    }

    /**
     * Public constructor.
     *
     * @param index the index, which is used as primary key.
     */
    public DBTrustSelector(String index) {
        // The value is stored as given; null is not rejected here.
        this.index = index;
    }

    /**
     * Returns the index used for searching.
     *
     * @return the index used for searching.
     */
    @Override
    public String getIndex() {
        return index;
    }

    /**
     * Returns the selector name (pkim_trust).
     *
     * @return the selector name.
     */
    @Override
    public String getSelectorName() {
        return "pkim_trust";
    }

    /**
     * Matches every certificate.
     *
     * @param candidate
     * @param transactionId
     * @return always true.
     */
    @Override
    public boolean matches(X509Certificate candidate, TransactionId transactionId) {
        // Every candidate passes, so this selector excludes nothing itself.
        return true;
    }
}
