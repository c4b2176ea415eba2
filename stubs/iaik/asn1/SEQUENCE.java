// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.SEQUENCE; written from its callers in this project.
package iaik.asn1;

/** ASN.1 SEQUENCE; the boolean constructor asks for indefinite length encoding (for streaming). */
public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  public SEQUENCE(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }
}
