// Stands in for the IAIK base library (iaik-jce), interface iaik.asn1.EncodeListener; written from its callers in this project.
package iaik.asn1;

/**
 * Called by the encoder when an object it was registered on is reached (see
 * {@link ASN1Object#addEncodeListener(EncodeListener, int)} and
 * {@link ConstructedType#addEncodeListener(EncodeListener, int, int)}).
 */
public interface EncodeListener {

  void encodeCalled(ASN1Object object, int id) throws CodingException;
}
