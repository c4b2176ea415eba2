/*
 * Placeholder table that carries only a supported table name and the type code mapped to it. A
 * static map ties each of thirteen names to one of the constants 0 to 12. The constructor rejects
 * any name not in that map. Every other method does nothing and returns null, false or 0, so no
 * database is touched.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.x509.X509Certificate;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p> DBDummyTable. </p>
 *
 * <p> Implements only the necessary stuff: the table name and its type.
 * </p>
 */
public class DBDummyTable implements DBTable {
  
  /**
   * Type codes returned by getTableType, one for each name registered in tableTypesByName.
   */
  public static final int CERT_TABLE           = 0; 
  public static final int TRUST_TABLE          = 1; 
  public static final int SUBJECT_DN_TABLE     = 2; 
  public static final int ISSUER_SERIAL_TABLE  = 3; 
  public static final int EMAIL_TABLE          = 4;
  public static final int KEY_VALUE_TABLE      = 5;
  public static final int SUBJECT_KEYIDENTIFIER_TABLE  = 6;
  public static final int REV_CERT_TABLE       = 7; 
  public static final int CRL_TABLE            = 8; 
  public static final int CRL_INTERVAL_VIEW     = 9; 
  public static final int CRL_CRL_LIFECYCLE_VIEW = 10; 
  public static final int CRL_CRL_UNIQUE_URL_VIEW = 11; 
  public static final int CRL_CRL_MOST_CURRENT_FOR_ISSUER_CRL_VIEW = 12; 
  
  /**
   * tableType. 
   */
  int tableType;
  
  /**
   * tableName. 
   */
  String tableName;
  
  /**
   * tableTypesByName. 
   */
  private static Map tableTypesByName = new HashMap(13);

  /**
   * Static members.  
   */ 
  static {
    // The static block fills the map once when the class loads; keys must match the names the real
    // tables use, such as pkim_certs in DBCertTable.
    tableTypesByName.put(
      "pkim_subjectdn",
      new Integer(SUBJECT_DN_TABLE)
    );
    tableTypesByName.put(
      "pkim_issuerserial",
      new Integer(ISSUER_SERIAL_TABLE)
    );
    tableTypesByName.put(
      "pkim_mail",
      new Integer(EMAIL_TABLE)
    );
    tableTypesByName.put(
      "pkim_subjectkeyid",
      new Integer(SUBJECT_KEYIDENTIFIER_TABLE)
    );
    tableTypesByName.put(
      "pkim_keyvalue",
      new Integer(KEY_VALUE_TABLE)
    );
    tableTypesByName.put(
      "pkim_trust",
      new Integer(TRUST_TABLE)
    );
    tableTypesByName.put(
      "pkim_certs",
      new Integer(CERT_TABLE)
    );
    tableTypesByName.put(
      "revcert_revcerts",
      new Integer(REV_CERT_TABLE)
    );
    tableTypesByName.put(
      "revcert_crldown",
      new Integer(CRL_TABLE)
    );
    tableTypesByName.put(
      "revcert_crlintervalview",
      new Integer(CRL_INTERVAL_VIEW)
    );
    tableTypesByName.put(
      "revcert_crllifecycleview",
      new Integer(CRL_CRL_LIFECYCLE_VIEW)
    );
    tableTypesByName.put(
      "revcert_crluniqueurlview",
      new Integer(CRL_CRL_UNIQUE_URL_VIEW)
    );
    tableTypesByName.put(
      "revcert_mostrecentview",
      new Integer(CRL_CRL_MOST_CURRENT_FOR_ISSUER_CRL_VIEW)
    );
  }
  
  /**
   * Constructor. 
   * @param tableName The table name. 
   */
  public DBDummyTable(String tableName) {    
    this.tableName = tableName;
    // The lookup is exact and case-sensitive: "pkim_mail" gives 4 (EMAIL_TABLE), while "PKIM_MAIL"
    // or a null name finds no entry and throws.
    Object tbNumber = tableTypesByName.get(tableName);
    if (tbNumber == null) {
      throw new IllegalArgumentException(
        "Table \"tableName\" not supported."
      );
    } else {
      tableType = ((Integer) tbNumber).intValue();
    }
  }
  
  public boolean containsCertificate(String certIndex, TransactionId tid) {
    // Always reports the certificate as absent.
    return false;
  }
  public void createTable() {
  }

  public Set getCertificates(String index, TransactionId tid) {
    // Callers get null rather than an empty set, so they must check the result for null.
    return null;
  }

  /**
   * The SQL getters return null, so this table cannot prepare statements, and initialize does
   * nothing.
   */
  public String getStringCreateTable() {
    return null;
  }

  public String getStringDelete() {
    return null;
  }

  public String getStringInsert() {
    return null;
  }

  public String getStringSelect() {
    return null;
  }

  public String[] getTableColumnNames() {
    return null;
  }

  public String getTableName() {
    return tableName;
  }

  public X509Certificate[] getCertificates(
    DBCertSelector index, 
    TransactionId tid
  ) {
    // Returns null, not an empty array.
    return null;
  }

  public String getTableNameAlias() {
    return null;
  }

  public void initialize() {
  }

  /**
   *  Method getTableType.
   * @return tableType.
   */
  public int getTableType() {
    // Fixed in the constructor from tableTypesByName.
    return tableType;
  }

  public int removeCertificate(String id, TransactionId tid) {
    // Reports zero rows removed.
    return 0;
  }

  /**
   * The connection is ignored, so later calls still do nothing.
   */
  public void setDBConnection(Connection conn, TransactionId tid) {
  }

  /**
   * Storing is a no-op; nothing is written.
   */
  public void storeCertificate(
    X509Certificate cert,
    String certID,
    TransactionId tid
  ) {
  }
}
