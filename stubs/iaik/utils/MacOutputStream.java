// Stands in for the IAIK base library (iaik-jce), class iaik.utils.MacOutputStream; written from its callers in this project.
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/** Passes what is written through and feeds every byte into the MAC. */
public class MacOutputStream extends FilterOutputStream {

  private final Mac mac;

  public MacOutputStream(OutputStream out, Mac mac) {
    super(out);
    this.mac = mac;
  }

  public Mac getMac() {
    return mac;
  }

  public void write(int b) throws IOException {
    mac.update((byte) b);
    out.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    mac.update(b, off, len);
    out.write(b, off, len);
  }
}
