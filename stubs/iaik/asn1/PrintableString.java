// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.PrintableString; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 PrintableString. */
public class PrintableString extends ASN1String {

  public PrintableString() {
    this("");
  }

  public PrintableString(String value) {
    super(ASN.PrintableString, value);
  }

  protected Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
