// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralSubtree;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import org.bouncycastle.asn1.ASN1Primitive;

/** NameConstraints (RFC 5280, 4.2.1.10). */
public class NameConstraints extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.30", "NameConstraints");

  private GeneralSubtree[] permittedSubtrees;

  private GeneralSubtree[] excludedSubtrees;

  /** The permitted subtrees, or null. */
  public GeneralSubtree[] getPermittedSubtrees() {
    return permittedSubtrees;
  }

  /** The excluded subtrees, or null. */
  public GeneralSubtree[] getExcludedSubtrees() {
    return excludedSubtrees;
  }

  private static GeneralSubtree[] subtrees(org.bouncycastle.asn1.x509.GeneralSubtree[] trees) throws CodingException {
    if (trees == null) {
      return null;
    }
    GeneralSubtree[] list = new GeneralSubtree[trees.length];
    for (int i = 0; i < trees.length; i++) {
      list[i] = new GeneralSubtree(Bridge.iaik(trees[i]));
    }
    return list;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.x509.NameConstraints nc = org.bouncycastle.asn1.x509.NameConstraints.getInstance(value);
    permittedSubtrees = subtrees(nc.getPermittedSubtrees());
    excludedSubtrees = subtrees(nc.getExcludedSubtrees());
  }
}
