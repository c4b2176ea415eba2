package iaik.pki.store.observer;

/**
 * Is told about the events of the <code>Observable</code>s it registered with.
 */
public interface Observer {

  /**
   * Called by an <code>Observable</code> this observer registered with when an
   * event happens.
   */
  public void notify(NotificationData data);
}
