// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.GeneralString; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 GeneralString. */
public class GeneralString extends ASN1String {

  public GeneralString() {
    this("");
  }

  public GeneralString(String value) {
    super(ASN.GeneralString, value);
  }

  protected Charset charset() {
    return StandardCharsets.ISO_8859_1;
  }
}
