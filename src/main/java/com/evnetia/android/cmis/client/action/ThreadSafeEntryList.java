/*
 * Registers a single AddCloudAction while holding the inherited lock; the finally block always
 * releases it.
 */
package com.evnetia.android.cmis.client.action;

import com.evnetia.android.cmis.client.cache.Session;

public class ThreadSafeEntryList extends ActionRegistry {

	@Override
	public void buildActions(Session session) {
		lock.lock();
		try {
			actions.add(new AddCloudAction());
		}
		finally {
			lock.unlock();
		}
	}
}
