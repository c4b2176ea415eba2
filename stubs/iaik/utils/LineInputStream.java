// Stands in for the IAIK base library (iaik-jce), class iaik.utils.LineInputStream; written from its callers in this project.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;

/**
 * An input stream that also reads lines ended by CR, LF or CRLF; after {@link #readLine()} the line's
 * bytes and its delimiter are available.
 */
public class LineInputStream extends FilterInputStream {

  private byte[] line = new byte[0];
  private byte[] lineDelimiter;

  public LineInputStream(InputStream in) {
    super(in instanceof PushbackInputStream ? in : new PushbackInputStream(in));
  }

  /**
   * The next line without its delimiter (ISO-8859-1), or null at the end of the input. An error of
   * the input is thrown as UncheckedIOException.
   */
  public String readLine() {
    try {
      return nextLine();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String nextLine() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    lineDelimiter = null;
    int c;
    while ((c = in.read()) >= 0) {
      if (c == '\n') {
        lineDelimiter = new byte[] {'\n'};
        break;
      }
      if (c == '\r') {
        int n = in.read();
        if (n == '\n') {
          lineDelimiter = new byte[] {'\r', '\n'};
        } else {
          lineDelimiter = new byte[] {'\r'};
          if (n >= 0) {
            ((PushbackInputStream) in).unread(n);
          }
        }
        break;
      }
      b.write(c);
    }
    if (c < 0 && b.size() == 0) {
      line = new byte[0];
      return null;
    }
    line = b.toByteArray();
    return new String(line, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** The bytes of the line last read (without delimiter). */
  public byte[] getBuffer() {
    return line;
  }

  /** The delimiter that ended the line last read, or null if it ended at the end of the input. */
  public byte[] getLineDelimiter() {
    return lineDelimiter;
  }
}
