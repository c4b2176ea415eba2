// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.BCExtension;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;

/** OCSP ArchiveCutoff extension (RFC 6960, 4.4.4). */
public class ArchiveCutoff extends BCExtension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.6", "ArchiveCutoff");

  private Date cutoffTime;

  public Date getCutoffTime() {
    return cutoffTime;
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    try {
      cutoffTime = ASN1GeneralizedTime.getInstance(value).getDate();
    } catch (ParseException ex) {
      throw new CodingException("Invalid ArchiveCutoff: " + ex.getMessage());
    }
  }
}
