package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.CryptoUtils;

/**
 * One entry of the SMIMECapabilities attribute (RFC 3851):
 * <pre>
 * SMIMECapability ::= SEQUENCE {
 *   capabilityID OBJECT IDENTIFIER,
 *   parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 */
public class SMIMECapability implements ASN1Type {

  /** The capability (e.g. algorithm) identifier. */
  private ObjectID capabilityID_;

  /** The parameters, or null. */
  private ASN1Object parameters_;

  /**
   * Empty constructor, for parsing (ASN.parseSequenceOf).
   */
  public SMIMECapability() {
  }

  /**
   * Creates an SMIMECapability for the given capability ID, without parameters.
   * @param capabilityID the capability identifier
   */
  public SMIMECapability(ObjectID capabilityID) {
    capabilityID_ = capabilityID;
  }

  public void decode(ASN1Object obj) throws CodingException {
    int n = obj.countComponents();
    if (n < 1 || n > 2) {
      throw new CodingException("Invalid SMIMECapability encoding. Invalid number of components: " + n);
    }
    capabilityID_ = (ObjectID) obj.getComponentAt(0);
    parameters_ = (n == 2) ? obj.getComponentAt(1) : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(capabilityID_);
    if (parameters_ != null) {
      seq.addComponent(parameters_);
    }
    return seq;
  }

  /**
   * Gets the capability identifier.
   * @return the capability ID
   */
  public ObjectID getCapabilityID() {
    return capabilityID_;
  }

  /**
   * Sets the parameters of this capability (e.g. the key length of RC2).
   * @param parameters the parameters
   */
  public void setParameters(ASN1Object parameters) {
    parameters_ = parameters;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SMIMECapability)) {
      return false;
    }
    try {
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
          DerCoder.encode(((SMIMECapability) obj).toASN1Object()));
    } catch (Exception ex) {
      return false;
    }
  }

  public int hashCode() {
    return capabilityID_.hashCode();
  }

  public String toString() {
    return capabilityID_.getName() + ((parameters_ != null) ? " (" + parameters_ + ")" : "");
  }

}
