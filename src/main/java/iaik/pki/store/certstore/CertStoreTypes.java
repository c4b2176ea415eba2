package iaik.pki.store.certstore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents the valid DataSource Types
 * 
 * 
 */
public interface CertStoreTypes {

  /** String used to identify a CertStore of type DataBase. */
  public static final String DATABASE = "database";

  /**
   * Type strings that handlers register under. The factory matches them with String.equals, so
   * letter case matters.
   */
  public static final String MEMORY = "memory";

  /**
   * String used to identify a CertStore of type LDAP (Lightweight Directory
   * Access Protocol).
   */
  public static final String LDAP = "ldap";

  public static final String DIRECTORY = "directory";

  public static final String INDEXED_DIRECTORY = "indexeddirectory";

  /** Set containing all constants. */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] {LDAP,
      DIRECTORY, DATABASE, MEMORY, INDEXED_DIRECTORY}));
}
