// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import org.bouncycastle.asn1.ASN1Primitive;

/** SubjectAltName (RFC 5280, 4.2.1.6). */
public class SubjectAltName extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

  private GeneralNames generalNames;

  /** The names. */
  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    generalNames = Bridge.generalNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(value));
  }
}
