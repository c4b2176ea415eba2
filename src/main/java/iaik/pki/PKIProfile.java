package iaik.pki;

import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * <p>General profile containing the data to configure
 * all sub-modules.</p>
 * <p>This is the top level interface, which encapsulates the other profiles.</p>
 */

public interface PKIProfile {
  /**
   * Constant to be used as autoAddCertificates value
   * to disable adding supplied certificates.
   */
  public static final int AUTO_ADD_DISABLE = 0;

  /**
   * Constant to be used as autoAddCertificates value
   * to disable adding supplied end-entity certificates.
   */
  public static final int AUTO_ADD_EE_DISABLE = 1;

  /**
   * Constant to be used as autoAddCertificates value
   * to enable adding supplied certificates.
   */
  public static final int AUTO_ADD_ENABLE = 2;
  
  /**
   * Returns the <code>TrustStoreProfile</code> wrapped
   * by this <code>PKIProfile</code>.
   *
   * @return the trust store profile of this profile.
   */
  public TrustStoreProfile getTrustStoreProfile();

  /**
   * Returns the IndirectRevocationTrustStoreProfile wrapped
   * by this <code>PKIProfile</code>.
   * May return null, if none is set.
   *
   * @return the indirect trust store profile of this profile.
   */
  public TrustStoreProfile getIndirectRevocationTrustStoreProfile();

  /**
   * Returns the <code>RevocationProfile</code> wrapped
   * by this <code>PKIProfile</code>.
   *
   * @return the revocation profile of this profile.
   */
  public RevocationProfile getRevocationProfile();

  /**
   * Returns the <code>ValidationProfile</code> wrapped
   * by this <code>PKIProfile</code>.
   *
   * @return the validation profile of this profile.
   */
  public ValidationProfile getValidationProfile();

  /**
   * <p>Provides the mode in which supplied certificates
   * are used by the path-builder.</p>
   *
   * @return one of <code>AUTO_ADD_DISABLE</code>,
   *         <code>AUTO_ADD_EE_DISABLE</code> or
   *         <code>AUTO_ADD_ENABLE</code>.
   */
  public int autoAddCertificates();

  /**
   * Provides the value indicating whether the
   * authority information access extension should be used.
   *
   * @return <b>true</b>, if authority information access
   *         should be used,
   *         <b>false</b> otherwise.
   */
  public boolean useAuthorityInfoAccess();
  
}
