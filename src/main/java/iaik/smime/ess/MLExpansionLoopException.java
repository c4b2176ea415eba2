package iaik.smime.ess;

/**
 * Thrown when a mailing list finds itself in the MLExpansionHistory of a message it is about to
 * expand (a mail list expansion loop).
 */
public class MLExpansionLoopException extends ESSException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an MLExpansionLoopException for the given mailing list.
   * @param mailListIdentifier the identifier of the mailing list that detected the loop
   */
  public MLExpansionLoopException(EntityIdentifier mailListIdentifier) {
    super("Mail list expansion loop detected for " + mailListIdentifier);
  }

}
