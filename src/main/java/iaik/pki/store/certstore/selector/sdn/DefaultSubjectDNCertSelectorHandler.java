package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

/**
 * This class represents the factory implementation for subject DN cert
 * selectors in default mode.
 */
class DefaultSubjectDNCertSelectorHandler implements SubjectDNCertSelectorHandler {

  /**
   * Constructs a subject cert selector that matches the certificate subject.
   * 
   * @param subjectDN
   *          the subjectDN to use for selecting certificates
   * @throws NullPointerException
   *           if the specified DN is <code>null</code>.
   */
  @Override
  public SubjectDNCertSelector getCertSelector(Name subjectDN) throws CertStoreException {
    // Normalization happens in the selector constructor; its CertStoreException for a name that
    // cannot be normalized passes straight through.
    return new DefaultSubjectDNCertSelector(subjectDN);
  }
  
  /**
  * Constructs a default certificate selector that distinctly identifies the
  * specified certificate by its subject DN and its SHA fingerprint.<br> 
  * 
  * @param cert
  *          the certificate to use for identifying certs
  * @throws CertStoreException
  *              Thrown if normalization of the base cert subject DN fails.
  * @throws NullPointerException
  *           if the specified certificate is <code>null</code>.
  */
 @Override
 public SubjectDNCertSelector getCertSelector(X509Certificate cert) throws CertStoreException {
   // This selector also compares the SHA fingerprint, so only certificates with the same subject
   // and the same fingerprint match.
   return new DefaultSubjectDNCertSelector(cert);
 }
  
  /**
   * Parses the given subject DN and constructs a selector for it.
   */
  @Override
  public SubjectDNCertSelector getCertSelector(String subjectDN) throws CertStoreException {
    try {
      // Parsing happens here rather than in the selector's String constructor, so a parse failure
      // is reported under this class name with code ":1", while normalization failures come from
      // the selector class.
      Name dn = NameUtils.getName(subjectDN);
      return new DefaultSubjectDNCertSelector(dn);
    }
    catch (UtilsException e) {
      throw new CertStoreException("Error parsing subjectDN.", null, getClass().getName() + ":1");
    }
  }

  /**
   * Returns the type of cert selector this handler is to construct.
   * 
   * @return the type of cert selector this handler is to construct.
   */
  @Override
  public String getSupportedType() {
    return "DEFAULT";
  }

}
