/*
 * Reuses SynchronizeAction2's execution and event handling unchanged and changes only
 * availability, offering the action for folders that are already synced.
 */
package com.evnetia.android.cmis.client.action;

import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

public class SynchronizeFolderAction extends SynchronizeAction2
{
	public SynchronizeFolderAction(boolean includeSubfolders, boolean includeFiles)
	{
		super(includeSubfolders, includeFiles);
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem item, CmisEntry entry)
	{
		ActionFactory.ActionIds actions = ActionFactory.createActionFor(entry, getController());
		setPriority(actions.getFavoriteId());
		
		return !isReadOnlyContext(host) && entry != null && entry instanceof CmisFolder && entry.acceptVisitor(AllowableAction.canGetChildren) && !entry.hasDollarInId() && canSyncEntry(entry) && getController().getSyncManager().isSynced(entry);
	}
}
