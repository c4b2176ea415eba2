package iaik.pki.store.certstore.database.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

/**
 * A subject DN CertSelector implementation for the DatabaseStore
 * implementation.
 *
 * @see DefaultSubjectDNCertSelector
 */
public class DBSubjectDNCertSelector extends DefaultSubjectDNCertSelector
  implements DBCertSelector {

  /**
   * Creates a new instance of this class.
   *
   * @param name The subject's DistinguishedName as a
   * {@link iaik.asn1.structures.Name} object.
   * @throws CertStoreException to indicate an error while encoding the
   * subjectName.
   */
  public DBSubjectDNCertSelector(Name name) throws CertStoreException {
    // All three constructors delegate to the superclass, which may throw CertStoreException while
    // encoding the subject name.
    super(name);
  }

  /**
   * Creates a new instance of this class using a X509Certificate to
   * retrieve its subject.
   *
   * @param cert a certificate whose subjectDN field should be evaluated.
   * @throws CertStoreException to indicate an error while encoding the
   * subjectName.
   */
  public DBSubjectDNCertSelector(X509Certificate cert)
      throws CertStoreException {
    super(cert);
  }

  /**
   * Creates a new instance of this class using a String specifying
   * the subject's name.
   *
   * @param subjectName the subject elements to use for certificate selection.
   * @throws CertStoreException to indicate an error while encoding the
   * subjectName.
   */
  public DBSubjectDNCertSelector(String subjectName)
      throws CertStoreException {
    super(subjectName);
  }

  /**
   * {@inheritDoc}
   */
  public String getIndex() throws DBStoreException {
    try {
      // The index is derived from getSubjectDN() on each call, so it is never cached.
      return SubjectDNIndexer.getInstance().getSubjectIndex(getSubjectDN());
    } catch (CertStoreException csEx) {
      // Indexer failures become DBStoreException with the ":1" suffix and keep the original cause.
      throw new DBStoreException("Error creating index." ,csEx, 
          getClass().getName() + ":1");
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getSelectorName() {
    // Must equal the "pkim_subjectdn" table key.
    return "pkim_subjectdn";
  }
}

// End of DBSubjectDNCertSelector class
