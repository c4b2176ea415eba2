// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** PolicyConstraints (RFC 5280, 4.2.1.11). */
public class PolicyConstraints extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.36", "PolicyConstraints");

  private int requireExplicitPolicy = -1;

  private int inhibitPolicyMapping = -1;

  /** requireExplicitPolicy, -1 if absent. */
  public int getRequireExplicitPolicy() {
    return requireExplicitPolicy;
  }

  /** inhibitPolicyMapping, -1 if absent. */
  public int getInhibitPolicyMapping() {
    return inhibitPolicyMapping;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.x509.PolicyConstraints pc = org.bouncycastle.asn1.x509.PolicyConstraints.getInstance(value);
    requireExplicitPolicy = pc.getRequireExplicitPolicyMapping() == null ? -1 : pc.getRequireExplicitPolicyMapping().intValue();
    inhibitPolicyMapping = pc.getInhibitPolicyMapping() == null ? -1 : pc.getInhibitPolicyMapping().intValue();
  }
}
