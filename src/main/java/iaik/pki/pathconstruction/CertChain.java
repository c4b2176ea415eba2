package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.utils.Constants;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A modified certification path needed for path construction.
 * Besides used CertInfo's it stores already used certificates to keep track of
 * duplicate certificates, which otherwise might occur during path construction.
 */
class CertChain extends ArrayList {

  /**
   * Transient fields are not serialized. After deserialization both sets are null, because field
   * initializers do not run then.
   */
  protected transient Set usedCertificates = new HashSet();
  /**
   * containsCertInfo checks this set to keep a chain from repeating an entry.
   */
  protected transient Set usedCertInfos = new HashSet();

  /**
   * Creates an empty chain */
  public CertChain() {
    super();
  }

  /**
   * Creates an empty chain with the given initial capacity */
  public CertChain(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Creates a chain with the given elements */
  public CertChain(Collection c) {
    super(c);
  }

  /**
   * Removes the given certificate from the list of already used certificates during path construction */
  public void removeCertificate(X509Certificate cert) {
    // Removes the certificate only from usedCertificates. The list and usedCertInfos are
    // unchanged.
    usedCertificates.remove(cert);
  }

  /**
   * true, if the CertInfo already occurs in this chain */
  public boolean containsCertInfo(CertInfo certInfo) {
    return usedCertInfos.contains(certInfo);
  }

  /**
   * Adds the given CertInfo object to the set of already used CertInfo objects */
  public void addCertInfo(CertInfo certInfo) {
    usedCertInfos.add(certInfo);
  }

  /**
   * Adds the given certificate to the list of already used certificates
   * during path construction */
  public void addCertificate(X509Certificate cert) {
    usedCertificates.add(cert);
  }

  /**
   * Returns a shallow copy of this chain with its own copy of the set of
   * used CertInfo objects.
   *
   * @return a shallow (!) copy of this object.
   */
  public Object clone() {
    // Copies the element list with shared elements. The copy gets a fresh empty usedCertificates
    // from the field initializer and its own copy of usedCertInfos.
    CertChain result = new CertChain(this);

    // clone used cert infos
    result.usedCertInfos = new HashSet(usedCertInfos);

    return result;
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("Cert chain");
    result.append(Constants.LINE_SEPARATOR);
    for (int i=0; i < this.size(); i++ ) {
      CertInfo certInfo = (CertInfo)this.get(i);
      try {
        // Entries whose certificate cannot be loaded are left out of the text. No transaction ID
        // is used.
        result
          .append(Util.toString(certInfo.getCertificate(null).getFingerprintSHA()))
          .append(Constants.LINE_SEPARATOR);
      } catch (CertInfoStoreException ciex) {
        // ignore this
      }
    }
    return result.toString();
  }

}
