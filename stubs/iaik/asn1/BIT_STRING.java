// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.BIT_STRING; written from its callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/** ASN.1 BIT STRING; the value is the bytes, with the number of unused bits in the last one. */
public class BIT_STRING extends ASN1Object {

  private byte[] value;
  private int unusedBits;

  public BIT_STRING() {
    asnType = ASN.BIT_STRING;
    value = new byte[0];
  }

  public BIT_STRING(byte[] value) {
    this(value, 0);
  }

  public BIT_STRING(byte[] value, int unusedBits) {
    this();
    this.value = value;
    this.unusedBits = unusedBits;
  }

  /** A bit string from a string of '0' and '1' characters, first character is bit 0. */
  public BIT_STRING(String bits) {
    this();
    value = new byte[(bits.length() + 7) / 8];
    for (int i = 0; i < bits.length(); i++) {
      if (bits.charAt(i) == '1') {
        value[i / 8] |= 0x80 >>> (i % 8);
      }
    }
    unusedBits = value.length * 8 - bits.length();
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (byte[]) value;
    this.unusedBits = 0;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(unusedBits);
    os.write(value);
  }

  protected void decode(byte[] content) throws CodingException {
    if (content.length == 0) {
      throw new CodingException("Empty BIT STRING");
    }
    unusedBits = content[0];
    value = new byte[content.length - 1];
    System.arraycopy(content, 1, value, 0, value.length);
  }
}
