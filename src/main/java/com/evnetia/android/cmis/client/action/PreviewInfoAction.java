/*
 * Opens the preview screen for a list entry, but isAvailable always returns false.
 */
package com.evnetia.android.cmis.client.action;

import android.os.Bundle;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.PreviewFragment;

public class PreviewInfoAction extends ListItemAction {

	public PreviewInfoAction() {
		super(ResourceIds.StringResources.StrOpenIn, ResourceIds.DrawableResources.action_info,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	@Override
	public void onExecute(FragmentHost host, CmisStorage storage, CmisItem parent, CmisEntry entry, int index) {
		if (entry != null) {
			// The parent id is null when there is no parent. The entry id and list index go along
			// with it to the preview fragment.
			final Bundle args = PreviewFragment.createArguments((parent != null) ? parent.getId() : null, entry.getId(), index);
			host.getMainActivity().openFragment(PreviewFragment.class, args, true, false);
		}
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem parent, CmisEntry entry) {
		// Always false, so the menu never offers this action.
		return false;
	}

	@Override
	public boolean runsInBackground() {
		return true;
	}

	@Override
	public boolean closesMenu() {
		return true;
	}
}
