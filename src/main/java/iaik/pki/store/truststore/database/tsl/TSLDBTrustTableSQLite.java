package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;

/**
 * TrustTable implementation using a SQLite database.
 *
 */
public class TSLDBTrustTableSQLite extends TSLDBTrustTable implements DBTableSQLite {

    /**
     * Returns the default string for creating the table.
     *
     * @return string for CREATE TABLE
     */
    @Override
    protected String getStringCreateTable() {
        // Returns the cached statement once the constructor has built it.
        if (createTableString_ != null) {
            return createTableString_;
        }
        // cert_id is fixed at 40 characters and references pkim_certs, so a certificate row must
        // exist before its trust row. The pair (cert_id, trust_profile_id) is the primary key, so
        // a certificate is trusted at most once per profile.
        return "CREATE TABLE IF NOT EXISTS " + "pkim_trust" + " ( " +
                columnNames_[0] + " CHAR(40) NOT NULL, " +
                columnNames_[1] + " VARCHAR(" + 60 + ") NOT NULL, " +
                " FOREIGN KEY (" + columnNames_[0] + ") REFERENCES " +
                "pkim_certs" + " ( " + "cert_id" + " ), " +
                "CONSTRAINT pk_" + tableNameAlias_ + " PRIMARY KEY ( " +
                columnNames_[0] + " , " + columnNames_[1] + " ))";
    }
}
