package iaik.pki.utils;

/**
 * Some module internal constants.
 * 
 */
public interface Constants {

  /** The default connect timeout in milliseconds. */
  public final static int DEFAULT_CONNECT_TIMEOUT = 60 * 1000;

  /** The default read timeout in milliseconds. */
  public final static int DEFAULT_READ_TIMEOUT = 60 * 1000;

  /**
   * The default timeout in milliseconds.
   */
  public final static int DEFAULT_TIMEOUT = 60 * 1000;

  /**
   * URI that is guaranteed to be dummy, i.e. the URI is not intended to be used
   * as CRL DP URI or OCSP URL.
   */
  public static final String DUMMY_URI = "pki:dummy";

  /**
   * The maximum length of trust profile ids.
   */
  public final static int MAX_TRUST_PROFILE_ID_LENGTH = 60;;

  /**
   * The name of the module, e.g. for property names.
   */
  public static final String MODULE_NAME = "pki";

  /**
   * The line separator, i.e. the value of property "line.separator".
   */
  final public static String LINE_SEPARATOR = System
      .getProperty("line.separator");

  /**
   * The file separator, i.e. the value of property "file.separator".
   */
  final public static String FILE_SEPARATOR = System
      .getProperty("file.separator");

  /**
   * The name of the directory for files to be added.
   * 
   * @see #TO_BE_REMOVED_DIRECTORY
   */
  final public static String TO_BE_ADDED_DIRECTORY = "toBeAdded";

  /**
   * The name of the directory for files to be removed.
   * 
   * @see #TO_BE_ADDED_DIRECTORY
   */
  final public static String TO_BE_REMOVED_DIRECTORY = "toBeRemoved";

  /**
   * A compile-time constant: classes that test it get the value inlined, so changing it means
   * recompiling them.
   */
  final public static boolean COMMERCIAL_VERSION = true;

  /**
   * A compile-time constant, inlined into the classes that use it; changing it means recompiling
   * them.
   */
  final public static boolean MOA_VERSION = false;

}
