// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

/** V2Form of an attribute certificate issuer (RFC 5755, 4.2.3); only its issuerName is kept. */
public class V2Form extends AttCertIssuer {

  private final GeneralNames issuerName;

  public V2Form(GeneralNames issuerName) {
    this.issuerName = issuerName;
  }

  /** The issuerName, or null if absent. */
  public GeneralNames getIssuerName() {
    return issuerName;
  }

  @Override
  public int getVForm() {
    return 2;
  }
}
