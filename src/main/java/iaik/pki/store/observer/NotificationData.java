package iaik.pki.store.observer;

/**
 * The data an <code>Observable</code> sends to its observers; its class tells
 * the kind of event.
 */
public interface NotificationData {
}
