package iaik.pki.store.observer;

/**
 * This is the public interface for {@link iaik.pki.store.observer.Observable}
 * instances.
 *
 **/
public interface Observable {

  /**
   * Add the <code>Observer</code> instance to this <code>Observable</code>.
   * @param observer the observer to add.
   */
  public void addObserver(Observer observer);

  
  /**
   * Remove the <code>Observer</code> instance from this <code>Observable</code>.
   * @param observer the observer to remove from this <code>Observable</code>.
   */
  public boolean removeObserver(Observer observer);
  

    /**
     * Notify the observers.
     * @param data the {@link iaik.pki.store.observer.NotificationData} which
     *   shall be passed to the observer.
     */
    public void notify(NotificationData data);

}
