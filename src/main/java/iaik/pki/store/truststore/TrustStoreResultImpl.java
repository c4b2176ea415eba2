package iaik.pki.store.truststore;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of <code>TrustStoreResult</code>.
 */
public class TrustStoreResultImpl implements TrustStoreResult {

  /** Whether the certificate is trusted. */
  protected boolean trusted_;

  /** Additional information, created on first use. */
  protected List additionalInfoList_ = null;

  /**
   * Constructor.
   *
   * @param trusted whether the checked certificate is trusted
   */
  public TrustStoreResultImpl(boolean trusted) {
    trusted_ = trusted;
  }

  public boolean isCertificateTrusted() {
    return trusted_;
  }

  /**
   * Adds additional information to this result. <code>null</code> is ignored.
   */
  public void addAdditionalInformation(Object info) {
    if (info != null) {
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.add(info);
    }
  }

  public List getAdditionalInfoList() {
    return additionalInfoList_;
  }
}
