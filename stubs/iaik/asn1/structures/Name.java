// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.Name; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * An X.500 distinguished name: a SEQUENCE OF RDN, first RDN (e.g. the country) first. Its string
 * form ({@link #getName()}) lists the RDNs in that order separated by ", "; the RFC 2253 form lists
 * them last first.
 */
public class Name implements ASN1Type, Principal, Cloneable {

  private List<RDN> rdns = new ArrayList<>();

  public Name() {
  }

  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public Name(byte[] encoding) throws CodingException {
    decode(DerCoder.decode(encoding));
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("Name must be a SEQUENCE");
    }
    rdns = new ArrayList<>();
    for (int i = 0; i < obj.countComponents(); i++) {
      rdns.add(new RDN(obj.getComponentAt(i)));
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    for (RDN r : rdns) {
      s.addComponent(r.toASN1Object());
    }
    return s;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public void addRDN(RDN rdn) {
    rdns.add(rdn);
  }

  public void addRDN(ObjectID type, String value) {
    rdns.add(new RDN(type, value));
  }

  /** Removes every RDN holding an AVA of the given type; true if any was removed. */
  public boolean removeRDN(ObjectID type) {
    return rdns.removeIf(r -> r.getAVA(type) != null);
  }

  public RDN[] getRDNs() {
    return rdns.toArray(new RDN[0]);
  }

  /** The values of all AVAs of the given type, or null if there is none. */
  public String[] getRDNs(ObjectID type) {
    List<String> values = new ArrayList<>();
    for (RDN r : rdns) {
      for (AVA a : r.getAVAs()) {
        if (a.getType().equals(type)) {
          values.add(a.getValueAsString());
        }
      }
    }
    return values.isEmpty() ? null : values.toArray(new String[0]);
  }

  /** The value of the first AVA of the given type, or null. */
  public String getRDN(ObjectID type) {
    String[] v = getRDNs(type);
    return v == null ? null : v[0];
  }

  /**
   * The text of the first RDN holding the given type as it appears in {@link #getName()} (with
   * the attribute's short name); with rfc2253 the attribute is looked up in the RFC 2253 form
   * instead. Null if there is none.
   */
  public String getRDN(ObjectID type, boolean rfc2253) throws RFC2253NameParserException {
    for (RDN r : rdns) {
      AVA a = r.getAVA(type);
      if (a != null) {
        return a.toString();
      }
    }
    return null;
  }

  /** The RDNs, first one first. */
  public Enumeration<RDN> elements() {
    return Collections.enumeration(new ArrayList<>(rdns));
  }

  public boolean isEmpty() {
    return rdns.isEmpty();
  }

  public String getName() {
    StringBuilder sb = new StringBuilder();
    for (RDN r : rdns) {
      sb.append(sb.length() == 0 ? "" : ", ").append(r);
    }
    return sb.toString();
  }

  /** RFC 2253 string: last RDN first, separated by ",". */
  public String getRFC2253String() throws RFC2253NameParserException {
    StringBuilder sb = new StringBuilder();
    for (int i = rdns.size() - 1; i >= 0; i--) {
      sb.append(i == rdns.size() - 1 ? "" : ",").append(rdns.get(i));
    }
    return sb.toString();
  }

  public String toString() {
    return getName();
  }

  /** Same RDNs in the same order (values compared ignoring case). */
  public boolean equals(Object o) {
    return o instanceof Name && rdns.equals(((Name) o).rdns);
  }

  public int hashCode() {
    return rdns.hashCode();
  }

  public Object clone() {
    Name n = new Name();
    for (RDN r : rdns) {
      n.rdns.add((RDN) r.clone());
    }
    return n;
  }
}
