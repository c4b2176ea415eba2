package iaik.cms;

import java.io.OutputStream;

/**
 * Computes a Mac over the data written to its output stream.
 */
public interface OutputStreamMacEngine {

  /**
   * Gets the stream to which to write the data to be mac'ed.
   * @return the (mac computing) output stream
   */
  public OutputStream getOutputStream();

  /**
   * Gets the Mac of all the data written so far.
   * @return the Mac value
   */
  public byte[] getMac();

}
