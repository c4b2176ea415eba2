package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TrustVerifier {

  private static boolean debugEnabled = false; 

  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * A printwriter for logging debugging output.
   */
  protected java.io.PrintWriter debugWriter_;

  /**
   * Holds the trusted certificates hashed by issuer&amp;serial number.
   */
  protected Hashtable trustedCerts_ = new Hashtable(20);

  /**
   * Holds the trusted certificates hashed by subject DNs.
   */
  private Hashtable trustedByIssuer = new Hashtable(20);

  /**
   * Holds the trusted certificates hashed by email addresses.
   */
  private Hashtable trustedByEmail = new Hashtable(20);


  public TrustVerifier() {
    super();
    if (debugEnabled) setDebugStream(System.out);
  }

  private static void addCertificate(X509Certificate cert, Object key, Hashtable map)
  {
    if (key != null) 
    {
      Object old = map.get(key);
      X509Certificate[] certs1 = (old != null) ?  (X509Certificate[]) old : null;
      X509Certificate[] certs2 = null;
      if ((certs1 != null) && (certs1.length > 0)) {
        if (!containsCertificate(certs1, cert)) {
          certs2 = (X509Certificate[]) growArray(certs1, certs1.length + 1);
          certs2[certs2.length-1] = cert;
        }
      }
      else {
        certs2 = new X509Certificate[]{cert};
      }
      if (certs2 != null) 
        map.put(key, certs2);
    }
  }

  private void debugLog(String s)
  {
    if (debugWriter_ != null)
      debugWriter_.println("TrustVerifier: " + s);
  }

  private static boolean isSelfIssuedCa(X509Certificate cert)
  {
    boolean result = false;
    try {
      BasicConstraints extension = (BasicConstraints) cert.getExtension(
                                                         BasicConstraints.oid);
      if (extension != null)
        result = extension.ca();
    }
    catch (X509ExtensionInitException e) {};
    if (!result) {
      if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
        try {
          cert.verify();
          result = true;
        } catch (Exception e) {}
      }
    }
    return result;
  }

  private boolean verifyAgainstIssuer(X509Certificate cert, X509Certificate issuer,
                                      String hdr) throws InvalidKeyException,
    NoSuchAlgorithmException, SignatureException, CertificateException
  {
    boolean trusted = false;
    String str = (hdr == null) ? "" : ("(" + hdr + ") ");
    debugLog(str + "Verifying " + cert.getSubjectDN());

    cert.checkValidity();

    if (isTrustedCertificate(cert)) {
      debugLog(str + " Cert is trusted, done.");
      trusted = true;
    }
    else if (issuer == null) {
      // no issuer and not trusted -> untrusted chain
    }
    else {
      cert.verify(issuer.getPublicKey());

      // distinct certificates must not share the same signature value
      if (CryptoUtils.equalsBlock(cert.getSignature(), issuer.getSignature())) {
        if (!cert.equals(issuer)) {
          throw new CertificateException("Cert " + cert.getSubjectDN() +
                                         " and " + issuer.getSubjectDN() +
                                         " have same signature value!");
        }
      }
    }
    return trusted;
	}

  private static boolean containsCertificate(X509Certificate[] certs,
                                             X509Certificate cert)
  {
    boolean result = false;
    for (int i=0; i<certs.length; i++) {
      if (certs[i].equals(cert)) {
        result = true;
        break;
      }
    }
    return result;
  }

  private static Object[] growArray(Object[] array, int size)
  {
    Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(),
                                                  size);
    System.arraycopy(array, 0, result, 0, Math.min(size, array.length));
    return result;
  }

  private static void removeCertificate(X509Certificate cert, Object key,
                                        Hashtable map)
  {
    Object old = map.get(key);
    X509Certificate[] certs = (old != null) ? (X509Certificate[]) old : null;
    if ((certs == null) || (certs.length <= 0)) return;
    int len = certs.length;
    if (len == 1) {
      if (certs[0].equals(cert)) {
        map.remove(key);
      }
      return;
    }
    for (int i=0; i<len; i++) {
      if (certs[i].equals(cert)) {
        certs[i] = null;
        X509Certificate[] temp = new X509Certificate[len-1];
        int newLen = 0;
        for (int j=0; j<len; j++) {
          if (certs[j] != null)
            temp[newLen++] = certs[j];
        }
        map.put(key, temp);
        break;
      }
    }
  }

  public static Enumeration getEmailAddresses(X509Certificate cert)
  {
    Vector result = new Vector();
    String temp;
    Name subject = (Name) cert.getSubjectDN();
    String[] names = subject.getRDNs(ObjectID.emailAddress);
    if (names != null) {
      for (int i=0; i<names.length; i++) {
        // mail address is case insensitive:
        result.addElement(names[i].toLowerCase());
      }
    }
    // check also SubjectAltName email extensions
    try {
      SubjectAltName ext = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
      if (ext != null) {
        GeneralNames alternateNames = ext.getGeneralNames();
        for (Enumeration en = alternateNames.getNames(); en.hasMoreElements(); ) {
          GeneralName el = (GeneralName) en.nextElement();
          if (el.getType() == GeneralName.rfc822Name) {
            temp = (String) el.getName();
            result.addElement(temp.toLowerCase());
          }
        }
      }
    }
    catch (Exception e) {}
    return result.elements();
  }

  public void addTrustedCertificate(X509Certificate cert)
  {
    if (cert == null) {
      throw new NullPointerException("Cannot add a null certificate!");
    }
    IssuerAndSerialNumber iss = new IssuerAndSerialNumber(cert);
    trustedCerts_.put(iss, cert);
    addCertificate(cert, cert.getSubjectDN(), trustedByIssuer);

    for (Enumeration e = getEmailAddresses(cert); e.hasMoreElements(); ) {
      String addr = (String) e.nextElement();
      addr = ESSUtil.parseAddress(addr);
      addCertificate(cert, addr, trustedByEmail);
    }
  }

  /**
   * Checks if the given certificate belongs to the given email address.
   * The address is compared with the email address of the subject DN or,
   * if the subject DN contains none, with the email addresses of the
   * SubjectAltName extension. A CA certificate without any email address
   * is accepted.
   * @param emailAddr A String representation of the email address.
   * @param cert The certificate. Must not be null.
   * @return <code>true</code> if the address matches, <code>false</code>
   *   otherwise.
   */
  public boolean checkEMail(String emailAddr, X509Certificate cert)
  {
    boolean trusted = false;

    emailAddr = ESSUtil.parseAddress(emailAddr);
    Name subject = (Name) cert.getSubjectDN();
    String str = subject.getRDN(ObjectID.emailAddress);
    if (str != null) {
      // mail addr in subject dn
      if (emailAddr.equalsIgnoreCase(str)) {
        // OK
        trusted = true;
        debugLog("Email addresses correct!");
      }
      else {
        // Error
        trusted = false;
        debugLog("Email addresses do not match!");
      }
    }
    else {
      // check SubjectAltName email extensions
      SubjectAltName ext = null;
      try {
        ext = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
      }
      catch (Exception e) {}
      if (ext != null) {
        GeneralNames alternateNames = ext.getGeneralNames();
        if (alternateNames != null) {
          for (Enumeration en = alternateNames.getNames(); en.hasMoreElements();){
            GeneralName el = (GeneralName) en.nextElement();
            if (el.getType() == GeneralName.rfc822Name) {
              str = (String) el.getName();
              if (emailAddr.equalsIgnoreCase(str)) {
                // OK
                debugLog("Email addresses correct!");
                return true;
              }
            }
          }
        }
      }
      if (str == null)  {
        // verification against email address in dn: no mail extension found.
        // if it is a Ca cert --> OK, else error...
        if (isSelfIssuedCa(cert)) {
          trusted = true;
          debugLog("Ca cert must not contain an email!");
        }
        else {
          trusted = false;
          debugLog("Missing email in certificate!");
        }
      }
      else {
        // Error ==> none of the email addresses of the extension matched
        trusted = false;
        debugLog("Email addresses do not match!");
      }
    }
    return trusted;
  }

  /**
   * Returns the trusted certificate(s) associated to the given email address.
   * If no certificate is found or <code>eMail</code> is <code>null</code>,
   * an empty array is returned.
   * @return the certificates associated with the given email address.
   */
  public X509Certificate[] getCertificates(String eMail)
  {
    X509Certificate[] certs = null;
    if (eMail != null) {
      eMail = ESSUtil.parseAddress(eMail).toLowerCase();
      certs = (X509Certificate[]) trustedByEmail.get(eMail);
    }
    return (certs != null) ? certs : new X509Certificate[0];
  }

  /**
   * Returns the trusted certificate(s) with the given subject entry.
   * If no certificate is found or <code>subject</code> is <code>null</code>,
   * an empty array is returned.
   * @return the certificates with given subject DN.
   */
  public X509Certificate[] getCertificates(Principal subject)
  {
    X509Certificate[] certs = null;
    if (subject != null)
      certs = (X509Certificate[]) trustedByIssuer.get(subject);
    return (certs != null) ? certs : new X509Certificate[0];
  }

  /**
   * Returns an <code>Enumeration</code> with the trusted certificates.
   */
  public Enumeration getTrustedCertificates()
  {
    return trustedCerts_.elements();
  }

  /**
   * Returns the trusted issuer certificate of the given <code>cert</code>.
   * If no trusted certificate is found or <code>cert</code> is
   * <code>null</code>, <code>null</code> is returned.
   * If there are more than one trusted issuer certificate, the first valid
   * certificate is returned.
   * @return the trusted issuer certificate of <code>cert</code>.
   */
  public X509Certificate getTrustedIssuerCert(X509Certificate cert)
  {
    if (cert == null)
      return null;
    X509Certificate[] certs = (X509Certificate[]) trustedByIssuer.get(cert.getIssuerDN());
    if (certs == null)
      return null;
    X509Certificate temp = null;
    int len = certs.length;
    if (len <= 0)
      return null;
    if (len == 1)
      return certs[0];
    for (int i=0; i<len; i++) {
      try {
        temp = certs[i];
        temp.checkValidity();
        cert.verify(temp.getPublicKey());
        return temp;
      }
      catch (Exception e) {
        // might be expired...
      }
    }
    return null;
  }

  /**
   * Returns the trusted issuer certificate(s) of the given <code>cert</code>.
   * If no trusted certificate is found or <code>cert</code> is
   * <code>null</code>, an empty array is returned.
   * @return the trusted issuer certificate of <code>cert</code>.
   */
  public X509Certificate[] getTrustedIssuerCerts(X509Certificate cert)
  {
    X509Certificate[] certs = null;
    if (cert != null)
      certs = (X509Certificate[]) trustedByIssuer.get(cert.getIssuerDN());
    return (certs != null) ? certs : new X509Certificate[0];
  }

  public boolean isTrustedCertificate(X509Certificate cert)
  {
    if (cert == null)  
      throw new NullPointerException("Cannot check null certificate!");

    X509Certificate trusted = (X509Certificate) trustedCerts_.get(new IssuerAndSerialNumber(cert));
    return ((trusted != null) && trusted.equals(cert));
  }

  public boolean removeTrustedCertificate(X509Certificate cert)
  {
    if (cert == null)  
      return false;
    
    boolean res;
    try {
      IssuerAndSerialNumber iss   = new IssuerAndSerialNumber(cert);
      X509Certificate trusted = (X509Certificate) trustedCerts_.remove(iss);
      if (trusted == null) {
        res = false;
      }
      else {
        res = true;
      }
      if (res) {
        removeCertificate(cert, cert.getSubjectDN(), trustedByIssuer);
        for (Enumeration e = getEmailAddresses(cert); e.hasMoreElements(); ) {
          String addr = (String) e.nextElement();
          addr = ESSUtil.parseAddress(addr);
          removeCertificate(cert, addr, trustedByEmail);
        }
      }
    }
    catch (Exception e) {
      res = false;
    }
    return res;
  }

	public void setDebugStream(java.io.OutputStream out)
  {
    if (out == null)
      debugWriter_ = null;
    else
  		debugWriter_ = new java.io.PrintWriter(out, true);
	}

	/**
	 * Returns the number of trusted certificates in this Trust Verifier.
	 * @return The number of contained certificates.
	 */
	public int size()
  {
		return trustedCerts_.size();
	}

  public void verifyCertificateChain(X509Certificate[] chain)
    throws CertificateException
  {
    verifyCertificateChain(chain, null);
  }

  public void verifyCertificateChain(X509Certificate[] chain, String hdr)
    throws CertificateException
  {
    if (chain == null) {
      throw new NullPointerException("Cannot verify null cert chain!");
    }

    boolean done = false;
    String str = (hdr == null) ? "" : ("(" + hdr + ") ");

    try {
      int len = chain.length;
      for (int i=0; i<len-1; i++) {
        if (verifyAgainstIssuer(chain[i], chain[i+1], hdr)) {
          done = true;
          debugLog(str + "Found a trusted certificate, ok!");
          break;
        }
      }
      if (!done) {
        X509Certificate last = chain[len-1];
        if (last.getSubjectDN().equals(last.getIssuerDN())) {
          // cert chain ends with a self-signed cert
          if (verifyAgainstIssuer(last, last, hdr)) {
            done = true;
            debugLog(str + "Found a trusted certificate, ok!");
          }
        }
        else {
          X509Certificate[] issuers = getTrustedIssuerCerts(last);
          if (issuers.length > 0)
            debugLog(str + "Found issuers.");
          for (int i=0; i<issuers.length; i++) {
            debugLog(str + "Checking against issuer cert " +
                          issuers[i].getSubjectDN() + "...");
            try {
              if (verifyAgainstIssuer(last, issuers[i], hdr)) {
                done = true;
                debugLog(str + "Found a trusted certificate, ok!");
                break;
              }
              if (issuers[i] != null) {
                if (isTrustedCertificate(issuers[i])) {
                  done = true;
                  debugLog(str + "Found a trusted certificate, ok!");
                  break;
                }
              }
            }
            catch (Exception e) {
              debugLog(str + "Verification failed for issuer cert " +
                             issuers[i].getSubjectDN() + e.toString());
              if (i == issuers.length - 1) {
                throw e;
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      String temp = "Error verifying certificate chain: " + e;
      debugLog(str + temp);
      throw new CertificateException(temp);
    }
    if (!done && (size() != 0)) {
      debugLog(str + "No trusted certificate found, rejected.");
      throw new CertificateException(
        "No trusted certificate found, rejected.");
    }
    if (!done) {
      debugLog(str + "No trusted certificate found, OK anyway.");
    }
  }

  public boolean verifyChain(X509Certificate[] chain) {
    return verifyChain(chain, null);
  }

    public boolean verifyChain(X509Certificate[] chain, String hdr) {
    boolean ok = false;
    try {
      verifyCertificateChain(chain, hdr);
      ok = true;
    }
    catch (CertificateException e) {
      ok = false;
    }
    return ok;
  }

}
