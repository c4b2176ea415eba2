package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Canonicalization of output: every line delimiter written ("\r\n", a bare "\n" or a bare
 * "\r") reaches the underlying stream as "\r\n".
 */
public class CanonicalizeOutputStream extends FilterOutputStream {

  /** The last byte written, to recognize "\r\n". */
  private int lastByte = -1;

  /**
   * Creates a CanonicalizeOutputStream writing to the given stream.
   * @param out the underlying output stream
   */
  public CanonicalizeOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    if (b == '\r') {
      out.write('\r');
      out.write('\n');
    } else if (b == '\n') {
      if (lastByte != '\r') {
        out.write('\r');
        out.write('\n');
      }
    } else {
      out.write(b);
    }
    lastByte = b;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    for (int i = off; i < off + len; i++) {
      write(b[i]);
    }
  }

}
