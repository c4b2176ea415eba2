package iaik.pki.store.certstore;

/**
 * Configures the certificate stores the PKI module uses.
 */
public interface CertStoreConfiguration {

  /**
   * Returns the parameters of the certificate stores to use.
   */
  public CertStoreParameters[] getParameters();
}
