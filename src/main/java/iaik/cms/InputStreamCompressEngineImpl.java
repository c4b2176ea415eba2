package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Implementation of the InputStreamCompressEngine interface relying on
 * the {@link java.util.zip} package. A {@link Deflater} is used to compress 
 * and an {@link Inflater} to decompress data. 
 */
class InputStreamCompressEngineImpl implements InputStreamCompressEngine {

  /**
   * The stream providing the (de)compressed input. 
   */
  private InputStream inputStream = null;

  /**
   * Create the stream compressing or decompressing the input.
   * 
   * @param input the input data to be compressed or decompressed
   * @param mode the mode (0 for compress, 1 for decompress)
   * @param bufferSize the size for the input buffer to be used during (de)compression
   *   (set to <code>0</code> or less to use default buffer size)
   * @exception IllegalArgumentException if an invalid mode was given
   */
  public InputStreamCompressEngineImpl(InputStream input, int mode, int bufferSize) {
    
    // With null input no stream is created and the mode is not checked, so getInputStream returns
    // null instead of throwing.
    if (input != null) {
      // Compression passes bufferSize through unchanged; CompressingInputStream uses 2048 bytes
      // when it is zero or less.
      if (mode == SecurityProvider.COMPRESS) {
        // compress: create a compressor with default strategy
        this.inputStream = new CompressingInputStream(input, new Deflater(), bufferSize);
      } else if (mode == SecurityProvider.DECOMPRESS) {
        // decompress
        if (bufferSize <= 0) {
          // use default buffer size of 512 bytes
          this.inputStream = new InflaterInputStream(input);
        } else {
          // use the given buffer size
          this.inputStream = new InflaterInputStream(input, new Inflater(), bufferSize);
        }
      } else {
        // invalid mode
        throw new IllegalArgumentException("Invalid compression mode ("+mode+"). " +
            "Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public InputStream getInputStream() {
    // Null when the constructor was given null input.
    return this.inputStream;
  }
}
