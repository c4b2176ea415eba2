/*
 * Supplies a built Android notification together with the id it is posted under.
 */
package com.evnetia.android.cmis.client.notification;

import android.app.Notification;

public interface NotificationSource {
	public int getId();

	public Notification getNotification();
}
