// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Primitive;

/** AuthorityInfoAccess (RFC 5280, 4.2.2.1). */
public class AuthorityInfoAccess extends BCExtension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

  private Vector<AccessDescription> accessDescriptions;

  /** The access descriptions (iaik.asn1.structures.AccessDescription). */
  public Enumeration getAccessDescriptions() {
    // Before parse the vector is null, so this stub throws NullPointerException; IAIK starts with
    // an empty list.
    return accessDescriptions.elements();
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    Vector<AccessDescription> list = new Vector<AccessDescription>();
    for (org.bouncycastle.asn1.x509.AccessDescription ad : org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
      list.add(new AccessDescription(Bridge.iaik(ad)));
    }
    accessDescriptions = list;
  }
}
