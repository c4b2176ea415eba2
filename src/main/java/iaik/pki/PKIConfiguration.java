package iaik.pki;

import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;

/**
 * <p>Configuration of the PKI module.</p>
 * <p>It provides the configurations of the certificate store,
 * revocation, archive and path validation sub-modules as well as
 * the connect and read timeouts used when fetching external data.</p>
 * <p>It is passed to <code>PKIFactory.configure</code>.</p>
 */
public interface PKIConfiguration {
  /**
   * Get the <code>ValidationConfiguration</code>
   * for specifying the module for certificate
   * path validation to perform successfully.
   * <p>Must <em>not</em> return <code>null</code>.</p>
   *
   * @return the configuration
   */
  public ValidationConfiguration getValidationConfiguration();

  /**
   * Get the <code>CertStoreConfiguration</code>
   * for specifying the module for retrieval of
   * public key certificates to perform
   * successfully.
   * <p>Must <em>not</em> return <code>null</code>.</p>
   *
   * @return the configuration
   */
  public CertStoreConfiguration getCertStoreConfiguration();

  /**
   * Get the <code>RevocationConfiguration</code>
   * for specifying the module for retrieval of
   * revocation data to perform successfully.
   * <p>Must <em>not</em> return <code>null</code>.</p>
   *
   * @return the configuration
   */
  public RevocationConfiguration getRevocationConfiguration();

  /**
   * Get the <code>ArchiveConfiguration</code>
   * for specifying the module for archiving
   * the processed <code>RevocationData</code>.
   * <p>This method may return <code>null</code>.</p>
   *
   * @return the configuration, which may be null
   */
  public ArchiveConfiguration getArchiveConfiguration();
  
  /**
   * Get the connect timeout which should be used for
   * downloading revocation data or fetching certificates.
   *
   * @return the connect timeout in milliseconds.
   */
  public int getConnectTimeout();

  /**
   * Get the read timeout which should be used for
   * downloading revocation data or fetching certificates.
   *
   * @return the read timeout in milliseconds.
   */
  public int getReadTimeout();  
}
