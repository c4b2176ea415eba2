package iaik.pki.store.certstore.database.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;

import java.math.BigInteger;

/**
 * Implementation of a CertSelector, where the selected certificates
 * issuer name and certificate serial number need to match.
 * 
 * @see DBCertSelector
 * @see DefaultIssuerSerialCertSelector
 */
class DBIssuerSerialCertSelector 
  extends DefaultIssuerSerialCertSelector implements DBCertSelector {

  /**
   * Creates a new instance of
   * {@link iaik.pki.store.certstore.database.is.DBIssuerSerialCertSelector}
   */
  DBIssuerSerialCertSelector(Name issuer, BigInteger serial)
      throws CertStoreException {
    // Both constructors only delegate; issuer_ and serialNumber_ are set by the superclass.
    super(issuer, serial);
  }

  /**
   * Creates a new instance of
   * {@link iaik.pki.store.certstore.database.is.DBIssuerSerialCertSelector}
   */
  DBIssuerSerialCertSelector(String issuer, boolean rfc2253Encoding, 
      BigInteger serial) throws CertStoreException {
    super(issuer, rfc2253Encoding, serial);
  }

  /**
   * {@inheritDoc}
   */
  public String getIndex() throws DBStoreException {
    // The index is recomputed on every call, always with true as the encoding flag, whichever
    // constructor was used.
    try {
      return IssuerSerialIndexer.getInstance().getIssuerSerialIndex(issuer_, 
        true, serialNumber_);
    } catch (CertStoreException csEx) {
      // Indexer failures surface as DBStoreException with the ":1" suffix and keep the cause.
      throw new DBStoreException("Error creating index.", csEx, 
          getClass().getName() + ":1");
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getSelectorName() {
    // Must equal the "pkim_issuerserial" table key.
    return "pkim_issuerserial";
  }

}
