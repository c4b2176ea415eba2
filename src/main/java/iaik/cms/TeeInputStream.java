package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class behaves as a normal <code>java.io.InputStream</code>. But it is has
 * the additional functionality, that all data, that is read from this stream, is
 * also copied into a provided <code> java.io.OutputStream</code>. <br>
 * In this context the name of the class is derived from the Unix tee command, that is a command, that
 * reads from its standard input and writes to both its standard output and to a file.
 *
 */

class TeeInputStream extends FilterInputStream {

  /**
   * Buffer used for single byte reads.
   */
  private byte[] singleByteBuffer;
  /**
   * Stream that receives a copy of all read data.
   */
  private OutputStream output;

  /**
   * Create a new TeeInputStream that reads from <code>in</code> and writes
   * all read data into <code>teeTo</code>.
   *
   * @param in    The stream to be read.
   * @param teeTo An OutputStream to which all read data is written.
   */
  public TeeInputStream(InputStream in, OutputStream teeTo) {
    super(in);
    // Reused by read(); it is also the lock, so concurrent single-byte reads cannot overwrite each
    // other's byte.
    singleByteBuffer = new byte[1];

    // teeTo is not checked; a null output fails at the first read that returns data.
    output = teeTo;
  }

  // Methods that are overridden from FilterInputStream:

  /**
   * This method does nothing.
   *
   * @param readlimit The maximum limit of bytes that can be read before the mark position becomes invalid.
   */
  public void mark(int readlimit) {
    // nothing to do here
  }

  /**
   * This method returns false.
   *
   * @return false always.
   */
  public boolean markSupported() {
    // No mark support, because a reset would re-read bytes that were already copied to the output,
    // and they would be copied twice.
    return false;
  }

  /**
   * Reads the next byte of data from this input stream. The value byte is returned as an int in the range 0 to 255.
   * If no byte is available because the end of the stream has been reached, the value -1 is returned. This method
   * blocks until input data is available, the end of the stream is detected, or an exception is thrown.
   *
   * @return the next byte of data, or -1 if the end of the stream is reached.
   * @throws IOException if an I/O error occurs.
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException {
    int retval;

    synchronized (singleByteBuffer) {
      int nxt;
      do {
        // The wrapped stream may return 0; retry until a byte arrives or the stream ends, so 0 is
        // never mistaken for a count.
        nxt = read(singleByteBuffer, 0, 1);
      } while (nxt == 0);
      if (nxt <= 0) {
        retval = -1;
      } else {
        // Maps the signed byte to 0..255: byte -1 becomes 255, which keeps it distinct from end of
        // stream.
        retval = singleByteBuffer[0] & 0xff;
      }
    }

    return retval;
  }

  /**
   * This method overwrites the method that mirrors the basic Stream read method and adds the code that will mirror the
   * read data to the contained OutputStream.
   *
   * @param b   Array where read data is stored.
   * @param off offset.
   * @param len length.
   * @return number of bytes read.
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int retval;
    // Single-byte reads and FilterInputStream.read(byte[]) both come through here, so each byte
    // read is copied once. skip() goes straight to the wrapped stream, so skipped bytes are not
    // copied.
    retval = in.read(b, off, len);
    // Only positive counts are written; end of stream (-1) and 0 leave the output untouched.
    if (retval > 0) {
      // Push the read data into the registered byte stream:
      output.write(b, off, retval);
    }
    return retval;
  }

} // end TeeInputStream
