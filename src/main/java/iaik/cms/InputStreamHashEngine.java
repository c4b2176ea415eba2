package iaik.cms;

import java.io.InputStream;

/**
 * Computes a hash over the data read from its input stream.
 */
public interface InputStreamHashEngine {

  /**
   * Gets the stream from which to read the data to be hashed.
   * @return the (digesting) input stream
   */
  public InputStream getInputStream();

  /**
   * Gets the hash of all the data read so far.
   * @return the hash value
   */
  public byte[] getHash();

}
