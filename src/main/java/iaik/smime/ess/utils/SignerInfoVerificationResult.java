package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;

/**
 * The result of verifying the signature of one SignerInfo of a signed layer: the signer, the
 * status (0 not verified, 1 verified, 2 verification failed) and the exception, if any.
 */
public class SignerInfoVerificationResult {

  /** The identifier of the signer. */
  private CertificateIdentifier signerID_;

  /** 0 not verified, 1 verified, 2 verification failed. */
  private int verificationStatus_;

  /** The exception that occurred during verification, or null. */
  private Exception exception_;

  /**
   * Creates a result (status: not verified) for the given signer.
   * @param signerID the identifier of the signer
   */
  public SignerInfoVerificationResult(CertificateIdentifier signerID) {
    signerID_ = signerID;
  }

  /**
   * Gets the identifier of the signer.
   * @return the signer identifier
   */
  public CertificateIdentifier getSignerID() {
    return signerID_;
  }

  /**
   * Gets the verification status.
   * @return 0 not verified, 1 verified, 2 verification failed
   */
  public int getVerificationStatus() {
    return verificationStatus_;
  }

  /**
   * Sets the verification status.
   * @param verificationStatus 0 not verified, 1 verified, 2 verification failed
   */
  public void setVerificationStatus(int verificationStatus) {
    verificationStatus_ = verificationStatus;
  }

  /**
   * Sets the exception that occurred during verification.
   * @param exception the exception
   */
  public void setException(Exception exception) {
    exception_ = exception;
  }

  public String toString() {
    return "Signer: " + signerID_ + "\nStatus: " + verificationStatus_
        + ((exception_ != null) ? "\nException: " + exception_ : "");
  }

}
