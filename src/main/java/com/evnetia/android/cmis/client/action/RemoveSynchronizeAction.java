/*
 * Stops synchronization of a folder. isAvailable offers it only for synced CmisFolder entries
 * outside a read-only context. onExecute queues the entry for deletion on the sync manager,
 * between a telemetry start record and an end record.
 */
package com.evnetia.android.cmis.client.action;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

public class RemoveSynchronizeAction extends ListItemAction
{
	public RemoveSynchronizeAction()
	{
		super(ResourceIds.StringResources.StrDoNotSynchronize, ResourceIds.DrawableResources.action_remove_synchronize, ResourceIds.DrawableResources.background_list_entry_action_remove_definition);
	}

	@Override
	public void onExecute(FragmentHost host, CmisStorage storage, CmisItem item, CmisEntry entry, int index)
	{
		EventLogger funts = getStorage().getFunction();
		long appTrackingId = Telemetry.logText(0, getStorage().appVersion);
		String id = null;
		
		try
		{
			// id is never assigned, so a null entry logs null, and enqueueDelete still receives the
			// null entry. The end record and Telemetry.end run even if removal throws.
			funts.logWithArgs(appTrackingId, 1003L, (byte) 50, (byte) 1, entry != null ? entry.getId2() : id);
			getController().getSyncManager().enqueueDelete(entry, appTrackingId);
		}
		finally
		{
			funts.log(appTrackingId, 1003L, (byte) 50, (byte) 2);
			Telemetry.end(appTrackingId);
		}
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem item, CmisEntry entry)
	{
		ActionFactory.ActionIds actions = ActionFactory.createActionFor(entry, getController());
		setPriority(actions.getFavoriteId());
		// The conditional operator binds last, so isSynced is asked only when the host is not
		// read-only and the entry is a non-null CmisFolder; in every other case the result is
		// false. This mirrors SynchronizeAction2, which requires the folder not to be synced yet.
		return !isReadOnlyContext(host) && entry != null && entry instanceof CmisFolder ? getController().getSyncManager().isSynced(entry) : false;
	}
}
