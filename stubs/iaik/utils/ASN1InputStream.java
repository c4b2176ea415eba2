// Stands in for the IAIK base library (iaik-jce), class iaik.utils.ASN1InputStream; written from its callers in this project.
package iaik.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Gives the DER bytes of its input whether that is DER or PEM / Base64 text ("-----BEGIN ...-----"
 * armour is removed and the Base64 decoded).
 */
public class ASN1InputStream extends FilterInputStream {

  public ASN1InputStream(InputStream in) throws IOException {
    super(prepare(in));
  }

  private static InputStream prepare(InputStream in) throws IOException {
    {
      InputStream b = in.markSupported() ? in : new BufferedInputStream(in);
      b.mark(1);
      int first = b.read();
      b.reset();
      if (first < 0 || first == 0x30) {
        // DER: a SEQUENCE
        return b;
      }
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      Util.copyStream(b, all, null);
      byte[] data = all.toByteArray();
      String text = new String(data, StandardCharsets.ISO_8859_1);
      if (text.contains("-----BEGIN")) {
        int s = text.indexOf('\n', text.indexOf("-----BEGIN")) + 1;
        int e = text.indexOf("-----END", s);
        text = text.substring(s, e < 0 ? text.length() : e);
      }
      try {
        return new ByteArrayInputStream(Base64.getMimeDecoder().decode(text.trim()));
      } catch (IllegalArgumentException notBase64) {
        return new ByteArrayInputStream(data);
      }
    }
  }
}
