package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.Utils;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.smime.TrustVerifier;
import iaik.utils.ASN1InputStream;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is a primitive database for holding private keys and certificates.
 * <p>
 * This class offers functions for
 * <ol>
 * <li>adding keys and certificates to an internal database,
 * <li>loading all keys and certificates stored in a PKCS 12 object to an internal database,
 * <li>load and store all keys and certificates stored in an arbitrary keystore,
 * <li>retrieving key/certificate data given the correspondent key identifier.
 * </ol>
 * 
 * If a trust verifier is set, the trust relation of the certificate chain will be checked 
 * previously to returning its key/certificate data.
 */
public class KeyStoreDatabase implements KeyDatabase {

  private static boolean debugMode = false;

  static {
    debugMode = (DebugCMS.getDebugMode() && false);
  }

  /**
   * Hash table for holding key entries.
   */
  protected Hashtable keyBase_ = new Hashtable(20);

  /**
   * Hash table for holding certificate entries.
   */
  protected Hashtable certBase_ = new Hashtable(20);

  /**
   * Object for verifying the trust relation of a certificate chain.
   */
  protected TrustVerifier trustVerifier_;

  /**
   * Adds the given certificate's data to this KeyStoreDatabase. Only the certificate data is
   * added; it is not possible to later retrieve the corresponding private key using the
   * alias.
   * 
   * @param cert
   *          the X509Certificate.
   * @param alias
   *          the proposed alias used to store it.
   */
  public void addCertificate(Certificate cert, String alias) throws KeyStoreDatabaseException {
    // A null certificate is skipped silently, so keystore aliases without a certificate add
    // nothing.
    if (cert != null) {
      try {
        // The certificate is converted first because the IssuerAndSerialNumber index is built from
        // the converted instance.
        X509Certificate c = ESSUtil.convertCertificate(cert);
        certBase_.put(new IssuerAndSerialNumber(c), new CertificateWithAlias(c, alias));
      } catch (Exception ex) {
        throw new KeyStoreDatabaseException("Error adding certificate: " + ex.toString());
      }
    }
  } // addCertificate()

  /**
   * Adds the key and certificates stored in the given PKCS#12 object to this KeyStoreDatabase. 
   * More specifically, the function extracts the private key and corresponding certificates 
   * stored in the given PKCS#12 object and adds them to this KeyStoreDatabase.
   * If no alias is given, the "friendlyName" of the key bag is used.
   * 
   * @param p12
   *          the given PKCS#12 object.
   * @param password
   *          the password, used to verify the MAC and to decrypt the PKCS#12 object.
   * @param alias
   *          the proposed alias associated with the given key entry.
   */
  public void addKey(PKCS12 p12, char[] password, String alias) throws KeyStoreDatabaseException {
    KeyBag kb;
    PrivateKey key;
    X509Certificate[] certs;
    try {
      // The MAC is checked before decrypting, so a wrong password stops here rather than during
      // decryption.
      if (!p12.verify(password)) {
        throw new KeyStoreDatabaseException("Error verifying MAC of PKCS#12 object!");
      }
      p12.decrypt(password);
      kb = p12.getKeyBag();
      key = kb.getPrivateKey();
      X509Certificate[] bagCertificates = CertificateBag.getCertificates(p12.getCertificateBags());
      
      // A PKCS#12 object without certificate bags is rejected, since a key entry needs at least
      // one certificate.
      if ( (bagCertificates == null) || (bagCertificates.length <= 0) ) {
        throw new KeyStoreDatabaseException("Missing certificates!");
      }
      
      // convert certificates to side-independent certificates
      bagCertificates = ESSUtil.convertCertificateChain(bagCertificates);      
      // Sorting matters because the key entry is later looked up by certs[0]; a null result means
      // the bags could not be ordered into one chain.
      certs = Util.arrangeCertificateChain(bagCertificates, false);
      if  (certs == null) {
        throw new KeyStoreDatabaseException("Unable to sort certificates included in PKCS#12 object!");
      }
    } catch (Exception ex) {
      throw new KeyStoreDatabaseException("Cannot adding key entry: " + ex.getMessage());
    }

    // kb is non-null here because any failure above has already thrown; an explicit alias takes
    // precedence over the friendlyName.
    if (alias == null) {
      // extract alias
      alias = kb.getFriendlyName();
    }

    if (alias == null) {
      throw new KeyStoreDatabaseException("Cannot adding key entry: Missing alias!");
    }

    addKey(key, certs, alias);
  } // addKey()

  /**
   * Adds the key and certificates stored in a PKCS#12 object to this KeyStoreDatabase. 
   * More specifically, the function parses the PKCS#12 object from the given stream, extracts
   * the private key and corresponding certificates and adds them to this KeyStoreDatabase.
   * 
   * @param p12 an input stream providing access to PKCS#12 data.
   * @param password the password, used to verify the MAC and to decrypt the PKCS#12 object.
   * @param alias the PKCS#12 object's alias.
   */
  public void addKey(InputStream p12, char[] password, String alias) {
    try {
      try {
        PKCS12 keyStore = new PKCS12(new ASN1InputStream(p12));
        addKey(keyStore, password, alias);
      } catch (IOException ex) {
        // IOException is rethrown as is so the general catch below does not wrap it into a
        // KeyStoreDatabaseException.
        throw ex;
      } catch (Exception ex) {
        throw new KeyStoreDatabaseException("Cannot add key. Error parsing PKCS#12 file: " + ex.toString());
      }
    } catch (Throwable t) {
      // The method declares no checked exceptions, yet an IOException or KeyStoreDatabaseException
      // reaches the caller unwrapped through this rethrow.
      throw sneakyThrow(t);
    }
  } // addKey()

  /**
   * Adds the given private key plus certificate chain to this KeyStoreDatabase.
   * The key is stored under the given alias.
   * 
   * @param key the private key.
   * @param chain the certificate chain.
   * @param alias the proposed alias for the given key entry.
   */
  public void addKey(java.security.Key key, Certificate[] chain, String alias) throws KeyStoreDatabaseException {
    // The instanceof test also rejects a null key.
    if (!(key instanceof PrivateKey)) {
      throw new KeyStoreDatabaseException("Only private keys are supported as key entries!");
    }
    if ((chain == null) || (chain.length == 0)) {
      throw new KeyStoreDatabaseException("Cannot add key entry. Missing corresponding certificate!");
    }
    try {
      X509Certificate[] certChain = ESSUtil.convertCertificateChain(chain);

      // The entry is indexed by the first certificate, so chain[0] must be the certificate of this
      // key; an entry with the same issuer and serial number is replaced.
      keyBase_.put(new IssuerAndSerialNumber(certChain[0]),
          new SigningCredentials((PrivateKey) key, certChain, alias));
    } catch (Exception ex) {
      throw new KeyStoreDatabaseException("Error adding certificate: " + ex.toString());
    }
  } // addKey()

  /**
   * Gets all certificates stored in the database.
   * 
   * @return all certificates
   */
  public X509Certificate[] getAllCertificates() {
    // The array is sized from the table, and entries come out in Hashtable order, which follows no
    // insertion order.
    X509Certificate[] certs = new X509Certificate[certBase_.size()];
    int i = 0;
    Enumeration e = certBase_.elements();
    while (e.hasMoreElements()) {
      CertificateWithAlias c = (CertificateWithAlias) e.nextElement();
      certs[i] = c.getCertificate();
      i++;
    }
    return certs;
  } // getAllCertificates()

  /**
   * Gets all key entries stored in the database.
   * 
   * @return all key/certificate pairs found
   */
  public KeyAndCertificate[] getAllKeys() {
    KeyAndCertificate[] keys = new KeyAndCertificate[keyBase_.size()];
    int i = 0;
    Enumeration e = keyBase_.elements();
    while (e.hasMoreElements()) {
      SigningCredentials k = (SigningCredentials) e.nextElement();
      keys[i] = k.getKeyAndCertificate();
      i++;
    }
    return keys;
  } // getAllKeys()

  /**
   * Gets the certificate, which was specified by the given certificate identifier.
   * 
   * @param issuerAndSN the certificate identifier of the certificate.
   * 
   */
  @Override
  public X509Certificate getCertificate(CertificateIdentifier issuerAndSN) 
    throws KeyStoreDatabaseException {
    X509Certificate[] certs = getCertificateChain(issuerAndSN);
    // Both the not-found case (null) and the untrusted case (empty array) end up as null here.
    if (certs != null && certs.length > 0) {
      return certs[0];
    }
    return null;
  } // getCertificate()

  /**
   * Tries to find the certificate chain corresponding to the certificate or first certificate of 
   * a certificate chain, which was specified by the given certificate identifier.
   * 
   * @param issuerAndSN
   *          the certificate identifier of the certificate.
   * 
   */
  @Override
  public X509Certificate[] getCertificateChain(CertificateIdentifier issuerAndSN)
      throws KeyStoreDatabaseException {
    if (!(issuerAndSN instanceof IssuerAndSerialNumber)) {
      throw new KeyStoreDatabaseException("Only KeyIdentifiers of type IssuerAndSerialNumbers are supported!");
    }
    
    X509Certificate[] chain;
    // Key entries are searched first, so if the same issuer and serial number is also a
    // certificate entry, the full chain of the key entry wins.
    SigningCredentials keyEntry = (SigningCredentials) keyBase_.get((IssuerAndSerialNumber) issuerAndSN);
    if (keyEntry != null) {
      chain = keyEntry.getCertificateChain();
    } else {
      // try to find certificate entries
      CertificateWithAlias cert = (CertificateWithAlias) certBase_.get((IssuerAndSerialNumber) issuerAndSN);
      if (cert != null) {
        chain = new X509Certificate[] { cert.getCertificate() };
      } else {
        chain = null;
      }
    }

    // A chain the verifier rejects comes back as an empty array, not null, so a caller can tell
    // "found but untrusted" (length 0) from "not found" (null).
    if ( (trustVerifier_ != null) && (chain != null) && (chain.length > 0) ) {
      if (!trustVerifier_.verifyChain(chain)) {
        // no trustworthy certificate chain found
        chain = new X509Certificate[0];
      }
    }
    
    return chain;
  } // getCertificateChain()

  /**
   * Returns the key corresponding to the given certificate identifier and NULL, if no 
   * corresponding key was found.
   * 
   * @param keyIdentifier
   *          the given key identifier.
   */
  @Override
  public Key getKey(KeyIdentifier keyIdentifier) {
    try {
      // An identifier of another type, or null, throws instead of returning null, and the
      // exception escapes undeclared.
      if (!(keyIdentifier instanceof IssuerAndSerialNumber)) {
        throw new KeyStoreDatabaseException("Only KeyIdentifiers of type IssuerAndSerialNumbers are supported!");
      }
      
      Key key = null;
      SigningCredentials keyEntry = (SigningCredentials) keyBase_.get((IssuerAndSerialNumber) keyIdentifier);
      if (keyEntry != null) {
        // Without a verifier every stored key is returned; with one, an untrusted chain gives
        // null, the same as a missing entry.
        if (trustVerifier_ == null) {
          // all keys are trustworthy
          key = keyEntry.getPrivateKey();
        } else if (trustVerifier_.verifyChain(keyEntry.getCertificateChain())) {
          // private key is trustworthy - return it
          key = keyEntry.getPrivateKey();
        }
      }
      return key;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  } // getKey()

  /**
   * Gets the number of certificates stored in the database. 
   *
   * @return the number of certificates contained in this database
   */
  public int getNumberOfCertificateEntries() {
    return certBase_.size();
  } // getNumberOfCertificateEntries()

  /**
   * Gets the number of key entries stored in the database.
   * 
   * @return the number of key entries contained in this database
   */
  public int getNumberOfKeyEntries() {
    return keyBase_.size();
  } // getNumberOfKeyEntries()

  /**
   * Gets the size of the database, i.e., the number of key and certificate entries.
   * 
   * @return the number of key and certificate entries
   */
  public int getSize() {
    // A certificate stored as both a key entry and a certificate entry is counted twice.
    return keyBase_.size() + certBase_.size();
  } // getSize()

  /**
   * Gets the TrustVerifier set for key selection.
   * 
   * @return the TrustVerifier
   */
  public TrustVerifier getTrustVerifier() {
    return trustVerifier_;
  } // getTrustVerifier()

  /**
   * Loads the contents from the given input stream.
   * 
   * @param is         the input stream from which the keystore is loaded.
   * @param password   the password used to check the integrity of the keystore.
   * @param keystore   the type of the keystore (e.g., PKCS12).
   * @param providerId the id of the provider holding the keystore implementation.
   */
  public void init(InputStream is, char[] password, String keystore, String providerId) {
    try {
      KeyStore store;
      try {
        // Without a provider id, the first installed provider that supports the keystore type is
        // used.
        if (providerId == null) {
          store = KeyStore.getInstance(keystore);
        } else {
          store = KeyStore.getInstance(keystore, providerId);
        }
        // The same password checks the store's integrity and, in the next call, recovers every
        // private key.
        store.load(is, password);
      } catch (IOException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new KeyStoreDatabaseException("Error loading keystore: " + ex.toString());
      }
      init(store, password);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  } // init()

  /**
   * Initializes the keystore info from given keystore.
   * 
   * @param other the other keystore.
   * @param keyPasswd password used for recovering keys.
   */
  public void init(KeyStore other, char[] keyPasswd) throws KeyStoreDatabaseException {
    // Existing entries are cleared first, so init replaces rather than merges; if a later alias
    // fails, the entries added before it stay.
    reset();
    try {
      for (Enumeration e = other.aliases(); e.hasMoreElements();) {
        String alias = (String) e.nextElement();
        // Every entry that is not a key entry is treated as a certificate entry.
        if (other.isKeyEntry(alias)) {
          Key key = other.getKey(alias, keyPasswd);
          Certificate[] chain = other.getCertificateChain(alias);
          addKey(key, chain, alias);
        } else {
          Certificate cert = other.getCertificate(alias);
          addCertificate(cert, alias);
        }
      }
    } catch (Exception ex) {
      throw new KeyStoreDatabaseException("Error in initializing KeyStoreDatabase: " + ex.getMessage());
    }
  } // init()
  
  /**
   * Deletes the contents of this database.
   */
  public void reset() {
    // remove all entries
    keyBase_.clear();
    certBase_.clear();
  } // reset()

  /**
   * Sets the TrustVerifier for verifying the trust relation of a certificate chain.
   * Previously to returning certificates and private keys to the caller, the trustworthiness
   * of the certificate chain will be verified. 
   * 
   * <p><b>Notice:</b> For minimizing potential security threats, setting this parameter is 
   * highly recommended!
   * 
   * @param trustVerifier the trust verifier used to verify certificate chains.
   */
  public void setTrustVerifier(TrustVerifier trustVerifier) {
    trustVerifier_ = trustVerifier;
  } // setTrustVerifier()

  /**
   * Stores the contents to the given output stream by wrapping the call to KeyStore.store().
   * 
   * @param os         the output stream into which the keystore is saved.
   * @param password   the password used to check the integrity of the keystore.
   * @param keystore   the type of the keystore (e.g., PKCS12).
   * @param providerId the id of the provider holding the keystore implementation.
   */
  public void store(OutputStream os, char[] password, String keystore, String providerId) 
    throws KeyStoreDatabaseException, IOException, NoSuchAlgorithmException, NoSuchProviderException {
    KeyStore store;
    try { 
      if (providerId == null) {
        store = KeyStore.getInstance(keystore);
      } else {
        store = KeyStore.getInstance(keystore, providerId);
      }
      // Loading with a null stream creates an empty keystore, which must happen before any entry
      // can be set.
      store.load(null, null);

      // add entries
      Enumeration entries = keyBase_.elements();
      while (entries.hasMoreElements()) {
        SigningCredentials cred = (SigningCredentials) entries.nextElement();
        java.security.PrivateKey key = cred.getPrivateKey();
        
        try {
          // convert key if neccessary
          key = (java.security.PrivateKey) ESSUtil.convertKey(key, providerId);
        } catch (Exception ex) {
          if (debugMode) {
            System.out.println("Error converting key:");
            ex.printStackTrace();
          }
        }
        
        java.security.cert.X509Certificate[] chain = cred.getCertificateChain();
        try {
          chain = ESSUtil.convertCertificateChain(chain, providerId);
        } catch (Exception ex) {
          if (debugMode) {
            System.out.println("Error converting certificate chain:");
            ex.printStackTrace();
          }
        }

        // add key pair
        store.setKeyEntry(cred.getAlias(), key, password, chain);
      }
      
      entries = certBase_.elements();
      while (entries.hasMoreElements()) {
        CertificateWithAlias cert = (CertificateWithAlias) entries.nextElement();
        // add certificates
        java.security.cert.X509Certificate x509 = cert.getCertificate();
        try {
          x509 = ESSUtil.convertCertificate(x509, providerId);
        } catch (Exception ex) {
          if (debugMode) {
            System.out.println("Error converting certificate:");
            ex.printStackTrace();
          }
        }

        // Key entries are written first; a certificate alias equal to a key alias makes
        // KeyStore.setCertificateEntry throw, and equal key aliases overwrite each other.
        store.setCertificateEntry(cert.getAlias(), x509);
      }

      // store key/cert data
      store.store(os, password);
    } catch (KeyStoreException ex) {
      // Only KeyStoreException and CertificateException are wrapped; the other declared exceptions
      // pass through.
      throw new KeyStoreDatabaseException(ex.toString());
    } catch (CertificateException ex) {
      throw new KeyStoreDatabaseException(ex.toString());
    }
  }

  /**
   * Dumps information about the database's content:
   * <ol>
   * <li>Number of key and certificate entries.
   * <li>Issuer and serial number of certificates of key and certificate entries.
   * </ol>
   *  
   * @param dump whether to include the identifiers of the entries.
   * @return the information about the database's content.
   */
  public String toString(boolean dump) {
    StringBuffer sb = new StringBuffer();
    sb.append("This KeyStoreDatabase contains " + keyBase_.size() + " key and " + certBase_.size() + " certificate entries.");
    if (dump) {
      sb.append("\nKey Entries: ");
      // An empty table prints "0" instead of an empty list.
      if (keyBase_.size() == 0) {
        sb.append("0");
      } else {
        for (Enumeration entries = keyBase_.keys(); entries.hasMoreElements();) {
          sb.append("\n " + Utils.printIndented(entries.nextElement().toString(), false));
        }
      }
      sb.append("\nCertificate Entries:\n");
      if (certBase_.size() == 0) {
        sb.append("0");
      } else {
        for (Enumeration entries = certBase_.keys(); entries.hasMoreElements();) {
          sb.append("\n " + Utils.printIndented(entries.nextElement().toString(), false));
        }
      }
    }
    sb.append("\n");
    return sb.toString();
  } // toString()

  /**
   * Calls toString(false);
   */
  @Override
  public String toString() {
    return toString(false);
  } // toString()

  /**
   * Rethrows the given throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable leaves unchanged, checked or not;
    // the RuntimeException return type only lets callers write "throw sneakyThrow(t)" so the
    // compiler sees the path end.
    throw (T) thrown;
  }

} // class KeyStoreDatabase
