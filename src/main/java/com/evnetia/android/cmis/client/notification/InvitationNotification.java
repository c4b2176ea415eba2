/*
 * Builds the ongoing status-bar notification for team-room invitations in two forms: a summary of
 * an InvitationList that shows how many invitations wait and opens the main screen, and a single
 * TeamRoomEntry form that shows the entry's subject, message and date and opens that invitation.
 * Both constructors fill one builder and attach a PendingIntent keyed by getId. getNotification
 * turns the builder into the Notification that NotificationController posts under id 13, so either
 * form replaces the other.
 */
package com.evnetia.android.cmis.client.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.webservice.messages.InvitationList;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;

import java.text.MessageFormat;

public class InvitationNotification implements NotificationSource {
	/**
	 * Set by whichever constructor runs; getNotification builds from it on every call, so the same
	 * configuration can be posted again.
	 */
	final NotificationCompat.Builder builder;

	public InvitationNotification(NotificationController helper, InvitationList list) {
		Context app = helper.getContext();
		builder = new NotificationCompat.Builder(app);

		Intent intent = MainActivity.newMainIntent(app)
				.setAction(Intent.ACTION_VIEW);

		// The request code is the notification id and FLAG_UPDATE_CURRENT is set, so a later
		// invitation notification reuses the existing PendingIntent and takes this intent's
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(app, getId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Both strings format the list's listener count; the pending-count string goes into the
		// content text and the invitation-count string into the title.
		CharSequence title = InvitationNotification.formatPendingCount(app, list);
		CharSequence text = InvitationNotification.formatInvitationCount(app, list);

		int icon = ResourceIds.DrawableResources.ic_notification_inv;
		long timestamp = System.currentTimeMillis();

		builder.setContentIntent(contentIntent)
			.setContentText(title)
			.setContentTitle(text)
			.setOngoing(true)
			.setSmallIcon(icon)
			.setColor(NotificationController.getNotificationColor())
			.setWhen(timestamp);
	}

	public InvitationNotification(NotificationController helper, TeamRoomEntry entry) {
		Context app = helper.getContext();
		builder = new NotificationCompat.Builder(app);

		Intent intent = MainActivity.newInvitationIntent(app, entry.getTeamRoom())
				.setAction(Intent.ACTION_VIEW);

		PendingIntent contentIntent = PendingIntent.getActivity(app, getId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence message = InvitationNotification.formatInvitationSubtitle(app, entry);
		CharSequence title = InvitationNotification.formatInvitationTitle(app, entry);

		int icon = ResourceIds.DrawableResources.ic_notification_inv;
		// The notification time is the invitation date, not the posting time, so entry.getDate()
		// must not be null here or in the subtitle.
		long when = entry.getDate().getTime();

		builder.setContentIntent(contentIntent)
			.setContentText(message)
			.setTicker(message)
			.setContentTitle(title)
			.setOngoing(true)
			.setSmallIcon(icon)
			.setColor(NotificationController.getNotificationColor())
			.setWhen(when);
	}



	// --- from NotificationSource ---

	@Override
	public int getId() {
		// Shared by both forms and by NotificationController, which cancels id 13 when no
		// invitations remain.
		return 13;
	}


	@SuppressWarnings("deprecation")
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

	// --- internals ---

	private static CharSequence formatInvitationCount(Context context, InvitationList dlg) {
		// The count is passed as a String, so MessageFormat inserts the digits unchanged: 1500
		// appears as 1500 rather than a locale-grouped 1,500.
		return MessageFormat.format(context.getString(ResourceIds.StringResources.StrCountInvitations),
				String.valueOf(dlg.getListenerCount()));
	}

	public static CharSequence formatInvitationTitle(Context context, TeamRoomEntry entry) {
		// A missing subject is replaced so the format never receives null.
		String subject = entry.getSubject() != null ? entry.getSubject() : ""; //$NON-NLS-1$
		return MessageFormat.format(context.getString(ResourceIds.StringResources.StrInvitationFor),
				subject);
	}

	private static CharSequence formatPendingCount(Context context, InvitationList dlg) {
		return MessageFormat.format(context.getString(ResourceIds.StringResources.StrCountPendingInvitations),
				String.valueOf(dlg.getListenerCount()));
	}

	public static CharSequence formatInvitationSubtitle(Context context, TeamRoomEntry entry) {
		String text = entry.getMessage() != null ? entry.getMessage() : ""; //$NON-NLS-1$
		return MessageFormat.format(context.getString(ResourceIds.StringResources.StrFromOn),
				text, DateFormats.formatDate(context, entry.getDate()));
	}
}
