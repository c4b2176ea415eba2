package iaik.cms;

import javax.crypto.Cipher;

/**
 * Cipher engine for authenticated encryption.
 */
class AuthCipherEngineImpl extends BaseCipherEngine implements AuthCipherEngine {
 
  /**
   * Additional authenticated data to be used during cipher operation.
   */
  private byte[] additionalAuthData;
  /**
   * The mac value of this cipherEngine.
   */
  private byte[] mac;

  /**
   * Creates a new instance of AuthCipherEngineImpl
   */
  public AuthCipherEngineImpl() {
  }

  /**
   * Get the additional authenticated data to be used during cipher operation.
   * @return byte[]
   */
  public byte[] getAdditionalAuthData() {
    return additionalAuthData;
  }

    /**
   * Get the cipher in use by this engine.
   * @return Cipher
   */
  public Cipher getCipher() {
    return this.cipher;
  }

  /**
   * Get the Message Authentication Code (Mac) from the cipher.
   * @return byte[] the Mac value in clear.
   * @throws CMSCryptoException if anything goes wrong while creating the MAC 
   * value.
   */
  public byte[] getMac() throws CMSCryptoException {
    // Uses the same MAC extraction as the byte-array engine. The result is null when the cipher's
    // provider or algorithm gives no MAC that way.
    return ByteArrayAuthCipherEngineImpl.macFromCipher(cipher);
  }

  
  /**
   * Set the additional authenticated data to be used during cipher operation.
   * @param authData byte[]
   */
  public void setAdditionalAuthData(byte[] authData) {
    // The caller's array is stored as is.
    this.additionalAuthData = authData;
  }

  /**
   * Set the Mac value.
   * @param mac byte[]
   */
  public void setMac(byte[] mac) {
    this.mac = mac;
  }

}
