/*
 * Builds and posts the notification for one transfer task, or builds an unposted summary for
 * several transfers. The task constructor composes the title from a completion date and a status
 * and the body from the task text. It then posts through one of three show methods, chosen by the
 * completed and stopped flags. Texts and click intents come from protected hooks that by default
 * call the public static formatters and NotificationReceiver. Together with the icon and title
 * parameters of the protected constructors, these hooks let a subclass change wording, targets and
 * icons while keeping the posting order.
 */
package com.evnetia.android.cmis.client.notification;

import android.support.v4.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.DialogActivity;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.ActivityListAdapter;
import com.evnetia.android.cmis.client.dialogs.RestartTransferDialog;
import com.evnetia.android.cmis.client.dialogs.TransferCancelDialog;

import java.text.MessageFormat;
import java.util.Date;

public class TransferNotification implements NotificationSource {

	final NotificationManager manager;
	final NotificationCompat.Builder builder;

	/**
	 * Uses the done icon for complete or stopped tasks and the download icon otherwise.
	 */
	public TransferNotification(NotificationController controller, Task task) {
		this(controller, task, android.R.drawable.stat_sys_download_done, android.R.drawable.stat_sys_download);
	}

	/**
	 * Common fields are set before the show method runs, because that method posts at once. A
	 * complete task is stamped with the current time; any other task uses getDuration as its when
	 * value.
	 */
	@SuppressWarnings("deprecation")
	protected TransferNotification(NotificationController controller, Task task, int doneIcon, int defaultIcon) {
		Context context = controller.getContext();
		manager = controller.getNotificationManager();
		builder = new NotificationCompat.Builder(context);

		CharSequence date = getDateText(context, task);
		if (date == null) date = "";

		CharSequence status = getStatusText(context, task);
		String contentTitle = "";
		if (date != null) contentTitle += date + " ";
		if (status != null) contentTitle += status;

		CharSequence contentText = getSpeedText(context, task);
		int icon = task.isComplete() || task.isStopped() ? doneIcon : defaultIcon;
		long when = task.isComplete() ? System.currentTimeMillis() : task.getDuration();
		builder.setContentTitle(contentTitle).setContentText(contentText).setSmallIcon(icon).setColor(NotificationController.getNotificationColor()).setWhen(when);

		// A complete task takes the completed path even when it is also stopped; formatStatus then
		// reports cancelling for it.
		if (task.isComplete()) {
			showCompletedNotification(context, task);
		} else {
			if (task.isStopped()) {
				showCancellingNotification(context, task);
			} else {
				showProgressNotification(context, task);
			}
		}
	}

	/**
	 * Returns the task's toString for complete or stopped tasks and for tasks with 0 attempts.
	 * Otherwise getAttempts is inserted with integer division by 1024, so 3000 gives 2.
	 */
	public static CharSequence formatSpeedText(Context context, Task task) {
		if (task.isComplete() || task.isStopped()) {
			return task.toString();
		} else if (task.getAttempts() > 0) {
			return MessageFormat.format(context.getString(ResourceIds.StringResources.StrTransferSpeed), task.toString(), task.getAttempts() / 1024);
		} else {
			return task.toString();
		}
	}

	/**
	 * A complete task with no stop and no error gives the finished text, and one with an error
	 * wraps the alert message in the failure text. A stopped task gives cancelling whether or not
	 * it is complete. A running task gives null, and with no date either the title stays blank.
	 */
	public static CharSequence formatStatus(Context context, Task task) {
		if (task.isComplete()) {
			if (!task.isStopped() && task.getError() == null) {
				return context.getString(ResourceIds.StringResources.StrDownloadFinished);
			} else if (!task.isStopped()) {
				Alert alert = new Alert(Alert.ErrorKind.File_Loading, task.getError());
				return MessageFormat.format(context.getString(ResourceIds.StringResources.StrDownloadFailed), alert.getMessage(context));
			} else {
				return context.getString(ResourceIds.StringResources.StrCancelling);
			}
		} else if (task.isStopped()) {
			return context.getString(ResourceIds.StringResources.StrCancelling);
		} else {
			return null;
		}
	}

	/**
	 * Only complete tasks get a date, taken from the source's completion time rather than the
	 * current time.
	 */
	public static CharSequence formatDate(Context context, Task task) {
		CharSequence contentInfo = null;
		if (task.isComplete()) {
			contentInfo = DateFormats.formatDateTimeShort(context, new Date(task.getSource().getCompletionTime()));
		}
		return contentInfo;
	}

	/**
	 * A successful task gets the createTransferIntent broadcast as its tap target; if that hook
	 * returns null, an activity is started with createFallbackIntent instead, and both
	 * auto-cancel. A failed task opens the restart dialog and stays after a tap. A complete but
	 * stopped task uses the delete broadcast both as tap and dismiss target, with auto-cancel left
	 * true.
	 */
	@SuppressWarnings("deprecation")
	private void showCompletedNotification(Context context, Task task) {
		if (manager != null && builder != null) {
			PendingIntent contentIntent = null;
			boolean autoCancel = true;

			if (!task.isStopped() && task.getError() == null) {
				Intent intent = createTransferIntent(context, task);
				if (intent != null) {
					contentIntent = PendingIntent.getBroadcast(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
					autoCancel = true;
				} else {
					intent = createFallbackIntent(context, task);
					contentIntent = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
					autoCancel = true;
				}
			} else if (!task.isStopped()) {
				Intent intent = createDetailIntent(context, task);
				contentIntent = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				autoCancel = false;
			} else {
				contentIntent = PendingIntent.getBroadcast(context, getId(), NotificationReceiver.createDeleteIntent(task), PendingIntent.FLAG_UPDATE_CURRENT);
			}

			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, getId(), NotificationReceiver.createDeleteIntent(task), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setAutoCancel(autoCancel).setContentIntent(contentIntent).setDeleteIntent(deleteIntent).setProgress(0, 0, false);
			manager.notify(getId(), getNotification());
		}
	}

	/**
	 * Handles a task that is stopped but not complete. The notification is ongoing with no
	 * progress bar, and its click target is the delete broadcast, so a tap sends the same
	 * broadcast as dismissing would.
	 */
	@SuppressWarnings("deprecation")
	private void showCancellingNotification(Context context, Task task) {
		if (manager != null && builder != null) {
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, getId(), NotificationReceiver.createDeleteIntent(task), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(deleteIntent).setOngoing(true).setProgress(0, 0, false);
			manager.notify(getId(), getNotification());
		}
	}

	/**
	 * With a total of 0 or below, the info shows getDownloaded through formatSize and the bar is
	 * indeterminate. Otherwise getState is formatted by ActivityListAdapter.formatPercent and
	 * drawn out of 100, clamped at 0. For example, total 10000 with state 45 shows a bar at 45.
	 */
	@SuppressWarnings("deprecation")
	private void showProgressNotification(Context context, Task task) {
		CharSequence contentInfo;
		if (task.getTotal() <= 0)
			contentInfo = FileUtils.formatSize(task.getDownloaded(), 2);
		else
			contentInfo = ActivityListAdapter.formatPercent(task.getState());

		Intent intent = DialogActivity.newDialogIntent(context, new TransferCancelDialog(task));
		intent.setAction(Intent.ACTION_VIEW);
		PendingIntent contentIntent = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentInfo(contentInfo).setContentIntent(contentIntent).setOngoing(true).setProgress(100, task.getState() > 0 ? task.getState() : 0, task.getTotal() <= 0);
		manager.notify(getId(), getNotification());
	}

	/**
	 * The count fills the downloads text that becomes the body. The icon shows download while
	 * countQueued(true) is positive.
	 */
	public TransferNotification(NotificationController controller, TransferManager transferManager, int count) {
		this(controller, transferManager, MessageFormat.format(controller.getContext().getString(ResourceIds.StringResources.StrCountDownloads), String
				.valueOf(count)), count, transferManager.countQueued(true) > 0 ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done);
	}

	/**
	 * The title argument becomes the body text, and the header joins the two count hooks with a
	 * space. A tap opens MainActivity's fragment intent. The notification is ongoing and is not
	 * posted here.
	 */
	@SuppressWarnings("deprecation")
	protected TransferNotification(NotificationController controller, TransferManager transferManager, String title, int count, int icon) {
		Context context = controller.getContext();
		manager = controller.getNotificationManager();
		builder = new NotificationCompat.Builder(context);

		Intent oIntent = MainActivity.newFragmentIntent(context).setAction(Intent.ACTION_VIEW);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, getId(), oIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence date = getActiveCountText(context, transferManager, count);
		if (date == null) date = "";

		CharSequence status = getActiveCountTitle(context, transferManager, count);
		String contentTitle = "";
		if (date != null) contentTitle += date + " ";
		if (status != null) contentTitle += status;

		String contentText = title;
		long when = System.currentTimeMillis();
		builder.setContentIntent(pendingIntent).setContentTitle(contentTitle).setContentText(contentText).setOngoing(true).setProgress(0, 0, false).setSmallIcon(icon).setColor(NotificationController.getNotificationColor()).setWhen(when);
	}

	/**
	 * A subclass returning null here sends a successful task's tap to createFallbackIntent
	 * instead.
	 */
	protected Intent createTransferIntent(Context context, Task task) {
		return NotificationReceiver.createNotificationIntent(task);
	}

	/**
	 * Wrapped with PendingIntent.getActivity, whereas createTransferIntent's result is wrapped
	 * with getBroadcast.
	 */
	protected Intent createFallbackIntent(Context context, Task task) {
		return NotificationReceiver.createNotificationIntent(task);
	}

	/**
	 * Used only for a complete task that has an error and was not stopped.
	 */
	protected Intent createDetailIntent(Context context, Task task) {
		Intent intent = DialogActivity.newDialogIntent(context, new RestartTransferDialog(task));
		intent.setAction(Intent.ACTION_VIEW);
		return intent;
	}

	protected CharSequence getSpeedText(Context context, Task task) {
		return formatSpeedText(context, task);
	}

	protected CharSequence getStatusText(Context context, Task task) {
		return formatStatus(context, task);
	}

	protected CharSequence getDateText(Context context, Task task) {
		return formatDate(context, task);
	}

	/**
	 * The default ignores the transfer manager and formats only the count, passed as a string.
	 */
	protected CharSequence getActiveCountText(Context context, TransferManager transferManager, int count) {
		return MessageFormat.format(context.getString(ResourceIds.StringResources.StrCountDownloads), String.valueOf(count));
	}

	protected CharSequence getActiveCountTitle(Context context, TransferManager transferManager, int count) {
		return MessageFormat.format(context.getString(ResourceIds.StringResources.StrCountActiveDownloads), String.valueOf(count));
	}

	/**
	 * One fixed id for every transfer notification, so each post replaces the last. It differs
	 * from SyncNotification's id, so a transfer and a sync notification can show at the same time.
	 */
	@Override
	public int getId() {
		return 10;
	}

	/**
	 * Uses the deprecated getNotification call before Jelly Bean and build from Jelly Bean on.
	 * Returns null only when the builder is null.
	 */
	@Override
	public Notification getNotification() {
		Notification notification = null;
		if (builder != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				notification = builder.getNotification();
			else
				notification = builder.build();
		}
		return notification;
	}
}
