package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.PathConstructionFactory;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveFactory;

import java.util.Map;

/**
 * <code>PKIFactory</code> is the factory for configuring
 * all available <code>PKIModule</code>s using the configuration of
 * <code>PKIConfiguration</code>
 * and to retrieve the expected <code>PKIModule</code>.
 * <p>The class uses the <code>Singleton Factory Pattern</code>;
 * the <code>getInstance</code> method should be used to get an
 * instance of the <code>PKIFactory</code>.</p>
 */
public class PKIFactory {
  /**
   * Cached class object of <code>PKIFactory</code>, used as lock
   * when creating the instance.
   */
  static Class pkiFactoryClass;

  /**
   * A common loging object.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Connect timeout to be used for fetching external revocation data or certificates.
   */
  protected static int connectTimeout_ = 60000;
  
  /**
   * Read timeout to be used for fetching external revocation data or certificates.
   */
  protected static int readTimeout_ = 60000;
  
  /**
   * The one and only instance.
   */
  protected static PKIFactory instance_ = null;

  /**
   * Used default certinfo store for this factory
   */
  protected CertInfoStore certInfoStore_;

  /**
   * Used default certificate path constructor factory for this factory
   */
  protected PathConstructionFactory pathConstructionFactory_;

  /**
   * Used default validation factory for this factory
   */
  protected ValidationFactory validationFactory_;
  
  /**
   * Set only at the very end of configure; getCertificateFinder and getPKIModule refuse to work
   * while it is false.
   */
  protected boolean configured_ = false;

  /**
   * Protected constructor to prevent outside instantiation,
   * as this class uses the <em>Singleton Factory Pattern</em>.
   * <p>You are only allowed to use this factory by calling
   * <code>iaik.pki.PKIFactory.getInstance()</code></p>.
   */
  protected PKIFactory() {
    super();
  }

  /**
   * Checks a DBCrlConfig for consistency and
   * if no objects are defined, an exception will be thrown.
   *
   * @param config The config that should be checked.
   *
   * @return true, it the config was OK.
   *
   * @throws PKIException If Something was wrong with the config.
   */
  private boolean checkDbCrlConfig(DBCrlConfig config)
                                                   throws PKIException {
    // A null config skips every check and still yields true.
    if (config != null) {
      // check the db url, it can not be null or empty
      String url = config.getDBUrl();
      if (url == null) {
        String nullUrlError = "No database url specified in database crl config.";
        throw new PKIException(nullUrlError, null, getClass().getName()+":"+"4");
      } else if (url.length() == 0) {
        String emptyUrlError = "Database url specified in database crl config is empty.";
        throw new PKIException(emptyUrlError, null, getClass().getName()+":"+"5");
      }

      // check the crl root directory, it can not be null or empty
      String root = config.getCrlRootDirectory();
      if (root == null) {
        String nullRootError =
                            "No crl directory specified in database crl config.";
        throw new PKIException(nullRootError, null, getClass().getName()+":"+"6");
      } else if (root.length() == 0) {
        String emptyRootError =
                              "crl directory specified pecified in database crl config is an empty string.";
        throw new PKIException(emptyRootError, null, getClass().getName()+":"+"7");
      }

      // check if at least one db crl was specified
      Map configMap = config.getAllEntries();
      // A null map and an empty map are both rejected, so at least one database CRL entry is
      // required.
      if (configMap == null || configMap.isEmpty()) {
        String emptyConfigError = "No database crls configured in database crl config.";
        throw new PKIException(emptyConfigError, null, getClass().getName()+":"+"8");
      }
    }
    // The method either throws or returns true; it never returns false.
    return true;
  }

  // wrapper method of Class.forName(String) to avoid
  // throws ClassNotFoundException
  static Class classForName(String classToLoad)  {
    try {
      return Class.forName(classToLoad);
    }
    catch (ClassNotFoundException e) {
      // Rethrown as an Error so getInstance needs no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Returns the one and only instance of the
   * <code>PKIFactory</code>.
   * <p>This method also uses the <em>Singleton Factory Pattern</em>.</p>
   *
   * @return the one and only <code>PKIFactory</code> instance
   */
  public static PKIFactory getInstance() {
    // The instance is created lazily; the second null check inside the lock keeps two threads that
    // both saw null from creating two instances.
    if (instance_ == null) {
      // The class object is looked up once and cached in pkiFactoryClass to serve as the lock.
      Class clazz = pkiFactoryClass;
      if (clazz == null) {
        clazz = classForName("iaik.pki.PKIFactory");
        pkiFactoryClass = clazz;
      }
      synchronized (clazz) {
        if (instance_ == null) {
          // create instance_
          instance_ = new PKIFactory();
        }
      }
    }
    return instance_;
  }


  /**
   * Configures this <code>PKIFactory</code> by passing
   * all parts of the given configuration object
   * to its responsible submodules.
   * <p>The configuration contains the configurations of these
   * components:</p>
   *   <ol type="a">
   *   <li><code>ValidationConfiguration</code></li>
   *   <li><code>CertStoreConfiguration</code></li>
   *   <li><code>RevocationConfiguration</code></li>
   *   <li><code>ArchiveConfiguration</code> (optional)</li>
   *   </ol>
   *
   * @param config the PKI configuration
   * @param id the transaction id used for logging
   *
   * @throws NullPointerException if the configuration or one of its
   *                              required parts is null
   * @throws PKIException if a timeout is negative or a sub-module
   *                      could not be configured
   *
   * @see #getInstance()
   * @see PKIConfiguration
   * @see PKIModule
   */
  public synchronized void configure(PKIConfiguration config,
                                     TransactionId id)
                              throws PKIException {
    // log some information about the configuration process
    log_.debug(id, "Configuring pki module.", null);

    // check configuration
    if (config == null) {
      // Each missing required part ends in a logged NullPointerException rather than a
      // PKIException.
      log_.error(id, "Configuration must not be null.", null);
      throw new NullPointerException("Config must not be null.");
    }

    // configure the certificate stores
    CertStoreConfiguration certStoreConfiguration =
                                      config.getCertStoreConfiguration();
    if (certStoreConfiguration == null) {
      log_.error(id, "Certstore configuration must not be null.", null);
      throw new NullPointerException("Certstore configuration must not be null.");
    }

    CertStoreParameters[] certStoreParams =
                                  certStoreConfiguration.getParameters();
    if (certStoreParams == null) {
      log_.error(id, "Certstore parameters must not be null.",null);
      throw new NullPointerException("Certstore parameters must not be null.");
    }

    log_.debug(id, "Setting up the certstore(s).", null);
    // An empty parameter list only warns; the cert info store is then built from a zero-length
    // store array.
    if (certStoreParams.length == 0) {
      log_.warn(id, "No certstores specified.", null);
    }

    // One cert store per parameter entry, kept in the same order.
    CertStore[] certStores = new CertStore[certStoreParams.length];
    CertStore certStore = null;
    for (int i = 0; i < certStores.length; i++) {
      // set the supplied cert store parameters and generate an instance if the
      // certstore object with these parameters
      certStore = CertStoreFactory.getInstance(certStoreParams[i], id);
      certStores[i] = certStore;
    }

    log_.debug(id, "Setting up the cert info store(s).", null);
    // create the default cert info store with the generated or supplied
    // CertStore objects
    certInfoStore_ = CertInfoStoreFactory.getInstance(certStores);

    log_.debug(id, "Setting up the archive.", null);
    // configure the archive
    Archive archive = null;
    // The archive is optional; it must be set up before the revocation factory, which receives it
    // and otherwise gets null.
    ArchiveConfiguration archiveConfiguration =
                                    config.getArchiveConfiguration();
    if (archiveConfiguration != null) {
      // we have an archive
      // configure the archive factory with the supplied archive configuration
      ArchiveFactory.getInstance().configure(archiveConfiguration, id);
      // get the default archive
      archive = ArchiveFactory.getInstance().getArchive();
    }

    log_.debug(id, "Setting up the revocation source store.", null);
    // configure the underlying RevocationFactory first
    RevocationConfiguration revocationConfig = config.getRevocationConfiguration();
    if (revocationConfig == null) {
      String revocationConfigError = "Revocation configuration must not be null.";
      log_.error(id, revocationConfigError, null);
      throw new NullPointerException(revocationConfigError);
    }

    // Timeouts are in milliseconds and zero is accepted; until configure reaches this point the
    // static defaults of 60000 ms stay in effect. They must be read before the revocation and path
    // construction modules are configured, as both receive them.
    connectTimeout_ = config.getConnectTimeout();
    if (connectTimeout_ < 0) {
      String connectTimeoutError = "Connect timeout specified within PKI configuration must not be negative.";
      throw new PKIException(connectTimeoutError, null, getClass().getName()+":"+"2");      
    }
    readTimeout_ = config.getReadTimeout();
    if (readTimeout_ < 0) {
      String readTimeoutError = "Read timeout specified within PKI configuration must not be negative.";
      throw new PKIException(readTimeoutError, null, getClass().getName()+":"+"9");
    }
    // check the database crl configuration
    DBCrlConfig dbCrlConfig = revocationConfig.getDataBaseCRLConfig();
    // Since checkDbCrlConfig only throws or returns true, true is always passed on here, also when
    // no database CRL config exists.
    boolean rightConfig = this.checkDbCrlConfig(dbCrlConfig);
    RevocationFactory.getInstance(id, rightConfig).configure(
                                             revocationConfig,
                                             archive,
                                             connectTimeout_,
                                             readTimeout_,
                                             id);

    log_.debug(id, "Setting up certificate status checking module.", null);
    // configure the CertificateStatusCheckerFactory
    // get the rev source store
    RevocationSourceStore revStore =
                            RevocationFactory.getInstance(id).getRevocationSourceStore();
    // configure the CertificateStatusCheckerFactory and pass the revocation configuration
    CertificateStatusCheckerFactory.getInstance().configure(
                                          revocationConfig, revStore);

    log_.debug(id, "Setting up certificate path validation module.", null);
    // get the validation configuration
    ValidationConfiguration validationConfig = config.getValidationConfiguration();
    // The validation configuration is checked only here, after the cert stores, archive,
    // revocation and status checking have already been configured from this config.
    if (validationConfig == null) {
      String validationConfigError = "Validation configuration must not be null.";
      log_.error(id, validationConfigError, null);
      throw new NullPointerException(validationConfigError);
    }
    // get a validation factory instance
    validationFactory_ = ValidationFactory.getInstance();
    // Needs the status checker factory configured in the step before.
    validationFactory_.configure(validationConfig,
                                 CertificateStatusCheckerFactory.getInstance(), id);
    // configure default path constructor
    pathConstructionFactory_ = PathConstructionFactory.getInstance();
    // Path construction receives the same validation configuration and timeouts as revocation
    // fetching.
    pathConstructionFactory_.configure(validationConfig, connectTimeout_, readTimeout_, id);
    // done
    log_.info(id, "PKI module successfully configured.", null);
    // set configured
    configured_ = true;
  }

  /**
   * Returns the <code>CertInfoStore</code>.
   * <p>If the <code>PKIFactory</code> is not yet configured, this throws an PKIException.</p>
   *
   * @return the configured <code>CertInfoStore</code>
   * @throws PKIException if the certinfo store is not configured yet.
   */
   public synchronized CertInfoStore getCertInfoStore() throws PKIException {
     // certInfoStore_ is assigned early in configure, so this succeeds once the cert stores are
     // set up even if a later step of configure threw; getCertificateFinder and getPKIModule test
     // configured_ instead.
     if (certInfoStore_ == null) {
      String nullCertInfoStore = "PKI Module not yet configured.";
      throw new PKIException(nullCertInfoStore, null, getClass().getName()+":"+"3");
    }

    return certInfoStore_;
  }
    
  /**
   * Creates and returns a new <code>CertificateFinder</code>.
   *
   * @return the new <code>CertificateFinder</code>.
   * @throws PKIException if this factory is not yet configured.
   */
  public synchronized CertificateFinder getCertificateFinder() throws PKIException {
    if(!configured_) {
      String notConfigureError = "PKI factory not yet configured.";
      throw new PKIException(notConfigureError, null, getClass().getName()+":"+"4");            
    }
    // Each call returns a new finder sharing the one cert info store.
    return new CertificateFinder(certInfoStore_);
  }
  
  /**
   * Creates and returns the <code>CertificateValidator</code> which will use
   * the given profile.
   *
   * @param profile Profile to initialize the module.
   *
   * @return the PKIModule object, which implements the
   *         <code>PKIModule</code>
   *
   * @throws NullPointerException Will be thrown, if the given
   *                              profile is null.
   *
   * @throws PKIException if this factory is not yet configured.
   */
  public synchronized PKIModule getPKIModule(PKIProfile profile)
                                      throws PKIException {
    // check the given parameters
    if (profile == null) {
      // Checked before the configuration state, so a null profile fails with NullPointerException
      // even on an unconfigured factory.
      throw new NullPointerException("PKI profile must not be null.");
    }
    if(!configured_) {
      String notConfigureError = "PKI module not yet configured.";
      throw new PKIException(notConfigureError, null, getClass().getName()+":"+"1");
    }

    // Each call creates a new validator; the cert info store and validation factory are shared by
    // all of them, and the path constructor comes from the factory singleton.
    PKIModule cvalidator = new CertificateValidator(profile);
    // 1. set the default cert info store of this factory
    cvalidator.setDefaultCertInfoStore(certInfoStore_);
    // 2. set the path constructor
    cvalidator.setPathConstructor(
                   PathConstructionFactory.getInstance().getCertPathConstructor());
    // 3. set the validation factory
    cvalidator.setValidationFactory(validationFactory_);
    // done
    return cvalidator;
  }
  
  public boolean isAlreadyConfigured() {
    // Stays true after a later configure call fails, since the flag is never reset.
    return configured_;
  }

}
