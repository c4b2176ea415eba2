package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.util.Date;

/**
 * Trust profile used for revocation checking.
 * 
 */
public interface RevocationTrustProfile {
  
  /**
   * Return the trusted issuer certificates matching the given issuer DN and authority key
   * identifier.
   * 
   * @param issuerDN the subject dn of the issuer certificate
   * @param subjectKeyIdentifier the authority key identifier of the issued object
   * @param currentTime the time for which the trusted issuer certificates should be looked up
   * @param tid the transaction id of the log message
   * @return the matching issuer certificates
   */
  public X509Certificate[] getIssuerCertificate(byte[] issuerDN, AuthorityKeyIdentifier subjectKeyIdentifier, Date currentTime, TransactionId tid);

  /**
   * Return the trusted issuer certificates of the given revocation source.
   * 
   * @param revocationSource the revocation source
   * @param currentTime the time for which the trusted issuer certificates should be looked up
   * @param tid the transaction id of the log message
   * @return the matching issuer certificates
   */
  public X509Certificate[] getIssuerCertificate(RevocationSource revocationSource, Date currentTime, TransactionId tid);
  
  /**
   * Check if the issuer is a trusted OCSP responder.
   * 
   * @param issuerCert the ocsp response signer certificate to check 
   * @param validationTime date at which the certificate should be valid
   * @param srs The SupplementalRevocationSources
   * @param revocationChecking is revocation checking enabled
   * @param tid transaction id for logging
   * @return a TrustResult object
   */
  public TrustResult isIssuerTrustedOCSPResponder(X509Certificate issuerCert, Date validationTime, SupplementalRevocationSources srs, boolean revocationChecking, TransactionId tid);
  
  /**
   * Check if the CRL issuer is trusted
   *
   * @param crl the crl signer certificate to check 
   * @param validationTime date at which the certificate should be valid
   * @param srs The SupplementalRevocationSources
   * @param tid transaction id for logging
   * @return a TrustResult object
   */
  public TrustResult isIssuerTrustedToIssueCRL(X509Certificate crl, Date validationTime, SupplementalRevocationSources srs, TransactionId tid);
  
  /**
   * Check if the delta CRL issuer is trusted
   * 
   * @param deltaCrl the delta CRL signer certificate to check
   * @param date date at which the certificate should be valid
   * @param srs The SupplementalRevocationSources
   * @param tid transaction id for logging
   * @return a TrustResult object
   */
  public TrustResult isIssuerTrustedToIssueDeltaCRL(X509Certificate deltaCrl, Date date, SupplementalRevocationSources srs, TransactionId tid);

}
