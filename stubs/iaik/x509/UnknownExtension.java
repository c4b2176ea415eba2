// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/** An extension without an implementation here: keeps its OID and its decoded value. */
public class UnknownExtension extends V3Extension {

  private final ObjectID oid;

  private ASN1Object value;

  public UnknownExtension(ObjectID oid) {
    this.oid = oid;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  public void init(ASN1Object obj) {
    this.value = obj;
  }

  @Override
  public ASN1Object toASN1Object() {
    return value;
  }
}
