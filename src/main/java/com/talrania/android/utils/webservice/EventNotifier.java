package com.talrania.android.utils.webservice;

import com.talrania.android.utils.common.WeakSet;

/**
 * 
 * notifies all listeners on the status
 * 
 */
public class EventNotifier {

	/** holds the listeners */
	protected final WeakSet<ResultListener> listeners = new WeakSet<ResultListener>();

	protected EventNotifier() {
	}

	/**
	 * adds listener
	 * 
	 * @param l
	 */
	public void addListener(ResultListener l) {
		listeners.add(l);
	}

	/**
	 * fires event
	 * 
	 * @param event
	 */
	public void notifyListeners(RequestEvent event) {
		// Listeners run under the set's lock in the set's order; an exception from one stops the
		// rest and propagates to the caller.
		synchronized (listeners) {
			for (ResultListener l : listeners) {
				// Null entries are skipped.
				if (l != null) {
					l.onResult(event);
				}
			}
		}
	}

	/**
	 * removes listener
	 * 
	 * @param l
	 */
	public void removeListener(ResultListener l) {
		listeners.remove(l);
	}

	/**
	 * gets listener count
	 * 
	 * @return number of listeners attached
	 */
	public int getListenerCount() {
		return listeners.size();
	}

	/** clears the listeners */
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

}
