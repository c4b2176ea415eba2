package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * This class is the first access to a revocation infromation.  
 *
 * @see iaik.pki.store.revocation.RevocationSourceStore
 *
 */
public class RevocationFactory {
  
  /**
   * Created lazily; whichever getInstance call runs first decides whether the database-capable
   * subclass is used, and all later calls return that same instance.
   */
  protected static RevocationFactory instance_ = null;
  
  /**
   * Static, so configure on the instance decides for all callers whether createRevocationInfo
   * returns an object or null.
   */
  protected static boolean keepRevocationInfo_ = false;
  
  // access to this object needs to be synchronized properly
  protected RevocationSourceStore revocationSourceStore_;
  
  protected static Log log_ = LogFactory.getLog("pki");
  
  public static final String CACHE_KEY = "RevocationFactory.CacheSize";
  
  // default value for cache size if the property is not set
  public static final int CACHE_SIZE = 10;
  
  // default value for InMemory cache size if the property is not set
  public static final int CACH_IN_MEMORY_SIZE = 5;
  
  public static final String IN_MEMORY_KEY = "RevocationFactory.InMemoryCacheSize";
    
  /**
   * Read once at class loading; later property changes do not affect caches built by configure.
   */
  protected static int cacheSize_ = Configurator.getPKIPropertyAsInt(CACHE_KEY, CACHE_SIZE);
  
  protected static int inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(IN_MEMORY_KEY, CACH_IN_MEMORY_SIZE);
  
  protected RevocationFactory() {    
  }
  
  /**
   * Its class object serves as the lock for creating the instance.
   */
  static Class revocationFactoryClass;
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Returns the revocation factory instance, creating a factory without database support if there is none yet.
   */
  public static RevocationFactory getInstance(TransactionId transactionId) {
    return getInstance(transactionId, false);
  }

  /**
   * Returns the revocation factory instance. If there is none yet and <code>useJava5Extensions</code> is set,
   * tries to load the factory with database support first.
   */
  public static RevocationFactory getInstance(TransactionId transactionId, boolean useJava5Extensions) {
    // Checked without the lock and again inside it, so a second thread arriving during creation
    // does not build another instance.
    if (instance_ == null) {
    	if (revocationFactoryClass == null) {
            revocationFactoryClass = classForName("iaik.pki.store.revocation.RevocationFactory");  
    	}
    	
    	synchronized (revocationFactoryClass) {
    		if (instance_ == null) {
		      if (!useJava5Extensions) {
		        instance_ = new RevocationFactory();
		      } else {
		    	// If the subclass cannot be loaded or created, the failure is logged and a plain
		    	// factory is used.
		    	if (Configurator.isJava5OrHiger()) {
		    		try {
		          	  instance_ = (RevocationFactory) Class.forName("iaik.pki.store.revocation.j15.RevocationFactory15").newInstance();
		            } catch (Exception e) {
		          	  log_.info(transactionId, "Could not load revocation factory with database support.", e);
		            }
		        }
		        if (instance_ == null) {
		          instance_ = new RevocationFactory();
		        }
	          }      	  
    		}    		
    	}      
    }
    return instance_;
  }  
    
  /**
   * Does the initialization and configuration of the revocationFactory. E.g This function creates the
   * {@link RevocationSourceStore RevocationSourceStore}.
   * 
   * @param config the revocation configuration, may not be null
   * 
   * @param archive archive to handle the archived information, null permitted --> archiving disabled 
   * 
   * @throws RevocationStoreException in case of revocation store implementation specific problems
   */
  public synchronized void configure(RevocationConfiguration config, Archive archive, int connectTimeout, int readTimeout, TransactionId transactionId) throws RevocationStoreException {
    if (config == null) {
      throw new NullPointerException("Revocation config must not be null.");
    }
    if (archive == null) {
      log_.info(transactionId, "Archiving disabled", null); 
    }
    Cache cache;
    try {
      cache = CacheFactory.getInstance(false, cacheSize_, inMemoryCacheSize_);
    }
    catch (UtilsException ex) {
      // log and continue
      log_.warn(transactionId, "Can't initialize the cache, caching disabled", ex);        
      cache = null;
    }    
    // Each call builds a new store, cache and retrievers and replaces the previous store; callers
    // still holding the earlier store keep using it.
    RevocationSourceStore store = new ArchivingRevocationSourceStore();
    
	RevocationInfoRetriever crlRetriever;
	RevocationInfoRetriever ocspRetriever;
    try{      
      // A string comparison of the version, so "1.4.2" sorts below "1.5". Any Throwable, such as a
      // missing class, falls back to the default retrievers.
      if (System.getProperty("java.version").compareTo("1.5") < 0) {	        	  
          crlRetriever = new DefaultRevocationInfoRetriever();
          ocspRetriever = new OCSPRevocationRetriever();
      } else {
    	  crlRetriever = (RevocationInfoRetriever) Class.forName("iaik.pki.store.revocation.j15.CRLRetriever").newInstance();
          ocspRetriever = (RevocationInfoRetriever) Class.forName("iaik.pki.store.revocation.j15.OCSPRetriever").newInstance();      	  
      }      
    } catch (Throwable ex){
      log_.debug(transactionId, "Could not get java version; using default CRL and OCSP retriever.", null);
      crlRetriever = new DefaultRevocationInfoRetriever();
      ocspRetriever = new OCSPRevocationRetriever();
    }            
    crlRetriever.setConnectTimeout(connectTimeout);
    crlRetriever.setReadTimeout(readTimeout);
    ocspRetriever.setConnectTimeout(connectTimeout);
    ocspRetriever.setReadTimeout(readTimeout); 
    store.setRetriever(crlRetriever, "crl");
    store.setRetriever(ocspRetriever, "ocsp");  
    // A null cache is passed on when cache creation failed.
    RevocationSourceStore cachingStore = new CachingRevocationStore(store, cache, null);
    cachingStore.configure(config);
    // A null archive is passed on as well, which is what disables archiving.
    cachingStore.setArchive(archive);
    revocationSourceStore_ = cachingStore;
    keepRevocationInfo_ = config.getKeepRevocationInfo();
    log_.debug(transactionId, "Revocation factory successfully configured.", null);      
  }
    
  /**
   * Returns an uninitialized RevocationInfo object. If <code>RevocationConfig.getKeepRevocationInfo</code>
   * returns <code>false</code>, returns null.
   *
   * @return RevocationInfo object
   */
  public RevocationInfo createRevocationInfo(X509Certificate subject, RevocationSource revocationSource) {
	if (keepRevocationInfo_) {
	  return new RevocationInfoImpl(subject, revocationSource);
	} else {
      return null;  		
  	}
  }
    
  /**
   * Returns an uninitialized RevocationInfo object. If <code>RevocationConfig.getKeepRevocationInfo</code>
   * returns <code>false</code>, returns null.
   *
   * @param supplementalRevocationSources the supplemental RevocationSources for this Certificate
   * @return RevocationInfo object
   */
  public RevocationInfo createRevocationInfo(X509Certificate subject, Collection supplementalRevocationSources) {
	if (keepRevocationInfo_) {
	  return new RevocationInfoImpl(subject, supplementalRevocationSources);
	} else {
      return null;  		
  	}
  }
  
  /**
   * Returns an uninitialized RevocationSource of the given type.
   *
   * @param uri the URI of this RevocationSource, may not be null
   * @param type the type ("crl" or "ocsp"), may not be null
   * @return RevocationSource object
   * @throws RevocationStoreException if the type is not supported
   */
  public RevocationSource createRevocationSource(String uri, String type) throws RevocationStoreException {
    if (uri == null) {
      throw new NullPointerException("uri mustn't be null");  
    }
    if (type == null) {
      throw new NullPointerException("type mustn't be null");
    }
    RevocationSource revocationSource;
    // Only "crl" and "ocsp" are built here; any other type throws.
    if ("crl".equals(type)) {
      revocationSource = new MemoryCRLRevocationSourceImpl(uri);
    }
    else if ("ocsp".equals(type)) {
      revocationSource = new OCSPRevocationSourceImpl(uri);
    }
    else {
      throw new RevocationStoreException("Revocation type not supported", null, getClass().getName() + ":1");
    }
    return revocationSource;
  }
    
  /**
   * The returned object's CRL and OCSP tables stay null until set.
   */
  public SupplementalRevocationSources createSupplementalRevocationSources(boolean useSupplementalRevocationSourcesOnly) { 
  	return new SupplementalRevocationSources(useSupplementalRevocationSourcesOnly);
  }

  /**
   * @throws RevocationStoreException if the factory has not been configured yet
   */
  public synchronized RevocationSourceStore getRevocationSourceStore() throws RevocationStoreException {  
    if (revocationSourceStore_ == null) {
      throw new RevocationStoreException("Revocation source store not yet configured.", null, getClass().getName() + ":1");
    }    
    return revocationSourceStore_;
  }
  
}
