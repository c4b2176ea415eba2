package iaik.cms;

import javax.crypto.Cipher;

/**
 * This interface defines a cipher engine which is capable of performing
 * authenticated encryption by processing additional authenticated data (AAD).
 * For further information and usage see the AuthEnvelopedData class in this
 * package.
 */
public interface AuthCipherEngine extends CipherEngine, MacAADEngine {

  /**
   * Return an appropriate javax.crypto.Cipher instance.
   * 
   * @return the Cipher
   */
  public Cipher getCipher();

}
