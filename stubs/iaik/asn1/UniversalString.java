// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.UniversalString; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;

/** ASN.1 UniversalString (UTF-32 big endian). */
public class UniversalString extends ASN1String {

  public UniversalString() {
    this("");
  }

  public UniversalString(String value) {
    super(ASN.UniversalString, value);
  }

  protected Charset charset() {
    return Charset.forName("UTF-32BE");
  }
}
