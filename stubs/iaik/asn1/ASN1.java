// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.ASN1; written from its callers in this project.
package iaik.asn1;

import java.io.InputStream;

/** An ASN.1 value together with its encoding. */
public class ASN1 {

  private final ASN1Object object;
  private byte[] encoding;

  public ASN1(byte[] encoding) throws CodingException {
    this.encoding = encoding;
    this.object = DerCoder.decode(encoding);
  }

  public ASN1(InputStream in) throws CodingException, java.io.IOException {
    this.object = DerCoder.decode(in);
  }

  /** Also encodes the object; an object that cannot be encoded is rejected. */
  public ASN1(ASN1Object object) throws CodingException {
    this.object = object;
    this.encoding = DerCoder.encodeChecked(object);
  }

  public ASN1Object toASN1Object() {
    return object;
  }

  public byte[] toByteArray() {
    if (encoding == null) {
      encoding = DerCoder.encode(object);
    }
    return encoding;
  }

  public int countComponents() {
    return object.countComponents();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    return object.getComponentAt(index);
  }
}
