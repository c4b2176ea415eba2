package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * An input stream which sequentially takes bytes from its source and compresses them.
 * This is just used as wrapper class to a Deflater object.
 */
class CompressingInputStream extends FilterInputStream {

  /**
   * The buffered input bytes.
   */
  private byte[] inputBuffer;

  /**
   * The compressor used.
   */
  private Deflater deflater;
  /**
   * Whether this stream is closed.
   */
  private boolean closed;
  
  /**
   * The buffer used for single byte reads.
   */
  private byte[] singleByte = new byte[1];
  

  /**
   * Compresses the read bytes using the deflater.
   * 
   * @param in
   *          the input stream providing the uncompressed byte stream.
   * @param compressor
   *          the compressor used.
   * @param bufferSize
   *          the size for the input buffer to be used during compression (set to <code>0</code>
   *          or less to use default buffer size)
   */
  public CompressingInputStream(InputStream in, Deflater compressor, int bufferSize) {
    super(in);
    
    this.deflater = compressor;
    // A size of zero or less selects 2048 bytes.
    if (bufferSize > 0) {
      this.inputBuffer = new byte[bufferSize];
    } else {
      // set default buffer size
      this.inputBuffer = new byte[2048];
    }
  }

  /**
   * Fill input buffer.
   * @return The number of read bytes, -1 if EOF.
   * @throws IOException on error during reading
   */
  private int fillInput() throws IOException {
    int count = this.in.read(this.inputBuffer, 0, this.inputBuffer.length);
    // A zero count gives the deflater nothing. needsInput stays true, so the read loop asks for
    // input again on its next pass.
    if (count > 0) {
      this.deflater.setInput(this.inputBuffer, 0, count);
    }
    return count;
  }

  /**
   * Close the input stream.
   * @throws IOException on error during closing
   */
  public void close() throws IOException {
    // After close both read methods return -1 and skip returns 0. The deflater and buffer are
    // dropped.
    this.closed = true;
    this.in.close();
    
    this.deflater = null;
    this.inputBuffer = null;
  }

  /**
   * Read a single byte from the input stream.
   * @return The read byte, or -1 on EOF or if the stream is closed.
   * @throws IOException on error during reading input.
   */
  public int read() throws IOException {
    int result = -1;
    
    if (!this.closed) {
      // The loop in read(byte[], int, int) never returns 0 for a length of 1; it returns either
      // one byte or -1.
      if (read(this.singleByte, 0, 1) != -1) {
        // Masking maps a negative byte to 0..255 so it cannot be confused with -1 for EOF; for
        // example (byte) 0xFF gives 255.
        result = (this.singleByte[0] & 0xff);
      }
    }
  
    return result;
  }

  /**
   * Read byte sequence from the input.
   * @param outBuffer The buffer to read the sequence into.
   * @param off The offset from where to read the bytes.
   * @param length The length of the byte sequence.
   * @return The number of bytes read, -1 on EOF or if the stream is closed.
   * @throws IOException on error during reading input.
   */
  public int read(byte[] outBuffer, int off, int length) throws IOException {
    int result = -1;
    
    if (!this.closed) {
      result = 0;
      // A zero-length request returns 0 without touching the deflater.
      if (length > 0) {
        // try to read and return data, until EOF is reached
        do {
          // The loop repeats because deflate can return 0 while it needs input or is still
          // buffering. Only real output or EOF ends it.
          if (this.deflater.finished()) {
            result = -1;
            break;
          }
          if (this.deflater.needsInput()) {
            int count = fillInput();
            // At the end of the source, finish() makes later deflate calls flush the remaining
            // data and the trailer until finished() turns true.
            if (count == -1) {
              if (this.deflater.finished()) {
                // in this case, read -1 to signal EOF
                result = -1;
                break;
              } else {
                // end of input: let the deflater write its remaining data
                this.deflater.finish();
              }
            }
          }
          // get the next data bytes
          result = this.deflater.deflate(outBuffer, off, length);
        } while (result == 0);
      }
    }
    
    return result;
  }

  /**
   * Skip parts of the input stream.
   * @param n The number of bytes from the stream which should be skipped.
   * @return The total number of bytes which were skipped.
   * @throws IOException on error during reading input.
   */
  public long skip(long n) throws IOException {
    long totalCount = 0L;
    
    if (!this.closed) {
      // buffer for reading/skipping input data
      byte[] skippingBuffer = new byte[2048];

      // Counts compressed output bytes, not source bytes. It stops early at EOF, so the result can
      // be less than n.
      while (totalCount < n) {
        long skippingBytesLeft = n - totalCount;
        long skippedCount = read(skippingBuffer, 0, 
            (skippingBytesLeft < skippingBuffer.length) ? (int) skippingBytesLeft : skippingBuffer.length);
        if (skippedCount == -1) {
          break;
        }
        totalCount += skippedCount;
      }
    }
    
    return totalCount;
  }

}
