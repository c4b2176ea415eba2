package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertificateRemovedEvent;
import iaik.pki.store.certstore.ldap.LDAPSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.observer.NotificationData;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * DefaultImplementation of {@link iaik.pki.store.certinfo.CertInfoStore} store.
 * 
 *
 */
class CertInfoStoreImpl implements CertInfoStore
{

  /** Maximum size of CertInfoStore. */
  public static final int DEFAULT_MAX_SIZE = 1000;

  /** Property defining default max-size of the CertInfoStore. */
  public static final String MAX_SIZE_PROPERTY = "CertInfoStore.MaxSize";

  /** Standard PKI log */
  protected static Log log = LogFactory.getLog("pki");

  /** Maximum size of internal CertInfo store. */
  protected static int defaultMaxSize =
      Configurator.getPKIPropertyAsInt(MAX_SIZE_PROPERTY, DEFAULT_MAX_SIZE);

  /** Writeable CertStore that is used to store newly created CertInfos. */
  protected CertStore writeableCertStore;

  /** Hashtable containing CertInfo objects. */
  protected Map certInfos = new Hashtable();

  /** Hashtable containing fingerprint keys. */
  protected Map keysByName = new Hashtable();

  /** CertStores */
  protected List certStores = Collections.synchronizedList(new Vector());

  /** Maximum size of internal CertInfo store. */
  protected int maxSize;

  /**
   * Constructor.
   */
  protected CertInfoStoreImpl(CertStore[] stores)
  {
    // A null array leaves the list empty. Unlike addCertStore, the constructor does not register
    // this object as an observer of these stores.
    if (stores != null) {
      for (int x = 0; x < stores.length; x++) {
        certStores.add(stores[x]);
      }
    }
    // The default is read once, when the class loads, from the PKI property MAX_SIZE_PROPERTY.
    // setMaxSize changes only this instance.
    this.maxSize = defaultMaxSize;
  }

  /**
   * Returns the max.size of the store. When number of stored certificates exeeds
   * this size, store is reset and all unrefurenced CertInfos will be destroyed.
   * 
   * @return Maximum size of internal CertInfo store.
   */
  public int getMaxSize()
  {
    return maxSize;
  }

  /**
   * Adds a {@link CertInfo} object to the internal store.
   * 
   * @param certInfo CertInfo to add. If its CertStore is <code>null</code>
   *      the writeable CertStore is assigned to it and, if <code>
   *      storeIfNotInStore</code> is <code>true</code>, the certificate is
   *      stored in it.
   * @param storeIfNotInStore If <code>true</code> the certificate is stored.
   * @param transactionId Transaction related information, used for log or error messages.
   * @return CertInfo
   * @exception CertInfoStoreException Error while adding Certificate to Store.
   */
  protected synchronized CertInfo addCertInfo(CertInfo certInfo,
      boolean storeIfNotInStore, TransactionId transactionId)
      throws CertInfoStoreException
  {
    if (certInfo == null) {
      throw new NullPointerException("Argument \"certInfo\" must not be null.");
    }

    // Any exception, including store write failures and name normalization errors, is logged and
    // wrapped into a CertInfoStoreException.
    try {
      // get X509Certificate
      X509Certificate cert = certInfo.getCertificate(transactionId);

      // The check runs before the new entry is added, so the map can hold maxSize + 1 entries.
      // With maxSize 1000, the reset happens when the 1002nd CertInfo is added. A reset drops
      // every cached entry, not only the oldest ones.
      if (certInfos.size() > maxSize) {
        // max size of store exeeded, reset store;
        log.warn(transactionId, "Max. cert info store size exceeded, "
            + "consider using a larger certinfostore.", null);
        this.reset(transactionId);
      }

      FingerprintKey fpk;

      // The selector inside the key is built for the type of the CertInfo's own store.
      if (certInfo.getCertStore() != null) {
        // create finderprintkey
        fpk = new FingerprintKey(cert, SubjectDNCertSelectorFactory
            .createCertSelector(cert, certInfo.getCertStore().getParameters()
                .getType()));

        CertStore in = certInfo.getCertStore();
        // Writing is skipped for a read-only store, even when storeIfNotInStore is true.
        if (storeIfNotInStore && !in.isReadOnly()) {
          certInfo.getCertStore().storeCertificate(cert, transactionId);
        }

      } else {
        // The certificate is written first; this throws if there is no writeable store. After
        // that, the writeable store is assigned to the CertInfo.
        if (storeIfNotInStore) {
          storeInWriteableCertStore(cert, transactionId);
        }
        certInfo.setCertStore(getWriteableCertStore(transactionId));

        CertStore store = getWriteableCertStore(transactionId);
        // create fingerprintkey
        fpk = new FingerprintKey(cert, SubjectDNCertSelectorFactory
            .createCertSelector(cert, store.getParameters().getType()));
      }

      // add to map
      certInfos.put(fpk, certInfo);

      // add fpk to map
      addCertKey(NameUtils.getNormalizedName((Name) cert.getSubjectDN()), fpk);

    } catch (Exception e) {
      log.error(transactionId, "Cannot add certificate to store", e);
      throw new CertInfoStoreException("Error while adding Certificate "
          + "to Certinfo cache", e, getClass().getName() + "2");
    }
    return certInfo;
  }

  /**
   * Adds a certificate to the CertInfoStore if it is not yet contained. If
   * certificate is not yet stored and <code>storeIfNotInStore</code> is set to
   * <code>true</code> a writeable CertStore is looked up and certificate is
   * stored in it.
   * 
   * @param cert Certificate to add.
   * @param store CertStore which contains the certificate. Must not be
   *      <code>null</code>.
   * @param storeIfNotInStore If <code>true</code> the certificate is stored.
   * @param transactionId Transaction related information, used for log or error
   *      messages.
   * @return CertInfo
   * @exception CertInfoStoreException Error while adding Certificate to Store.
   */
  protected synchronized CertInfo getOrAddCertInfo(X509Certificate cert,
      CertStore store, boolean storeIfNotInStore, TransactionId transactionId)
      throws CertInfoStoreException
  {
    // The cache is checked only for this subject DN, passing false so that stores are not
    // searched. This also keeps this method from being called again through
    // getCertInfoBySubjectDN.
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    if (store == null) {
      throw new NullPointerException("CertStore must not be null.");
    }

    // check if there is already a CertInfo object
    CertInfo[] certinfos = getCertInfoBySubjectDN((Name) cert.getSubjectDN(),
        false, transactionId);

    // A duplicate is detected by SHA fingerprint. A CertInfo that is already cached is returned
    // unchanged, and storeIfNotInStore is then ignored.
    for (int x = 0; x < certinfos.length; x++) {
      if (Arrays.equals(certinfos[x].getCertId(transactionId).getFingerprint(),
          cert.getFingerprintSHA())) {
        log.debug(transactionId, "Certificate already in cache.", null);
        return certinfos[x];
      }
    }

    // create new object
    CertInfo certInfo = new BaseCertInfo(this, cert, store, transactionId);

    // add certinfo
    addCertInfo(certInfo, storeIfNotInStore, transactionId);

    return certInfo;
  }

  /**
   * For handling exceptions or misconfiguration of PKI the maximum size of the
   * store can be adjusted. If MaxSize is exceeded the store is reset and all
   * unreferenced CertInfos are destroyed. This is done automatically.
   * 
   * @param maxSize Maximum size of internal CertInfo store.
   */
  public void setMaxSize(int maxSize)
  {
    // Zero and negative sizes are rejected.
    if (maxSize <= 0) {
      throw new IllegalArgumentException(
          "Max. cert info store size must be > 0");
    }
    this.maxSize = maxSize;
  }

  /**
   * Stores the certificate in writeable certstore.
   * 
   * @param cert Certificate.
   * @param transactionId Transaction related information, used for log or error messages.
   * @exception CertInfoStoreException Error while adding Certificate to Store
   *          or no suitable certstore.
   */
  protected void storeInWriteableCertStore(X509Certificate cert,
      TransactionId transactionId) throws CertInfoStoreException
  {
    // Checked first so that a missing store is reported with its own error code, separate from
    // store write failures.
    if (!hasWriteableCertStore(transactionId)) {
      throw new CertInfoStoreException("Cannot store certificate, "
          + "no writeable CertStore found", null, getClass().getName() + ":10");
    }

    try {
      getWriteableCertStore(transactionId).storeCertificate(cert, transactionId);
    } catch (CertStoreException cse) {
      throw new CertInfoStoreException("Error while storing Certificate "
          + "in writeable CertStore", cse, getClass().getName() + ":11");
    }
  }

  /**
   * Adds certificate key to the name->key mapping.
   * 
   * @param name Normalized certificate subjectDN.
   * @param certKey FingerprintKey.
   */
  protected synchronized void addCertKey(String name, FingerprintKey certKey)
  {
    // Keys for one name are kept in insertion order in an array that is copied on every append.
    // Duplicates are not filtered here; callers going through getOrAddCertInfo avoid them via its
    // fingerprint check.
    Object tmpObj;
    FingerprintKey[] tmpArr;

    FingerprintKey[] keysArr = null;

    if ((tmpObj = keysByName.get(name)) != null) {
      tmpArr = (FingerprintKey[]) tmpObj;
      keysArr = new FingerprintKey[tmpArr.length + 1];

      System.arraycopy(tmpArr, 0, keysArr, 0, tmpArr.length);
      keysArr[keysArr.length - 1] = certKey;
    } else {
      keysArr = new FingerprintKey[] { certKey };
    }

    keysByName.put(name, keysArr);
  }

  /**
   * This function searches within the set of certificate stores for certificates which subjectDN matches
   * with the given subjectDN. This function try to use the functionality of the certificate stores to
   * reduce the number of certificates.
   * @param subjectDN SubjectDN to search for.
   * @param transactionId Transaction related information, used for log or error messages.
   * @return FoundCertificate[] All certificates which could be found.
   */
  protected synchronized FoundCertificate[] searchCertStores(
    Name subjectDN,
    TransactionId transactionId)
  {
    // A store that throws CertStoreException is logged and skipped, so the other stores are still
    // searched. The result can be partial or empty, but it is never null.
    if (subjectDN == null) {
      throw new NullPointerException("Argument \"name\" must not be null.");
    }

    Vector certs = new Vector();
    SubjectDNCertSelector selector;
    X509Certificate[] tmpCerts = null;

    log.debug(transactionId, "# of CertStores to search for: "
        + certStores.size(), null);

    for (int x = 0; x < certStores.size(); x++) {
      try {
        CertStore cs = (CertStore) certStores.get(x);
        
        // Each store gets a selector built for its own type, because the same DN may need a
        // different query form per store.
        selector = SubjectDNCertSelectorFactory.createCertSelector(subjectDN, cs
            .getParameters().getType());

        log.debug(transactionId,
            "Type of SubjectDNCertSelector for CertStore # " + x + ":"
                + selector.getClass().getName() + " -- "
                + selector.getSubjectDN(), null);

        if (selector instanceof LDAPSubjectDNCertSelector) {
          log.debug(transactionId, "LDAP filter string: "
              + ((LDAPSubjectDNCertSelector) selector).getFilterString(), null);
        }

        tmpCerts = cs.getCertificates(selector, transactionId);
        
        // add all cers to vector
        for (int i = 0; i < tmpCerts.length; i++) {
          certs.add(new FoundCertificate(tmpCerts[i], cs));
        }

      } catch (CertStoreException cse) {
        log.error(transactionId, "Error accessing certstore", cse);
      }
    }

    FoundCertificate[] result = new FoundCertificate[certs.size()];
    certs.copyInto(result);

    return result;
  }

  /**
   * Adds a CertStore to be searched together with existing ones.
   * 
   * @param certStore CertStore.
   * @param transactionId Transaction related information, used for log or error messages.
   */
  public void addCertStore(CertStore certStore, TransactionId transactionId)
  {
    // Registering as an observer lets removal events from this store reset the cache.
    if (certStore == null) {
      throw new NullPointerException("Argument \"certStore\" must not be null.");
    }

    certStores.add(certStore);
    certStore.addObserver(this);
  }

  /**
   * Creates a {@link CertInfo} object for the specified certificate and adds
   * the object to this store. When adding certificate to store it gets stored
   * in writeable certstore if <code>storeIfNotInStore</code> is set to <code>
   * true</code>.
   * 
   * @param certificate Certificate.
   * @param storeIfNotInStore If <code>true</code> cert is stored in a writeable
   *          CertStore if it is not already stored in a readable one.
   * @param transactionId Transaction related information, used for log or error messages.
   * @return CertInfo
   * @exception CertInfoStoreException Error while adding Certificate to Store.
   */
  public synchronized CertInfo createCertInfo(X509Certificate certificate,
      boolean storeIfNotInStore, TransactionId transactionId)
      throws CertInfoStoreException
  {
    // If no writeable store exists, getOrAddCertInfo is passed null and throws
    // NullPointerException.
    return getOrAddCertInfo(certificate, getWriteableCertStore(transactionId),
        storeIfNotInStore, transactionId);
  }

  /**
   * Creates CertInfo objects for the specified certificates and adds them to
   * this store. When adding certificate to store it gets stored in writeable
   * certstore if <code>storeIfNotInStore</code> is set to <code>
   * true</code>.
   * 
   * @param certs Certificates.
   * @param storeIfNotInStore If <code>true</code> cert is stored in a writeable
   *          CertStore if it is not already stored in a readable one.
   * @param transactionId Transaction related information, used for log or error messages.
   * @return CertInfo
   * @exception CertInfoStoreException Error while adding Certificate to Store.
   */
  public CertInfo[] createCertInfoChain(X509Certificate[] certs,
      boolean storeIfNotInStore, TransactionId transactionId)
      throws CertInfoStoreException
  {
    if (certs == null) {
      throw new NullPointerException("Argument \"certs\" must not be null.");
    }
    // Certificates are processed in order, and the result keeps that order. If one fails, the
    // exception stops the loop, but the CertInfos already added stay cached.
    Vector certInfoVector = new Vector();

    for (int x = 0; x < certs.length; x++) {
      certInfoVector.add(createCertInfo(certs[x], storeIfNotInStore, transactionId));
    }

    CertInfo[] result = new CertInfo[certInfoVector.size()];
    certInfoVector.copyInto(result);

    return result;
  }

  /**
   * Creates a {@link CertIssuer} object for a certificate from the store.
   * 
   * @param certinfo Certificate.
   * @param status certificate checking status.
   * @param transactionId Transaction related information, used for log or error messages.
   * @return CertIssuer
   */
  public CertIssuer createCertIssuer(
    CertInfo certinfo,
    int status,
    TransactionId transactionId)
  {
    // The issuer wraps the given CertInfo and is not added to this store.
    final CertIssuer certIssuer =
        new CertIssuerImpl(certinfo, status, transactionId);
    return certIssuer;
  }

  /**
   * Creates or gets certinfo object.
   * 
   * @param name
   * @param searchStores
   * @param transactionId
   * @return CertInfo
   */
  public synchronized CertInfo[] getCertInfoBySubjectDN(
    Name name,
    boolean searchStores,
    TransactionId transactionId)
  {
    // With searchStores, matching certificates from all stores are cached first, using
    // storeIfNotInStore false, so nothing is written back. After that, the lookup uses the cache
    // only.
    if (name == null) {
      throw new NullPointerException("Argument \"name\" must not be null.");
    }

    // search in certstores
    if (searchStores) {
      try {
        log.debug(transactionId, " Searching for certificate " + name
            + " in CertStores", null);

        FoundCertificate[] certs = searchCertStores(name, transactionId);

        log.debug(transactionId, " # of certificates found in CertStores: "
            + certs.length, null);

        for (int x = 0; x < certs.length; x++) {
          getOrAddCertInfo(certs[x].getCertificate(), certs[x].getCertStore(),
              false, transactionId);
        }
      } catch (CertInfoStoreException e) {
        // An add failure stops adding the remaining found certificates, but the cached lookup
        // below still runs.
        log.error(transactionId,
            "Error while adding found CertInfo to CertInfoStore", e);
      }
    }

    // get normalized name
    // and get mapped keys
    FingerprintKey[] fingerprintKeys = null;

    // If the name cannot be normalized, the failure is logged and an empty array is returned.
    try {
      String normalizedName = NameUtils.getNormalizedName(name);

      fingerprintKeys = (FingerprintKey[]) keysByName.get(normalizedName);
    } catch (UtilsException ue) {
      log.error(transactionId, "Cannot normalize name: " + name.getName(), ue);
    }

    CertInfo[] result = (fingerprintKeys == null) ? new CertInfo[0]
        : new CertInfo[fingerprintKeys.length];

    for (int i = 0; i < result.length; i++) {
      result[i] = (CertInfo) certInfos.get(fingerprintKeys[i]);

      // A key with no CertInfo means the two maps disagree. The whole cache is reset and an empty
      // array is returned, never a partial one.
      if (result[i] == null) {
        log.error(transactionId, "Inconsistent CertInfoStore data !!", null);
        reset(transactionId);
        result = new CertInfo[0];
        break;
      }
    }

    return result;
  }

  /**
   * Returns all CertStores. If none are available an empty collection is
   * returned.
   * 
   * @return Collection
   */
  public Collection getCertStores(TransactionId transactionId)
  {
    // This is the live synchronized list, not a copy, so changes made through it affect later
    // searches.
    return certStores;
  }

  /**
   * Get writeable CertSotre.
   * 
   * @param transactionId Transaction related information, used for log or error messages.
   * @return CertStore
   */
  public CertStore getWriteableCertStore(TransactionId transactionId)
  {
    // The first non-read-only store, in list order, is cached on the first call. A writeable store
    // added later is not picked up until removeCertStore clears the cache. Returns null if every
    // store is read-only.
    if (writeableCertStore == null) {
      for (int i = 0; i < certStores.size(); i++) {
        if (!((CertStore) certStores.get(i)).isReadOnly()) {
          writeableCertStore = ((CertStore) certStores.get(i));
          break;
        }
      }
      return writeableCertStore;
    }

    return writeableCertStore;
  }

  /**
   * Checks if a writeable CertStore is available to which certificates can be
   * stored.
   * 
   * @param transactionId Transaction related information, used for log or error messages.
   * @return <code>true</code> if a writeable CertSotre is availabe,
   *         <code>false</code> if not.
   */
  public boolean hasWriteableCertStore(TransactionId transactionId)
  {
    return (getWriteableCertStore(transactionId) != null) ? true : false;
  }

  /**
   * This method is called by a CertStore when it detects an event it was
   * registered to.
   *
   * @param data notification data.
   */
  public void notify(NotificationData data)
  {
    // Any certificate removal clears the whole cache, because cached CertInfos may refer to a
    // removed certificate. No transaction id is available here.
    if (data instanceof CertificateRemovedEvent) {
      // reset store
      this.reset(null);
    }
  }

  /**
   * Removes CertSotre from list.
   * 
   * @param index Index in collection.
   * @param transactionId Transaction related information, used for log or error messages.
   * @return CertStore
   */
  public synchronized CertStore removeCertStore(int index, TransactionId transactionId)
  {
    // List.remove throws IndexOutOfBoundsException for a bad index. The cache and the writeable
    // store are cleared because they may refer to the removed store.
    CertStore result = (CertStore) certStores.remove(index);
    if (result != null) {
      reset(transactionId);
      writeableCertStore = null;
      result.removeObserver(this);
    }
    return result;
  }

  /**
   * Removes specified CertStore from collection.
   * 
   * @param certStore CertStore.
   * @param transactionId Transaction related information, used for log or error messages.
   * @return <code>true</code> if specified CertStore was in collection and
   *         could be removed, <code>false</code> if not.
   */
  public synchronized boolean removeCertStore(CertStore certStore,
      TransactionId transactionId)
  {
    if (certStore == null) {
      throw new NullPointerException("Argument \"certStore\" must not be null.");
    }

    // The reset and the clearing of the writeable store happen even when the store was not in the
    // list.
    certStore.removeObserver(this);
    boolean result = certStores.remove(certStore);
    reset(transactionId);
    writeableCertStore = null;

    return result;
  }

  /**
   * Resets CertInfoStore Clears all internal hashtables. This method is
   * automatically invoked when a certificate is removed.
   * 
   * @param transactionId Transaction related information, used for log or error messages.
   */
  public synchronized void reset(TransactionId transactionId)
  {
    log.info(transactionId, "Resetting CertInfoStore", null);

    // New maps are created instead of clearing the old ones. CertInfo objects already returned
    // stay usable by their holders but are no longer found here.
    certInfos = new Hashtable();
    keysByName = new Hashtable();
  }
}
