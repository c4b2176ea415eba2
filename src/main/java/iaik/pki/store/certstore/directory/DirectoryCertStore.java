package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.Constants;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

/**
 * Certificates live as files under rootDirectory/subjectdn/<formatted subject DN>/<SHA
 * fingerprint>. The virtual stores keep extra indices over the same certificates, keyed by the
 * directory name followed by the fingerprint. Files placed in rootDirectory/toBeAdded or
 * rootDirectory/toBeRemoved are applied at construction and before every lookup.
 */
class DirectoryCertStore extends AbstractCertStore implements CertStore
{
  /**
   * Set only by checkPendingDirectories, so both stay null for a read-only store.
   */
  protected File toBeRemovedDirectory;
  protected File toBeAddedDirectory;
  /**
   * Set once at construction and never reset. While true, the pending directory is rescanned on
   * every getCertificates call, so files placed there later are still picked up.
   */
  protected boolean hasPendingAdditions = false;
  protected boolean hasPendingRemovals = false;

  protected DirectoryCertStoreParameters parameters;

  protected boolean readOnly;
  protected File rootDirectory;

  // sub directory for storing certificates
  protected File subjectDnDirectory;

  // additional virtual cert stores like ski, issuer&serial, ...
  protected VirtualCertStoreSet virtualStores;


  /**
   * Construct from a DirectoryCertStoreParameters object.
   */
  DirectoryCertStore(DirectoryCertStoreParameters parameters, TransactionId tid)
                     throws DirectoryStoreException
  {
    if (parameters == null) {
      throw new NullPointerException("Directory store parameters mustn't be null");
    }
    if (parameters.getRootDirectory() == null) {
      throw new NullPointerException("Root directory mustn't be null");
    }
    // Checks the type string, not the class, so any parameters object reporting "directory" is
    // accepted.
    if (!parameters.getType().equals("directory")) {
      throw new DirectoryStoreException(
        "Parameters not suitable for this type of certstore", null,
        this.getClass().getName()+":"+1);
    }
    this.parameters = parameters;
    readOnly = parameters.isReadOnly();
    rootDirectory = new File(parameters.getRootDirectory());

    subjectDnDirectory = new File(rootDirectory, "subjectdn");

    // A missing subject DN directory is only created when createNew is set and the store is
    // writable. mkdirs also creates a missing root directory.
    if (!subjectDnDirectory.exists()) {
      if (!parameters.createNew()) {
        throw new DirectoryStoreException(
          "CertStore sub directory (\""+subjectDnDirectory.toString()+"\") doesn't exist.", null,
          this.getClass().getName()+":"+2);
      }
      if (readOnly) {
        throw new DirectoryStoreException(
          "Can't create a NEW read only directory: " + subjectDnDirectory.toString(), null,
          this.getClass().getName()+":"+3);
      }

      log_.debug(null, "Creating new directory archive: " + subjectDnDirectory.toString(), null);
      if (!subjectDnDirectory.mkdirs()) {
        throw new DirectoryStoreException("Can't create directory: " + subjectDnDirectory.toString(), null,
         this.getClass().getName()+":"+4);
      }
    } else {
      // An existing store is reused as it is even when createNew is set; only a debug line is
      // written.
      if (parameters.createNew()) {
        log_.debug(tid, subjectDnDirectory + " already exists", null);
      }
    }

    // Checked after the optional creation, so a freshly created root passes too.
    if (!rootDirectory.canRead()) {
      throw new DirectoryStoreException("Can't read from directory: "+rootDirectory.toString(), null,
         this.getClass().getName()+":"+5);
    }
    if (!readOnly && !rootDirectory.canWrite()) {
      throw new DirectoryStoreException("Can't write to directory: "+rootDirectory.toString(), null,
         this.getClass().getName()+":"+6);
    }

    virtualStores = new VirtualCertStoreSet(this.parameters.getRootDirectory(),
                      this.parameters.getVirtualStores(), tid);

    // Pending directories are only looked up for writable stores. For a read-only store both flags
    // stay false, so neither the steps below nor the ones in getCertificates run.
    if (isReadOnly()) {
      log_.debug(tid, "Certstore read only; toBeAdded directory not used", null);
    } else {
      checkPendingDirectories(tid);
    }
    // Additions run before removals, so a certificate present in both directories ends up removed.
    // A failure while removing propagates and aborts construction.
    if (hasPendingAdditions) {
      loadPendingCertificates(tid);
    }
    if (hasPendingRemovals) {
      removePendingCertificates(tid);
    }
  }

  /**
   * Uniforms CertSelector regarding the DirectoryCertStore.
   *
   * @param selector not null.
   * @return DirectoryCertSelector, or null if the selector can't be converted.
   */
  private CertSelector convertSelector(CertSelector selector, TransactionId tid) throws CertStoreException {
    if (selector == null) {
      throw new NullPointerException("CertSelector must not be null.");
    }

    // cases
    // 1. DirectoryCertSelector :-) => simple but may lead to class cast exception so
    // 2. DefaultCertSelector => some class cast may result in an unknown selector type (Exception)
    // 2.1 try to convert DefaultCertSelector to DirectoryCertSelector
    // 2.2 if conversion is impossible (no such selector type) return null
    // 3. unknown => return null

    if (!(selector instanceof DirectoryCertSelector)) {
      // Only the four default selector kinds below are converted, each through its factory with
      // the "directory" type. getCertificates handles DefaultSubjectDNCertSelector before
      // conversion is attempted.
      if (selector instanceof DefaultCertSelector) {

        // default mail cert selector to directory mail cert selector
        if (selector instanceof DefaultEmailCertSelector) {
          log_.debug(tid, "Converting default DefaultEmailCertSelector to directory MailCertSelector.", null);
          String mail = ((DefaultEmailCertSelector)selector).getEmailAddress();
          selector = EmailCertSelectorFactory.createCertSelector(mail, "directory");
          return selector;
        }

        // default issuer cert selector to directory issuer cert selector
        if (selector instanceof DefaultIssuerSerialCertSelector) {
          log_.debug(tid, "Converting default DefaultIssuerCertSelector to directory IssuerCertSelector.", null);
          DefaultIssuerSerialCertSelector defaultIssuerCertSelector = (DefaultIssuerSerialCertSelector)selector;
          selector = IssuerSerialCertSelectorFactory.createCertSelector(
            defaultIssuerCertSelector.getNormalizedIssuer(), true
            , defaultIssuerCertSelector.getSerialNumber(), "directory");
          return selector;
        }

        // default key value cert selector to directory key value cert selector
        if (selector instanceof DefaultKeyValueCertSelector) {
          log_.debug(tid, "Converting default DefaultKeyValueCertSelector to directory KeyValueCertSelector.", null);
          selector = KeyValueCertSelectorFactory.createCertSelector(((DefaultKeyValueCertSelector)selector).getPublicKey(), "directory");
          return selector;
        }

        // default subject key ID cert selector to directory subject key ID selector
        if (selector instanceof DefaultSubjectKeyIdentifierCertSelector) {
          log_.debug(tid, "Converting default DefaultKeyValueCertSelector to directory KeyValueCertSelector.", null);
          selector = SubjectKeyIdentifierCertSelectorFactory.createCertSelector(((DefaultSubjectKeyIdentifierCertSelector)selector).getSubjectKeyIdentifier(),"directory");
          return selector;
        }
      }
      log_.debug(tid, "Unknown cert selector type.", null);
      // Callers must treat null as an unsupported selector.
      selector = null; // unknown is possible as well
    } // else nothing to do

    return selector;
  }

  /**
   * Returns the SHA fingerprint of the certificate, used as its file name in the store.
   */
  protected static String fingerPrint(X509Certificate cert) {
    // The fingerprint is the file name and the second half of the virtual store key, so
    // storeCertificate and removeCertificate must derive it the same way.
    return CertUtil.getFingerPrintSHA(cert);
  }

  /**
   * Return a human readable type of the certificate store.
   * Same as DirectoryCertStoreParameters.getType() value.
   */
  public String getStoreType() {
    return "directory";
  }

  /**
   * The method checks for certifiates in the toBeAdded directory. If certificates
   * are found they'll be loaded and added to the cert store. Errors are ignored
   * with the logging system.
   */
  protected synchronized void loadPendingCertificates(TransactionId tid) {
    File[] files = toBeAddedDirectory.listFiles();
    if (files == null) {
      return;
    }

    for (int i=0; i<files.length; i++) {
      File certFile = files[i];
      // Each file is handled on its own. A file that fails to parse or store is logged and left in
      // place, so it is tried again on the next call.
      try {
        FileInputStream in = new FileInputStream(certFile);
        X509Certificate c;
        try {
          c = new X509Certificate(in);
        } finally {
          in.close();
        }
        storeCertificate(c, tid);

        // Deleted only after a successful store. If the delete fails, the file stays and is stored
        // again on the next call.
        if (!files[i].delete()) {
          log_.warn(tid, "Cannot delete certificate " + certFile.getAbsolutePath() + ".", null);
        }
      } catch (Exception e) {
        log_.warn(tid, "Could not add certificate \"" + certFile.getName() +
        "\", ignoring. Reason: " + e.getMessage(), null);
      }
    }
  }

  /**
   * The method checks for certifiates in the toBeRemoved directory. If certificates
   * are found they'll be loaded and get removed from the cert store. Errors are
   * reported as DirectoryStoreException.
   */
  protected synchronized void removePendingCertificates(TransactionId tid) throws DirectoryStoreException {
    try {
      // The first failure stops processing and later files stay in the directory. Every error,
      // including the one thrown below, is rethrown wrapped as code 16.
      File[] files = toBeRemovedDirectory.listFiles();
      for (int i=0; i<files.length; i++) {
        FileInputStream in = new FileInputStream(files[i]);
        X509Certificate certToRemove;
        try {
          certToRemove = new X509Certificate(in);
        } finally {
          in.close();
        }
        if (log_.isDebugEnabled()) {
          log_.debug(tid, "Trying to remove certificate (subjectDN: \""
            +((Name)certToRemove.getSubjectDN()).getName()+"\", serial number: \""
            +certToRemove.getSerialNumber()+
            "\") from directory cert store.", null);
        }
        // removeCertificate also returns true when the certificate is not in the store, so such
        // files are simply deleted.
        if (removeCertificate(certToRemove, tid)) {
          if (!files[i].delete()) {
            log_.warn(tid, "Could not delete certificate " + files[i].getAbsolutePath(), null);
          }
        } else {
          throw new DirectoryStoreException(
            "Could not delete certificate from directory cert store.", null,
            this.getClass().getName()+":"+15);
        }
      }
    } catch (Exception e) {
      throw new DirectoryStoreException(
        "Could not delete all certificates from directory cert store.", e,
        this.getClass().getName()+":"+16);
    }
  }

  /**
   * The method initializes the "toBeAdded" and "toBeRemoved" directory names
   * and checks whether these directories exist.
   */
  protected void checkPendingDirectories(TransactionId tid) {
    // Only checks existence; neither directory is ever created here.
    toBeAddedDirectory = new File(rootDirectory, "toBeAdded");
    hasPendingAdditions = toBeAddedDirectory.exists();
    log_.debug(tid, "Checking for certificates to be added : " + hasPendingAdditions, null);

    toBeRemovedDirectory = new File(rootDirectory, "toBeRemoved");
    hasPendingRemovals = toBeRemovedDirectory.exists();
    log_.debug(tid, "Checking for certificates to be removed : " + hasPendingRemovals, null);
  }

  /**
   * Get a set of certificates from the store which match the given CertSelector.
   *
   * @param selector Select selector
   * @param tid transaction id of the logging system
   * @return Returns the matching certificates.
   * @throws CertStoreException
   */
  public synchronized X509Certificate[] getCertificates(
      CertSelector selector,
      TransactionId tid)
    throws CertStoreException
  {
    log_.debug(tid, "Trying to get certificate from directory cert store.", null);

    File certDir = null;
    // Pending changes are applied first so the lookup sees them.
    if (hasPendingAdditions) {
      log_.debug(tid, "Checking for new certificates to be added", null);
      loadPendingCertificates(tid);
    }
    if (hasPendingRemovals) {
      log_.debug(tid, "Checking for new certificates to be removed", null);
      removePendingCertificates(tid);
    }
    try {
      Name subjectDN;

      // Subject DN lookups read the certificate directory directly; every other selector goes
      // through a virtual store.
      if (selector instanceof DefaultSubjectDNCertSelector) {
        subjectDN = ((DefaultSubjectDNCertSelector)selector).getSubjectDN();
        certDir = new File(subjectDnDirectory, DirectoryNameFormatter.getInstance().
          getDirectoryName(subjectDN));
      } else {

        // 1. try to convert to a directory cert selector
        // 2. try to solve using virtualStores

        if (selector instanceof DefaultCertSelector) {
          // A converted selector that is not a DirectoryCertSelector raises ClassCastException,
          // reported as code 9 below.
          DirectoryCertSelector directoryCertSelector = (DirectoryCertSelector)convertSelector(selector, tid);
          if (directoryCertSelector != null) {
            String index = directoryCertSelector.getIndex();

            // is selector for special virtual store ?
            VirtualCertStore store = virtualStores.getVirtualStore(directoryCertSelector.getSelectorName());

            Set matchingCertificates;
            // With no virtual store registered under the selector's name, the search goes to the
            // whole set.
            if (store == null) {
              matchingCertificates = virtualStores.findCertificates(index, tid);
            } else {
              matchingCertificates = store.findCertificates(index, tid);
            }

            // Virtual store results are returned as found, without calling selector.matches. A
            // null or empty set gives an empty array.
            return (X509Certificate[])((matchingCertificates == null || matchingCertificates.isEmpty())?
                    new X509Certificate[0]:matchingCertificates.toArray(new X509Certificate[matchingCertificates.size()]));
          } else {
            throw new DirectoryStoreException(
              "Cert selector \""+selector.getClass().getName()+"\" not supported by DirectoryCertStore.", null,
              this.getClass().getName()+":"+7);
          }
        } else {
          throw new DirectoryStoreException(
            "Unknown selector type: "+selector.toString(), null,
            this.getClass().getName()+":"+8);
        }
      }
    } catch (ClassCastException e) {
      throw new DirectoryStoreException(
        "Error during converting classes.", e,
        this.getClass().getName()+":"+9);
    }

    X509Certificate[] certificates;
    // A missing subject directory just means no certificate with that subject; the result is an
    // empty array, never null.
    if (certDir != null && certDir.exists()) {
      Vector certs = new Vector();
      String[] fileNames = certDir.list();
      if (fileNames != null) {
        for (int i=0; i<fileNames.length; i++) {
          String fileName = certDir.getPath()+Constants.FILE_SEPARATOR+fileNames[i];

          FileInputStream in = null;

          try {
            in = new FileInputStream(fileName);

            X509Certificate nextCert = new X509Certificate(in);
            in.close();
            // check for selector match
            if (selector.matches(nextCert,tid)) {
              certs.add(nextCert);
            }
          } catch (Exception e) {
            // An unreadable file is logged and skipped; the remaining files are still read.
            log_.error(tid, "Can't load certifcate file from store", e);
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (IOException ioe) {
                log_.error(tid, "Error while closing file", ioe);
              }
            }
          }
        }
      }
      certificates = new X509Certificate[certs.size()];
      log_.debug(tid, "Found "+certificates.length+" certificates in the directory cert store", null);
      certificates = (X509Certificate[])certs.toArray(certificates);
    } else {
      log_.debug(tid, "No matching certificate found", null);
      X509Certificate[] coll = new X509Certificate[0];
      certificates = coll;
    }

    return certificates;
  }


  public CertStoreParameters getParameters()
  {
    return parameters;
  }

  /**
   * Get a unique identifier for this store, the ID of its parameters.
   *
   * @return Returns a unique string which identifies this CertStore.
   */
  public String getUniqueID() {
    // With DefaultDirectoryCertStoreParameters and no store ID, this is "directory" followed by
    // the root directory path.
    return parameters.getId();
  }

  /**
   * Indicates whether the store supports adding/removing of certificates.
   *
   * @return Returns true if the store is read only.
   */
  public boolean isReadOnly() {
    return readOnly;
  }


  /**
   * Removes the specified certificate from the certificate
   * store.
   *
   * @param  cert  the certificate to remove from the store.
   * @throws CertStoreException
   */
  protected synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid)
    throws CertStoreException
  {
    if (cert == null) {
      throw new NullPointerException("Can't remove null.");
    }

    try {
      String dirName = DirectoryNameFormatter.getInstance().getDirectoryName(
        (Name)cert.getSubjectDN());

      String certName = fingerPrint(cert);

      File dir = new File(subjectDnDirectory, dirName);

      File certFile = new File(dir, certName);
      // Must match the key built in storeCertificate: directory name followed directly by the
      // fingerprint, with no separator.
      String storeName = dirName + certName;

      boolean certRemovedFromVirtualStores = false;
      boolean certRemoved;
      // Virtual store entries are removed before the file. If the file then can't be deleted, they
      // are added back so indices and files stay in step.
      if (certFile.exists()) {
        certRemovedFromVirtualStores = virtualStores.removeCertificate(cert, storeName, tid);

          if (certRemovedFromVirtualStores) {
            // delete the entire file
            if (certFile.delete()) {
              certRemoved = true;
              // An emptied subject directory is removed; failing to remove it only logs and still
              // counts as success.
              if ((dir.list().length == 0)) {
                if (!dir.delete()) {
                  log_.info(tid, "Can't remove directory.", null);
                }
              }
              // true because we deleted the cert file
            } else {
              // certificate not removed from all stores
              certRemoved = false;
              log_.warn(tid, "Cannot delete file " + certFile + "from directory cert store.", null);
            }
          } else {
            // could not delete the cert from all the stores, nothing to do
            certRemoved = false;
          }
          if (certRemoved) {
            log_.debug(tid, "Successfully removed certificte from directory store.", null);
          } else {
            // recreate the cert in the virtual stores
            virtualStores.addCertificate(cert, storeName, tid);
          }
      } else {
        // An absent file counts as success, so removing the same certificate twice returns true
        // both times.
        log_.debug(tid, "Directory cert store does not contain certificate.", null);
        // cert doesn't exist (anymore)
        certRemoved = true;
      }
      return certRemoved;
    } catch (DirectoryStoreException dse) {
      throw new CertStoreException("Can't remove certificate from directory store", dse,
       this.getClass().getName()+":"+13);
    }
  }

  /**
   * Stores the given certificate to the certificate store.
   *
   * @param  cert  the certificate to store in the certificate backstore.
   * @param  tid the ID use for logging this operation.
   * @throws CertStoreException
   */
  public synchronized void storeCertificate(X509Certificate cert, TransactionId tid)
    throws CertStoreException
  {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    // Rejected before anything is created on disk.
    if (readOnly) {
      throw new CertStoreException("Can't store certificate to read only store", null,
      this.getClass().getName()+":"+10);
    }

    String dirName;
    File dir;

    try {
      dirName = DirectoryNameFormatter.getInstance().getDirectoryName(
        (Name)cert.getSubjectDN());
      dir = new File(subjectDnDirectory, dirName);
    } catch (DirectoryStoreException dse) {
      throw new CertStoreException("Can't store certificate", dse,
        this.getClass().getName()+":"+11);
    }

    // The subject directory is created before the virtual stores are touched. If storing fails, it
    // is removed again only when empty.
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new CertStoreException("Can't create directory " + dir.toString(), null,
          this.getClass().getName()+":"+12);
      }
    }

    String certName = fingerPrint(cert);

    String storeName = dirName + certName;

    // fill all virtual stores
    boolean successfulStored = false;
    // Virtual store entries are written before the file. Because the file is named by fingerprint,
    // storing the same certificate again overwrites its file.
    if (virtualStores.addCertificate(cert, storeName, tid)) {
      FileOutputStream out = null;
      try {
        File certFile = new File(dir, certName);
        if (log_.isDebugEnabled()) {
          log_.debug(tid, "storing cert \""+cert.getSubjectDN()+"\" to: " + certFile.getAbsoluteFile(), null);

        }
        out = new FileOutputStream(certFile);
        cert.writeTo(out);
        successfulStored = true;
      } catch (IOException ioe) {
        // Only an IOException while writing marks failure; errors from flush or close afterwards
        // are ignored.
        log_.warn(tid, "Error when writing to file.", ioe);
      } finally
      {
        if (out != null) {
          try {
            out.flush();
            out.close();
          } catch (IOException ioe2) {
            // ignore this exception
          }
        }
      }
    } else {
      // could not add to all virtual stores
      successfulStored = false;
    }

    // On failure the virtual entries are removed again. The subject directory is removed only if
    // no other certificate file is left in it.
    if (!successfulStored) {
      log_.warn(tid, "Could not add certificate to directory cert store.", null);
      // the virtual stores get cleaned up respectively
      virtualStores.removeCertificate(cert, storeName, tid);
      // and the directory gets removed if it is empty
      if (dir.exists() && ((dir.listFiles()).length == 0)) {
        dir.delete();
      }
      throw new CertStoreException(
        "Could not store certificate.", null,
        this.getClass().getName()+":"+14);
    }
  }
}
