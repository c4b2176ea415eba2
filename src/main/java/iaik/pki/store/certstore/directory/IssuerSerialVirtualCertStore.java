/*
 * Gives a directory store a virtual store keyed by issuer and serial number; VirtualCertStoreSet
 * files it under the name that getName returns.
 */
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.x509.X509Certificate;

/**
 * Virtual store indexing the certificates of a directory store by issuer and
 * serial number.
 */
class IssuerSerialVirtualCertStore extends VirtualCertStore {

  protected IssuerSerialVirtualCertStore(String rootDirectory) {
    super(rootDirectory);
  }

  public String[] computeIndices(X509Certificate cert) throws DirectoryStoreException {
    try {
      // Each certificate gets exactly one index, built from its normalized issuer and serial
      // number; a normalization failure becomes a DirectoryStoreException with id suffix 1.
      return new String[] { IssuerSerialIndexer.getInstance().getIssuerSerialIndex(cert) };
    } catch (CertStoreException e) {
      throw new DirectoryStoreException("Error computing index.", e, getClass().getName() + ":" + 1);
    }
  }

  public String getName() {
    return "issuerserial";
  }
}
