// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Primitive;

/** AuthorityKeyIdentifier (RFC 5280, 4.2.1.1). */
public class AuthorityKeyIdentifier extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

  private byte[] keyIdentifier;

  private GeneralNames authorityCertIssuer;

  private BigInteger authorityCertSerialNumber;

  /** The key identifier, or null. */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  /** The issuer names of the authority's certificate, or null. */
  public GeneralNames getAuthorityCertIssuer() {
    return authorityCertIssuer;
  }

  /** The serial number of the authority's certificate, or null. */
  public BigInteger getAuthorityCertSerialNumber() {
    return authorityCertSerialNumber;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value);
    keyIdentifier = aki.getKeyIdentifier();
    authorityCertIssuer = Bridge.generalNames(aki.getAuthorityCertIssuer());
    authorityCertSerialNumber = aki.getAuthorityCertSerialNumber();
  }
}
