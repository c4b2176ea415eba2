package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.security.PublicKey;
import java.util.Date;

/**
 * Interface to implement a certificate status checker (e.g. CRL or OCSP).
 */
public interface CertificateStatusChecker
{
  /**
   * Configures this <i>CertificateStatusChecker</i> object.
   *
   * @param config
   *            {@link RevocationConfiguration}
   * @throws StatusCheckingException
   *             if already configured.
   */
  public void configure(RevocationConfiguration config) throws StatusCheckingException;

  /**
   * Sets a revocation source store to use.
   * The CertificateStatusChecker will use this store to lookup revocation objects and so is a backend for all revocation
   * stores. (@see {@link iaik.pki.store.revocation.RevocationSourceStore RevocationSourceStore})
   *
   * @param revocationSourceStore the store to use
   */
  public void setRevocationSourceStore(RevocationSourceStore revocationSourceStore);

  /**
   * Gets the status of a given certificate.
   *
   * @param certificate
   *            the certificate to check status
   * @param checkRevocationOfTrustIssuer
   *            flag passed to the checker
   * @param trustIssuerCert
   *            the trust issuer certificate
   * @param trustIssuerKey
   *            public key of the trust issuer certificate
   * @param validationDate
   *            the validation date
   * @param sourceURI
   *            the source URI to start checking from (e.g. an RevocationSource extension (like CRLDP)
   * @param supplementalSources
   *            supplemental revocation sources to use in this scope
   * @param trustProfile
   *            trust profile with additional issuer certificates and trust settings
   * @param profile
   *            Profile to control the checking behaviour
   * @param transactionId
   *            for logging purposes
   * @return the certificate status
   * @throws StatusCheckingException
   *             if a serious error occured
   */
  public RevocationStatus getCertificateStatus(
      X509Certificate certificate,
      boolean checkRevocationOfTrustIssuer,
      X509Certificate trustIssuerCert,
      PublicKey trustIssuerKey,
      Date validationDate,
      String sourceURI,
      SupplementalRevocationSources supplementalSources,
      RevocationTrustProfile trustProfile,
      RevocationProfile profile,
      TransactionId transactionId)
      throws StatusCheckingException, X509ExtensionInitException;
}
