// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.RDN; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.ArrayList;
import java.util.List;

/** RelativeDistinguishedName: a SET OF AttributeTypeAndValue. */
public class RDN implements ASN1Type, Cloneable {

  private List<AVA> avas = new ArrayList<>();

  public RDN() {
  }

  public RDN(ObjectID type, String value) {
    avas.add(new AVA(type, value));
  }

  public RDN(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public AVA[] getAVAs() {
    return avas.toArray(new AVA[0]);
  }

  /** The AVA of the given type, or null. */
  public AVA getAVA(ObjectID type) {
    for (AVA a : avas) {
      if (a.getType().equals(type)) {
        return a;
      }
    }
    return null;
  }

  /** The AVAs, in order. */
  public java.util.Enumeration elements() {
    return java.util.Collections.enumeration(new ArrayList<>(avas));
  }

  /** The RDN as in RFC 2253 ("type=value", multiple AVAs joined by "+"). */
  public String getRFC2253String() throws iaik.utils.RFC2253NameParserException {
    return toString();
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SET)) {
      throw new CodingException("RelativeDistinguishedName must be a SET");
    }
    avas = new ArrayList<>();
    for (int i = 0; i < obj.countComponents(); i++) {
      avas.add(new AVA(obj.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() {
    SET s = new SET();
    s.setSorted(true);
    for (AVA a : avas) {
      s.addComponent(a.toASN1Object());
    }
    return s;
  }

  /** Same AVAs, in any order. */
  public boolean equals(Object o) {
    if (!(o instanceof RDN)) {
      return false;
    }
    RDN r = (RDN) o;
    return avas.size() == r.avas.size() && avas.containsAll(r.avas);
  }

  public int hashCode() {
    int h = 0;
    for (AVA a : avas) {
      h += a.hashCode();
    }
    return h;
  }

  public Object clone() {
    RDN r = new RDN();
    for (AVA a : avas) {
      r.avas.add((AVA) a.clone());
    }
    return r;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (AVA a : avas) {
      sb.append(sb.length() == 0 ? "" : "+").append(a);
    }
    return sb.toString();
  }
}
