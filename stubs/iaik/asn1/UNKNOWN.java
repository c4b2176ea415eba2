// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.UNKNOWN; written from its callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/** A value of a type the decoder does not know; it keeps the tag and the content octets. */
public class UNKNOWN extends ASN1Object {

  private byte[] value;

  UNKNOWN(int tagClass, int tag, boolean constructed) {
    asnType = new ASN(tag, "UNKNOWN", tagClass);
    this.constructed = constructed;
    value = new byte[0];
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (byte[]) value;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(value);
  }

  protected void decode(byte[] content) {
    value = content;
  }
}
