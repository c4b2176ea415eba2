/*
 * Upload variant of TransferNotification: it passes the upload icons, posts under id 11 and fills
 * the base class's text and intent hooks with upload behaviour. NotificationController picks the
 * single-task or counted constructor from how many uploads are idle. getUploadText turns a task's
 * state into the status line, the speed and date hooks supply progress and completion time, and
 * the intent hooks supply the cancel, main-screen and detail intents.
 */
package com.evnetia.android.cmis.client.notification;

import android.content.Context;
import android.content.Intent;

import com.talrania.android.utils.cache.job.TaskControl;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.DialogActivity;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.dialogs.ServerEntryChangedDialog;

import java.text.MessageFormat;
import java.util.Date;

public class UploadNotification extends TransferNotification
		implements NotificationSource {

	public UploadNotification(NotificationController helper, Task task) {
		// Passes the finished and the in-progress upload icons, in that order.
		super(helper, task,
				android.R.drawable.stat_sys_upload_done,
				android.R.drawable.stat_sys_upload);
	}

	public UploadNotification(NotificationController helper, TransferManager dir, int count) {
		// The icon shows a running upload while countIdle(true) is above zero and the finished one
		// otherwise; with 4 uploads the text is StrCountUploads filled with "4".
		super(helper, dir,
				MessageFormat.format(helper.getContext()
						.getString(ResourceIds.StringResources.StrCountUploads),
						String.valueOf(count)), count,
				(dir.countIdle(true) > 0) ? android.R.drawable.stat_sys_upload
						: android.R.drawable.stat_sys_upload_done);
	}

	// --- from NotificationSource ---

	@Override
	public int getId() {
		return 11;
	}

	@Override
	protected CharSequence getActiveCountTitle(Context app, TransferManager dir, int count) {
		return MessageFormat.format(app.getString(ResourceIds.StringResources.StrCountActiveUploads),
				String.valueOf(count));
	}

	@Override
	protected CharSequence getActiveCountText(Context app, TransferManager dir, int count) {
		return MessageFormat.format(app.getString(ResourceIds.StringResources.StrCountUploads),
				String.valueOf(count));
	}

	@Override
	protected CharSequence getSpeedText(Context app, Task task) {
		// Delegates to showCompletedNotification, which yields the task text with its rate while
		// the task runs.
		return UploadNotification.showCompletedNotification(app, task);
	}

	@Override
	protected CharSequence getStatusText(Context app, Task task) {
		return UploadNotification.getUploadText(app, task, false);
	}

	// --- internals ---

	@Override
	protected CharSequence getDateText(Context app, Task task) {
		// Delegates to showCancellingNotification, which yields the completion time of a finished
		// task.
		return UploadNotification.showCancellingNotification(app, task);
	}

	public static CharSequence getUploadText(Context app, Task task, boolean explain_error) {
		// Checked in this order. A complete task reports cancelling if stopped, its failure if it
		// has an error, and finished otherwise. An unfinished stopped task reports cancelling. An
		// unfinished task whose source is a TaskControl reports the retry countdown or its error.
		// Anything else, including a null task, yields null.
		if (task != null) {
			if (task.isComplete()) { // completed operation
				if (task.isStopped() || task.getError() != null) {
					if (task.isStopped()) { // user defined cancel
						return app.getString(ResourceIds.StringResources.StrCancelling);
					}
					else { // show error if present
						Alert alert = new Alert(Alert.ErrorKind.File_Loading,
								task.getError());
						return MessageFormat.format(
								app.getString(ResourceIds.StringResources.StrUploadFailed),
								alert.getMessage(app));
					}
				} else { // successfully completed
					return app.getString(ResourceIds.StringResources.StrUploadFinished);
				}
			} else if (task.isStopped()) { // user defined cancel
				return app.getString(ResourceIds.StringResources.StrCancelling);
			} else { // waiting for retry
				if (task.getSource() instanceof TaskControl) {
					TaskControl control = (TaskControl) task.getSource();
					int retry_seconds = control.getRetryCount();
					// retry_seconds is passed as a number, so MessageFormat applies locale
					// grouping: 30 prints as 30 and 1500 as 1,500 in an English locale. With
					// explain_error the error text comes first.
					if (retry_seconds >= 0) { // display the time to next retry
						if (explain_error) { // include explainable error in message
							Alert alert = new Alert(Alert.ErrorKind.File_Upload,
									task.getError());
							return MessageFormat.format(
									app.getString(ResourceIds.StringResources.StrErrExplainedTryAgainInSeconds),
									alert.getMessage(app), retry_seconds);
						} else // default retry text
							return MessageFormat.format(
									app.getString(ResourceIds.StringResources.StrErrTryAgainInSeconds),
									retry_seconds);
					} else if (task.getError() != null) { // show error if present
						Alert alert = new Alert(Alert.ErrorKind.File_Loading,
								task.getError());
						return MessageFormat.format(
								app.getString(ResourceIds.StringResources.StrUploadFailed),
								alert.getMessage(app));
					}
				}
			}
		}
		return null;
	}

	// displays the number of kb per second
	public static CharSequence showCompletedNotification(
			Context app, Task task) {
		if (task != null) {
			if (task.isComplete() == false && task.isStopped() == false) {
				// getAttempts is divided by 1024 with integer division: 3000 gives 2, and any
				// value from 1 to 1023 shows 0.
				if (task.getAttempts() > 0) {
					return MessageFormat.format(
							app.getString(ResourceIds.StringResources.StrTransferSpeed),
							task.toString(),
							(task.getAttempts() / 1024));
				} else return task.toString();
			} else return task.toString();
		} else return null;
	}

	// displays the end time of the completed upload
	public static CharSequence showCancellingNotification(Context app, Task task) {
		// Only complete tasks get a date, and getSource() must not be null for them.
		if (task != null && task.isComplete()) {
			return DateFormats.formatDateTimeShort(app,
					new Date(task.getSource().getCompletionTime()));
		} else return null;
	}

	// --- react on user input ---

	@Override
	protected Intent createTransferIntent(Context app, Task task) {
		// The cast assumes the task is a Task.LocalTask. Without info this returns an intent that
		// cancels the task through the receiver; with info it returns null.
		Task.LocalTask manual = (Task.LocalTask) task;
		if (manual.getInfo() == null) {
			// intent that forwards to the notification receiver
			return NotificationReceiver.createDeleteIntent(task);
		}
		else
			return null;
	}

	@Override
	protected Intent createFallbackIntent(Context app, Task task) {
		Task.LocalTask download = (Task.LocalTask) task;
		// The main-screen intent carries the task's info and id.
		Intent main = MainActivity.newDownloadIntent(app, download.getInfo(), task.getId());
		main.setAction(Intent.ACTION_VIEW);
		return main;
	}

	@Override
	protected Intent createDetailIntent(Context app, Task task) {
		Intent view;
		HttpException httpEx = HttpException.findHttpException(task.getError());
		// When the error holds an HTTP exception that reports a failed precondition, the
		// server-entry-changed dialog replaces the base detail view.
		if (httpEx != null && httpEx.isPreconditionFailed()) {
			view = DialogActivity.newDialogIntent(app, new ServerEntryChangedDialog(task));
			view.setAction(Intent.ACTION_VIEW);
		} else
			view = super.createDetailIntent(app, task);
		return view;
	}
}
