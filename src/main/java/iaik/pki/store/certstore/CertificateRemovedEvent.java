package iaik.pki.store.certstore;

import iaik.pki.store.observer.NotificationData;

/**
 * Tells observers of a certificate store that certificates were removed from it.
 */
public interface CertificateRemovedEvent extends NotificationData {
}
