// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.ocsp;

/** UnknownInfo of an OCSP "unknown" status (RFC 6960: NULL). */
public class UnknownInfo {

  @Override
  public String toString() {
    return "UnknownInfo";
  }
}
