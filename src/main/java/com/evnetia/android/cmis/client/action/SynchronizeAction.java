/*
 * Starts a fresh synchronization when the host is a SyncFragment. Availability depends only on the
 * host type: with any other host the action is unavailable, and onExecute ignores it. Execution is
 * skipped while the sync adapter still has a pending task, so a tap during a running sync starts
 * nothing new.
 */
package com.evnetia.android.cmis.client.action;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.SyncFragment;

/**
 * The Class SynchronizeAction.
 */
public class SynchronizeAction extends ListItemAction
{
    /**
     * Instantiates a new synchronize action.
     */
    public SynchronizeAction()
    {
	super(ResourceIds.StringResources.StrSynchronize, ResourceIds.DrawableResources.action_synchronize,
		ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
    }

    @Override
    public void onExecute(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object,
	    int confirmedFlag)
    {
	if (activity instanceof SyncFragment)
	{
	    // The host is used as the SyncFragment itself, which gives access to its sync adapter and
	    // its load and refresh methods.
	    SyncFragment sync = (SyncFragment) activity;
	    // Only start a new synchronization if none is running
	    if (!sync.getSyncAdapter().hasPendingTask())
	    {
		// loadContent runs before the forced refresh starts, and onRefresh runs last.
		sync.loadContent();
		sync.getSyncAdapter().refreshLater(true);
		sync.onRefresh();
	    }
	}
    }

    @Override
    public boolean isAvailable(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
    {
	if (activity instanceof SyncFragment)
	{
	    // Unlike the other list actions, the priority here comes from the favorite id and is set
	    // only on the available branch.
	    setPriority(ActionFactory.createActionFor(object, getController()).getFavoriteId());
	    return true;
	}
	else
	{
	    return false;
	}
    }

}
