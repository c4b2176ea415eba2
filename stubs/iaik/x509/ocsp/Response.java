// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/** The response bytes of an OCSP response, of some response type. */
public abstract class Response {

  /** The OID of the response type. */
  public abstract ObjectID getResponseType();
}
