// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.BOOLEAN; written from its callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/** ASN.1 BOOLEAN; its value is a Boolean. */
public class BOOLEAN extends ASN1Object {

  private boolean value;

  public BOOLEAN() {
    asnType = ASN.BOOLEAN;
  }

  public BOOLEAN(boolean value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return Boolean.valueOf(value);
  }

  public void setValue(Object value) {
    this.value = (Boolean) value;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(value ? 0xff : 0);
  }

  protected void decode(byte[] content) throws CodingException {
    if (content.length != 1) {
      throw new CodingException("BOOLEAN must have one content octet");
    }
    value = content[0] != 0;
  }
}
