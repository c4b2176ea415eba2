package iaik.pki.pathconstruction;

import iaik.logging.TransactionId;

/**
 * Constructs the certification paths of a certificate up to a trust anchor.
 */
public interface CertPathConstructor {

  /**
   * Constructs the certification paths for the end entity certificate given in the
   * parameters.
   */
  public ConstructionResult constructCertPath(ConstructionParameters params, TransactionId tid)
    throws PathConstructionException;
}
