/*
 * Creates the LDAP store's issuer and serial number selectors in the same way as the directory
 * handler, but each one is an LDAPIssuerSerialCertSelector.
 */
package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector;

import java.math.BigInteger;

/**
 * Creates the issuer and serial number selectors of the LDAP certificate store.
 */
public class LDAPIssuerSerialCertSelectorHandler implements iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorHandler {

  public IssuerSerialCertSelector getCertSelector(String issuer, boolean normalized, BigInteger serialNumber)
    throws CertStoreException {
    return new LDAPIssuerSerialCertSelector(issuer, normalized, serialNumber);
  }

  public IssuerSerialCertSelector getCertSelector(Name issuer, BigInteger serialNumber)
    throws CertStoreException {
    return new LDAPIssuerSerialCertSelector(issuer, serialNumber);
  }

  /**
   * Takes the LDAP store's protocol name rather than a literal, so this handler's registration key
   * always follows LDAPCertStore.protocolName.
   */
  public String getSupportedType() {
    return LDAPCertStore.protocolName;
  }
}
