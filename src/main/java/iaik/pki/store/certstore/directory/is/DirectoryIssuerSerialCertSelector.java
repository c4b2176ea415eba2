/*
 * Builds issuer-and-serial-number certificate selectors for the directory store. The inherited
 * selector holds the issuer and serial number. Each constructor then asks the shared
 * IssuerSerialIndexer for an index string, which getIndex returns.
 */
package iaik.pki.store.certstore.directory.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;

import java.math.BigInteger;

class DirectoryIssuerSerialCertSelector
    extends DefaultIssuerSerialCertSelector
    implements DirectoryCertSelector
{

  /**
   * Stays null when the no-argument constructor is used.
   */
  String index;


  DirectoryIssuerSerialCertSelector() {
    super();
  }


  DirectoryIssuerSerialCertSelector( Name issuer, BigInteger serialNumber ) throws CertStoreException {
    super(issuer, serialNumber);

    // Runs after super so that issuer_ is already set by the superclass. This constructor always
    // passes true as the second argument.
    this.index = IssuerSerialIndexer.getInstance().getIssuerSerialIndex(issuer_, true, serialNumber);
  }

  DirectoryIssuerSerialCertSelector( String issuer, boolean isNonNormalizedDN, BigInteger serialNumber ) throws CertStoreException {
    super(issuer, isNonNormalizedDN, serialNumber);

    this.index = IssuerSerialIndexer.getInstance().getIssuerSerialIndex(issuer_, isNonNormalizedDN, serialNumber);
  }

  public String getIndex() {
    return index;
  }


  public String getSelectorName() {
    return "issuerserial";
  }


}
