package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.observer.NotificationData;
import iaik.pki.store.observer.Observer;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This class provides a partial implementation of the CertStore interface.
 * It provides functionality for managing the observers.
 *
 */
public abstract class AbstractCertStore 
implements CertStore
{
  protected static Log log_ = LogFactory.getLog("pki");
  
  /**
   * Observers of this CertStore.
   */
  protected Set observers_ = new HashSet();
  
  /**
   * Keeps the iteration order of the list.
   */
  private X509Certificate[] toCertificateArray(List certs) {
    X509Certificate[] result = new X509Certificate[certs.size()];
    
    int i = 0;
    for (Iterator it = certs.iterator(); it.hasNext();) {
      result[i++] = (X509Certificate) it.next();
    }
    
    return result;
  }

  /**
   * Adds an observers for this CertStore.
   * 
   * @param obs
   *          the observer to add
   * @throws NullPointerException
   *           if obs is null
   */
  public void addObserver(Observer obs) {
    // Observers are held in a HashSet, so adding the same observer twice registers it once.
    if (obs == null) {
      throw new NullPointerException("Can't register null as observer");
    }

    observers_.add(obs);
  }

  /**
   * Returns the parameters of this CertStore.
   * 
   * @return The parameters of this CertStore.
   */
  public abstract CertStoreParameters getParameters();

  /**
   * Returns the unique ID for this CertStore.
   * 
   * @return The unique ID of this CertStore which is a value which can be used
   *         to uniquely identifiy this CertStore instance.
   */
  public abstract String getUniqueID();

  /**
   * If the CertStore is read-only.
   * 
   * @return <code>true</code> if the store is readonly, <code>false</code> if
   *         store is writeable
   */
  public abstract boolean isReadOnly();


  /**
   * Notifies all the observers of this CertStore about an event.
   * 
   * @param not
   *          A notification data object describing the event.
   */
  public void notify(NotificationData not) {
    // Observers are called in HashSet order, which is unspecified. An exception from one observer
    // propagates and skips the rest.
    Iterator it = observers_.iterator();
	while (it.hasNext()) {
      ((Observer) it.next()).notify(not);
    }
  }

  /**
   * Notifies all the observers registered to this CertStore about a notification
   * event.
   * 
   * @param certs
   *          array of certificates
   */
  protected void notify(X509Certificate[] certs) {
    // An empty array sends no notification.
    if (certs.length > 0) {
      NotificationData not = new CertificatesRemovedNotification(certs);
      notify(not);
    }
  }

  /**
   * Removes the given certificate from the store.
   * 
   * @param certificate
   *          Certificate, which should be removed.
   * @param transactionId
   *          Transaction related information, used for log or error messages.
   * @return True, if the given certificate was successfully removed.
   */
  protected abstract boolean removeCertificate(X509Certificate certificate,
      TransactionId transactionId) throws CertStoreException;

  /**
   * A failure, whether a false return or a CertStoreException, is collected rather than thrown.
   * Every certificate is tried. Returns the certificates not removed, which is empty if all
   * succeeded.
   */
  public X509Certificate[] removeCertificate(X509Certificate[] certificates,
      TransactionId transactionId) {
    if (certificates == null) {
      throw new NullPointerException("Can't remove null from certstore");
    }

    X509Certificate cert;

    Vector removedCerts = new Vector();
    Vector notRemovedCerts = new Vector();

    for (int i = 0; i < certificates.length; i++) {
      cert = certificates[i];

      try {
        if (removeCertificate(cert, transactionId)) {
          log_.debug(transactionId, "Certificate successfully removed. ", null);
          removedCerts.add(cert);
        } else {
          log_.warn(transactionId, "Certificate could not be removed.", null);
          notRemovedCerts.add(cert);
        }
      } catch (CertStoreException e) {
        log_.warn(transactionId,
            "Certificate could not be removed: " + e.getMessage(), null);
        notRemovedCerts.add(cert);
      }

    }

    X509Certificate[] removed = toCertificateArray(removedCerts);
    X509Certificate[] notRemoved = toCertificateArray(notRemovedCerts);

    // Observers are notified once, after the loop, with all removed certificates in a single
    // event.
    notify(removed);
    return notRemoved;
  }

  /**
   * Removes an observer for this CertStore. If the observer is not registered
   * nothing happens.
   * 
   * @param obs
   *          the observer to remove.
   * @throws NullPointerException
   *           if obs is null
   * @return <code>true</code> if obs was actually removed, <code>false</code>
   *         if <code>obs</code> was not registered
   */
  public boolean removeObserver(Observer obs) {
    if (obs == null)
      throw new NullPointerException("Can't remove null from observer list");
    
    return observers_.remove(obs);
  }

  /**
   * Store the certificate in the backend storage.
   * 
   * @param certificate
   *          Certificate, which should be stored
   * @param transactionId
   *          Transaction related information, used for log or error messages.
   * @throws CertStoreException
   *           if certificate could not be stored due to an internal error.
   * @throws IllegalArgumentException
   *           if the store is not writable.
   * @throws NullPointerException
   *           if <code>certificate</code> is null.
   */
  public abstract void storeCertificate(X509Certificate certificate,
      TransactionId transactionId) throws CertStoreException;
}
