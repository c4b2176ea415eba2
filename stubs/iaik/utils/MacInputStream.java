// Stands in for the IAIK base library (iaik-jce), class iaik.utils.MacInputStream; written from its callers in this project.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

/** Passes its input through and feeds every byte read into the MAC. */
public class MacInputStream extends FilterInputStream {

  private final Mac mac;

  public MacInputStream(InputStream in, Mac mac) {
    super(in);
    this.mac = mac;
  }

  public Mac getMac() {
    return mac;
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) {
      mac.update((byte) b);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int r = in.read(b, off, len);
    if (r > 0) {
      mac.update(b, off, r);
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
}
