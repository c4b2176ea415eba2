package iaik.pki.store.revocation.dbcrl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants defining table and view names
 * 
 */
public class RevCertTableConstants {

  /**
   * prefix that is put before every table name
   */
  public static final String TABLE_PREFIX = "revcert_";

  /**
   * the crl table
   */
  public static final String CRL_TABLE = TABLE_PREFIX + "crldown";

  /**
   * the revocation certificates table
   */
  public static final String REV_CERT_TABLE = TABLE_PREFIX + "revcerts";

  /**
   * the issuers table, where the issuer further information
   */
  public static final String ISSUER_TABLE = TABLE_PREFIX + "issuers";

  /**
   * the view to use for searching CRLs, within the time validation interval
   */
  public static final String CRL_INTERVAL_VIEW = TABLE_PREFIX
    + "crlintervalview";

  /**
   * view of the most recent crl for an issuer
   */
  public static final String CRL_CRL_MOST_CURRENT_FOR_ISSUER_CRL_VIEW =
    TABLE_PREFIX + "mostrecentview";

  /**
   * view for crl lifecycle consideration
   */
  public static final String CRL_CRL_LIFECYCLE_VIEW = TABLE_PREFIX
    + "crllifecycleview";

  /**
   * view for unique crl consideration
   */
  public static final String CRL_CRL_UNIQUE_URL_VIEW = TABLE_PREFIX
    + "crluniqueurlview";

  /**
   * prefix alias that is put before every table name in alias attributes
   */
  public static final String TABLE_PREFIX_ALIAS = "p";

  /**
   * the crl table
   */
  public static final String CRL_TABLE_ALIAS = TABLE_PREFIX_ALIAS + "crl";

  /**
   * the revocation certificates table
   */
  public static final String REV_CERT_TABLE_ALIAS = TABLE_PREFIX_ALIAS + "rc";

  /**
   * the issuers table, where the issuer further information
   */
  public static final String ISSUER_TABLE_ALIAS = TABLE_PREFIX_ALIAS + "issuer";

  /**
   * the view to use for searching CRLs, within the time validation interval
   */
  public static final String CRL_INTERVAL_VIEW_ALIAS = TABLE_PREFIX_ALIAS
    + "cintervalview";

  /**
   * view of the most recent crl for an issuer
   */
  public static final String CRL_CRL_MOST_RECENT_CRL_VIEW_ALIAS =
    TABLE_PREFIX_ALIAS + "cmostrecentview";

  /**
   * view for crl lifecycle consideration
   */
  public static final String CRL_CRL_LIFECYCLE_VIEW_ALIAS = TABLE_PREFIX_ALIAS
    + "cupdateview";

  /**
   * view for unique crl consideration
   */
  public static final String CRL_CRL_UNIQUE_URL_VIEW_ALIAS = TABLE_PREFIX_ALIAS
    + "cuniqueview";

  /**
   * constraint name
   */
  public static final String CRL_TABLE_PRIMARY_KEY_REQUIREMENT_NAME =
    "crl_primarykey";

  /**
   * column name for crl storage name on fs
   */
  public static final String CRL_TABLE_FILE_NAME_COLUMN = "filename";

  /**
   * column name for url of crl storage
   */
  public static final String CRL_TABLE_URL_COLUMN = "url";

  /**
   * column name for the crl id hash
   */
  public static final String CRL_TABLE_ENTRY_ID_HASH_COLUMN = "crlidhash";

  /**
   * column name for the issuing distribution point extension
   */
  public static final String CRL_TABLE_ISSUING_DB_EXTENSION_COLUMN =
    "distibutionpointextension";

  /**
   * column name for the issuers distinguished name
   */
  public static final String CRL_TABLE_ISSUER_COLUMN = "crlissuer";

  /**
   * column name for the crl number extension
   */
  public static final String CRL_TABLE_CRL_NUMBER_COLUMN = "crlnumber";

  /**
   * column name for the issuer certificate
   */
  public static final String CRL_TABLE_ISSUER_CERT_COLUMN = "issuercertificate";

  /**
   * column name for this update in the crl table
   */
  public static final String CRL_TABLE_THIS_UPDATE_COLUMN = "thisupdate";

  /**
   * column name for next update in the crl table
   */
  public static final String CRL_TABLE_NEXT_UPDATE_COLUMN = "nextupdate";

  /**
   * column name for the verification date of the crl table
   */
  public static final String CRL_TABLE_VERIFICATION_DATE_COLUMN =
    "verificationdate";

  /**
   * column name for the signature of the crl
   */
  public static final String CRL_TABLE_SIG_COLUMN = "signature";

  /**
   * column name for the signature algorithm
   */
  public static final String CRL_TABLE_SIG_ALGO_COLUMN = "signaturealgorithm";

  /**
   * column for identifying if algos in signature are supported
   */
  public static final String CRL_TABLE_SIG_OK_COLUMN = "signatureok";

  /**
   * column name for the unsupported critical crl extensions
   */
  public static final String CRL_TABLE_CRIT_CRL_EXT_COLUMN =
    "unsupcritcrlextensions";

  /**
   * column name for the version of the crl table
   */
  public static final String CRL_TABLE_VERSION_COLUMN = "version";

  /**
   * column name for the start pos of rev cert in the revocation certificate
   * storage
   */
  public static final String REV_CERT_TABLE_STARTPOSITION_COLUMN = "startpos";

  /**
   * column name for length of the revocation cert
   */
  public static final String REV_CERT_TABLE_BINLENGTH_COLUMN = "binlength";

  /**
   * column name for hash of issuer + serial number
   */
  public static final String REV_CERT_TABLE_ISSUER_SERIALNR_HASH_COLUMN =
    "issuerserialhash";

  /**
   * column name for the unsupported critical extensions
   */
  public static final String REV_CERT_TABLE_UNSUPCRITEXT_COLUMN = "unsupcritext";

  /**
   * column name for the revocation reason code
   */
  public static final String REV_CERT_TABLE_REASONCODE_COLUMN = "reasoncode";

  /**
   * column name for the revocation date
   */
  public static final String REV_CERT_TABLE_REVDATE_COLUMN = "revdate";

  /**
   * column name for the crl hash the rev certs belongs to
   */
  public static final String REV_CERT_TABLE_CRL_IDHASH_COLUMN = "crlidhash";

  /**
   * a set of all constant strings that reference tables and views in the db
   */
  public static final Set ALL = new HashSet<String>(Arrays.asList(new String[] {
    CRL_INTERVAL_VIEW, CRL_CRL_LIFECYCLE_VIEW,
    CRL_CRL_MOST_CURRENT_FOR_ISSUER_CRL_VIEW,
    CRL_CRL_UNIQUE_URL_VIEW, CRL_TABLE, ISSUER_TABLE, REV_CERT_TABLE}));
}
