package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;

import java.math.BigInteger;

/**
 * Creates issuer and serial number selectors for one store type.
 */
public interface IssuerSerialCertSelectorHandler extends CertSelectorHandler {

  /**
   * Creates a selector for the given issuer, already normalized if
   * <code>normalized</code> is <code>true</code>.
   */
  IssuerSerialCertSelector getCertSelector(String issuer, boolean normalized, BigInteger serialNumber)
    throws CertStoreException;

  /**
   * Creates a selector for the given issuer.
   */
  IssuerSerialCertSelector getCertSelector(Name issuer, BigInteger serialNumber)
    throws CertStoreException;
}
