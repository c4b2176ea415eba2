// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** BasicConstraints: CA flag and path length (RFC 5280, 4.2.1.9). */
public class BasicConstraints extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  private boolean ca;

  private int pathLenConstraint = -1;

  /** Whether the subject is a CA. */
  public boolean ca() {
    return ca;
  }

  /** The path length constraint, -1 if there is none. */
  public int getPathLenConstraint() {
    return pathLenConstraint;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.x509.BasicConstraints bc = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value);
    ca = bc.isCA();
    pathLenConstraint = bc.getPathLenConstraint() == null ? -1 : bc.getPathLenConstraint().intValue();
  }
}
