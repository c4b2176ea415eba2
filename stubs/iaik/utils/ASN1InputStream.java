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
 * Gives the DER bytes of its input whether that is DER or PEM / Base64 text (each
 * "-----BEGIN ...-----" block is decoded; several blocks give their encodings one after the other).
 */
public class ASN1InputStream extends FilterInputStream {

  public ASN1InputStream(InputStream in) throws IOException {
    super(prepare(in));
  }

  private static InputStream prepare(InputStream in) throws IOException {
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
    try {
      if (!text.contains("-----BEGIN")) {
        return new ByteArrayInputStream(Base64.getMimeDecoder().decode(text.trim()));
      }
      // every armoured block, their DER encodings one after the other
      ByteArrayOutputStream der = new ByteArrayOutputStream();
      for (int begin = text.indexOf("-----BEGIN"); begin >= 0; begin = text.indexOf("-----BEGIN", begin + 1)) {
        int s = text.indexOf('\n', begin) + 1;
        int e = text.indexOf("-----END", s);
        if (s <= 0 || e < 0) {
          break;
        }
        der.write(Base64.getMimeDecoder().decode(text.substring(s, e).trim()));
      }
      return new ByteArrayInputStream(der.toByteArray());
    } catch (IllegalArgumentException notBase64) {
      return new ByteArrayInputStream(data);
    }
  }
}
