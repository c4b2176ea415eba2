/*
 * Opens AddCloudServiceDialog from the cloud service list. Both isPerformable and onAction act
 * only when the host is a CloudServiceFragment. isPerformable also sets the priority from the
 * ActionFactory create id.
 */
package com.evnetia.android.cmis.client.action;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.dialogs.AddCloudServiceDialog;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

public class AddCloudAction extends Action
{
	public AddCloudAction()
	{
		super(ResourceIds.StringResources.StrAddCloud, null, ResourceIds.DrawableResources.action_create_teamroom, ResourceIds.DrawableResources.background_list_entry_action_edit_definition);
	}

	@Override
	public void onAction(FragmentHost host, CmisStorage storage, Object data, Object sender, int requestId)
	{
		if (host instanceof CloudServiceFragment)
		{
			getMainActivity().showDialog(new AddCloudServiceDialog(host));
		}
	}

	@Override
	public boolean isPerformable(FragmentHost host, CmisStorage storage, Object data, Object sender)
	{
		boolean retval = false;
		
		if (host instanceof CloudServiceFragment)
		{
			// No entry is involved in adding a cloud service, so null is passed to
			// createActionFor.
			ActionFactory.ActionIds actions = ActionFactory.createActionFor(null, getController());
			setPriority(actions.getCreateId());
			retval = true;
		}
		return retval;
	}

	@Override
	public boolean runsInBackground()
	{
		return true;
	}

	@Override
	public boolean closesMenu()
	{
		return true;
	}
}
