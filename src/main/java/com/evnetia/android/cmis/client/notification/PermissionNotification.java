/*
 * Posts an ongoing notification that asks for runtime permissions. Tapping it starts
 * PermissionRequestActivity with the permissions, the request code and a ResultReceiver. The
 * result then comes back to the caller's onRequestPermissionsResult on the main thread.
 */
package com.evnetia.android.cmis.client.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.ResultReceiver;

import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.PermissionRequestActivity;

public class PermissionNotification implements NotificationSource {
	final NotificationCompat.Builder builder;
	/**
	 * context must be both a Context and a permission-result callback; the receiver holds it until
	 * a result arrives.
	 */
	public <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback> PermissionNotification(NotificationController helper, final T context, final String[] permissions, final int requestCode, String title, String text) {
		Context app = helper.getContext();
		builder = new NotificationCompat.Builder(app);

		// The main-looper handler runs the callback on the UI thread, whatever thread sends the
		// result.
		final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@SuppressWarnings("synthetic-access")
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
	            // The bundle must not be null and must hold these keys; resultCode is passed on as
	            // the request code.
	            String[] permissions = resultData.getStringArray("permissions");
	            int[] grantResults = resultData.getIntArray("grantResults");
				context.onRequestPermissionsResult(resultCode, permissions, grantResults);
            }
		};

		Intent intent = new Intent(app, PermissionRequestActivity.class);
		intent.putExtra("resultReceiver", resultReceiver);
		intent.putExtra("permissions", permissions);
		intent.putExtra("requestCode", requestCode);

		// Request code 14 with FLAG_UPDATE_CURRENT means a newer permission notification
		// overwrites this pending intent's extras, including the receiver.
		PendingIntent contentIntent = PendingIntent.getActivity(app, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		int icon = ResourceIds.DrawableResources.ic_notification_access;

		// The big-text style lets a long explanation show in full when the notification is
		// expanded.
		builder.setContentIntent(contentIntent)
			.setContentText(text)
			.setTicker(text)
			.setContentTitle(title)
			.setOngoing(true)
			.setSmallIcon(icon)
			.setColor(NotificationController.getNotificationColor())
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
	}

	// --- from NotificationSource ---

	@Override
	public int getId() {
		// Differs from ids 10 to 13, so cancelling transfer or invitation notifications leaves it,
		// but cancelAll removes it.
		return 14;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public Notification getNotification() {
		if (builder != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				return builder.getNotification();
			else
				return builder.build();
		} else
			return null;
	}
}
