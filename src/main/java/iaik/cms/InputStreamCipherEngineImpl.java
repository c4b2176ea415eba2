package iaik.cms;

import iaik.utils.CipherInputStream;

import java.io.InputStream;

/**
 * InputStreamCipherEngine implementation using an InputStream to transform input data 
 * into output data.
 *
 * The stream is created with {@link iaik.utils.CipherInputStream} around the cipher
 * initialized by the base class.
 */
class InputStreamCipherEngineImpl extends BaseCipherEngine implements InputStreamCipherEngine {

  /**
   * Default constructor.
   */
  public InputStreamCipherEngineImpl() {
    // NOP
  }
  
  /**
   * {@inheritDoc}
   */
  public InputStream cipher(InputStream input, int bufferSize) {
    // initCipher must run first; without a cipher this fails before any stream is built.
    if (this.cipher == null) {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!"); 
    } else {
      // A size of zero or less leaves the buffer size to CipherInputStream's own default.
      if (bufferSize > 0) {
        return new CipherInputStream(input, this.cipher, bufferSize);
      } else {
        return new CipherInputStream(input, this.cipher);
      }
    }
  }
}
