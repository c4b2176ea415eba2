package iaik.cms;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class ByteArrayCipherEngineImpl extends BaseCipherEngine implements ByteArrayCipherEngine {

  /**
   * Creates a new instance of ByteArrayCipherEngineImpl
   */
  public ByteArrayCipherEngineImpl() {
  }

  /**
   * Cipher a complete block of bytes through use of this ByteArrayCipherEngine.
   *
   *
   * @param input byte[]
   * @return byte[] The enciphered or deciphered data.
   * @throws CMSCryptoException on a padding or block size error.
   */
  public byte[] cipher(byte[] input) throws CMSCryptoException {

    // Checked first, so an engine without a cipher fails with this message instead of inside
    // doFinal.
    if (this.cipher == null) {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
    }
    try {
      // doFinal finishes the operation, so each call handles one complete input. Padding and
      // block-size failures become CMSCryptoException with only the message kept.
      return cipher.doFinal(input);
    } catch (BadPaddingException ex) {
      throw new CMSCryptoException("Padding error during cipher operation: " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new CMSCryptoException("Illegal block size: " + ex.getMessage());
    }

  } // end cipher

}
