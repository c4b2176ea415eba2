package iaik.pki.store.certstore.directory;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * The virtual stores of a directory certificate store. On creation each virtual
 * store is rebuilt from the certificates in the store's "subjectdn" directory;
 * afterwards certificates are added to and removed from all of them together.
 */
class VirtualCertStoreSet {

  protected static Log log_ = LogFactory.getLog("pki");

  /** The virtual stores by name. */
  protected Hashtable stores_ = new Hashtable();

  /**
   * Creates the set and rebuilds each of the given virtual stores.
   *
   * @param rootDirectory the root directory of the directory store
   * @param virtualStores the <code>VirtualCertStore</code>s, may be <code>null</code>
   */
  VirtualCertStoreSet(String rootDirectory, Set virtualStores, TransactionId tid)
    throws DirectoryStoreException {
    if (virtualStores == null || virtualStores.isEmpty()) {
      return;
    }
    Iterator it = virtualStores.iterator();
    while (it.hasNext()) {
      VirtualCertStore store = (VirtualCertStore) it.next();
      store.initialize(tid);
      stores_.put(store.getName(), store);
    }
    // fill the new stores with the certificates already in the directory store
    File[] dirs = new File(rootDirectory, "subjectdn").listFiles();
    for (int i = 0; (dirs != null) && (i < dirs.length); i++) {
      File[] certFiles = dirs[i].listFiles();
      for (int j = 0; (certFiles != null) && (j < certFiles.length); j++) {
        X509Certificate cert;
        try {
          FileInputStream in = new FileInputStream(certFiles[j]);
          try {
            cert = new X509Certificate(in);
          } finally {
            in.close();
          }
        } catch (Exception ex) {
          log_.warn(tid, "Cannot read certificate " + certFiles[j] + ": " + ex.getMessage(), null);
          continue;
        }
        addCertificate(cert, dirs[i].getName() + certFiles[j].getName(), tid);
      }
    }
  }

  /**
   * Returns the virtual store with the given name, or <code>null</code>.
   */
  VirtualCertStore getVirtualStore(String name) {
    return (name == null) ? null : (VirtualCertStore) stores_.get(name);
  }

  /**
   * Returns the certificates found under the given index in any of the virtual stores.
   */
  Set findCertificates(String index, TransactionId tid) {
    Set result = new HashSet();
    Iterator it = stores_.values().iterator();
    while (it.hasNext()) {
      result.addAll(((VirtualCertStore) it.next()).findCertificates(index, tid));
    }
    return result;
  }

  /**
   * Adds the certificate (stored in the subject DN directory under
   * <code>subjectDNLink</code>) to every virtual store.
   *
   * @return <code>true</code> if all stores took it
   */
  boolean addCertificate(X509Certificate cert, String subjectDNLink, TransactionId tid)
    throws DirectoryStoreException {
    boolean success = true;
    Iterator it = stores_.values().iterator();
    while (it.hasNext()) {
      success &= ((VirtualCertStore) it.next()).addCertificate(cert, subjectDNLink, tid);
    }
    return success;
  }

  /**
   * Removes the certificate from every virtual store.
   *
   * @return <code>true</code> if all stores removed it
   */
  boolean removeCertificate(X509Certificate cert, String subjectDNLink, TransactionId tid)
    throws DirectoryStoreException {
    boolean success = true;
    Iterator it = stores_.values().iterator();
    while (it.hasNext()) {
      success &= ((VirtualCertStore) it.next()).removeCertificate(cert, subjectDNLink, tid);
    }
    return success;
  }
}
