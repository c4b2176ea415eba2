package iaik.cms;

import iaik.asn1.ASN1Type;

/**
 * Identifies a key. Types in use: 0 IssuerAndSerialNumber, 1 SubjectKeyIdentifier,
 * 2 RecipientKeyIdentifier, 4 OriginatorPublicKey.
 */
public interface KeyIdentifier extends ASN1Type {

  /**
   * Gets the type of this key identifier.
   * @return the type of this key identifier
   */
  public int getKeyIdType();

  /**
   * Gets the name of the type of this key identifier.
   * @return the type name, e.g. "IssuerAndSerialNumber"
   */
  public String getKeyIdTypeName();

}
