// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.extensions;

import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.RDN;
import iaik.x509.BCExtension;
import iaik.x509.Bridge;
import org.bouncycastle.asn1.ASN1Primitive;

/** IssuingDistributionPoint of a CRL (RFC 5280, 5.2.5). */
public class IssuingDistributionPoint extends BCExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");

  private org.bouncycastle.asn1.x509.IssuingDistributionPoint idp;

  private ASN1Type distributionPointName;

  /** The distribution point name: GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer), or null. */
  public ASN1Type getDistributionPointName() {
    return distributionPointName;
  }

  public boolean getOnlyContainsUserCerts() {
    return idp.onlyContainsUserCerts();
  }

  public boolean getOnlyContainsCaCerts() {
    return idp.onlyContainsCACerts();
  }

  public boolean getOnlyContainsAttributeCerts() {
    return idp.onlyContainsAttributeCerts();
  }

  public boolean getIndirectCRL() {
    return idp.isIndirectCRL();
  }

  /** The onlySomeReasons bits (bit n as 1 << n), -1 if absent (all reasons). */
  public int getReasonFlags() {
    return idp.getOnlySomeReasons() == null ? -1 : Bridge.flags(idp.getOnlySomeReasons());
  }

  @Override
  public ObjectID getObjectID() {
    return oid;
  }

  @Override
  protected void parse(ASN1Primitive value) throws CodingException {
    org.bouncycastle.asn1.x509.IssuingDistributionPoint p = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(value);
    org.bouncycastle.asn1.x509.DistributionPointName name = p.getDistributionPoint();
    ASN1Type dpName = null;
    if (name != null) {
      try {
        dpName = name.getType() == org.bouncycastle.asn1.x509.DistributionPointName.FULL_NAME
            ? Bridge.generalNames(name.getName()) : new RDN(Bridge.iaik(name.getName()));
      } catch (CodingException ex) {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }
    idp = p;
    distributionPointName = dpName;
  }
}
