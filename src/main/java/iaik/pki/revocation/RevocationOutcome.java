package iaik.pki.revocation;

/**
 * Wraps the outcome of a revocation check.
 */
class RevocationOutcome
{
  protected boolean trusted;
  protected UnknownRevocationStatus status;
  protected TrustResult trustResult;
  
  /**
   * Instances come only from the two constructors below.
   */
  private RevocationOutcome() {}

  /**
   * Outcome on a failed revocation check.
   * @param status The revocation status
   */
  RevocationOutcome(UnknownRevocationStatus status)
  {
    // A failed check is never trusted, and trustResult stays null.
    trusted = false;
    this.status = status;
  }

  /**
   * Outcome carrying a trust result.
   * @param trustResult The trust result
   */
  RevocationOutcome(TrustResult trustResult)
  {
    // Trust is read from the result once, here; status stays null.
    trusted = trustResult.isCertificateTrusted();
    this.trustResult = trustResult;
  }

  /**
   * Returns the unknown status of a failed check.
   * @return The revocation status, if available.
   */
  UnknownRevocationStatus getStatus()
  {
    return status;
  }

  /**
   * Inspects whether the outcome means trust.
   * @return true if the certificate is trusted.
   */
  boolean isTrusted()
  {
    return trusted;
  }

  /**
   * Returns the trust result.
   * @return The trust result if available. <code>null</code> otherwise.
   */
  TrustResult getTrustResult()
  {
  	return trustResult;
  }
}
