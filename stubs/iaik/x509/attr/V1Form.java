// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.attr;

import iaik.asn1.structures.GeneralNames;

/** V1Form of an attribute certificate issuer: its GeneralNames. */
public class V1Form extends AttCertIssuer {

  private final GeneralNames generalNames;

  public V1Form(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  @Override
  public int getVForm() {
    return 1;
  }
}
