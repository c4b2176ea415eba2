package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;

/**
 * Decides whether the content of a signed message may be accessed according to its
 * ESSSecurityLabel attribute. Set on a SignedContent, it is called before the content is
 * handed out.
 */
public interface SecurityLabelHandler {

  /**
   * Checks the security label of a signed content.
   * @param securityLabel the ESSSecurityLabel shared by all signers, or null if there is none
   * @param signerInfos the SignerInfos of the signed content
   * @exception iaik.smime.ess.SecurityLabelException if access to the content is denied
   */
  public void processESSSecurityLabel(ESSSecurityLabel securityLabel, SignerInfo[] signerInfos);

}
