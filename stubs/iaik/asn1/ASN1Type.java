// Stands in for the IAIK base library (iaik-jce), interface iaik.asn1.ASN1Type; written from its callers in this project.
package iaik.asn1;

/** A structure that turns into an ASN1Object and is read back from one. */
public interface ASN1Type {

  void decode(ASN1Object obj) throws CodingException;

  ASN1Object toASN1Object() throws CodingException;
}
