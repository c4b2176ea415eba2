package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link RevocationInfo} contains all {@link RevocationSource}s for a
 * {@link X509Certificate}.
 *
 **/
class RevocationInfoImpl implements RevocationInfo {

  /**
   * The certificate.
   */
  protected X509Certificate certificate;

  /**
   * The revocation sources.
   */
  protected List revocationSources;

  /**
   * Create a new <code>RevocationInfo</code> object for the specified <code>
   * X509Certificate</code>.
   * @param certificate The <code>X509Certificate</code> for which this
   *   <code>RevocationInfo</code> is.
   */
  public RevocationInfoImpl(X509Certificate certificate) {
    // revocationSources stays null until a source is added, so getRevocationSources returns null
    // for an instance built this way.
    this.certificate = certificate;
  }

  /**
   * Create a new <code>RevocationInfo</code> object for the specified <code>
   * X509Certificate</code>.
   * @param certificate The <code>X509Certificate</code> for which this
   *   <code>RevocationInfo</code> is.
   * @param revocationSource the <code>RevocationSource</code> for this
   *   certificate.
   */
  public RevocationInfoImpl(X509Certificate certificate, RevocationSource revocationSource) {
    this.certificate = certificate;
    this.revocationSources = new ArrayList(1);
    this.revocationSources.add(revocationSource);
  }

  /**
   * Create a new <code>RevocationInfo</code> object for the specified <code>
   * X509Certificate</code>.
   * @param certificate The <code>X509Certificate</code> for which this
   *   <code>RevocationInfo</code> is.
   * @param revocationSources the <code>RevocationSource</code>s for this certificate.
   */
  public RevocationInfoImpl(X509Certificate certificate, Collection revocationSources) {
    this.certificate = certificate;
    // The collection must not be null. Duplicates within it, judged by equals, are dropped.
    addRevocationSources(revocationSources);
  }

  /**
   * Add the specified <code>RevocationSource</code> to this <code>RevocationInfo
   * </code>.
   * @param revocationSource the <code>RevocationSource</code> to allow for this
   *   <code>X509Certificate</code>.
   */
  public void addRevocationSource(RevocationSource revocationSource) {
    if (this.revocationSources == null) {
      this.revocationSources = new ArrayList(1);
    }
    // Duplicates are detected by equals through a linear scan, so adding n sources costs O(n²)
    // comparisons.
    if (!this.revocationSources.contains(revocationSource)) {
      this.revocationSources.add(revocationSource);
    }
  }

  /**
   * Add the specified <code>Collection</code> of <code>RevocationSource</code>
   * objects to this <code>RevocationInfo</code>.
   * @param revocationSources the <code>Collection</code> of <code>RevocationSource
   *   </code> objects.
   */
  public void addRevocationSources(Collection revocationSources) {
    if (this.revocationSources == null) {
      this.revocationSources = new ArrayList(revocationSources.size());
    }
    for (Iterator i = revocationSources.iterator(); i.hasNext(); ) {
      RevocationSource rs = (RevocationSource) i.next();
      if (!this.revocationSources.contains(rs)) {
        this.revocationSources.add(rs);
      }
    }
  }

  public boolean equals(Object obj) {
    if (obj instanceof RevocationInfo) {
      RevocationInfo ri = (RevocationInfo) obj;
      if (this.certificate.equals(ri.getCertificate())) {
        Collection otherRevSources = ri.getRevocationSources();
        if (otherRevSources == null || this.revocationSources == null) {
          return otherRevSources == this.revocationSources;
        }
        // The order of sources is ignored; only the counts and containment are compared.
        return otherRevSources.size() == this.revocationSources.size() &&
               this.revocationSources.containsAll(otherRevSources);
      }
    }
    return false;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public Collection getRevocationSources() {
    return this.revocationSources;
  }

  public int hashCode() {
    // Uses only the certificate, which equals also requires to match, so equal instances hash
    // equally.
    return certificate.hashCode();
  }

}
