// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.GeneralName; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * GeneralName (RFC 5280). Its name is a String for rfc822Name, dNSName, uniformResourceIdentifier
 * and iPAddress (dotted/colon text), a {@link Name} for directoryName, an ObjectID for
 * registeredID, and the ASN1Object itself for the other kinds.
 */
public class GeneralName implements ASN1Type, Cloneable {

  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private int type;
  private Object name;

  public GeneralName() {
  }

  public GeneralName(int type, Object name) {
    this.type = type;
    this.name = name;
  }

  public GeneralName(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.CON_SPEC)) {
      throw new CodingException("GeneralName must be context specific tagged");
    }
    CON_SPEC cs = (CON_SPEC) obj;
    type = cs.getAsnType().getTag();
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        cs.forceImplicitlyTagged(ASN.IA5String);
        name = ((ASN1Object) cs.getValue()).getValue();
        break;
      case directoryName:
        name = new Name((ASN1Object) cs.getValue());
        break;
      case iPAddress:
        cs.forceImplicitlyTagged(ASN.OCTET_STRING);
        byte[] a = (byte[]) ((ASN1Object) cs.getValue()).getValue();
        try {
          name = a.length == 4 || a.length == 16 ? InetAddress.getByAddress(a).getHostAddress() : a;
        } catch (UnknownHostException e) {
          name = a;
        }
        break;
      case registeredID:
        cs.forceImplicitlyTagged(ASN.ObjectID);
        name = cs.getValue();
        break;
      case otherName:
      case ediPartyName:
        if (!((ASN1Object) cs.getValue()).isA(ASN.SEQUENCE) || cs.countComponents() != 1) {
          cs.forceImplicitlyTagged(ASN.SEQUENCE);
        }
        name = cs.getValue();
        break;
      default:
        name = cs.getValue();
    }
  }

  public ASN1Object toASN1Object() {
    switch (type) {
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String(name.toString()), true);
      case directoryName:
        return new CON_SPEC(type, ((Name) name).toASN1Object());
      case iPAddress:
        byte[] a;
        if (name instanceof byte[]) {
          a = (byte[]) name;
        } else {
          try {
            a = InetAddress.getByName(name.toString()).getAddress();
          } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid IP address " + name);
          }
        }
        return new CON_SPEC(type, new OCTET_STRING(a), true);
      case registeredID:
        return new CON_SPEC(type, (ObjectID) name, true);
      case x400Address:
        return new CON_SPEC(type, (ASN1Object) name, true);
      default:
        return new CON_SPEC(type, (ASN1Object) name, true);
    }
  }

  public int getType() {
    return type;
  }

  public Object getName() {
    return name;
  }

  /** Equal kind and name; text names compare ignoring case. */
  public boolean equals(Object o) {
    if (!(o instanceof GeneralName) || ((GeneralName) o).type != type) {
      return false;
    }
    Object other = ((GeneralName) o).name;
    if (name instanceof String && other instanceof String) {
      return ((String) name).equalsIgnoreCase((String) other);
    }
    if (name instanceof ASN1Object && other instanceof ASN1Object) {
      return Arrays.equals(DerCoder.encode((ASN1Object) name), DerCoder.encode((ASN1Object) other));
    }
    if (name instanceof byte[] && other instanceof byte[]) {
      return Arrays.equals((byte[]) name, (byte[]) other);
    }
    return name == null ? other == null : name.equals(other);
  }

  public int hashCode() {
    return type ^ (name instanceof String ? ((String) name).toLowerCase().hashCode()
        : name instanceof Name || name instanceof ObjectID ? name.hashCode() : 0);
  }

  public Object clone() {
    return new GeneralName(type, name instanceof Name ? ((Name) name).clone() : name);
  }

  public String toString() {
    String[] kinds = {"otherName", "rfc822Name", "dNSName", "x400Address", "directoryName", "ediPartyName",
        "uniformResourceIdentifier", "iPAddress", "registeredID"};
    return (type >= 0 && type < kinds.length ? kinds[type] : "[" + type + "]") + ": " + name;
  }
}
