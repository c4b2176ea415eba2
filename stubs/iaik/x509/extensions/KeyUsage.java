// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import org.bouncycastle.asn1.ASN1Primitive;

/** KeyUsage (RFC 5280, 4.2.1.3); bit n of the BIT STRING is the int value 1 << n. */
public class KeyUsage extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

  public static final int digitalSignature = 1;
  public static final int nonRepudiation = 2;
  public static final int keyEncipherment = 4;
  public static final int dataEncipherment = 8;
  public static final int keyAgreement = 16;
  public static final int keyCertSign = 32;
  public static final int cRLSign = 64;
  public static final int encipherOnly = 128;
  public static final int decipherOnly = 256;

  private int usage;

  /** The usage bits, bit n of the BIT STRING as 1 << n. */
  public int get() {
    return usage;
  }

  /** Whether all the given usage bits are set. */
  public boolean isSet(int bits) {
    return (usage & bits) == bits;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    usage = Bridge.flags(org.bouncycastle.asn1.ASN1BitString.getInstance(value));
  }
}
