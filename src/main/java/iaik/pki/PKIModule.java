package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/**
 * <code>PKIModule</code> is module interface to all PKI operations,
 * such as validation and path construction,
 * and can be configured only by passing the correct
 * <code>PKIProfile</code> to it.
 * <p>Instances are returned by <code>PKIFactory.getPKIModule</code>.</p>
 */
public interface PKIModule {
  /**
   * Validates the <code>subjectCert</code>.
   * For further details, see
   * <code>validateCertificateChain</code>.
   *
   * @param validationDate Date of validation
   * @param subjectCert The subject certificate
   * @param candidates Certificates which will be used
   *                        as candidates for building the path.
   * @param crls The CRLs
   * @param ocspResponses The OCSP responses
   *
   * @return The PKIResult of this validation
   *
   * @exception NullPointerException Will be thrown, if target
   *                                     certificate is null.
   *
   * @exception PKIException For any further error.
   */
  public PKIResult validateCertificate(Date validationDate,
                                       X509Certificate subjectCert,
                                       X509Certificate[] candidates,
                                       X509CRL[] crls,
                                       OCSPResponse[] ocspResponses,
                                       boolean generateDirectCRLs,
                                       boolean[] extKeyUsage,
                                       TransactionId id)
                                    throws PKIException;

  /**
   * Validates the <code>subjectCert</code>.
   * For further details, see
   * <code>validateCertificateChain</code>.
   *
   * @param validationDate Date of validation
   * @param subjectCert The subject certificate
   * @param candidates Certificates which will be used
   *                        as candidates for building the path.
   * @param extKeyUsage extended keyUsages we expect
   *
   * @return The PKIResult of this validation
   *
   * @exception NullPointerException Will be thrown, if target
   *                                     certificate is null.
   *
   * @exception PKIException For any further error.
   */
  public PKIResult validateCertificate(Date validationDate,
                                       X509Certificate subjectCert,
                                       X509Certificate[] candidates,
                                       boolean[] extKeyUsage,
                                       TransactionId id)
                                    throws PKIException;

  /**
   * Validates the <code>subjectCertChain</code>.
   *
   * @param validationDate Date of validation
   * @param autoAddCertificates Defines if supplied certificates should be
   *                     used by the path-builder additionally of
   *                     all <code>candidates</code> found in the
   *                     <code>certStore</code>, if available.
   * @param subjectCertChain The subject certificate chain
   * @param candidates Certificates which will be used
   *                        as candidates for building the path.
   * @param crls The CRLs
   * @param ocspResponses The OCSP responses
   *
   * @return The PKIResult of this validation
   *
   * @exception NullPointerException Will be thrown, if target
   *                                     certificate is null.
   *
   * @exception PKIException For any further error.
   */
  public PKIResult validateCertificateChain(Date validationDate,
                                            boolean autoAddCertificates,
                                            X509Certificate[] subjectCertChain,
                                            X509Certificate[] candidates,
                                            X509CRL[] crls,
                                            OCSPResponse[] ocspResponses,
                                            boolean generateDirectCRLs,
                                            boolean[] extKeyUsage,
                                            TransactionId id)
                                        throws PKIException;

  /**
   * Validates the <code>subjectCertChain</code>.
   *
   * @param validationDate Date of validation
   * @param autoAddCertificates Defines if supplied certificates should be
   *                     used by the path-builder additionally of
   *                     all <code>candidates</code> found in the
   *                     <code>certStore</code>, if available.
   * @param subjectCertChain The subject certificate chain
   * @param extKeyUsage extended keyUsages we expect
   *
   * @return The PKIResult of this validation
   *
   * @exception NullPointerException Will be thrown, if target
   *                                     certificate is null.
   *
   * @exception PKIException For any further error.
   */
  public PKIResult validateCertificateChain(Date validationDate,
                                            boolean autoAddCertificates,
                                            X509Certificate[] subjectCertChain,
                                            boolean[] extKeyUsage,
                                            TransactionId id)
                                        throws PKIException;

  /**
   * Defines the <code>CertInfoStore</code> to retrieve
   * the certificates used to build the <code>
   * CertPath</code> &amp; to get <code>CertInfo</code>.
   *
   * @param certInfoStore The default certinfo store which will be used.
   */
  public void setDefaultCertInfoStore(CertInfoStore certInfoStore);

  /**
   * Defines the Certificate Path Constructor to
   * be used for building certification paths.
   *
   * @param constructor Constructor to be used for building
   *                     certification paths.
   */
  public void setPathConstructor(CertPathConstructor constructor);

  /**
   * Defines the Validation Factory to
   * be used.
   *
   * @param vFactory Validation Factory to be used.
   */
  public void setValidationFactory(ValidationFactory vFactory);
}
