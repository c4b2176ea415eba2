// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.NumericString; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 NumericString. */
public class NumericString extends ASN1String {

  public NumericString() {
    this("");
  }

  public NumericString(String value) {
    super(ASN.NumericString, value);
  }

  protected Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
