// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.UTCTime; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 UTCTime; its value is the time string (YYMMDDhhmmssZ). */
public class UTCTime extends ASN1String {

  public UTCTime() {
    this("");
  }

  public UTCTime(String value) {
    super(ASN.UTCTime, value);
  }

  protected Charset charset() {
    return StandardCharsets.US_ASCII;
  }
}
