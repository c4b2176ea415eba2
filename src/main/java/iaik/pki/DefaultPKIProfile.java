package iaik.pki;

import iaik.asn1.structures.AlgorithmID;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.truststore.TrustStoreProfile;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

/**
 * The DefaultPKIProfile class is a default implementation of
 * the {@link PKIProfile} interface. Configuration parameters are set through
 * the <code>setXXX</code> methods.
 *
 */
public class DefaultPKIProfile implements PKIProfile,
                                          ValidationProfile,
                                          RevocationProfile {

  /**
  * A hashtable containing maximum revocation ages for given alternative sources.
  * Keys must be constants defined in the {@link RevocationSourceTypes} class.
  * Values are long values in milliseconds.
  */
  protected Hashtable maxRevocationAges_;

  /**
   * Parameter for the autoAddCertificates feature defining how the
   * PKI should add retrieved certificates to the store in cert discovery.
   */
  protected int autoAddCertificates_;
  
  /**
   * If the certificate has an AuthorityInfoAccess extension, uris from
   * there will be used for cert discovery.
   */
  protected boolean useAuthorityInfoAccess_;
  
  /**
   * The maximum age of revocation info in milliseconds.
   * A 0 indicates that the revocation info are only considered
   * valid if the current time is within the "thisUpdate" and
   * "nextUpdate" values.
   */
  protected long maxRevocationAge_;

  /**
   * This attribute stores the order in which online revocation information
   * should be used. The possible values are defined in
   * {@link RevocationSourceTypes}.
   */
  protected String[] preferredServiceOrder_;

  /**
   * Caches the hash algorithm to be used in OCSP requests in string format.
   */
  protected String ocspRequestHashAlgorithm_;

  /**
   * The user-constrained-policy-set contains one or more OID strings which
   * identify policies. One of these policies must be valid in the certificate
   * path. If the certificate policies extension in the certificates does not
   * contain any of these policies, and user-constrained-policy-set is
   * not empty, the certificate path will fail to validate.
   */
  protected Set initialPolicySet_;

  /**
   * If true, any policy mapping encountered during certificate path
   * processing causes certificate path validation to fail. If
   * false, policy mapping is supported. Represents the initial value of
   * the inhibit-policy-mapping variable.
   */
  protected boolean initialPolicyMappingInhibit_;

  /**
   * If set to true then it is required that the certificate path is valid
   * with respect to at least one policy listed in the
   * user-constrained-policy-set.
   * Represents the initial value of the
   * explicit-policy (X.509) variable.
   */
  protected boolean initialExplicitPolicy_;

  /**
   * Represents the initial value of the inhibit-any-policy variable.
   */
  protected boolean initialAnyPolicyInhibit_;

  /**
   * The name constraints processing mode.
   * If true, then name constraints processing is performed. If false,
   * then it is not performed.
   */
  protected boolean nameConstraintsProcessing_;

  /**
   * The policy processing mode.
   * If true, then policy processing is performed. If false,
   * then it is not performed.
   */
  protected boolean policyProcessing_;

  /**
   * The revocation checking mode.
   * This parameter controls if revocation checking is performed or not.
   * If true is passed, then revocation checking are performed
   * based on the configured revocation sources.
   * If false is passed, then revocation checking is not performed.
   * Default true.
   */
  protected boolean revocationChecking_;

  /**
   * The trust store profile containing the trust store parameters.
   */
  protected TrustStoreProfile trustStoreProfile_;

  /**
   * A trust store profile containing the trust store parameters used for
   * indirect revocation info.
   */
  protected TrustStoreProfile indirectRevoctionTrustStoreProfile_;


  /**
   * Creates a new {@link DefaultPKIProfile} object and initializes it with
   * default values.
   *
   * @param tsp The {@link TrustStoreProfile} that this profile should support.
   */
  public DefaultPKIProfile(TrustStoreProfile tsp) {

    // Fields get their defaults before the null check: revocation checking on, policy and name
    // constraints processing off, CRL asked before OCSP, and a maximum revocation age of 0.
    maxRevocationAges_ = new Hashtable();
    autoAddCertificates_ = 0;
    useAuthorityInfoAccess_ = true;
    maxRevocationAge_ = 0L;
    preferredServiceOrder_ = new String[]{"crl",
                                          "ocsp"};
    ocspRequestHashAlgorithm_ = null;
    initialPolicySet_ = Collections.EMPTY_SET;
    initialPolicyMappingInhibit_ = false;
    initialExplicitPolicy_ = false;
    initialAnyPolicyInhibit_ = false;
    nameConstraintsProcessing_ = false;
    policyProcessing_ = false;
    revocationChecking_ = true;
    trustStoreProfile_ = null;
    indirectRevoctionTrustStoreProfile_ = null;

    // A null profile is rejected here and in setTrustStoreProfile, so getTrustStoreProfile never
    // returns null.
    if (tsp == null) {
      throw new NullPointerException("Trust store profile must not be null.");
    }
    trustStoreProfile_ = tsp;
  }


  @Override
  public int autoAddCertificates() {
    return autoAddCertificates_;
  }


  @Override
  public TrustStoreProfile getIndirectRevocationTrustStoreProfile() {
    return indirectRevoctionTrustStoreProfile_;
  }
 
 
  @Override
  public boolean getInitialAnyPolicyInhibit() {
    return initialAnyPolicyInhibit_;
  }


  @Override
  public boolean getInitialExplicitPolicy() {
    return initialExplicitPolicy_;
  }


  @Override
  public boolean getInitialPolicyMappingInhibit() {
    return initialPolicyMappingInhibit_;
  }


  @Override
  public Set getInitialPolicySet() {
    return initialPolicySet_;
  }


  @Override
  public long getMaxRevocationAge(String revType) {
    // A per-type age set with setMaxRevocationAge(String, long) overrides the default, and a null
    // or unknown type gets the default. Example: a default of 0 and "ocsp" set to 3600000 gives
    // one hour for "ocsp" and 0 for "crl".
    Long age = null;
 
    if (revType != null) {
      age = (Long)maxRevocationAges_.get(revType);
    }
 
    return (age == null) ? maxRevocationAge_ : age.longValue();
  }


  @Override
  public boolean getNameConstraintsProcessing() {
    return nameConstraintsProcessing_;
  }


  /**
   * Gets the OCSP request hash algorithm. If none has been set, then
   * SHA-1 is used.
   *
   * @return The OCSP hash algorithm name in string format.
   */
  @Override
  public String getOCSPRequestHashAlgorithm() {
  // The default is computed once and cached in the field, so later calls skip the lookup. A value
  // set with setOCSPRequestHashAlgorithm takes precedence. If the lookup fails, the field stays
  // null and null is returned.
  if (ocspRequestHashAlgorithm_ == null) {
    try {
      // keeps the catch clause below valid
      if (false) {
        throw (NoSuchAlgorithmException) null;
      }
      ocspRequestHashAlgorithm_ =
        AlgorithmID.sha1.getImplementationName();
    } catch (NoSuchAlgorithmException nsae) {
        // ignore
    }
  }
 
  return ocspRequestHashAlgorithm_;
  }


  @Override
  public boolean getPolicyProcessing() {
    return policyProcessing_;
  }


  @Override
  public String[] getPreferredServiceOrder(X509Certificate certificate) {
    // Returns the stored array itself for every certificate, so changing its elements changes the
    // profile.
    return preferredServiceOrder_;
  }


  @Override
  public boolean getRevocationChecking() {
    return revocationChecking_;
  }


  @Override
  public RevocationProfile getRevocationProfile() {
    return this;
  }


  @Override
  public TrustStoreProfile getTrustStoreProfile() {
    return trustStoreProfile_;
  }


  @Override
  public ValidationProfile getValidationProfile() {
    return this;
  }


  /**
   * Sets how the PKI should handle discovered certs.
   *
   * @param autoAdd The AutoAddParameter.
   */
  public void setAutoAddCertificates(int autoAdd) {
    this.autoAddCertificates_ = autoAdd;
  }    


  /**
   * Sets a {@link TrustStoreProfile} used for indirect revocation info.
   *
   * @param tsp The new TrustStoreProfile.
   */
  public void setIndirectRevocationTrustStoreProfile(TrustStoreProfile tsp) {
    // Null is rejected, so once set the indirect profile cannot be cleared. Before that the getter
    // returns null.
    if (tsp == null) {
      throw new NullPointerException(
        "\"trustStoreProfile\" parameter must not be null.");
    }
    this.indirectRevoctionTrustStoreProfile_ = tsp;
  }


  /**
   * @param initialAnyPolicyInhibit The initialAnyPolicyInhibit to set.
   */
  public void setInitialAnyPolicyInhibit(boolean initialAnyPolicyInhibit) {
    this.initialAnyPolicyInhibit_ = initialAnyPolicyInhibit;
  }


  /**
   * @param initialExplicitPolicy The initialExplicitPolicy to set.
   */
  public void setInitialExplicitPolicy(boolean initialExplicitPolicy) {
    this.initialExplicitPolicy_ = initialExplicitPolicy;
  }


  /**
   * @param initialPolicyMappingInhibit The initialPolicyMappingInhibit to set.
   */
  public void setInitialPolicyMappingInhibit(boolean initialPolicyMappingInhibit) {
    this.initialPolicyMappingInhibit_ = initialPolicyMappingInhibit;
  }


  /**
   * @param initialPolicySet The initialPolicySet to set.
   */
  public void setInitialPolicySet(Set initialPolicySet) {
    // Null becomes the empty set, so getInitialPolicySet never returns null.
    this.initialPolicySet_ = (initialPolicySet == null ?
        Collections.EMPTY_SET : initialPolicySet);
  }


  /**
   * Sets the default maximum revocation age in milliseconds.
   *
   * @param age A 0 indicates that the revocation info is only considered as
   * being valid if the current time is within the thisUpdate and
   * nextUpdate values found in the revocation info.
   * Note that the maximum age settings can also be set for particular
   * alternative services.
   */
  public void setMaxRevocationAge(long age) {
    // No range check is made; the value is stored as given.
    maxRevocationAge_ = age;
  }


  /**
  * Sets the maximum revocation age in milliseconds for a specific alternative
  * source.
  *
  * @param type A {@link RevocationSourceTypes} constant declaring the revocation
  * source whos max revocation age should be set.
  * @param age The maximum revocation ager in milliseconds.
  */
  public void setMaxRevocationAge(String type, long age) {
    // Hashtable rejects null keys, so a null type throws NullPointerException. A repeated type
    // replaces its earlier age.
    maxRevocationAges_.put(type, new Long(age));
  }


  /**
   * @param nameConstraintsProcessing The nameConstraintsProcessing to set.
   */
  public void setNameConstraintsProcessing(boolean nameConstraintsProcessing) {
    this.nameConstraintsProcessing_ = nameConstraintsProcessing;
  }


  /**
   * Sets the hash algorithm used for OCSP requests.
   *
   * @param ocspRequestHashAlgorithm The OCSP hash algorithm ID.
   * @throws NullPointerException If the algorithm is null.
   */
  public void setOCSPRequestHashAlgorithm(AlgorithmID ocspRequestHashAlgorithm) {
    if (ocspRequestHashAlgorithm == null) {
      throw new NullPointerException("Algorithm must not be null.");
    }
    // Only the implementation name is kept, and getOCSPRequestHashAlgorithm returns it as is.
    this.ocspRequestHashAlgorithm_ = ocspRequestHashAlgorithm.getImplementationName();
  }


  /**
   * @param policyProcessing The policyProcessing to set.
   */
  public void setPolicyProcessing(boolean policyProcessing) {
    this.policyProcessing_ = policyProcessing;
  }


  /**
   * Sets the preferred order of revocation sources that will be asked for revocation
   * information. The possible values are defined in {@link RevocationSourceTypes}.
   * A string array which contains single elements of the constants defined in 
   * {@link RevocationSourceTypes} has to be passed on. The element with index 0
   * is asked first, then index 1 etc.
   *
   * @param serviceOrder The revocation services in the order they should be asked.
   * @throws NullPointerException If serviceOrder is null.
   * @throws IllegalArgumentException If serviceOrder is empty or holds an invalid type.
   * @see RevocationSourceTypes 
   */
  public void setPreferredServiceOrder(String[] serviceOrder) {
    if (serviceOrder == null) {
      throw new NullPointerException("Parameter \"serviceOrder\" must not be null.");
    }
    // An empty order is rejected, so getPreferredServiceOrder never returns an empty array.
    if (serviceOrder.length == 0) {
      throw new IllegalArgumentException("\"serviceOrder\" must not be empty.");
    }
    // check for valid services
    for (int i=0; i<serviceOrder.length; i++) {
      if (!RevocationSourceTypes.ALL.contains(serviceOrder[i])) {
          throw new IllegalArgumentException("Revocation service \""+serviceOrder[i]+
          "\" not supported.");
      }
    }
    // The caller's array is stored without a copy.
    preferredServiceOrder_ = serviceOrder;
  }


  /**
   * @param revocationChecking The revocationChecking to set.
   */
  public void setRevocationChecking(boolean revocationChecking) {
    this.revocationChecking_ = revocationChecking;
  }


  /**
   * Sets the {@link TrustStoreProfile} for the object that this class is
   * constructing.
   *
   * @param tsp The new TrustStoreProfile.
   */
  public void setTrustStoreProfile(TrustStoreProfile tsp) {
    if (tsp == null) {
      throw new NullPointerException(
        "\"trustStoreProfile\" parameter must not be null.");
    }
    this.trustStoreProfile_ = tsp;
  }
 
 
  /**
   * Sets whether the PKI should use the AuthorityInfoAccess extension for
   * cert discovery.
   *
   * @param useAIA If set to true (default) AIA will be used for discoverying
   * certificates.
   */
  public void setUseAuthorityInfoAccess(boolean useAIA) {
    useAuthorityInfoAccess_ = useAIA;
  } 
 
 
  @Override
  public boolean useAuthorityInfoAccess() {
    return useAuthorityInfoAccess_;
  }
 
}
