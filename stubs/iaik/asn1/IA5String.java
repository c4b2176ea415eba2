// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.IA5String; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 IA5String. */
public class IA5String extends ASN1String {

  public IA5String() {
    this("");
  }

  public IA5String(String value) {
    super(ASN.IA5String, value);
  }

  protected Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
