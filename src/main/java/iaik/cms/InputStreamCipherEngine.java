package iaik.cms;

import java.io.InputStream;

/**
 * A cipher engine that en/decrypts the data read from a stream.
 */
public interface InputStreamCipherEngine extends CipherEngine {

  /**
   * Wraps the given stream so that the data read from it is en/decrypted.
   * @param input the stream supplying the data to be processed
   * @param bufferSize the buffer size to use, or -1 for the default
   * @return the stream from which to read the en/decrypted data
   */
  public InputStream cipher(InputStream input, int bufferSize);

}
