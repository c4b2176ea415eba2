package iaik.pki.revocation;

import iaik.pki.revocation.dbcrl.config.DBCrlConfig;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Revocation configuration interface. It is set in the trust profile to configure the PKI for
 * revocation checks
 * 
 */
public interface RevocationConfiguration {

  /**
   * Special value for the positive OCSP responders, standing for all responders.
   */
  public final static String POSITIVE_OCSP_ALL = "ALL";

  /**
   * Return the CRL retention interval in days, depending on the issuer of the CRL.
   * 
   * @param issuerDN the subject Distinguished Name of the CRL issuer
   * @return the CRL retention interval in days or null for unlimited retention
   */
  public Integer getCrlRetentionInterval (String issuerDN);

  /**
   * Returns whether revocation information should be kept.
   * 
   * @return true if revocation information should be kept
   */
  public boolean getKeepRevocationInfo ();

  /**
   * Return a set indicating where alternative distribution points should be looked at.
   * 
   * @param revokedCert the certificate whose status is checked
   * @param issuerCert the issuer certificate
   * @param validationTime the validation time
   * @return a set indicating where alternative distribution points should be looked at
   */
  public Set getAlternativeDistributionPoints (X509Certificate revokedCert,
      X509Certificate issuerCert, Date validationTime);

  /**
   * Returns whether the indirect CRL check should be skipped for alternative distribution points.
   * 
   * @return <code>true</code> when the indirect CRL check should be skipped for alternative
   *         distribution points, otherwise <code>false</code>
   */
  public boolean skipIndirectCRLCheckForAlternativeDistributionPoints ();

  /**
   * Returns the positive OCSP responders.
   * 
   * @return the positive OCSP responders; the special value {@link #POSITIVE_OCSP_ALL} stands for
   *         all responders
   */
  public Set getPositiveOCSPResponders ();

  /**
   * Get the configuration parameter to decide whether revocation information queried for the
   * validation of certificates shall be stored in an archive
   * 
   * @param crlIssuerDN the DN of the CRL issuer
   * @param crlIdentifier the identifier of the CRL
   * @return true if revocation information queried for the validation of certificates should be
   *         stored in an archive
   */
  public boolean archiveRevocationInfo (String crlIssuerDN, String crlIdentifier);

  /**
   * Get the DBCrl configuration
   * 
   * @return the DBCrl configuration.
   */
  public DBCrlConfig getDataBaseCRLConfig ();
}
