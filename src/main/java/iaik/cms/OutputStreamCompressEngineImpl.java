package iaik.cms;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Implementation of the OutputStreamCompressEngine interface relying on
 * the {@link java.util.zip} package. Internally, a {@link DeflaterOutputStream} 
 * is used to compress data written to it. 
 */
class OutputStreamCompressEngineImpl implements OutputStreamCompressEngine {

  /**
   * The stream providing the compressed output. 
   */
  private OutputStream outputStream = null;

  /**
   * Create the stream compressing data written to it to the given underlying output stream
   * using the default deflater.
   * 
   * @param output the underlying stream where the compressed output will be written to
   * @param bufferSize the size for the output buffer to be used during compression
   *   (set to <code>0</code> or less to use default buffer size)
   */
  public OutputStreamCompressEngineImpl(OutputStream output, int bufferSize) {
    
    // With null output no stream is created and getOutputStream returns null.
    if (output != null) {
      if (bufferSize <= 0) {
        // use default buffer size of 512 bytes
        this.outputStream = new DeflaterOutputStream(output, new Deflater());
      } else {
        // use the given buffer size
        this.outputStream = new DeflaterOutputStream(output, new Deflater(), bufferSize);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public OutputStream getOutputStream() {
    // The compressed data is complete only after this stream has been finished or closed, because
    // the deflater holds back buffered output.
    return this.outputStream;
  }


}
