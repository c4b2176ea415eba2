package iaik.cms;

/**
 * Extension of {@link InputStreamCipherEngineImpl} for authenticated cipher streams.
 * Implements {@link InputStreamAuthCipherEngine}.
 */
class AuthInputStreamCipherEngine extends InputStreamCipherEngineImpl implements InputStreamAuthCipherEngine {

  private byte[] additionalAuthData; // additional authenticated data
  private byte[] mac;               // the MAC set for authenticated decryption

  /**
   * Get the additional authenticated data to be used (set) for authenticated encryptions.
   * @return the additional authenticated data (may be <code>null</code> if not used)
   */
  public byte[] getAdditionalAuthData() {
    return this.additionalAuthData;
  }

  /**
   * Get the MAC calculated by the cipher. 
   * 
   * @return the MAC
   * @throws CMSCryptoException if getting the MAC fails
   */
  public byte[] getMac() throws CMSCryptoException {
    // The MAC comes from the cipher the base class currently holds, so it reflects the last
    // initCipher call. Before initialization that cipher is null.
    return ByteArrayAuthCipherEngineImpl.macFromCipher(this.cipher);
  }

  /**
   * Set some additional data to be authenticated with the next authenticated encryption.
   * @param additionalAuthData the authentication data
   */
  public void setAdditionalAuthData(byte[] additionalAuthData) {
    // The array is kept by reference, so later changes the caller makes to it are visible here.
    this.additionalAuthData = additionalAuthData;
  }

  /**
   * Set the MAC to be used for authentication for the next authenticated decryption.
   * 
   * @param mac the MAC
   */
  public void setMac(byte[] mac) {
    this.mac = mac;    
  }
  
}
