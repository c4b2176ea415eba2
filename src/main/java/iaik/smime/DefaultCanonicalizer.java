package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default canonicalizer. Input is read through a CanonicalizeInputStream.
 * Output is written through a CanonicalizeOutputStream unless the
 * "Content-Transfer-Encoding" is "binary".
 */
public class DefaultCanonicalizer implements Canonicalizer {
  @Override
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary) {
    if (in instanceof PushbackLineInputStream) {
      ((PushbackLineInputStream)in).setGrowable(false);
    }
    return new CanonicalizeInputStream(in, boundary);
  }

  @Override
  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType,
      String contentTransferEncoding) {
    OutputStream toReturn = null;
    // Only an encoding containing "binary" skips canonicalization. The match is a case-sensitive
    // substring, so "BINARY" is still canonicalized, and a null encoding is canonicalized too.
    if ((contentTransferEncoding == null) || (contentTransferEncoding.indexOf("binary") == -1)) {
      toReturn = new CanonicalizeOutputStream(out);
    } else {
      // "contentTransferEncoding" is binary
      toReturn = out;
    }
    // The caller gets the wrapper, or the original stream itself for binary.
    return toReturn;
  }
}
