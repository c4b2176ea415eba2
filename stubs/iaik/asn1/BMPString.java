// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.BMPString; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 BMPString. */
public class BMPString extends ASN1String {

  public BMPString() {
    this("");
  }

  public BMPString(String value) {
    super(ASN.BMPString, value);
  }

  protected Charset charset() {
    return StandardCharsets.UTF_16BE;
  }
}
