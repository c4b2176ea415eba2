package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;
import iaik.x509.X509Certificate;

/**
 * This interface describes a handler that helps in creating subjectDN
 * cert selectors of distinct types.
 * 
 * @see SubjectDNCertSelectorFactory
 */
public interface SubjectDNCertSelectorHandler extends CertSelectorHandler {

  /**
   * Constructs a cert selector that filters all those certificates from
   * a cert stores content that match the given subjectDN.
   * 
   * @param subjectDN
   *          The exact subject DN to select certificates for.
   * @return The cert selector implementation for the specified subject DN.
   * @throws NullPointerException
   *           If the given subjectDN is <code>null</code>.
   * @throws CertStoreException
   *           If the cert selector handle fails to create the cert selector
   */
  SubjectDNCertSelector getCertSelector(Name subjectDN) throws CertStoreException;
  
  /**
   * Constructs a cert selector that filters all those certificates from
   * a cert stores content that match the given base cert.
   * 
   * @param subjectDN
   *          The certificate to select certificates for.
   * @return The cert selector implementation for the specified certificate.
   * @throws NullPointerException
   *           If the given certificate is <code>null</code>.
   * @throws CertStoreException
   *           If the cert selector handle fails to create the cert selector
   */
  SubjectDNCertSelector getCertSelector(X509Certificate subjectDN) throws CertStoreException;

  /**
   * Constructs a cert selector that filters all those certificates from
   * a cert stores content that match on subjectDN the given subject DN.
   * 
   * @param subjectDN
   *          The exact subject DN to select certificates for.
   * @return The cert selector implementation for the specified subject DN.
   * @throws NullPointerException
   *           If the given subject DN is <code>null</code>.
   * @throws CertStoreException
   *           If the cert selector handle fails to create the cert selector
   */
  SubjectDNCertSelector getCertSelector(String subjectDN) throws CertStoreException;
}
