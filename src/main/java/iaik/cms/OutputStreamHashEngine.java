package iaik.cms;

import java.io.OutputStream;

/**
 * Computes a hash over the data written to its output stream.
 */
public interface OutputStreamHashEngine {

  /**
   * Gets the stream to which to write the data to be hashed.
   * @return the (digesting) output stream
   */
  public OutputStream getOutputStream();

  /**
   * Gets the hash of all the data written so far.
   * @return the hash value
   */
  public byte[] getHash();

}
