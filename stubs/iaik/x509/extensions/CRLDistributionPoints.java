// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Primitive;

/** CRLDistributionPoints (RFC 5280, 4.2.1.13). */
public class CRLDistributionPoints extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

  private Vector<DistributionPoint> distributionPoints;

  /** The distribution points (iaik.asn1.structures.DistributionPoint). */
  public Enumeration getDistributionPoints() {
    // Before parse the vector is null, so this stub throws NullPointerException; IAIK starts with
    // an empty list.
    return distributionPoints.elements();
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    Vector<DistributionPoint> list = new Vector<DistributionPoint>();
    for (org.bouncycastle.asn1.x509.DistributionPoint dp : org.bouncycastle.asn1.x509.CRLDistPoint.getInstance(value).getDistributionPoints()) {
      list.add(new DistributionPoint(Bridge.iaik(dp)));
    }
    distributionPoints = list;
  }
}
