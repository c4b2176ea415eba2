package iaik.cms;

import java.io.InputStream;

/**
 * (De)compresses the data read from its input stream.
 */
public interface InputStreamCompressEngine {

  /**
   * Gets the stream from which to read the (de)compressed data.
   * @return the (de)compressing input stream
   */
  public InputStream getInputStream();

}
