package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationSourceStore;

/**
 * Singleton factory for certificate status checkers.
 *
 */
public class CertificateStatusCheckerFactory
{
  /**
   * Created eagerly at class load, so getInstance needs no locking.
   */
  protected static final CertificateStatusCheckerFactory instance_ =
      new CertificateStatusCheckerFactory();
  protected RevocationConfiguration config_;
  protected RevocationSourceStore store_;
  
  protected CertificateStatusCheckerFactory()
  {
  }
  
  /**
   * Get the factory's singleton instance.
   *
   * @return the instance
   */
  public static CertificateStatusCheckerFactory getInstance()
  {
    return instance_;
  }
  
  /**
   * Configures the factory, before it can be used to create a status checker.
   * 
   * @param config the revocation checking configuration
   * @param store the revocation source store
   */
  public synchronized void configure(RevocationConfiguration config,
      RevocationSourceStore store)
  {
    // Both arguments are checked before either field changes. A later call affects only checkers
    // created afterwards.
    if (config == null)
    {
      throw new NullPointerException("Can't configure with null");
    }
    
    if (store == null)
    {
      throw new NullPointerException("RevocationSourceStore must not be null");
    }
    
    this.store_ = store;
    this.config_ = config;
  }
  
  /**
   * Creates a configured instance of a <i>CertificateStatusChecker</i> object.
   * The <i>configure</i> method must have been called once to configure the
   * factory.
   * This method does not do caching. Multiple CertificateStatusChecker
   * can be created and used to operate on different revocation requests
   * at the same time.
   * 
   * @throws StatusCheckingException if configuring the checker fails
   */
  public synchronized CertificateStatusChecker getCertificateStatusChecker() throws StatusCheckingException
  {
    // A new checker per call, since a DefaultCertificateStatusChecker refuses a second configure.
    // Before configure has been called, config_ is null and the checker's configure throws
    // NullPointerException.
    CertificateStatusChecker statusChecker = new DefaultCertificateStatusChecker();
    statusChecker.configure(config_);
    statusChecker.setRevocationSourceStore(store_);
    
    return statusChecker;
  }
  
}
