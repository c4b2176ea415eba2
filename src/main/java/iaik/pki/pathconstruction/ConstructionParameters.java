package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

import java.util.Date;

/**
 * This class wraps the parameters used for path construction.
 *
 */
public interface ConstructionParameters {

  /**
   * The EE certificate to verify */
  public CertInfo getEECertificate();

  /**
   * The trust store to use */
  public TrustStore getTrustStore();

  /**
   * The validation date to use */
  public Date getValidationDate();

  /**
   * Flag if all chains should be constructed or only one, true, if all chains
   * should be constructed */
  public boolean constructAllChains();

	/**
	 * Values returned by searchCertStores. DefaultCertPathConstructor downloads via AIA only for
	 * values above 0. With NOT_USE_CACHE it downloads even when local issuers were found.
	 */
	public static final int USE_SUPPLEMENATL_CERTIFICATES_ONLY = 0;
	public static final int USE_CACHE = 1;
	public static final int NOT_USE_CACHE = 2;

  /**
   * Returns whether alternate cert stores should be searched during path construction.
   * This might be:
   * <ul>
   * <li>No, use only locally provided certificates.</li>
   * <li>Yes, but use local cache if possible.</li>
   * <li>Yes, force search in certificate store (no local cache usage!).</li>
   * </ul>
   *
   * @return a flag indicating if other cert stores should be searched.
   */
  public int searchCertStores();

  /**
   * Returns whether or not authority info access extensions
   * have to be used during validation.
   *
   * @return a flag indicating whether to use authority info access.
   */
  public boolean useAuthorityInfoAccess();

}
