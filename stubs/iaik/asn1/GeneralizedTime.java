// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.GeneralizedTime; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 GeneralizedTime; its value is the time string (YYYYMMDDhhmmss[.f]Z). */
public class GeneralizedTime extends ASN1String {

  public GeneralizedTime() {
    this("");
  }

  public GeneralizedTime(String value) {
    super(ASN.GeneralizedTime, value);
  }

  protected Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
