package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is similar to the "DefaultCanonicalizer" except that no content
 * encoding canonicalization is performed at all. This can be used if all
 * MimeBodyParts of the parsed S/MIME content are "binary" encoded.
 */
public class BinaryCanonicalizer implements Canonicalizer {
  @Override
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary) {
    // Growth of the pushback buffer is switched off before wrapping, as in the default
    // canonicalizer.
    if (in instanceof PushbackLineInputStream) {
      ((PushbackLineInputStream)in).setGrowable(false);
    }
    return new BoundaryInputStream(in, boundary);
  }

  @Override
  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType,
      String contentTransferEncoding) {
    // The stream is returned unwrapped, so output bytes and line delimiters are written exactly as
    // given, whatever the transfer encoding.
    return out;
  }
}
