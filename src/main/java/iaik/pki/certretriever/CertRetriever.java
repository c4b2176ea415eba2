package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.util.Set;

/**
 * A CertRetriever provides the possibility to
 * load one or multiple issuer certificates based on a crl, a certificate, or
 * based on an <code>AuthorityInfoAccess</code> extension.
 */
public interface CertRetriever {

    /**
     * Retrieves a Set of certificates or an empty Set if no issuer certificates
     * were found.
     * @param crl the CRL.
     * @param tid the transaction id for this system call. Can be null.
     * @return a Set<X509Certificates> with certificates. This method never
     *         returns null.
     */
  public Set getCertificates(X509CRL crl, TransactionId tid);

    /**
     * Retrieves a Set of certificates or an empty Set if no issuer certificates
     * were found.
     * @param cert the certificate.
     * @param tid the transaction id for this system call. Can be null.
     * @return a Set<X509Certificates> with certificates. This method never
     *         returns null.
     */
  public Set getCertificates(X509Certificate cert,
        TransactionId tid);

  /**
   * Retrieves a Set of certificates or an empty Set if no issuer certificates
   * were found.
   * @param aia the Authority Information Access extension.
   * @param tid the transaction id for this system call. Can be null.
   * @return a Set<X509Certificates> with certificates. This method never
   *         returns null.
   */
  public Set getCertificates(AuthorityInfoAccess aia, TransactionId tid);
  

  /**
   * Sets the connect timeout in ms. Connect timeout must not be negative.
   * @param timeout the connect timeout.
   */
  public void setConnectTimeout(int timeout);
  
  /**
   * Sets the read timeout in ms. Read timeout must not be negative.
   * @param timeout the read timeout.
   */
  public void setReadTimeout(int timeout);

}
