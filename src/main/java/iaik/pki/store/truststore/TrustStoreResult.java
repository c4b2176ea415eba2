package iaik.pki.store.truststore;

import java.util.List;

/**
 * The result of a trust check of a <code>TrustStore</code>.
 */
public interface TrustStoreResult {

  /**
   * Returns whether the checked certificate is trusted.
   */
  public boolean isCertificateTrusted();

  /**
   * Returns additional information the store attached to the result, or
   * <code>null</code> if there is none.
   */
  public List getAdditionalInfoList();
}
