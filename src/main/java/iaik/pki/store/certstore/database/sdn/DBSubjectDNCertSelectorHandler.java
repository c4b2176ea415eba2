package iaik.pki.store.certstore.database.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler;
import iaik.x509.X509Certificate;

/**
 * A DBSubjectDNCertSelectorHandler provides the means to
 * retrieve SubjectDNCertSelector instances for use with
 * DatabaseStore instances.
 *
 * @see SubjectDNCertSelectorHandler
 * @see DBSubjectDNCertSelector
 */
public class DBSubjectDNCertSelectorHandler
  implements SubjectDNCertSelectorHandler {

  /**
   * {@inheritDoc}
   */
  public SubjectDNCertSelector getCertSelector(Name crit)
      throws CertStoreException {
    // Each overload returns a fresh selector. A CertStoreException from encoding the name passes
    // through unchanged.
    return new DBSubjectDNCertSelector(crit);
  }

  /**
   * {@inheritDoc}
   */
  public SubjectDNCertSelector getCertSelector(X509Certificate crit)
      throws CertStoreException {
    return new DBSubjectDNCertSelector(crit);
  }

  /**
   * {@inheritDoc}
   */
  public SubjectDNCertSelector getCertSelector(String crit)
      throws CertStoreException {
    return new DBSubjectDNCertSelector(crit);
  }

  /**
   * {@inheritDoc}
   */
  public String getSupportedType() {
    // The same type string the other database selector handlers report, marking this handler for
    // database-backed stores.
    return "database";
  }

}

// End of SubjectDNCertSelectorHandler implementation.
