package iaik.cms;

import java.io.OutputStream;

/**
 * An output stream that discards all data written to it.
 */
class NullOutputStream extends OutputStream {
  /**
   * Does NOT output any bytes.
   * @param b
   *          the <code>int</code> representing a byte to be ignored.
   */
  public void write(int b) {
  }
  
  /**
   * Does NOT write anything.
   * @param buffer
   *          the buffer to be ignored.
   */
  public void write(byte[] buffer) {
  }

  /**
   * Does NOT write anything.
   *
   * @param buffer
   *          the buffer from which the bytes will be ignored.
   * @param offset
   *          the offset in the buffer of the first byte.
   * @param length
   *          the number of bytes.
   */
  public void write(byte[] buffer, int offset, int length) {
  }
  
}
