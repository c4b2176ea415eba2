// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.T61String; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 T61String. */
public class T61String extends ASN1String {

  public T61String() {
    this("");
  }

  public T61String(String value) {
    super(ASN.T61String, value);
  }

  protected Charset charset() {
    return StandardCharsets.ISO_8859_1;
  }
}
