package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.selector.CertSelector;

/**
 * This interface defines a certificate selector which selects the 
 * certificates according to subject name.
 */
public interface SubjectDNCertSelector extends CertSelector {

  /**
   * Returns the normalized subject DN that is used for this selector. If 
   * matching uses additional information like hash values or other those
   * are not given by this method.   
   *
   * @return the normalized subject distinguished name
   */
  String getNormalizedSubjectDN();

  /**
   * Returns the subject DN that is used for this selector. If 
   * matching uses additional information like hash values or other those
   * are not given by this method.   
   *
   * @return the subject distinguished name
   */
  Name getSubjectDN();
}
