package iaik.pki;

import iaik.pki.pathconstruction.ConstructionParameters;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

import java.util.Date;

/**
 * This class implements the <code>ConstructionParameters</code> interface and
 * serves as a data container for the parameters that are used during path
 * construction.
 * 
 */
public class ConstructionParametersImpl implements ConstructionParameters {

  /**
   * The end entity certificate for wich one or more valid and trustable
   * certificate paths are supposed to be found.
   */
  protected CertInfo eeCert_;

  /**
   * A flag indicating whether the <code>PathConstructor</code> shall search for
   * all possible paths or shall stop searching after the first path has been
   * found.
   */
  protected boolean constructAllChains_;

  /**
   * A flag indicating whether the <code>PathConstructor</code> shall use
   * Authority Information Access extensions to find issuer certificates.
   */
  protected boolean useAIA_;

  /**
   * A flag indicating whether the <code>PathConstructor</code> shall search for
   * additional trust anchor and intermediary certificates in certificate stores
   * and, if it does, which type of stores.
   */
  protected int searchCertStores_;

  /**
   * The trust store that is used while searching for certificate paths.
   */
  protected TrustStore trustStore_;

  /**
   * The validation date.
   */
  protected Date validationDate_;

  /**
   * Empty constructor to prevent direct instantiation.
   */
  protected ConstructionParametersImpl() {
    // nothing
  }

  /**
   * Creates a new instance of the construction parameters container class using
   * the given parameters.
   * 
   * @param trustStore
   *          the trust store that is used during searching the cert paths.
   * @param eeCert
   *          the end entity certificate.
   * @param validationDate
   *          the validation date
   * @param constructAllChains
   *          a flag indicating whether all valid certificate paths for the given
   *          end entity certificate are to be found or not.
   * @param searchCertStores
   *          a flag indicating whether the <code>PathConstructor</code> shall
   *          search for additional trust anchor and intermediary certificates
   *          in certificate stores and, if it does, which type of stores.
   * @param useAuthorityInfoAccess
   *          a flag indicating whether the <code>PathConstructor</code> shall
   *          use Authority Information Access extensions to find issuer
   *          certificates.
   * @throws NullPointerException
   *           if <code>trustStore</code> or <code>eeCert</code> is
   *           <code>null</code>.
   * @throws IllegalArgumentException
   *           if <code>searchCertStores</code> is not 0, 1 or 2.
   */
  public ConstructionParametersImpl(TrustStore trustStore, CertInfo eeCert,
      Date validationDate, boolean constructAllChains, int searchCertStores,
      boolean useAuthorityInfoAccess) {

    // null checks
    if (trustStore == null) {
      // The checks run in this order, and only the first failing one is reported.
      throw new NullPointerException("TrustStore mustn't be null");
    }
    else if (eeCert == null) {
      throw new NullPointerException("End entity certificate mustn't be null");
    }
    else if (searchCertStores < 0 || searchCertStores > 2) {
      // Only 0, 1 and 2 are accepted, so searchCertStores() always returns a value in that range
      // for objects built here.
      throw new IllegalArgumentException("Wrong value for \"searchCertStores\" "
          + "parameter. Must be 0, 1 or 2.");
    }

    // set values
    this.trustStore_ = trustStore;
    this.eeCert_ = eeCert;
    // The date is not checked for null and is stored as given, not copied. Later changes to the
    // caller's Date object are visible through getValidationDate().
    this.validationDate_ = validationDate;
    this.constructAllChains_ = constructAllChains;
    this.searchCertStores_ = searchCertStores;
    this.useAIA_ = useAuthorityInfoAccess;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean constructAllChains() {
    return constructAllChains_;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CertInfo getEECertificate() {
    // Getters return the stored references directly. An instance made by the protected no-argument
    // constructor returns null, false or 0.
    return eeCert_;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TrustStore getTrustStore() {
    return trustStore_;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Date getValidationDate() {
    return validationDate_;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int searchCertStores() {
    return searchCertStores_;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean useAuthorityInfoAccess() {
    return useAIA_;
  }

}
