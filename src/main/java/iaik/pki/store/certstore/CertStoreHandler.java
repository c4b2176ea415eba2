package iaik.pki.store.certstore;

import iaik.logging.TransactionId;

/**
 * The factory keys each handler by getSupportedCertStoreType, so that value must stay the same for
 * the lifetime of the handler.
 */
public interface CertStoreHandler 
{
  /**
   * Returns the certstore with the given parameters. The parameters of the
   * handler may be specialized through the specific subclasses.
   * 
   * @param params
   *          The certstore parameters.
   * @return The CertStore instance.
   * @throws CertStoreException
   *           If the store could not be found or created.
   */
  public CertStore getCertStore(
      CertStoreParameters params,
      TransactionId transactionId)
      throws CertStoreException;
  
  /**
   * Returns the certstore type this handler is capable to resolve.
   * 
   * @return The type of this CertStoreHandler.
   */
  public String getSupportedCertStoreType();
}
