package iaik.cms;

/**
 * A cipher engine that encrypts/decrypts a whole byte array at once.
 */
public interface ByteArrayCipherEngine extends CipherEngine {

  /**
   * En/decrypts the given data.
   * @param input the data to be processed
   * @return the en/decrypted data
   * @exception CMSCryptoException if the cipher operation fails
   */
  public byte[] cipher(byte[] input) throws CMSCryptoException;

}
