/*
 * Observes transfer tasks, directory sync requests, session job events and web-service results,
 * and turns selected events into toasts on the app. pendingIds holds the ids of tasks and sync
 * requests already announced or queued, so a start toast appears once and a finish toast only for
 * ids that were tracked. Stopped or interrupted items are dropped from the list, and onFailed
 * clears it. onOpenedDelayed registers this object on a document's cache, and onFailed unregisters
 * it. All callbacks share the list, and a ConcurrentModificationException drops that event's
 * message.
 */
package com.evnetia.android.cmis.client.notifications;

import android.content.Context;
import android.widget.Toast;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.task.SyncRequest;
import com.talrania.android.utils.webservice.messages.InvitationList;
import com.talrania.android.utils.task.Task;
import com.talrania.android.utils.task.TransferManager;
import com.talrania.android.utils.task.TransferObserver;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.Alert.ErrorKind;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class TransferNotifier implements TransferObserver, ResultListener, JobListener
{
	private static final Log2 log = Log2.getLogger(TransferNotifier.class);
	
	/**
	 * Ids are removed with an Integer cast so that List.remove(Object) removes by value; passing a
	 * bare int would remove by position.
	 */
	private final List<Integer> pendingIds = new ArrayList<Integer>(20);

	/**
	 * Picks one of four texts: a present task error selects a failure text that adds the alert
	 * message, and isLocal selects the upload wording over the download wording.
	 */
	private String getFinishedText(Context context, Task task)
	{
		String result = null;
		
		if (task.getError() != null)
		{
			String errMsg = new Alert(ErrorKind.File_Loading, task.getError()).getMessage(context);
			result = task.isLocal() ? 
				MessageFormat.format(context.getString(StringResources.StrUploadFailedFor), task.toString(), errMsg) :
				MessageFormat.format(context.getString(StringResources.StrDownloadFailedFor), task.toString(), errMsg);
		}
		else
		{
			result = task.isLocal() ? 
				MessageFormat.format(context.getString(StringResources.StrFileUploadFinished), task.toString()) :
				MessageFormat.format(context.getString(StringResources.StrDownloadFinishedFor), task.toString());
		}
		return result;
	}
	
	private String getStartedText(Context context, Task task)
	{
		return task.isLocal() ? 
			MessageFormat.format(context.getString(StringResources.StrUploadStartedFor), task.toString()) :
			MessageFormat.format(context.getString(StringResources.StrDownloadStartedFor), task.toString());
	}
	
	protected CmisClientApp getApp()
	{
		return CmisClientApp.getInstance();
	}
	
	/**
	 * Paused or failed requests give a final toast only if their id was pending, and they are
	 * removed from the list. A request that is active, auto-retried and not yet retrying is
	 * checked once before it is queued.
	 */
	@Override
	public void onDirectoryChanged(TransferManager manager, SyncRequest request)
	{
		String message = null;
		// Passed as the last showToast argument; it becomes 1 only for the
		// finished-synchronization text.
		int success = 0;
		if (request.isInterrupted() == false)
		{
			try
			{
				if (request.isPaused() || request.getException() != null)
				{
					if (pendingIds.contains(request.getId()))
					{
						pendingIds.remove((Integer)request.getId());
						if (request.getException() != null)
						{
							Alert alert = new Alert(ErrorKind.File_Loading, request.getException());
							message = MessageFormat.format(getApp().getString(StringResources.StrErrCouldNotBeSynchronized), request.getInfo().getName(), alert.getMessage(getApp()));
						}
						else
						{
							message = MessageFormat.format(getApp().getString(StringResources.StrSynchronizationFinished), request.getInfo().getName());
							success = 1;
						}
					}
				}
				else
				{
					if (request.isAutoRetry() && !request.isRetrying())
					{						
						if (!pendingIds.contains(request.getId()))
						{
							// A null cache directory skips the size check, so the request is
							// queued. For example, a max size of 100 and a total size of 150 give
							// the not-enough-space text instead.
							CacheDirectory cacheDir = getApp().getConfig().getCacheDirectory();
							if (request.isDone() && request.getStatus() <= 0)
							{
								message = MessageFormat.format(getApp().getString(StringResources.StrSynchronizationAlreadyFinished), request.getInfo().getName());
							}
							else if (cacheDir != null && cacheDir.getMaxSize() < request.getTotalSize())
							{
								message = MessageFormat.format(getApp().getString(StringResources.StrErrNotEnoughDiscSpaceForSynchronization), request.getInfo().getName());
							}
							else
							{
								pendingIds.add(request.getId());
							}
						}
					}
				}
			}
			catch (ConcurrentModificationException e)
			{
				// The shared list changed during the checks, so no toast is shown for this event.
				message = null;
			}
		}
		else
		{
			// Interrupted requests are forgotten silently.
			pendingIds.remove((Integer)request.getId());
		}
		
		if (message != null)
		{
			getApp().showToast(message, -1, success);
		}
	}

	/**
	 * A running task that is neither retryable nor cancelled gets a start toast the first time its
	 * id is seen. A completed task whose id was pending is removed and, unless it is retryable,
	 * gets a finished or failed toast. A completed retryable task is removed silently.
	 */
	@Override
	public void onTaskChanged(TransferManager manager, Task task)
	{
		if (task.isStopped() == false)
		{
			String message = null;
			try
			{
				if (task.isComplete() == true)
				{
					if (pendingIds.contains(task.getId()))
					{
						pendingIds.remove((Integer)task.getId());
						if (!task.isRetryable())
						{
							message = getFinishedText(getApp(), task); 
						}
					}
				}
				else
				{
					if (!task.isRetryable() && !task.isCancelled())
					{
						if (!pendingIds.contains(task.getId()))
						{
							pendingIds.add(task.getId());
							message = getStartedText(getApp(), task);
						}
					}
				}
			}
			catch (ConcurrentModificationException e)
			{
				// intentionally empty
			}
			
			if (message != null)
			{
				getApp().showToast(message, -1, Toast.LENGTH_SHORT);
			}
		}
		else
		{
			// Stopped tasks leave the list without a message.
			pendingIds.remove((Integer)task.getId());
		}
	}
	
	@Override
	public void onOpened(Session manager, CmisStorage document)
	{
	}
	
	@Override
	public void onOpenedDelayed(Session manager, CmisStorage document, long size)
	{
		// Subscribes to task events of this document's cache; the matching removal happens in
		// onFailed.
		if (document.getDocumentCache() != null)
		{
			document.getDocumentCache().addObserver(this);
		}
	}
	
	@Override
	public void onSaved(Session manager, CmisStorage document, String messageId, long size)
	{
	}
	
	@Override
	public void onClosed(Session manager, CmisStorage cmisStorage, boolean visible, boolean saved, long size)
	{
	}
	
	@Override
	public void onMailed(Session manager, CloudService storage, long size)
	{
	}

	@Override
	public void onStarted(Session manager, boolean connected)
	{
		if (connected)
		{
			getApp().showToast(null, StringResources.StrNetworkConnectionEstablished, Toast.LENGTH_SHORT);
		}
		else
		{
			getApp().showToast(null, StringResources.StrNetworkConnectionLost, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	public void onFailed(Session manager, CmisStorage document)
	{
		// Clearing every id means that completion events for tasks started earlier no longer
		// produce finish toasts.
		pendingIds.clear();
		if (document != null && document.getDocumentCache() != null)
		{
			document.getDocumentCache().removeObserver(this);
		}
	}
	
	@Override
	public void onSent(Session manager, CloudService storage, long size)
	{
	}
	
	@Override
	public void onCancelled(Session manager, boolean showAlert)
	{
	}

	/**
	 * Acts only while the session config is not busy, and only on failed events whose kind has
	 * exactly the RequestType class, which guards the cast below. For invitation requests, a
	 * cached event chooses between no new and received. A retry chooses no new, single pending
	 * when the listener count is 1, or multiple pending otherwise. In any other case stringId
	 * stays -1 and nothing is shown.
	 */
	@Override
	public void onResult(RequestEvent event)
	{
		if (!getApp().getConfig().isBusy())
		{
			if (event != null && !event.isSuccess() && event.getRequestKind() != null &&
				event.getRequestKind().getClass() == RequestEvent.RequestType.class)
			{
				RequestEvent.RequestType type = (RequestEvent.RequestType)event.getRequestKind();
				
				switch (type)
				{
				case RequestInvitation:
					int stringId = -1;
					if (event.getSource() instanceof InvitationList)
					{
						InvitationList invitations = (InvitationList) event.getSource();
						if (event.isCached())
						{
							stringId = invitations.hasNoInvitations() ? 
									StringResources.StrInvitationsNoNew :
									StringResources.StrInvitationsReceived;
						}
						else if (event.isRetry())
						{
							if (invitations.hasNoInvitations())
							{
								stringId = StringResources.StrInvitationsNoNew;
							}
							else if (invitations.getListenerCount() == 1)
							{
								stringId = StringResources.StrInvitationsSinglePending;
							}
							else
							{
								stringId = StringResources.StrInvitationsMultiplePending;
							}
						}
					}
					if (stringId >= 0)
					{
						getApp().showToast(null, stringId, Toast.LENGTH_SHORT);	
					}
					break;
				default:
					// ignore everything else
				}
			}
		}
	}
}
