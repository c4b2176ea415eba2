/*
 * Answers time-dependent trust queries against a view, pkim_trust_tsl. The view flattens verified
 * X.509 certificate services from the TSL, ServiceProvider and ServiceView tables into rows of
 * certificate hash, trust profile id, service type, status, extension data and validity dates. The
 * constructor fixes the table and column names and then builds every SQL string from them;
 * createTable runs the table and view DDL. isCertificateTrusted binds a certificate id, a profile
 * id and a time into the inherited isTrusted_ statement and reports trust when a row matches.
 * Writes and bulk reads are refused: they only log, and getCertificates returns null.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBAbstractTable;
import iaik.pki.store.certstore.database.tables.DBTrustTable;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Processes the trusted certificate(s).
 *
 *
 */
public class TSLDBTrustTable extends DBTrustTable {

    /**
     * The table name.
     */
    public static final String TABLE_NAME = "pkim_trust_tsl";

    /**
     * The table alias name.
     */
    public static final String TABLE_NAME_ALIAS = "tsl";

    /**
     * Create view command.
     */
    protected String createViewString_ = null;

    /**
     * Is-Trusted (select)
     */
    protected String isTrustedStringTSL_;

    /**
     * Default constructor, which sets up the table name, columns and statement strings.
     */
    public TSLDBTrustTable() {
        tableName_ = TABLE_NAME;
        tableNameAlias_ = TABLE_NAME_ALIAS;

        // The builder methods below index into this array by position (0 cert_id, 1
        // trust_profile_id, 4 sExt, 5 startDate, 6 endDate). Its order must therefore stay fixed,
        // and it must be assigned before they run.
        columnNames_ =
                new String[]{"cert_id", "trust_profile_id", "sType", "status", "sExt", "startDate", "endDate"};

        createTableString_ = getStringCreateTable();
        // At this point createViewString_ still holds its null initializer, so the default view
        // text is built. The same holds for isTrustedStringTSL_ below, which has no initializer.
        createViewString_ = getStringCreateView();
        insertString_ = getStringInsert();
        deleteString_ = getStringDelete();
        selectString_ = getStringSelect();
        setUnTrustedString_ = getStringSetUntrusted();
        isTrustedStringTSL_ = getStringIsTrustedTSL();
        // This makes the inherited is-trusted string the time-windowed TSL select instead of the
        // base query.
        isTrustedString_ = isTrustedStringTSL_;
        getTrustProfileIdsString_ = getStringGetTrustProfileIds();
    }

    /**
     * @see DBTable#createTable()
     */
    @Override
    public synchronized void createTable() throws DBStoreException {
        try (Statement statement = dbConnection_.createStatement()) {
            // The table statement runs before the view statement, and each call re-runs both. The
            // view's IF NOT EXISTS leaves an existing view unchanged.
            statement.execute(getStringCreateTable());
            statement.execute(getStringCreateView());
        } catch (SQLException e) {
            throw new DBStoreException(
                    "Error creating " +
                            tableName_ +
                            " database table.", e, getClass().getName() + ":" + 3);
        }
    }

    /**
     * @see DBTable#getCertificates
     */
    @Override
    public synchronized X509Certificate[] getCertificates(DBCertSelector selector,
                                                          TransactionId transactionID) {
        DBAbstractTable.log_.info(transactionID,
                "Getting all certificates is not supported by this table.", null);
        // Callers must expect null here, not an empty array.
        return null;
    }

    /**
     * Get the 'createView' string, overwrite for extensions.
     *
     * @return the 'createView' string.
     */
    protected String getStringCreateView() {
        // A string already stored in createViewString_ is returned unchanged instead of the
        // default text.
        if (createViewString_ != null) {
            return createViewString_;
        }
        // The three UNION ALL branches keep only verified X509Certificate services, and each
        // derives trust_profile_id as sType, a hyphen and a status label. The first branch gives
        // both accredited and undersupervision rows the combined label
        // accreditedORundersupervision; the second and third give each status its own label. For
        // example, a verified accredited service of type S appears twice, as
        // S-accreditedORundersupervision and as S-accredited, so either profile id finds it.
        return "CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT\n" +
                "    sv.hash AS cert_id, \n" +
                "    sType||'-'||'accreditedORundersupervision' AS trust_profile_id,\n" +
                "    sType,\n" +
                "    status,\n" +
                "    sExt,\n" +
                "    startDate,\n" +
                "    endDate\n" +
                "  FROM \n" +
                "    TSL t\n" +
                "  JOIN \n" +
                "    ServiceProvider sp ON sp.tslId = t.id\n" +
                "  JOIN \n" +
                "    ServiceView AS sv ON sv.spId = sp.id\n" +
                "  Where\n" +
                "    dTyp='X509Certificate' AND (status='accredited' OR status='undersupervision') AND verified=1\n" +
                "UNION ALL\n" +
                "  SELECT\n" +
                "    sv.hash AS cert_id, \n" +
                "    sType||'-'||status AS trust_profile_id,\n" +
                "    sType,\n" +
                "    status,\n" +
                "    sExt,\n" +
                "    startDate,\n" +
                "    endDate\n" +
                "  FROM \n" +
                "    TSL t\n" +
                "  JOIN \n" +
                "    ServiceProvider sp ON sp.tslId = t.id\n" +
                "  JOIN \n" +
                "    ServiceView AS sv ON sv.spId = sp.id\n" +
                "  Where\n" +
                "    dTyp='X509Certificate' AND status='accredited' AND verified=1\n" +
                "UNION ALL\n" +
                "  SELECT\n" +
                "    sv.hash AS cert_id, \n" +
                "    sType||'-'||status AS trust_profile_id,\n" +
                "    sType,\n" +
                "    status,\n" +
                "    sExt,\n" +
                "    startDate,\n" +
                "    endDate\n" +
                "  FROM \n" +
                "    TSL t\n" +
                "  JOIN \n" +
                "    ServiceProvider sp ON sp.tslId = t.id\n" +
                "  JOIN \n" +
                "    ServiceView AS sv ON sv.spId = sp.id\n" +
                "  Where\n" +
                "    dTyp='X509Certificate' AND status='undersupervision' AND verified=1\n";
    }


    /**
     * Get the 'isTrusted-T-S-L' string, overwrite for extensions.
     *
     * @return the 'isTrusted' string.
     */
    protected String getStringIsTrustedTSL() {
        if (isTrustedStringTSL_ != null) {
            return isTrustedStringTSL_;
        }
        // With the constructor's names this yields SELECT cert_id, sExt FROM pkim_trust_tsl WHERE
        // cert_id = ? AND trust_profile_id = ?, bounded by startDate <= ? and endDate >= ?,
        // ordered by endDate ascending with LIMIT 1. A null startDate or endDate leaves that side
        // of the window open, and LIMIT 1 keeps a single row, taken in ascending endDate order.
        return
                "SELECT " + columnNames_[0] + ", " + columnNames_[4] + " FROM " + tableName_ + " WHERE " +
                columnNames_[0] + " = ? AND " +
                columnNames_[1] + " = ? AND (" + columnNames_[5] + " <= ? OR " +
                columnNames_[5] + " is NULL) AND (" + columnNames_[6] + " >= ? OR " +
                columnNames_[6] + " is NULL) ORDER BY " + columnNames_[6] +
                " ASC LIMIT 1";
    }

    /**
     * Implements &quot;is trusted&quot; for a given time.
     *
     * @param certId The certificate to check.
     * @param profileId The trust store profile to be used for this check.
     * @param time Checking certificate status at a given time,
     * @return A {@link TrustStoreResult} instance stating &quot;is trusted&quot; (or not).
     * @throws DBStoreException Unspecific store specific error.
     */
    public TrustStoreResult isCertificateTrusted(String certId, String profileId, Date time, TransactionId transactionID)
            throws DBStoreException {
        TrustStoreResultImpl rv;

        try {
            // A null time fails here with a NullPointerException before any parameter is bound.
            Timestamp timeStamp = new Timestamp(time.getTime());
            isTrusted_.setString(1, certId);
            isTrusted_.setString(2, profileId);
            // The same instant fills both window bounds, so a row matches when its startDate is at
            // or before the time and its endDate is at or after it. For example, a row valid from
            // 1 to 10 matches a time of 10 but not 11.
            isTrusted_.setTimestamp(3, timeStamp);
            isTrusted_.setTimestamp(4, timeStamp);
            ResultSet resultSet = isTrusted_.executeQuery();
            if (resultSet.next()) {
                rv = new TrustStoreResultImpl(true);
                // Column 2 is sExt, following the select list. A null value adds no additional
                // information, but the result stays trusted.
                Object value = resultSet.getObject(2);  // read sExt
                if (value != null) {
                    rv.addAdditionalInformation(value);
                }
            } else {
                rv = new TrustStoreResultImpl(false);
            }
        } catch (SQLException ex) {
            // Any SQL failure, including a failed parameter binding, becomes a DBStoreException
            // with code suffix 3, the same suffix that createTable uses.
            throw new DBStoreException("Could not prepare/execute statements.",
                    ex, getClass().getName() + ":" + 3);
        }
        return rv;
    }

    /**
     * Not supported by this table; only logs a message.
     *
     * @param certId The certificate ID.
     * @param profileId The profile ID.
     */
    @Override
    public void setCertificateTrusted(String certId, String profileId, TransactionId transactionId) {
        DBAbstractTable.log_.info(transactionId, "Setting certificate trusted is not supported by this table.", null);
    }

    /**
     * Not supported by this table; only logs a message.
     *
     * @see DBTrustTable#setCertificateUntrusted(String, String, TransactionId)
     */
    @Override
    public void setCertificateUntrusted(String certId, String profileId, TransactionId transactionId) {
        DBAbstractTable.log_.info(transactionId, "Setting certificate untrusted is not supported by this table.", null);
    }

    /**
     * Not supported by this table; only logs a message.
     *
     * @see DBTrustTable#storeCertificate(X509Certificate, String, TransactionId)
     */
    @Override
    public void storeCertificate(X509Certificate cert, String type, TransactionId transactionId) {
        DBAbstractTable.log_.info(transactionId, "Storing a certificate is not supported by this table.", null);
    }
}
