// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.attr;

/** The issuer of an attribute certificate: V1Form (GeneralNames) or V2Form. */
public abstract class AttCertIssuer {

  /** 1 for V1Form, 2 for V2Form. */
  public abstract int getVForm();
}
