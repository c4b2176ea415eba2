// Stands in for the IAIK base library (iaik-jce), class iaik.utils.CipherInputStream; written from its callers in this project.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Gives its input run through an initialized cipher. Unlike the JDK's, a failure of the final
 * block (bad padding, failed authentication tag) is thrown as an IOException.
 */
public class CipherInputStream extends FilterInputStream {

  private final Cipher cipher;
  private final byte[] inBuf;
  private byte[] outBuf = new byte[0];
  private int outPos;
  private boolean done;

  public CipherInputStream(InputStream in, Cipher cipher) {
    this(in, cipher, 8192);
  }

  public CipherInputStream(InputStream in, Cipher cipher, int bufferSize) {
    super(in);
    this.cipher = cipher;
    this.inBuf = new byte[bufferSize > 0 ? bufferSize : 8192];
  }

  private boolean fill() throws IOException {
    while (outPos >= outBuf.length) {
      if (done) {
        return false;
      }
      int r = in.read(inBuf);
      try {
        if (r < 0) {
          done = true;
          outBuf = cipher.doFinal();
        } else {
          byte[] o = cipher.update(inBuf, 0, r);
          outBuf = o != null ? o : new byte[0];
        }
      } catch (GeneralSecurityException e) {
        throw new IOException("Cipher error: " + e.getMessage(), e);
      }
      outPos = 0;
      if (outBuf == null) {
        outBuf = new byte[0];
      }
    }
    return true;
  }

  public int read() throws IOException {
    return fill() ? outBuf[outPos++] & 0xff : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    int n = Math.min(len, outBuf.length - outPos);
    System.arraycopy(outBuf, outPos, b, off, n);
    outPos += n;
    return n;
  }

  public long skip(long n) throws IOException {
    long done = 0;
    byte[] buf = new byte[4096];
    while (done < n) {
      int r = read(buf, 0, (int) Math.min(buf.length, n - done));
      if (r < 0) {
        break;
      }
      done += r;
    }
    return done;
  }

  public int available() {
    return outBuf.length - outPos;
  }

  public boolean markSupported() {
    return false;
  }
}
