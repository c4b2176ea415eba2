/*
 * Creates the store independent issuer and serial number selectors, registered under type
 * "DEFAULT"; the class is package-private, so only code in this package can create it.
 */
package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;

import java.math.BigInteger;

/**
 * Creates the store independent issuer and serial number selectors.
 */
class DefaultIssuerSerialCertSelectorHandler implements IssuerSerialCertSelectorHandler {

  public IssuerSerialCertSelector getCertSelector(String issuer, boolean normalized, BigInteger serialNumber)
    throws CertStoreException {
    return new DefaultIssuerSerialCertSelector(issuer, normalized, serialNumber);
  }

  public IssuerSerialCertSelector getCertSelector(Name issuer, BigInteger serialNumber)
    throws CertStoreException {
    return new DefaultIssuerSerialCertSelector(issuer, serialNumber);
  }

  public String getSupportedType() {
    return "DEFAULT";
  }
}
