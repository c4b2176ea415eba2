/*
 * Drives the loading of a single CmisEntry as a CmisEventListener. subscribe starts a sync on the
 * session storage with this handler as listener, and onEvent reacts by the event's loading source.
 * A findLock result either shows a locked-entry toast or starts loading the entry; an unlock
 * result shows a toast and then starts loading; a loadEntry result hands the entry to
 * Callback.onEntry. Because startLoad also receives this handler as listener, its loadEntry event
 * comes back to the same onEvent, and failures of the three sources reach Callback.onError as
 * File_Loading.
 */
package com.evnetia.android.cmis.client.action;

import android.widget.Toast;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.SyncTask;
import com.talrania.android.utils.cache.usage.LoadState;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;

import java.text.MessageFormat;

public class EntryOperationHandler implements CmisEventListener
{
	private static final Log2 LOG = Log2.getLogger(EntryOperationHandler.class);

	public interface Callback
	{
		void onEntry(CmisEntry entry);

		void onError(Alert.ErrorKind type, CmisEvent event, Throwable error);
	}

	private CmisEntry entry;

	private Callback callback;

	public EntryOperationHandler(CmisEntry entry, Callback callback)
	{
		this.entry = entry;
		this.callback = callback;
	}

	protected static CmisClientApp getApplication()
	{
		return (CmisClientApp) BaseApplication.getInstance();
	}

	protected static Session getSession()
	{
		return getApplication() != null ? getApplication().getConfig() : null;
	}

	public void subscribe()
	{
		// Without an entry or a session, no sync starts and the callback receives the entry,
		// possibly null, at once.
		if (entry != null && getSession() != null)
		{
			CmisStorage storage = getSession().getStorage();
			if (entry.isSessionLocked())
			{
				entry.startSync(storage, this, "browser.listener.self.only");
			}
			else
			{
				entry.startSync(storage, this, "browser.listener.self.only");
			}
		}
		else
		{
			callback.onEntry(entry);
		}
	}

	@Override
	public void onEvent(CmisEvent event)
	{
		// Stays 0 unless the event carries a cache job. In that case logBytes opens a tracking id
		// from the job hash, and startLoad and telemetry.end receive whichever value it holds.
		long appTrackingId = 0;
		LoadState pendingSync = null;
		
		if (event.isFailed())
		{
			// Failure and success are tested independently, not as if/else. Failed events from
			// other sources are not reported here.
			switch (event.getLoadingSource())
			{
				case findLock:
				case unlock:
				case loadEntry:
					callback.onError(Alert.ErrorKind.File_Loading, null, event.getCause());
					break;
					
			}
		}
		
		if (event.isSuccessfulFlag())
		{
			CmisEntry entry = event.getObject();
			CmisStorage storage = getSession().getStorage();
			
			if (entry != null && storage != null)
			{
				if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null)
				{
					Telemetry telemetry = Telemetry.getInstance();
					appTrackingId = telemetry.logBytes(0, ((ObjectEvent) event).getSource2().getHash());
				}
				
				try
				{
					switch (event.getLoadingSource())
					{
						case findLock:
							boolean entryLocked = false;
							if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null)
							{
								CacheJob cacheJob = ((ObjectEvent) event).getSource2();
								if (cacheJob instanceof SyncTask)
								{
									SyncTask syncTask = (SyncTask) cacheJob;
									pendingSync = syncTask.getPendingSync();
								}
							}
							
							if (pendingSync != null)
							{
								// A pending sync that is loaded, empty or failed counts as a lock
								// and suppresses loading; a pending sync in any other state lets
								// loading proceed.
								if (pendingSync.isLoaded() || pendingSync.isEmpty() || pendingSync.isFailed())
								{
									String message;
									entryLocked = true;
									
									int stringToUse = ResourceIds.StringResources.StrErrEntryLocked;
									// The locked-by text is chosen only when the pending sync has
									// a non-empty key. Either way the entry name fills {0} and the
									// key is passed as the second format argument.
									if(!StringUtils.isNullOrEmpty(pendingSync.getKey()))
										stringToUse = ResourceIds.StringResources.StrErrEntryLockedBy;
									
									message = MessageFormat.format(getApplication().getString(stringToUse), entry.getName(), pendingSync.getKey());
									getApplication().showToast(message, -1, Toast.LENGTH_LONG);
								}
							}
							
							if (!entryLocked)
							{
								entry.isDirty();

								entry.startLoad(storage, event.getMessage(), appTrackingId, this);
							}
								
							
							break;
						case unlock:
							String message = MessageFormat.format(getApplication().getString(ResourceIds.StringResources.StrUnlockFinished), entry.getName());
							getApplication().showToast(message, -1, Toast.LENGTH_SHORT);

							entry.isDirty();

							entry.startLoad(storage, event.getMessage(), appTrackingId, this);
							break;
						case loadEntry:
							// The callback gets the entry given to the constructor, not the
							// event's object held in the local variable of the same name.
							callback.onEntry(this.entry);
							break;
					}
				}
				catch (Exception e)
				{
					// Exceptions from the toasts or from startLoad are passed on without an event.
					callback.onError(Alert.ErrorKind.File_Loading, null, e);
				}
				finally
				{
					Telemetry telemetry = Telemetry.getInstance();
					telemetry.end(appTrackingId);
				}
			}
		}
	}
}
