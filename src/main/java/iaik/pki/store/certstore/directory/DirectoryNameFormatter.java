package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.Configurator;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DirectoryNameFormatter {

  /** program configuration key */
  public static final String CACHE_KEY = "DirectoryNameFormatter.CacheSize";
  public static final String IN_MEMORY_KEY = "DirectoryNameFormatter.InMemoryCacheSize";  
  public static final int CACHE_SIZE = 10;
  public static final int CACH_IN_MEMORY_SIZE = 0;

  /** internal */
  protected static Log log_ = LogFactory.getLog("pki");

  /** singleton */
  protected static DirectoryNameFormatter instance_ = new DirectoryNameFormatter();


  /** size of the name cache */
  protected static int cacheSize_ = Configurator.getPKIPropertyAsInt(CACHE_KEY, CACHE_SIZE);
  
  protected static int inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(IN_MEMORY_KEY, CACH_IN_MEMORY_SIZE);  
  
  /** cache for DirectoryName */
  protected static Cache cache_;

  /** to hash names */
  protected static MessageDigest md_;

  // initialization
  static {
    try {
      // Static fields are set in textual order, so cacheSize_ and inMemoryCacheSize_ already hold
      // their configured values here.
      cache_ = CacheFactory.getInstance(false, cacheSize_, inMemoryCacheSize_);
      md_ = MessageDigest.getInstance("SHA-1");
    } catch (UtilsException ex) {
      // Failures are only logged. With cache_ left null, getDirectoryName computes every name
      // directly.
      log_.error(null, "Can't instatiate cache", ex);
    } catch (NoSuchAlgorithmException ex) {
      log_.error(null, "Can't instatiate md", ex);
    }      
  }


  /**
   * Creates a new DirectoryNameFormatter
   */
  protected DirectoryNameFormatter() {
  }


  // accessor

  /**
   * returns instance
   */
  public static DirectoryNameFormatter getInstance() {
    return instance_;
  }


  /**
   * creates directory name for Name, uses cache for creation.
   */
  public String getDirectoryName(Name name) throws DirectoryStoreException {
    String result = null;

    if (name == null) {
      throw new NullPointerException("name mustn't be null");
    }
    
    // Results are keyed by the Name itself, so equal names reuse the stored directory name.
    if (cache_ != null) {
      // testing cache
      result = (String) cache_.getFromCache(name);
      if (result == null) {
        // not in cache - create
        result = makeDirectoryName(name);

        // store to cache
        cache_.addToCache(name, result);
      }
    } else {
      // create name
      result = makeDirectoryName(name);
    }

    return result;
  }


  /**
   * takes Name name, computes the SHA-1 hash of its normalized form and
   * returns the hash as string to be used as directory name
   */
  protected String makeDirectoryName(Name name) throws DirectoryStoreException {
    String result = null;

    try
    {
      // Hashing the normalized form maps names that differ only in ways normalization removes to
      // the same directory.
      String normName = NameUtils.getNormalizedName (name);
      byte[] hash;
      synchronized (md_) {
        hash = md_.digest (normName.getBytes());
      }
      // SHA-1 gives 20 bytes, and the empty separator joins their text form with no gaps between
      // bytes.
      result = Util.toString (hash, 0, hash.length, "");
    }
    catch (UtilsException ex)
    {
      throw new DirectoryStoreException ("Error creating directory name.",
          ex, getClass().getName()+":"+1);
    }

    return result;
  }

}
