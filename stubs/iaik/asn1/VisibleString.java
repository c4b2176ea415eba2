// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.VisibleString; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 VisibleString. */
public class VisibleString extends ASN1String {

  public VisibleString() {
    this("");
  }

  public VisibleString(String value) {
    super(ASN.VisibleString, value);
  }

  protected Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
