package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.CertificateStatusChecker;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.revocation.SupplementalRevocationSources;

import java.util.Date;
import java.util.List;

/**
 * Validates certification paths.
 */
public interface Validator {

  /**
   * Sets the checker used for the revocation checks of the path.
   */
  public void setCertificateStatusChecker(CertificateStatusChecker statusChecker);

  /**
   * Validates the given certification path.
   *
   * @param chain the certificates (<code>CertInfo</code>s) of the path, end entity first
   * @param validationDate the date the path must be valid at
   * @param pkiModule the PKI module that validates the path, for the revocation checks
   * @param revocationProfile how to check revocation
   * @param suppResSources revocation information given with the request, may be <code>null</code>
   * @param checkNoCheck whether the OCSP no-check extension is honoured
   * @param transactionId the transaction id for logging
   * @return the validation result
   */
  public ValidationResult validateChain(List chain, Date validationDate, PKIModule pkiModule,
      RevocationProfile revocationProfile, SupplementalRevocationSources suppResSources, boolean checkNoCheck,
      TransactionId transactionId) throws PKIException;
}
