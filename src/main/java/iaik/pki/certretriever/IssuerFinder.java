package iaik.pki.certretriever;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The IssuerFinder provides methods to resolve the issuer of a given
 * certificate by using a comprised list of {@link CertRetriever}s.
 * CertRetrievers can be added to or removed from this IssuerFinder's list.
 * <p>
 * The {@link CertRetriever}s are asked in the order of their position
 * in the list.
 */
public class IssuerFinder {

  /**
   * log object.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * ArrayList holding the registered CertRetrievers.
   */
  protected List retrievers_ =
    new ArrayList();

  /**
   * Creates an IssuerFinder with a default AIA cert retriever chosen by
   * the Java version.
   */
  protected IssuerFinder() {
    // Determine java version
    try {
      // The version string is compared lexicographically against "1.5". Below it the thread-based
      // retriever is used; otherwise the j15 class is loaded by name through reflection.
      if (System.getProperty("java.version").compareTo("1.5") < 0) { 
        addCertRetriever(new ThreadedAIARetriever(), 0);
      } else {
        addCertRetriever((CertRetriever)Class.forName(
          "iaik.pki.certretriever.j15.AIARetriever").newInstance(), 0);
      }
    } catch (Throwable t) {
      // Any failure, such as a missing java.version property or j15 class, falls back to the
      // thread-based retriever.
      log_.debug(null, "Could not get java version; " +
      		 "using default cert retriever.", null);
      // use IAIK-PKI Module default
      addCertRetriever(new ThreadedAIARetriever(), 0);
    }
  }
  
  /**
   * Registers a new CertRetriever at a given position of the invocation list.
   * If the position is beyond the end of the list, the retriever is appended.
   * @param certRetr an implementation of CertRetriever to resolve a
   * 	   certificate's issuer.
   * @param pos the position in the invocation list.
   */
  public synchronized void addCertRetriever(CertRetriever certRetr, int pos) {
      if (certRetr == null) {
        throw new NullPointerException("Cannot register null as CertRetriever");
      }
      if (pos < 0) {
        throw new IllegalArgumentException("\"pos\" (" + pos 
          + ") parameter must not be negative.");
      }
      // Example: with 2 retrievers, pos 5 becomes 2. A pos equal to the size also appends, but
      // without a log entry.
      int listSize = retrievers_.size();
      if (pos > listSize) { 
        // position unavailable; append as last cert retriever 
        log_.info(null, "Could not register cert retriever at position "
          + pos + ". Only " + listSize + " retriever(s) registered. "
          + "Adding new retriever as the last one.", null);
        pos = listSize;
      }
      // Retrievers at and after pos shift one place back.
      retrievers_.add(pos, certRetr);
  }
  
  /**
   * Returns the CertRetriever found at the given position.
   * 
   * @param pos the position index of the desired CertRetriever.
   * @return CertRetriever found at the given index.
   * @throws IllegalArgumentException when no certRetriever is found at the
   * given position index.
   */
  public CertRetriever getCertRetriever(int pos) {
    try {
      // Index errors are reported as IllegalArgumentException, as in removeCertRetriever.
      return (CertRetriever) retrievers_.get(pos);
    } catch (IndexOutOfBoundsException iob) {
      throw new IllegalArgumentException(
        "No cert retriever registered at: "
        + iob.getMessage());
    }
  }
  
  /**
   * Returns the number of registered CertRetrievers.
   * @return the number of registered CertRetrievers
   */
  public int getCertRetrieverNumber() {
    return retrievers_.size();
  }
  
  /**
   * Returns a Set of certificates which may be empty.
   * @param cert the certificate for which the issuer should be looked for. 
   * @param tid a transaction Id (can be null) to be associated with any
   * log info.
   * @return a Set with all found issuer certificates. This method does never
   * return null but only an empty Set.
   */
  public synchronized Set getCertificates(X509Certificate cert,
      TransactionId tid) {
    Set result = new HashSet();
    // Every retriever is asked, even after an earlier one returned certificates, and all results
    // are merged.
    for (int i=0; i < retrievers_.size(); i++) {
      CertRetriever retriever = getCertRetriever(i);
      Set certs = retriever.getCertificates(cert, tid);
      if(certs != null && !certs.isEmpty()) {
        result.addAll(certs);
      }
    }
    return result;
  }
  
  /**
   * Removes the given CertRetriever from the list of CertRetrievers.
   * @param pos the position where the CertRetriever should be removed.
   * @return the previously registered CertRetriever at the given position.
   * @throws IllegalArgumentException when no certRetriever is found at the
   * given position index.
   */
  public synchronized CertRetriever removeCertRetriever(int pos) {
    try {
      // Retrievers after pos move one place forward.
      return (CertRetriever) retrievers_.remove(pos);
    } catch (IndexOutOfBoundsException iob) {
      throw new IllegalArgumentException(
        "Could not remove cert retriever at: "
        + iob.getMessage());
    }
  }
  
  /**
   * Sets the connect timout for all registered CertRetrievers. 
   * @param timeout 0 means no timeout at all is used. Must not be negative. 
   */
  public synchronized void setConnectTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("Connect timeout for downloading " +
      		"certificates must not be negative."); 
    }
    // Only retrievers registered now receive the timeout. Retrievers added later keep their own
    // value.
    Iterator it = retrievers_.iterator();
    while (it.hasNext()) {
      CertRetriever retriever = (CertRetriever)it.next();
      retriever.setConnectTimeout(timeout);
    }
  }
  
  /**
   * Sets the read timeout for all registered CertRetrievers. 
   * @param timeout 0 means no timeout at all is used. Must not be negative. 
   */
  public synchronized void setReadTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("Read timeout for downloading" +
      		" certificates must not be negative."); 
    }
    Iterator it = retrievers_.iterator();
    while (it.hasNext()) {
      CertRetriever retriever = (CertRetriever)it.next();
      retriever.setReadTimeout(timeout);
    }
  }
}
