package iaik.cms;

import java.io.InputStream;

/**
 * Computes a Mac over the data read from its input stream.
 */
public interface InputStreamMacEngine {

  /**
   * Gets the stream from which to read the data to be mac'ed.
   * @return the (mac computing) input stream
   */
  public InputStream getInputStream();

  /**
   * Gets the Mac of all the data read so far.
   * @return the Mac value
   */
  public byte[] getMac();

}
