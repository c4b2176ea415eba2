// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.UTF8String; written from its callers in this project.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** ASN.1 UTF8String. */
public class UTF8String extends ASN1String {

  public UTF8String() {
    this("");
  }

  public UTF8String(String value) {
    super(ASN.UTF8String, value);
  }

  protected Charset charset() {
    return StandardCharsets.UTF_8;
  }
}
