package iaik.pki.store.revocation.archive;

/**
 * Common Constants used by DB archives.
 */
public interface TableConstants {
  /**
   * The prefix for all tables.
   */
  public static final String TABLE_PREFIX = "pkim_";
  
  // CRLs
  
  /**
   * The prefix + the name of the crl table
   */  
  public static final String CRL_TABLE = TABLE_PREFIX + "crls";
  
  /**
   * The URI of the crl.
   */
  public static final String CRL_URI_COLUMN =   "uri";
  
  /**
   * Hash of {@link #CRL_URI_COLUMN}
   */
  public static final String CRL_URI_HASH_COLUMN =   CRL_URI_COLUMN + "_hash";
  
  /**
   * Issue date of the crl.
   */
  public static final String CRL_DATE_COLUMN =   "crl_date";
  
  /**
   * Column where the crls are stored.
   */
  public static final String CRL_CRL_COLUMN =   "crl";
  
}
