// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/** FreshestCRL: where delta CRLs are found (RFC 5280, 4.2.1.15); same syntax as CRLDistributionPoints. */
public class FreshestCRL extends CRLDistributionPoints {

  public static final ObjectID oid = new ObjectID("2.5.29.46", "FreshestCRL");

  @Override
  public ObjectID getObjectID() {
    return oid;
  }
}
