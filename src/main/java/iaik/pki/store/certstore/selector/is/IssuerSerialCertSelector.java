package iaik.pki.store.certstore.selector.is;

import iaik.pki.store.certstore.selector.CertSelector;

import java.math.BigInteger;

/**
 * Selects certificates by issuer name and serial number.
 */
public interface IssuerSerialCertSelector extends CertSelector {

  /**
   * Returns the normalized issuer name to select by.
   */
  String getNormalizedIssuer();

  /**
   * Returns the serial number to select by.
   */
  BigInteger getSerialNumber();
}
