package iaik.cms;

/**
 * An engine that computes or checks a Message Authentication Code (Mac).
 */
public interface MacEngine {

  /**
   * Gets the Mac value computed by this engine.
   * @return the Mac value
   * @exception CMSCryptoException if the Mac cannot be obtained
   */
  public byte[] getMac() throws CMSCryptoException;

  /**
   * Sets the Mac value to be checked by this engine (when decrypting).
   * @param mac the Mac value
   */
  public void setMac(byte[] mac);

}
