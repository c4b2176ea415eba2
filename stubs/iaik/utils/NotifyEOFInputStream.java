// Stands in for the IAIK base library (iaik-jce), class iaik.utils.NotifyEOFInputStream; written from its callers in this project.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Passes its input through and tells its listeners, once, when the end of the input is reached. */
public class NotifyEOFInputStream extends FilterInputStream {

  private final List<EOFListener> listeners = new ArrayList<>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  public void addEOFListener(EOFListener listener) {
    listeners.add(listener);
  }

  private void eof() throws IOException {
    if (!notified) {
      notified = true;
      for (EOFListener l : listeners) {
        l.notifyEOF();
      }
    }
  }

  public int read() throws IOException {
    int b = in.read();
    if (b < 0) {
      eof();
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int r = in.read(b, off, len);
    if (r < 0) {
      eof();
    }
    return r;
  }

  public long skip(long n) throws IOException {
    byte[] buf = new byte[(int) Math.min(n, 8192)];
    long done = 0;
    while (done < n) {
      int r = read(buf, 0, (int) Math.min(buf.length, n - done));
      if (r < 0) {
        break;
      }
      done += r;
    }
    return done;
  }

  /** Reads what is left, so that the listeners are told, then closes the input. */
  public void close() throws IOException {
    if (!notified) {
      byte[] buf = new byte[8192];
      while (read(buf, 0, buf.length) >= 0) {
        // drain
      }
    }
    in.close();
  }

  public boolean markSupported() {
    return false;
  }
}
