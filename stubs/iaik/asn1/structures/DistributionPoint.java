// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.DistributionPoint; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * DistributionPoint (RFC 5280): distributionPoint [0] (fullName [0] GeneralNames or
 * nameRelativeToCRLIssuer [1] RDN), reasons [1] ReasonFlags, cRLIssuer [2] GeneralNames.
 */
public class DistributionPoint implements ASN1Type {

  public static final int unused = 0x80;
  public static final int keyCompromise = 0x40;
  public static final int cACompromise = 0x20;
  public static final int affiliationChanged = 0x10;
  public static final int superseded = 0x08;
  public static final int cessationOfOperation = 0x04;
  public static final int certificateHold = 0x02;
  public static final int privilegeWithdrawn = 0x8000;
  public static final int aACompromise = 0x0100;

  private ASN1Type distributionPointName;
  private int reasonFlags = -1;
  private GeneralNames crlIssuer;

  public DistributionPoint() {
  }

  public DistributionPoint(ASN1Type distributionPointName) {
    this.distributionPointName = distributionPointName;
  }

  public DistributionPoint(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC cs = (CON_SPEC) obj.getComponentAt(i);
      switch (cs.getAsnType().getTag()) {
        case 0:
          distributionPointName = decodeName((ASN1Object) cs.getValue());
          break;
        case 1:
          cs.forceImplicitlyTagged(ASN.BIT_STRING);
          reasonFlags = reasonsToInt((BIT_STRING) cs.getValue());
          break;
        case 2:
          cs.forceImplicitlyTagged(ASN.SEQUENCE);
          crlIssuer = new GeneralNames((ASN1Object) cs.getValue());
          break;
        default:
          throw new CodingException("Unknown DistributionPoint component [" + cs.getAsnType().getTag() + "]");
      }
    }
  }

  /** DistributionPointName: a GeneralNames or an RDN. */
  static ASN1Type decodeName(ASN1Object name) throws CodingException {
    CON_SPEC cs = (CON_SPEC) name;
    if (cs.getAsnType().getTag() == 0) {
      cs.forceImplicitlyTagged(ASN.SEQUENCE);
      return new GeneralNames((ASN1Object) cs.getValue());
    }
    cs.forceImplicitlyTagged(ASN.SET);
    return new RDN((ASN1Object) cs.getValue());
  }

  static ASN1Object encodeName(ASN1Type name) {
    ASN1Object inner = name instanceof RDN ? ((RDN) name).toASN1Object() : ((GeneralNames) name).toASN1Object();
    return new CON_SPEC(name instanceof RDN ? 1 : 0, inner, true);
  }

  /** The reason flags as an int: bit 0 of the BIT STRING is 0x80, bit 8 is 0x8000... */
  static int reasonsToInt(BIT_STRING bits) {
    byte[] b = (byte[]) bits.getValue();
    int r = 0;
    if (b.length > 0) {
      r = b[0] & 0xff;
    }
    if (b.length > 1) {
      r |= (b[1] & 0xff) << 8;
    }
    return r;
  }

  static BIT_STRING intToReasons(int flags) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 16; i++) {
      int mask = i < 8 ? 0x80 >>> i : 0x8000 >>> (i - 8);
      sb.append((flags & mask) != 0 ? '1' : '0');
    }
    String s = sb.toString().replaceAll("0+$", "");
    return new BIT_STRING(s);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    if (distributionPointName != null) {
      s.addComponent(new CON_SPEC(0, encodeName(distributionPointName)));
    }
    if (reasonFlags >= 0) {
      s.addComponent(new CON_SPEC(1, intToReasons(reasonFlags), true));
    }
    if (crlIssuer != null) {
      s.addComponent(new CON_SPEC(2, crlIssuer.toASN1Object(), true));
    }
    return s;
  }

  public ASN1Type getDistributionPointName() {
    return distributionPointName;
  }

  /** The reason flags, -1 if absent. */
  public int getReasonFlags() {
    return reasonFlags;
  }

  public GeneralNames getCrlIssuer() {
    return crlIssuer;
  }

  /** The first directory name of the cRLIssuer, or null. */
  public Name getCrlIssuerName() {
    GeneralName[] n = crlIssuer == null ? null : crlIssuer.getNames(GeneralName.directoryName);
    return n == null ? null : (Name) n[0].getName();
  }

  public String toString() {
    return "DistributionPoint: " + distributionPointName + (reasonFlags >= 0 ? ", reasons " + Integer.toHexString(reasonFlags) : "")
        + (crlIssuer != null ? ", cRLIssuer " + crlIssuer : "");
  }
}
