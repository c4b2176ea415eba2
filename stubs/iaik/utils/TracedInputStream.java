// Stands in for the IAIK base library (iaik-jce), class iaik.utils.TracedInputStream; written from its callers in this project.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Passes its input through and keeps a copy of every byte read. */
public class TracedInputStream extends FilterInputStream {

  private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

  public TracedInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) {
      trace.write(b);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int r = in.read(b, off, len);
    if (r > 0) {
      trace.write(b, off, r);
    }
    return r;
  }

  public long skip(long n) throws IOException {
    long done = 0;
    while (done < n && read() >= 0) {
      done++;
    }
    return done;
  }

  public boolean markSupported() {
    return false;
  }

  /** The bytes read so far. */
  public byte[] getTracedData() {
    return trace.toByteArray();
  }
}
