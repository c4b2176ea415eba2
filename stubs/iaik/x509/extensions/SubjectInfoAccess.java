// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;
import org.bouncycastle.asn1.ASN1Primitive;

/** SubjectInfoAccess: access descriptions for the subject (RFC 5280, 4.2.2.2). */
public class SubjectInfoAccess extends BCExtension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.11", "SubjectInfoAccess");

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.ASN1Sequence seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(value);
    for (int i = 0; i < seq.size(); i++) {
      org.bouncycastle.asn1.x509.AccessDescription.getInstance(seq.getObjectAt(i));
    }
  }
}
