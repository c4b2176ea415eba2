// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.GeneralSubtree; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/** GeneralSubtree ::= SEQUENCE { base GeneralName, minimum [0] DEFAULT 0, maximum [1] OPTIONAL }. */
public class GeneralSubtree implements ASN1Type {

  private GeneralName base;
  private int minimum;
  private int maximum = -1;

  public GeneralSubtree() {
  }

  public GeneralSubtree(GeneralName base) {
    this.base = base;
  }

  public GeneralSubtree(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    base = new GeneralName(obj.getComponentAt(0));
    minimum = 0;
    maximum = -1;
    for (int i = 1; i < obj.countComponents(); i++) {
      CON_SPEC cs = (CON_SPEC) obj.getComponentAt(i);
      cs.forceImplicitlyTagged(ASN.INTEGER);
      int v = ((BigInteger) ((ASN1Object) cs.getValue()).getValue()).intValue();
      if (cs.getAsnType().getTag() == 0) {
        minimum = v;
      } else {
        maximum = v;
      }
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(base.toASN1Object());
    if (minimum != 0) {
      s.addComponent(new CON_SPEC(0, new INTEGER(minimum), true));
    }
    if (maximum >= 0) {
      s.addComponent(new CON_SPEC(1, new INTEGER(maximum), true));
    }
    return s;
  }

  public GeneralName getBase() {
    return base;
  }

  public int getMinimum() {
    return minimum;
  }

  /** The maximum, -1 if absent. */
  public int getMaximum() {
    return maximum;
  }

  public String toString() {
    return "base " + base + (minimum != 0 ? ", min " + minimum : "") + (maximum >= 0 ? ", max " + maximum : "");
  }
}
