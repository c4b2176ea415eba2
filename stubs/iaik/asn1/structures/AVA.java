// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.AVA; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/** AttributeTypeAndValue of a distinguished name. */
public class AVA implements ASN1Type, Cloneable {

  private ObjectID type;
  private ASN1Object value;

  public AVA() {
  }

  public AVA(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }

  /** The value is written as PrintableString (country, serial number), IA5String (email, DC) or UTF8String. */
  public AVA(ObjectID type, String value) {
    this(type, stringValue(type, value));
  }

  public AVA(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  static ASN1Object stringValue(ObjectID type, String value) {
    if (type.equals(ObjectID.country) || type.equals(ObjectID.serialNumber) || type.equals(ObjectID.dnQualifier)) {
      return new PrintableString(value);
    }
    if (type.equals(ObjectID.emailAddress) || type.equals(ObjectID.domainComponent)) {
      return new IA5String(value);
    }
    return new UTF8String(value);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2) {
      throw new CodingException("AttributeTypeAndValue must be a SEQUENCE of two");
    }
    type = (ObjectID) obj.getComponentAt(0);
    value = obj.getComponentAt(1);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(type);
    s.addComponent(value);
    return s;
  }

  public ObjectID getType() {
    return type;
  }

  public ASN1Object getValue() {
    return value;
  }

  /** The value as text: the string of a string type, else '#' and the hex of the encoding. */
  public String getValueAsString() {
    if (value instanceof ASN1String) {
      return (String) value.getValue();
    }
    StringBuilder sb = new StringBuilder("#");
    for (byte b : DerCoder.encode(value)) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /** Equal types and values; string values compare ignoring case and repeated spaces. */
  public boolean equals(Object o) {
    if (!(o instanceof AVA)) {
      return false;
    }
    AVA a = (AVA) o;
    return type.equals(a.type) && normalized().equals(a.normalized());
  }

  private String normalized() {
    return getValueAsString().trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
  }

  public int hashCode() {
    return type.hashCode() ^ normalized().hashCode();
  }

  public Object clone() {
    return new AVA(type, value);
  }

  /** "SHORTNAME=value", escaped as in RFC 2253. */
  public String toString() {
    return type.getShortName() + "=" + escape(getValueAsString());
  }

  static String escape(String v) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (",+\"\\<>;".indexOf(c) >= 0 || (i == 0 && (c == ' ' || (c == '#' && !v.matches("#[0-9a-fA-F]+"))))
          || (i == v.length() - 1 && c == ' ')) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
