// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.INTEGER; written from its callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/** ASN.1 INTEGER; its value is a BigInteger. */
public class INTEGER extends ASN1Object {

  protected BigInteger value;

  public INTEGER() {
    asnType = ASN.INTEGER;
    value = BigInteger.ZERO;
  }

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(long value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value instanceof BigInteger ? (BigInteger) value : BigInteger.valueOf(((Number) value).longValue());
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(value.toByteArray());
  }

  protected void decode(byte[] content) throws CodingException {
    if (content.length == 0) {
      throw new CodingException("Empty " + asnType.getName());
    }
    value = new BigInteger(content);
  }
}
