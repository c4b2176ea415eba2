package iaik.cms;

import java.io.OutputStream;

/**
 * Compresses the data written to its output stream.
 */
public interface OutputStreamCompressEngine {

  /**
   * Gets the stream to which to write the data to be compressed.
   * @return the compressing output stream
   */
  public OutputStream getOutputStream();

}
