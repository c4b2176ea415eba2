package iaik.pki.store.certstore.directory;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.Constants;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Introduces abstraction of virtual certificate stores. All derived classes
 * retrieve certificates from the subjectDN cert store.
 */
public abstract class VirtualCertStore {

	
	/** internal */
  protected static Log log_ = LogFactory.getLog("pki");
	
	/** Length of a hash index. */
	final protected static int HASH_LENGTH = 40;
	
	/** Length of two hash indices. */
	final protected static int DOUBLE_HASH_LENGTH = 2 * HASH_LENGTH;
  
	/** Flag to indicate whether cert store should be build from scratch. */
  protected boolean buildFromScratch_;
	
	/** Flag, indicating if initialization was performed. */  
  protected boolean initDone_;

  /** Root directory of the directory cert store. */
  protected String rootDirectory_;

	/** File representing the file path this virtual cert store stores its index files. */
	protected File storeDirectory_;
	
	/**
	 * Directory representing the file path the DirectoryCertStore stores its cert files.
	 */
	protected File subjectDNDirectory_;
  
  
  /**
   * Constructor.
	 * @param rootDirectory Name of the root directory of the cert store.
   */
  protected VirtualCertStore(String rootDirectory) {
    buildFromScratch_ = true;
    initDone_ = false;
    rootDirectory_ = rootDirectory;
		// getName() runs here before subclass constructors, so overrides must not depend on
		// subclass fields. Both shown overrides return constants.
		storeDirectory_ = new File(rootDirectory_, getName());
		// Each store keeps the subjectdn directory under its own root.
		subjectDNDirectory_ = new File(rootDirectory, "subjectdn");
  }

  
  /**
   * Returns the name of this virtual cert store.
   * 
   * @return The store's name.
   */
  public abstract String getName();
  
  
  /**
   * Computes the indices for this virtual cert store from a certificate.
   * @param cert Cert to compute indices for.
   * @return The indices (or null).
   * @throws DirectoryStoreException On errors.
   */
  public abstract String[] computeIndices(X509Certificate cert) throws DirectoryStoreException;


  /**
   * Computes the fingerprint of a certificate.
	 * @param cert The certificate to compute the fingerprint for.
   * @return The SHA-1 fingerprint of the certificate.
   */
  static String computeFingerprint(X509Certificate cert) {
		return CertUtil.getFingerPrintSHA (cert);
	}
  

	/**
	 * Closes a stream, logging errors instead of throwing them.
	 * @param close Stream to close.
	 */
  private void closeStream(InputStream close) {
    if (close != null) {
      try {
        close.close();
      } catch (IOException ioex) {
        // Errors are logged, not thrown, so a close failure in a finally block cannot replace the
        // outcome already reached.
        log_.error(null, "Could not close stream on: " + close, ioex);
      }
    }
  }

  
  /**
   * Deletes the store directory for the virtual cert store.
   * @param transId Transaction id. 
   * @throws DirectoryStoreException On errors.
   */
  synchronized void deleteStoreDirectory(TransactionId transId) throws DirectoryStoreException {
    try {
      Utils.deleteDirectory(storeDirectory_.getAbsolutePath(), false, log_, transId);
    } catch (IOException io) {
      throw new DirectoryStoreException(
          "Could not delete directory for virtual cert store" + getName(),
          io, getClass().getName()+":"+7);
    }
  }

  
  /**
	 * Deletes a directory if it is empty.
	 * @param directoryPath Path to delete.
   * @param transId Transaction id.
	 * @throws DirectoryStoreException On errors. 
	 */
  private void deleteDirectoryIfEmpty(String directoryPath, TransactionId transId)
      throws DirectoryStoreException {
		if (directoryPath != null) {
			String[] list = new File(directoryPath).list();
			// A null listing, from a path that is not a readable directory, also counts as empty.
			if (list == null || list.length <= 0) {
				try {
		      Utils.deleteDirectory(directoryPath, false, log_, transId);		
				} catch (IOException io) {
					throw new DirectoryStoreException(
							"Could not cleanup virtual cert store: " + getName(),
							io, getClass().getName()+":"+6);
		    }
			}
		}		
	}
	
	
	/**
	 * Creates a link between a given certificate and the index file.
	 * @param cert Certificate.
   * @param subjectDNLink DN link to certificates.
	 * @param index Index file name.
   * @param transId Transaction id.
	 * @return True on operation succes; false on error.
	 */
	private synchronized boolean createCertificateLink(X509Certificate cert, String subjectDNLink,
			String index, TransactionId transId) {
		boolean success = false;
    if (index == null) {
      throw new NullPointerException("Parameter \"index\" must not be null.");
    }
		if (cert == null) {
			throw new NullPointerException("Parameter \"cert\" must not be null.");
		}
    if (subjectDNLink == null) {
      throw new NullPointerException("Parameter \"subjectDNLink\" must not be null.");
    }
    File indexDir = new File(storeDirectory_, index);
		File linkToCert = new File(indexDir, subjectDNLink);

		try {
			// The result of mkdir is ignored because the index directory may already exist from
			// another certificate.
			indexDir.mkdir();
			// The link is an empty file named after the subjectDN link. If it already exists,
			// createNewFile returns false and this still counts as success.
			linkToCert.createNewFile();
			success = true;
		} catch (Exception ex) {
			log_.warn(transId, "Could not store certificate to " + getName()
					+ " directory cert store: " + ex.getMessage(), null);
		}
		return success;
	}
  
  
  /**
   * Adds a certificate to this virtual directory store.
	 * @param cert Certificate to add.
   * @param subjectDNLink DN link to certificates.
   * @param transId Transaction id.
   * @return True on operation success; false on error.
	 * @throws DirectoryStoreException On errors.
   */
  synchronized boolean addCertificate(X509Certificate cert, String subjectDNLink,
				TransactionId transId) throws DirectoryStoreException {
    if (cert == null) {
      throw new NullPointerException("Parameter \"cert\" must not be null.");
    }
    if (subjectDNLink == null) {
      throw new NullPointerException("Parameter \"subjectDNLink\" must not be null.");
    }
		boolean success = false;
		// Exceptions from computeIndices propagate. Null indices mean nothing to index and count
		// as success.
		String[] indices = computeIndices(cert); 
		if (indices != null) {
			for (int n = 0; n < indices.length; n++) {
				if (! createCertificateLink(cert, subjectDNLink, indices[n], transId)) {
					// Stops at the first failed link. Links already created for earlier indices
					// stay in place.
					return success;
				}
			}
		}
		success = true;
		return success;		
	}

	
  /**
   * Removes a certificate from this virtual directory store.
	 * @param cert Certificate to remove.
   * @param subjectDNLink DN link to certificates.
   * @param transId Transaction id.
   * @return True on operation success; false on error.
	 * @throws DirectoryStoreException On errors.
   */
  @SuppressWarnings("unchecked")
  synchronized boolean removeCertificate(X509Certificate cert, String subjectDNLink,
			TransactionId transId) throws DirectoryStoreException {
    boolean success = false;
    if (cert == null) {
      throw new NullPointerException("Parameter \"cert\" must not be null.");
    }
		
		String[] indices = computeIndices(cert);
		if (indices != null && 0 < indices.length) {
			success = true;
			for (int n = 0; n < indices.length; n++) {
			File indexDir = new File(storeDirectory_, indices[n]);
			File linkToCert = new File(indexDir, subjectDNLink);
		  
		  try {
		    // delete() returns false when the link did not exist, so success is false in that
		    // case.
		    success = linkToCert.delete() && success;
				// Removing an emptied index directory makes findCertificates report the index as
				// absent.
				deleteDirectoryIfEmpty(indexDir.getAbsolutePath(), transId);
		  } catch (SecurityException sex) {
		    throw new DirectoryStoreException(
		    		"Could not read " + getName() + " directory cert store.",
            sex, getClass().getName()+":"+5);		   
		  }
			}
		} else {
			// No indices means the certificate was never indexed here, so there is nothing to
			// remove.
			success = true;			
		}
    
	  return success;
  }
  
	
	/**
   * Returns the certificates linked from the given index directory. The link
   * file names point to certificate files in the subjectDN cert store.
	 * @param indexHash Index to look for certificates in.
   * @param transId Transaction id.
   * @return Set containing certificates. 
   */
  synchronized Set findCertificates(String indexHash, TransactionId transId) {
    Set certs = null;
    if (indexHash == null) {
			// Collections.EMPTY_SET is immutable, so callers must not add to the returned set.
			certs =  Collections.EMPTY_SET;
    } else {
      log_.debug(transId, "Searching in " + getName() + " directory store.", null);
      File entry = new File(storeDirectory_, indexHash);
      if (!entry.exists()) {
        if (log_.isDebugEnabled()) {
          log_.debug(transId, "No certificate found in " + getName() 
							+ " directory cert store.", null);
        }
        certs = Collections.EMPTY_SET;
      } else {
        certs = new HashSet();
        String[] files = entry.list();
        if (files == null || files.length <= 0) {
          if (log_.isDebugEnabled()) {
            log_.debug(transId, "No certificate found in " + getName() 
								+ " directory cert store.", null);
          }
          certs = Collections.EMPTY_SET;
        } else {
					for (int n = 0; n < files.length; n++) {
						final String fileName = files[n];
						
						String hash1;
						String hash2;
						try {
							// Each link name is two 40-character hashes joined together. For an
							// 80-character name, characters 0-39 name a directory under subjectdn
							// and 40-79 the file in it. Shorter names throw here and are skipped,
							// and characters past 80 are ignored.
							hash1 = fileName.substring(0, HASH_LENGTH);
							hash2 = fileName.substring(HASH_LENGTH, DOUBLE_HASH_LENGTH);
						} catch (RuntimeException ex) {
							log_.warn(null, "\"" + fileName + "\" does not point to a certificate in subjectDN cert store (refered from \"" + storeDirectory_ + Constants.FILE_SEPARATOR + indexHash + "\"): " + ex.getMessage(), null);
							continue;
						}
		        final File certFile = new File(subjectDNDirectory_, hash1 + Constants.FILE_SEPARATOR + hash2);

						FileInputStream in = null;
						try {
              in = new FileInputStream(certFile);
							final X509Certificate cert = new X509Certificate(in);
							certs.add(cert);
							// The finally block closes the stream again on every path, including
							// when reading fails before this line.
							in.close();
              
						} catch (FileNotFoundException fnfx) {
							// Broken or dangling links are logged and skipped, so one bad entry
							// never aborts the search. The result may then be an empty HashSet.
							log_.warn(null/** no transId */, "Certificate \"" + fileName + "\" does not exist "
								+ "in subjectDN cert store (refered from \"" + storeDirectory_
								+ Constants.FILE_SEPARATOR + indexHash + "\"): " + fnfx.getMessage(), null);
	          } catch ( CertificateException cfe )
	            {
	              log_.warn (null/** no transId */, "\"" + fileName + "\" does not point to a certificate in subjectDN cert store (refered from \"" + storeDirectory_ + Constants.FILE_SEPARATOR + indexHash + "\"): " + cfe.getMessage(), null);
	            }
	          catch ( IOException ioe )
	            {
	              log_.warn (null/** no transId */, "Could not read certificate from \"" + fileName + "\" in subjectDN cert store (refered from \"" + storeDirectory_ + Constants.FILE_SEPARATOR + indexHash +"\"): " + ioe.getMessage(), null);
	            }
						finally
	            {
	              closeStream (in);
	            }
					} // for (...)

          log_.debug(transId, "Found " + certs.size() + " certificates ...", null);
        } // else (cert link file exist)
      } // else (no cert link dir exists)
    }
		
    return certs;
	}


  /**
   * Initializes the virtual cert store. If the store is built from scratch,
   * its directory is deleted and created again.
   * @param transId Transaction id.
   * @throws DirectoryStoreException On errors.
   */
  synchronized void initialize(TransactionId transId) throws DirectoryStoreException {
    log_.debug(transId, "Initializing virtual store " + getName() + " ...", null);
    
    // The constructor sets this flag to true, so a fresh store starts from an empty directory.
    if (buildFromScratch_) {
      if (storeDirectory_.exists()) {
        deleteStoreDirectory(transId);
      }
      // If the old directory still exists after deletion, it is kept rather than recreated. mkdir
      // creates only the last level, so the root directory must already exist.
      if (!storeDirectory_.exists() && ! storeDirectory_.mkdir()) {
        throw new DirectoryStoreException(
          "Could not create directory: " + storeDirectory_.toString(),
          null, getClass().getName()+":"+8);      
      }
    }
    // Set on every completed call, whether or not the directory was rebuilt.
    initDone_ = true;
  }

}
