// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.AccessDescription; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/** AccessDescription ::= SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }. */
public class AccessDescription implements ASN1Type {

  private ObjectID accessMethod;
  private GeneralName accessLocation;

  public AccessDescription() {
  }

  public AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
    this.accessMethod = accessMethod;
    this.accessLocation = accessLocation;
  }

  public AccessDescription(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 2) {
      throw new CodingException("AccessDescription must have two components");
    }
    accessMethod = (ObjectID) obj.getComponentAt(0);
    accessLocation = new GeneralName(obj.getComponentAt(1));
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(accessMethod);
    s.addComponent(accessLocation.toASN1Object());
    return s;
  }

  public ObjectID getAccessMethod() {
    return accessMethod;
  }

  public GeneralName getAccessLocation() {
    return accessLocation;
  }

  public String toString() {
    return accessMethod.getName() + ": " + accessLocation;
  }
}
