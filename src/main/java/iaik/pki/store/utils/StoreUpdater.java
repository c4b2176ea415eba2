package iaik.pki.store.utils;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * Utility class for updating CertStore(s) and TrustStore(s).
 * </p>
 * <p>
 * Instantiating the <code>StoreUpdater</code> will also initialize the 
 * underlying stores (CertStore and/or TrustStore). In case only one of the
 * two store updates is needed, the "other" store type should be initialized 
 * with null.
 * </p>
 * <p>
 * Note that the underlying store objects will be accessed sequentially. 
 * Certificates for which the update of a single store failed are collected
 * and returned.
 * </p>
 */
public class StoreUpdater {

  protected static Log log_ 
    = LogFactory.getLog("pki");

  /**
   * (CertStore)
   * Mapping: {key: String, value: CertStore}
   * key: the unique ID of the certstore
   * value: the certstore instance
   */
  private Hashtable certStores;

  /**
   * (TrustStore)
   * Mapping: {key: String, value: TrustStore}
   * key: the id of the truststore
   * value: the truststore instance
   */
  private Hashtable trustStores;
  
  /**
   * Set to null on every certstore removal run in updateCertStores.
   */
  private X509Certificate[] cachedCertificates;
  /**
   * This StoreUpdater may only be instantiated with <code>CertStore</code>
   * and/or <code>TrustStore</code> instance(s) to be configured for it.
   */
  private StoreUpdater(){
    
  }
  
  /**
   * <p>
   * Creates a new <code>StoreUpdater</code>.
   * </p>
   * <p>
   * Note that the parameters <code>certStoreParameters</code> and
   * <code>trustStoreProfiles</code> must not both be <code>null</code>, and at
   * least one of them must not be empty.
   * </p>
   * @param certStoreParameters an <code>Array</code> of 
   * <code>CertStoreParameters</code> instances, each defining a certstore.
   * @param trustStoreProfiles an <code>Array</code> of
   * <code>TrustStoreProfile</code> instances, each defining a truststore.
   * @throws CertStoreException if an error occurs while creating, preparing or 
   * loading any of the underlying CertStores.
   * @throws TrustStoreException if an error occurs while creating, preparing or
   * loading any of the underlying TrustStores.
   */
  public StoreUpdater(CertStoreParameters[] certStoreParameters,
                      TrustStoreProfile[] trustStoreProfiles,
                      TransactionId transactionId)
    throws CertStoreException, TrustStoreException 
  {
    // Only the both-null case fails here; one null and the other empty is rejected by initialize
    // with IllegalArgumentException.
    if (certStoreParameters == null && trustStoreProfiles == null) {
      throw new NullPointerException("\"certStoreParameters\" and "
                                     + "\"trustStoreProfiles\" are both "
                                     + "null.");
    }

    // If a store fails to initialize, the exception propagates and no updater is returned; stores
    // set up earlier in the loop are not undone.
    initialize(certStoreParameters, trustStoreProfiles, transactionId);
  }
  
  /**
   * <p>
   * Internal method for adding one CertStore to this StoreUpdater.
   * </p>
   * @param certStoreParams <code>CertStoreParameter</code> reference defining
   * a certstore. Must not be <code>null</code>. In case this CertStore is 
   * already supported by this StoreUpdater, not action will be taken.
   * @throws NullPointerException if <code>certStoreParams</code> is 
   * <code>null</code>.
   * @throws CertStoreException if an error occurs while creating, preparing or 
   * loading the CertStore, or if the CertStore is read only.
   */
  private synchronized void addCertStoreInternal(
    CertStoreParameters certStoreParams, TransactionId transactionId) 
      throws CertStoreException 
  {
    if (certStoreParams == null) {
      throw new NullPointerException("Parameter \"certStoreParams\" must not"
                                     + " be null.");
    }

    String certStoreId = certStoreParams.getId();
    // The duplicate check uses the parameters' id, but the entry is stored under the store's
    // unique ID, so both must be equal for a repeated add to be detected.
    if (certStores.containsKey(certStoreParams.getId())) {
      log_.info(transactionId, "Certstore \"" + certStoreId 
                + "\" already supported by this updater.", null);
    }
    else {
      // Read-only parameters are rejected before the factory is called, so no store instance is
      // created for them.
      if (certStoreParams.isReadOnly() == true) {
        //certstore to be configured to updater is readonly
        throw new CertStoreException("Error adding certstore to store updater. "
                                     + "Certstore \"" 
                                     + certStoreParams.getId()
                                     + "\" is read only.", 
                                     null, 
                                     getClass().getName() +":5");
      }
      CertStore certStore 
      = CertStoreFactory.getInstance(certStoreParams, transactionId);
      // The created instance is checked as well, because it reports its own read-only state
      // independently of the parameters.
      if (certStore.isReadOnly() == true) {
        throw new CertStoreException("Error adding certstore to store updater. "
                                     + "Certstore \"" 
                                     + certStore.getUniqueID()
                                     + "\" is read only.", 
                                     null, 
                                     getClass().getName() +":6");
      }
      // Keyed by unique ID; removeCertStore looks entries up by the parameters' id.
      certStores.put(certStore.getUniqueID(), certStore);
    }
  }
  
  /**
   * <p>
   * Internal method for adding one TrustStore to this StoreUpdater.
   * </p>
   * @param trustStoreProfile <code>TrustStoreProfile</code> reference 
   * defining a truststore. Must not be <code>null</code>. In case this 
   * TrustStore is already supported by this StoreUpdater, not action will be 
   * taken.
   * @throws NullPointerException if <code>trustStoreProfile</code> is 
   * <code>null</code>.
   * @throws TrustStoreException if an error occurs while creating, preparing or 
   * loading the TrustStore.
   */
  private synchronized void addTrustStoreInternal(
    TrustStoreProfile trustStoreProfile, TransactionId transactionId)
      throws TrustStoreException 
  {
    if (trustStoreProfile == null) {
      throw new NullPointerException("Parameter \"trustStoreProfile\" must not"
                                     + " be null.");
    }

    String trustStoreId = trustStoreProfile.getId();
    // A repeated id only logs; the store already registered is kept and the new profile is not
    // used.
    if (trustStores.containsKey(trustStoreId)) {
      log_.info(transactionId, "Truststore \"" + trustStoreId 
                + "\" already supported by this updater.", null);
    }
    else {
      // If the factory throws, the map is left unchanged.
      TrustStore trustStore 
        = TrustStoreFactory.getInstance(trustStoreProfile, transactionId);
      trustStores.put(trustStoreProfile.getId(), trustStore);
    }
  }
  
  /**
   * <p>
   * Initializes the CertStores and TrustStores of this StoreUpdater.
   * </p>
   * @param certStoreParameters <code>Array</code> of CertStoreParams instances
   * defining the CertStores to be supported by this StoreUpdater.
   * @param trustStoreProfiles <code>Array</code> of TrustStoreProfile instances
   * defining the TrustStores to be supported by this StoreUpdater.
   * @throws TrustStoreException 
   * @throws CertStoreException 
   */
  private void initialize(CertStoreParameters[] certStoreParameters, 
                          TrustStoreProfile[] trustStoreProfiles, 
                          TransactionId transactionId) 
    throws CertStoreException, TrustStoreException 
  {
    int cslen;
    int tslen;

    boolean csEnabled = false;
    boolean tsEnabled = false;
   
    // set certstores
    if (certStoreParameters != null && (cslen = certStoreParameters.length) > 0) {

      // The map is created only when at least one parameter set is given; otherwise certStores
      // stays null, which updateCertStores treats as "no certstores configured".
      certStores = new Hashtable(cslen);
      for (int i = 0; i < cslen; i++) {
        
        // A null element throws NullPointerException from addCertStoreInternal; stores added
        // before it stay in the map.
        addCertStoreInternal(certStoreParameters[i], transactionId);
      }
      csEnabled = true;
    }

    // set truststores
    if (trustStoreProfiles != null && (tslen = trustStoreProfiles.length) > 0) {

      trustStores = new Hashtable(tslen);
      for (int i = 0; i < tslen; i++) {
        addTrustStoreInternal(trustStoreProfiles[i], transactionId);
      }
      tsEnabled = true;
    }

    // Both arrays null or empty, e.g. a zero-length CertStoreParameters array with null profiles,
    // is rejected.
    if (csEnabled == false && tsEnabled == false) {
      throw new IllegalArgumentException("Neither \"certStoreParameters\" not "
                                         + "\"trustStoreProfiles\" specified.");
    }
  }

  /**
   * <p>
   * Updates all supported CertStore(s) with the specified
   * <code>certificates</code>.
   * </p>
   * <p>
   * The returned <code>Array</code> contains those certificates for which 
   * the update for at least one of the CertStore(s) failed.
   * </p>
   * @param certificates <code>Array</code> of X509Certificate instances to be 
   * added to or removed from the underlying CertStore(s). Note 
   * that the return value depends on this parameter.
   * <code>certificates.length == 0</code> has no effect.
   * @param remove defines whether the certificates in <code>certificates</code>
   * will be added to the CertStore(s) or removed from them.
   * @return <code>Array</code> of X509Certificate instances for which
   * the requested action <code>remove</code> for at least one of the underlying 
   * stores failed.
   * @throws CertStoreException if an error occurs while updating any of the 
   * CertStore(s).
   */
  private synchronized X509Certificate[] updateCertStores(
    X509Certificate[] certificates, boolean remove, TransactionId transactionId) 
      throws CertStoreException 
  {
    if (certificates == null) {
      throw new NullPointerException("Parameter \"certificates\" must not be "
                                     + "null.");
    }

    int certsLen = certificates.length;
    // verify init for cert stores (if any)
    if (this.certStores == null) {

      // Without a certstore map, a non-empty array is an error, while an empty array just yields
      // an empty result.
      if (certsLen > 0) {
        throw new CertStoreException("No certstores configured for this "
                                     + "updater.", null,
                                     getClass().getName() + ":1");
      }

      log_.info(transactionId, "No certificates to update stores with.", null);
      return new X509Certificate[0];
    }
      
    // Failures are collected per store without de-duplication: a certificate failing in two
    // certstores appears twice in the result.
    Vector failedCerts = new Vector();

    // update the certstore
    if (certsLen > 0) {

      // verify entries for cert stores
      int sz = certStores.size();
      // Reached when the map exists but is empty, e.g. after removeCertStore or reset; only an
      // error if certificates are given.
      if (sz <= 0) {
        throw new CertStoreException("No certstores configured for this "
                                     + "updater.", null,
                                     getClass().getName() + ":2");
      }

      String certStoreId;
      CertStore certStore;
      X509Certificate nextCert;
      // Stores are visited in Hashtable iteration order, not in the order they were added.
      for (Iterator it = certStores.keySet().iterator();it.hasNext();) {
        
        certStoreId = (String) it.next();
        log_.info(transactionId, "Updating certstore \""
                  + certStoreId + "\" ...", null);

        certStore = (CertStore) certStores.get(certStoreId);
        if(remove)
        {
          // Cleared before every removal, whether or not the removal succeeds.
          cachedCertificates = null;
          // The whole array goes to the store in one call; the store must return a non-null array
          // of the certificates it could not remove. A CertStoreException here is not caught and
          // ends the update for all remaining stores.
          X509Certificate[] failedToRemove = certStore.removeCertificate(certificates, transactionId);
          int failedToRemoveLen = failedToRemove.length;
          if(failedToRemoveLen > 0)
          {
            for (int i = 0; i < failedToRemoveLen; i++)
            {
              failedCerts.add(failedToRemove[i]); 
            }
          }
        }
        else
        {
          for (int i = 0; i < certsLen; i++) {
  
            nextCert = certificates[i];
  
            // The debug message casts the subject DN to Name.
            if (log_.isDebugEnabled()) {
  
              log_.debug(transactionId, "Adding certificate: subjectDN: "
                         + ((Name) nextCert.getSubjectDN()).getName()
                         + ", serial number: "
                         + nextCert.getSerialNumber() + " ...", null);
            }
  
            // Any exception while storing is caught per certificate, so the remaining certificates
            // and stores are still processed.
            try {
  
              certStore.storeCertificate(nextCert, transactionId);
            } catch(Exception e) {
              failedCerts.add(nextCert);
            }
          }
        }
      }
    } else {
      
      log_.debug(transactionId, "No certificates to update to the cert "
                 + "stores(s).", null);
    }

    // Copies the collected failures into the returned array in the order they were recorded.
    X509Certificate[] retVal = new X509Certificate[failedCerts.size()];

    // fill return array
    int idx = 0;
    for (Iterator iter = failedCerts.iterator(); iter.hasNext(); idx++) {
      retVal[idx] = (X509Certificate) iter.next();
    }
   
    return retVal;
  }
  
  /**
   * <p>
   * Updates all supported TrustStore(s) with the specified
   * <code>certificates</code>.
   * </p>
   * <p>
   * The returned <code>Array</code> contains those certificates for which 
   * the update for at least one of the TrustStore(s) failed.
   * </p>
   * @param certificates <code>Array</code> of X509Certificate instances to be 
   * added to or removed from the underlying TrustStore(s). Note 
   * that the return value depends on this parameter.
   * <code>certificates.length == 0</code> has no effect.
   * @param remove defines whether the certificates in <code>certificates</code>
   * will be added to the TrustStore(s) or removed from them.
   * @return <code>Array</code> of X509Certificate instances for which
   * the requested action <code>remove</code> for at least one of the underlying 
   * stores failed.
   * @throws TrustStoreException if no TrustStore(s) are configured but
   * certificates are given.
   */
  private synchronized X509Certificate[] updateTrustStores(
    X509Certificate[] certificates, boolean remove, TransactionId transactionId) 
      throws TrustStoreException 
  {
    if (certificates == null) {
      throw new NullPointerException("Parameter \"certificates\" must not be "
                                     + "null.");
    }
    X509Certificate[] retVal;

    int certsLen = certificates.length;
    // update the truststore
    List failedCerts = new Vector();
    // Same rule as for certstores: no truststore map plus a non-empty array is an error, and an
    // empty array yields an empty result.
    if (this.trustStores == null) {
      
      if (certsLen > 0) {
        throw new TrustStoreException("No truststores configured for this "
                                      + "updater.", null, getClass().getName()
                                      + ":3");
      }
      log_.info(transactionId, "No certificates to updated trust stores.", 
                null);
      return new X509Certificate[0];
    }

    int sz = trustStores.size();

    // update the truststore
    if (certsLen > 0) {
      // verify entries for truststores

      if (sz <= 0) {
        throw new TrustStoreException("No truststores configured for this "
                                      + "updater.", null,
                                      getClass().getName() + ":4");
      }

      TrustStore trustStore;
      String trustStoreId;
      X509Certificate nextCert;
      // Outer loop over stores and inner loop over certificates, so every store sees every
      // certificate.
      for (Iterator it = trustStores.keySet().iterator(); it.hasNext();) {

        trustStoreId = (String) it.next();
        trustStore = (TrustStore) trustStores.get(trustStoreId);
        log_.debug(transactionId, "Updating trust store " + trustStoreId, null);

        for (int i = 0; i < certsLen; i++) {

          nextCert = certificates[i];
          if (remove) {

            if (log_.isDebugEnabled()) {
              log_.debug(transactionId, "Deleting certificate: subjectDN: "
                         + ((Name) nextCert.getSubjectDN()).getName()
                         + ", serial number: "
                         + nextCert.getSerialNumber() + " ...", null);
            }
            
            try {

              // A false return counts as a failure just like an exception. With MemoryTrustStore,
              // removing a certificate whose fingerprint is absent returns false.
              if (!trustStore.removeCertificate(nextCert, transactionId)) {
                
                failedCerts.add(nextCert);
                log_.warn(transactionId, "Could not remove certificate from "
                          + "truststore.", null);
              }
              
            } catch(TrustStoreException tse) {
              // Caught per certificate, so one failure does not stop the remaining certificates or
              // stores.
              failedCerts.add(nextCert);
              log_.warn(transactionId, "Could not remove certificate from "
                        + "truststore: " + tse.getMessage(), null);
            }
          } else {
            
            if (log_.isDebugEnabled()) {

              log_.debug(transactionId, "Adding certificate: subjectDN: "
                         + ((Name) nextCert.getSubjectDN()).getName()
                         + ", serial number: "
                         + nextCert.getSerialNumber() + " ...", null);
            }
            
            try {

              // With MemoryTrustStore, a certificate whose fingerprint is already present returns
              // false and is listed as failed, although it is stored afterwards.
              if (!trustStore.addCertificate(nextCert, transactionId)) {
                
                failedCerts.add(nextCert);
                log_.warn(transactionId, "Error adding certificate to trust "
                          + "store.", null);
              }
                
            } catch(TrustStoreException tse) {
              failedCerts.add(nextCert);
              log_.warn(transactionId, "Error adding certificate to trust "
                        + "store: "
                        + tse.getMessage(), null);
            }
          }
        }
      }
    } else {

      log_.debug(transactionId, "No certificates to be added to the trust "
                 + "store(s).", null);
    }

    // No de-duplication: a certificate failing in two truststores appears twice, e.g. two failures
    // in each of two stores give a four-element result.
    int failedCount = failedCerts.size();
    if (failedCount != 0) {

      retVal = new X509Certificate[failedCount];
      int idx = 0;
      for (Iterator it = failedCerts.iterator(); it.hasNext();) {
        retVal[idx] = (X509Certificate) it.next();
        idx++;
      }
      
    } else {

      retVal = new X509Certificate[0];
    }
    return retVal;
  }
  
  /**
   * <p>
   * Adds a CertStore to this updater.
   * </p>
   * <p>
   * A read-only CertStore implementation will be rejected and produce a 
   * <code>CertStoreException</code>.
   * </p>
   * @param certStoreParameters <code>CertStoreParmaeters</code> reference 
   * defining the CertStore. If a CertStore that this updater already supports
   * is specified, this call has no effect.
   * @throws CertStoreException 
   * @throws NullPointerException if <code>certStoreParams</code> is 
   * <code>null</code>
   */
  public synchronized void addCertStore(
    CertStoreParameters certStoreParameters, TransactionId transactionId) 
      throws CertStoreException 
  {
    if (certStoreParameters == null) {
      throw new NullPointerException("\"" + certStoreParameters
                                     + "\" must not be null.");
    }

    // initialize CertStore container
    if (certStores == null) {
      // Created lazily so that an updater built with truststores only can gain certstores later.
      certStores = new Hashtable(1);
    }
    
    // For parameters already registered, this call only logs.
    addCertStoreInternal(certStoreParameters, transactionId);
  }
  
  /**
   * <p>
   * Adds the specified <code>certificates</code> to all underlying CertStore(s)
   * and TrustStore(s).
   * </p>
   * @param certificates an <code>Array</code> of <code>X509Certificate</code>
   * instance to be added.
   * @return an <code>Array</code> of <code>X509Certificate[]</code> with 
   * those certificates for which the addition at least to one of the backend 
   * CertStore(s) and/or TrustStore(s) (if existent) failed. I.e. the first
   * index (0) hosts the certificates for which at least one TrustStore could 
   * not be added and the second index (1) contains the certificates for which
   * at least one CertStore could not be updated.
   * @throws CertStoreException if an error occurs while adding the certificates
   * to any of the underlying CertStores.
   * @throws TrustStoreException if an error occurs while adding the 
   * certificates to any of the TrustStore(s).
   */
  public synchronized X509Certificate[][] addCertificatesToAllStores(
    X509Certificate[] certificates, TransactionId transactionId) 
      throws CertStoreException, TrustStoreException 
  {
    // Truststores are updated first. If updateCertStores then throws, e.g. because no certstores
    // are configured and the array is non-empty, the truststore changes already made stay in
    // place. Index 0 holds truststore failures, index 1 certstore failures.
    return new X509Certificate[][] {
      updateTrustStores(certificates, false, transactionId),
      updateCertStores(certificates, false, transactionId)
    };
  }
  
  /**
   * <p>
   * Removes the specified <code>certificates</code> from all underlying
   * TrustStore(s) and CertStore(s).
   * </p>
   * @param certificates <code>Array</code> of X509Certificate instances to be 
   * removed from the underlying stores. 
   * <code>certificates.length == 0</code> has no effect.
   * @return an <code>Array</code> of <code>X509Certificate[]</code>: the first
   * index (0) hosts the certificates for which the removal from at least one
   * TrustStore failed, the second index (1) those for which the removal from
   * at least one CertStore failed.
   * @throws CertStoreException if an error occurs while updating any of the 
   * CertStore(s).
   * @throws TrustStoreException if an error occurs while updating any of the
   * TrustStore(s).
   */
  public synchronized X509Certificate[][] removeCertificatesFromAllStores(
    X509Certificate[] certificates, TransactionId transactionId) 
      throws CertStoreException, TrustStoreException 
  {
    // Same order and result layout as addCertificatesToAllStores, and likewise nothing is rolled
    // back if the certstore part throws.
    return new X509Certificate[][] {
      updateTrustStores(certificates, true, transactionId),
      updateCertStores(certificates, true, transactionId)
    };
  }

  /**
   * <p>
   * Adds the specified <code>certificate</code> to all underlying <b>CertStore(s)
   * only</b>.
   * </p>
   * @param certificate an <code>X509Certificate</code> to be added to the 
   * underlying CertStore(s)
   * @return an <code>Array</code> of <code>X509Certificates</code> for which 
   * the addition at least to one of the backend CertStore(s) failed. Note that 
   * this is not valid for trust stores.
   * @throws CertStoreException if an error occurs while adding the certificates
   * to any of the underlying CertStore(s).
   */
  public synchronized X509Certificate[] addCertificatesToCertStores(
    X509Certificate[] certificates, TransactionId transactionId) 
      throws CertStoreException 
  {
    // Truststores are not touched, even if some are configured.
    return updateCertStores(certificates, false, transactionId);
  }

  /**
   * <p>
   * Adds the specified <code>certificates</code> to all underlying
   * <b>TrustStore(s) only</b>.
   * </p>
   * @param certificates <code>Array</code> of X509Certificate instances to be 
   * added to the underlying TrustStore(s).
   * @return an <code>Array</code> of <code>X509Certificates</code> for which 
   * the addition to at least one of the TrustStore(s) failed.
   * @throws TrustStoreException if an error occurs while adding the
   * certificates to any of the TrustStore(s).
   */
  public synchronized X509Certificate[] addCertificatesToTrustStores(
    X509Certificate[] certificates, TransactionId transactionId) 
      throws TrustStoreException 
  {
    // Certstores are not touched, even if some are configured.
    return updateTrustStores(certificates, false, transactionId);
  }

  /**
   * <p>
   * Removes the specified <code>certificates</code> from all backend
   * CertStore(s) supported by this <code>StoreUpdater</code>.
   * </p>
   * <p>
   * The returned <code>Array</code> contains those certificates for which 
   * the update for at least one of the CertStore(s) failed.
   * </p>
   * @param certificates <code>Array</code> of X509Certificate instances to be 
   * removed from the underlying CertStore(s). 
   * <code>certificates.length == 0</code> has no effect.
   * @return <code>Array</code> of X509Certificate instances for which
   * the requested action <code>remove</code> for at least one of the underlying 
   * stores (if exist) failed.
   * @throws CertStoreException if an error occurs while updating any of the 
   * CertStore(s).
   */
  public synchronized X509Certificate[] removeCertificatesFromCertStores(
    X509Certificate[] certificates, TransactionId transactionId) 
      throws CertStoreException 
  {
    // Truststores are not touched.
    return updateCertStores(certificates, true, transactionId);
  }
 
  /**
   * <p>
   * Adds the specified <code>trustStoreProfile</code> to this 
   * StoreUpdater.
   * </p>
   * @param trustStoreProfile the <code>TruststoreProfile</code> to add to this
   * <code>StoreUpdater</code>. If a truststore that this StoreUpdater already
   * supports was specified, this call has no effect.
   * @throws TrustStoreException
   * @throws NullPointerException if <code>trustStoreProfile</code> is 
   * <code>null</code>
   */
  public synchronized void addTrustStore(
    TrustStoreProfile trustStoreProfile, TransactionId transactionId) 
      throws TrustStoreException 
  {
    if (trustStoreProfile == null) {
      throw new NullPointerException("Parameter \"trustStoreProfile\" must not"
                                     + " be null.");
    }

    // initialize trustStores
    if (trustStores == null) {
      // Created lazily so that an updater built with certstores only can gain truststores later.
      trustStores = new Hashtable(1);
    }
    
    addTrustStoreInternal(trustStoreProfile, transactionId);
  }
  
  /**
   * <p>
   * Removes the CertStore specified to be removed from this StoreUpdater.
   * </p>
   * <p>
   * Use this method for de-provisioning CertStores that this StoreUpdater
   * currently supports. A removal has only effect, if the parameter that is 
   * specified is currently supported by this StoreUpdater. If the removal has 
   * any effect, i.e. the parameter is currently supported by this StoreUpdater
   * and a supported certstore store was removed, then <code>true</code> will be
   * returned. <code>false</code> otherwise.
   * </p>
   * @param certStoreParameters <code>CertStoreParameters</code> reference 
   * defining the CertStore to be removed from removed from this store updater.
   * @return <code>true</code> if the certstore was removed from this 
   * <code>StoreUpdater</code> (meaning it was previously supported and was 
   * removed). <code>false</code> otherwise.
   * @throws NullPointerException if <code>certStoreParameters</code> is 
   * <code>null</code> 
   */
  public synchronized boolean removeCertStore(
    CertStoreParameters certStoreParameters, TransactionId transactionId) 
  {
    if (certStoreParameters == null) {
      throw new NullPointerException("\"" + certStoreParameters 
                                     + "\" must not be null");
    }
    
    // check if not configured or has been removed before: nothing to do
    if (this.certStores == null || this.certStores.isEmpty()) {
      
      log_.info(transactionId, "No certstores supported by this StoreUpdater.", 
                null);
      // Returns false before the parameters' id is read.
      return false;
    }

    boolean actionTaken = false;
    String certStoreId = certStoreParameters.getId();
    log_.debug(transactionId, "Removing certstore \"" + certStoreId 
               + "\" from this StoreUpdater.", null);
      
    // Looks the entry up by the parameters' id; it only matches if that id equals the unique ID
    // the store was registered under.
    if (certStores.remove(certStoreId) == null) {

      log_.info(transactionId, "certstore \"" + certStoreId 
                + "\" is already not supported by this StoreUpdater.", null);
    } else {

      actionTaken = true;
      log_.info(transactionId, "Successfully removed certstore \""
                + certStoreId + "\" from this StoreUpdater.", null);
    }
    return actionTaken;
  }
  
  /**
   * <p>
   * Removes the specified <code>certificates</code> from all underlying
   * <b>TrustStore(s) only</b>.
   * </p>
   * @param certificates <code>Array</code> of X509Certificate instances to be 
   * removed from the underlying TrustStore(s).
   * @return an <code>Array</code> of <code>X509Certificates</code> for which 
   * the removal from at least one of the TrustStore(s) failed.
   * @throws TrustStoreException if no TrustStore(s) are configured but
   * certificates are given.
   */
  public synchronized X509Certificate[] removeCertificatesFromTrustStores(
    X509Certificate[] certificates, TransactionId transactionId) 
      throws TrustStoreException 
  {
    // Certstores are not touched.
    return updateTrustStores(certificates, true, transactionId);
  }
  
  /**
   * <p>
   * Removes the {@link TrustStore} defined by the given
   * {@link TrustStoreProfile} from this {@link StoreUpdater}.
   * </p>
   * @param trustStoreProfile the {@link TrustStoreProfile} to remove. If it is
   * not supported by this {@link StoreUpdater} the call has no effect.
   * @return <code>true</code> if the truststore was supported and has been
   * removed, <code>false</code> otherwise.
   * @throws NullPointerException if <code>trustStoreProfile</code> is <code>null</code>
   */
  public synchronized boolean removeTrustStore(
    TrustStoreProfile trustStoreProfile, TransactionId transactionId)
  {
    if (trustStoreProfile == null) {
      throw new NullPointerException("Parameter \"trustStoreProfile\" must not "
                                     + "be null.");
    }
    
    // check if not configured or has been removed before: nothing to do
    if (this.trustStores == null || this.trustStores.isEmpty()) {
     
      log_.info(transactionId, "No truststores supported by this StoreUpdater.", 
                null);
      // Returns false before the profile's id is read.
      return false;
    }
    
    boolean actionTaken = false;
    String trustStoreId = trustStoreProfile.getId();
    log_.debug(transactionId, "Removing truststore \"" + trustStoreId 
               + "\" from this StoreUpdater.", null);
     
    // The removed store instance is only dropped from this updater; its contents are not changed.
    if (trustStores.remove(trustStoreId) == null) {
      
      log_.info(transactionId, "Truststore \"" + trustStoreId 
                + "\" is already not supported by this StoreUpdater.", null);
    } else {
      
      actionTaken = true;
      log_.info(transactionId, "Successfully removed truststore \"" 
                + trustStoreId + "\" from this StoreUpdater.", null);
    }
    return actionTaken;
  }
  
  /**
   * <p>
   * De-provisions all underlying {@link CertStore}(s) and {@link TrustStore}(s) from this
   * {@link StoreUpdater}.
   * </p>
   */
  public synchronized void reset() {
    
    // Existing maps are replaced by empty ones rather than set to null, so a later update with
    // certificates fails with the "no stores configured" exception thrown for an empty map (":2"
    // or ":4"), not the one thrown for a missing map. Maps that were null stay null. The dropped
    // store instances themselves are not touched.
    if (this.certStores != null) {
      
      this.certStores = new Hashtable();
    }
    if (this.trustStores != null) {
      
      this.trustStores = new Hashtable();
    }
  }
}
