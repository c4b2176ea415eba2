// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.ENUMERATED; written from its callers in this project.
package iaik.asn1;

import java.math.BigInteger;

/** ASN.1 ENUMERATED; encoded like an INTEGER under tag 10. */
public class ENUMERATED extends INTEGER {

  public ENUMERATED() {
    asnType = ASN.ENUMERATED;
  }

  public ENUMERATED(int value) {
    this(BigInteger.valueOf(value));
  }

  public ENUMERATED(BigInteger value) {
    this();
    this.value = value;
  }
}
