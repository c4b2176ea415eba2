package iaik.pki.utils;

import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.Configurator;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

/**
 * Helper methods for parsing and normalizing names, with caching.
 * 
 */
public class NameUtils {

  /** the cache size. */
  public static final int CACHE_SIZE = 10;

  /** the key of the cache size which is read from properties. */
  public static final String CACHE_KEY = "NameUtils.CacheSize";

  /** the in memory cache size. */
  public static final int CACH_IN_MEMORY_SIZE = 0;

  /** the key of the in memory cache size which is read from properties. */
  public static final String IN_MEMORY_KEY = "NameUtils.InMemoryCacheSize";

  /**
   * the log.
   */
  private static Log log = LogFactory.getLog(Constants.MODULE_NAME);

  /** The cache size. */
  private static int cacheSize = Configurator.getPKIPropertyAsInt(CACHE_KEY,
      CACHE_SIZE);

  /** The in memory cache size. */
  private static int inMemoryCacheSize = Configurator.getPKIPropertyAsInt(
      IN_MEMORY_KEY, CACH_IN_MEMORY_SIZE);

  /**
   * The cache of normalized names.
   */
  private static Cache normalizedCache = null;

  /**
   * The cache of parsed names.
   */
  private static Cache nameCache = null;
  
  static {
    // If creating a cache fails, both fields stay null, and getName and getNormalizedName fall
    // back to parsing without caching.
    try {
      normalizedCache = CacheFactory.getInstance(false, cacheSize, inMemoryCacheSize);
      nameCache = CacheFactory.getInstance(false, cacheSize, inMemoryCacheSize);
    } catch (UtilsException e) {
      log.error(null, "Can't instatiate cache", e);
    }
  }

  /**
   * Parse a string into a name.
   * 
   * @param name
   *          to parse.
   * @return the parsed name.
   * @throws RFC2253NameParserException
   *           if the name is not parsable.
   */
  private static Name parseName(String name) throws RFC2253NameParserException {
    RFC2253NameParser parser = new RFC2253NameParser(name);
    return parser.parse();
  }

  /**
   * Normalize a name.
   * 
   * @param name
   *          the name to be normalized.
   * @return the normalized name.
   * @throws RFC2253NameParserException
   *           if the name cannot be parsed.
   */
  private static String normalizeName(Name name)
      throws RFC2253NameParserException {
    // Lower-casing the RFC 2253 string and collapsing blanks make DNs compare equal regardless of
    // case and spacing.
    String normalizedName = name.getRFC2253String().toLowerCase();
    return StringUtil.removeMultipleBlanks(normalizedName);
  }

  /**
   * Get a name from a String.
   * 
   * @param name
   *          The name (as RFC 2253 String).
   * @return The Name.
   * @throws UtilsException
   *           If the string cannot be parsed.
   */
  public static Name getName(String name) throws UtilsException {
    // Null is rejected explicitly, before any cache lookup.
    if (name == null) {
      throw new NullPointerException("Parameter \"name\" must not be null.");
    }

    Name result = null;
    if (nameCache != null) {
      result = (Name) nameCache.getFromCache(name);
      if (result == null) {
        // Only successful parses are cached, so a string that fails to parse is parsed again on
        // every call.
        try {
          result = parseName(name);
        } catch (RFC2253NameParserException ex) {
          // The cached and uncached paths use different error codes, so a log shows which branch
          // failed.
          throw new UtilsException("Error converting string (" + name
              + ") to a Name object: " + ex.getMessage(), null, "iaik.pki.utils.NameUtils:4");
        }
        nameCache.addToCache(name, result);
      }
    } else {
      try {
        result = parseName(name);
      } catch (RFC2253NameParserException ex) {
        throw new UtilsException("Error converting string (" + name
            + ") to a Name object: " + ex.getMessage(), null, "iaik.pki.utils.NameUtils:5");
      }
    }
    return result;
  }

  /**
   * Get the normalized name by converting to lower case and removing multiple
   * blanks. The result should be usable for (case insensitive) comparisons.
   * 
   * @param name
   *          The Name to normalize.
   * @return The normalized name as RFC2253Name string.
   * @throws UtilsException
   *           if the name cannot be normalized.
   */
  public static String getNormalizedName(Name name) throws UtilsException {

    if (name == null) {
      throw new NullPointerException("Parameter \"name\" must not be null.");
    }
    // An empty Name returns "" without touching the cache, so all empty names normalize to the
    // same value.
    if (name.isEmpty()) {
      return "";
    }

    String result = null;
    if (normalizedCache != null) {
      result = (String) normalizedCache.getFromCache(name);
      if (result == null) {
        try {
          // Only successful results are cached; a name that fails to normalize is retried on every
          // call.
          result = normalizeName(name);
        } catch (RFC2253NameParserException ex) {
          throw new UtilsException(
              "Error normalizing name (" + name.getName() + "): " + ex.getMessage(), null, "iaik.pki.utils.NameUtils:1");
        }
        normalizedCache.addToCache(name, result);
      }
    } else {
      try {
        result = normalizeName(name);
      } catch (RFC2253NameParserException ex) {
        throw new UtilsException(
            "Error normalizing name (" + name.getName() + "): " + ex.getMessage(), null, "iaik.pki.utils.NameUtils:2");
      }
    }
    return result;
  }

  /**
   * Get the normalized name by converting to lower case and removing multiple
   * blanks. The result should be usable for (case insensitive) comparisons. The
   * argument string is converted to a {@link Name}by {@link #getName(String)}.
   * 
   * @param name
   *          The RFC2253 name String to normalize.
   * @return The normalized name as RFC2253Name string.
   * @throws UtilsException
   *           if the name cannot be read or normalized.
   */
  public static String getNormalizedName(String name) throws UtilsException {
    if (name == null) {
      throw new NullPointerException("Parameter \"name\" must not be null.");
    }
    // A string takes two cache steps: parsing, cached by string, then normalization, cached by
    // Name.
    return getNormalizedName(getName(name));
  }

  /**
   * Normalize a RDN. This currently only changes case to lower case.
   * 
   * @param rdn
   *          The RDN to normalize.
   * @return The normalized name, as RFC2253 string.
   * @throws UtilsException
   *           if the name cannot be normalized.
   */
  public static String getNormalizedRDN(RDN rdn) throws UtilsException {
    if (rdn == null) {
      throw new NullPointerException("Argument \"rdn\" must not be null.");
    }

    String result;
    try {
      // Unlike getNormalizedName, blanks are not collapsed here, so the two results are not
      // interchangeable for comparisons.
      result = rdn.getRFC2253String().toLowerCase();
    } catch (RFC2253NameParserException ex) {
      throw new UtilsException("Error normalizing RDN (" + rdn + "): "
          + ex.getMessage(), null, "iaik.pki.utils.NameUtils:6");
    }

    return result;
  }
}
