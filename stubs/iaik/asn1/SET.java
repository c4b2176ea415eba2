// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.SET; written from its callers in this project.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** ASN.1 SET; when sorted its components are written in DER (in order of their encodings, definite lengths). */
public class SET extends ConstructedType {

  private boolean sorted;

  public SET() {
    asnType = ASN.SET;
  }

  public SET(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }

  public void setSorted(boolean sorted) {
    this.sorted = sorted;
  }

  protected void encode(OutputStream os) throws IOException {
    if (!sorted) {
      super.encode(os);
      return;
    }
    List<byte[]> encodings = new ArrayList<>();
    boolean outer = DER.get();
    DER.set(Boolean.TRUE);
    try {
      for (ASN1Object o : content) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        o.writeTLV(b);
        encodings.add(b.toByteArray());
      }
    } finally {
      DER.set(outer);
    }
    encodings.sort(SET::compareEncodings);
    for (byte[] e : encodings) {
      os.write(e);
    }
  }

  static int compareEncodings(byte[] a, byte[] b) {
    int n = Math.min(a.length, b.length);
    for (int i = 0; i < n; i++) {
      int d = (a[i] & 0xff) - (b[i] & 0xff);
      if (d != 0) {
        return d;
      }
    }
    return a.length - b.length;
  }
}
