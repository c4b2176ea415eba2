// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.NULL; written from its callers in this project.
package iaik.asn1;

import java.io.OutputStream;

/** ASN.1 NULL. */
public class NULL extends ASN1Object {

  public NULL() {
    asnType = ASN.NULL;
  }

  public Object getValue() {
    return null;
  }

  public void setValue(Object value) {
  }

  protected void encode(OutputStream os) {
  }

  protected void decode(byte[] content) throws CodingException {
    if (content.length != 0) {
      throw new CodingException("NULL must be empty");
    }
  }

  public String toString() {
    return "NULL";
  }
}
