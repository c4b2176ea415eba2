/*
 * Offers creating a folder inside the selected folder entry. onExecute only opens
 * InputDialogFragment with folder-creation arguments built from the entry id, so the creation
 * itself happens in that fragment. isAvailable decides visibility and sets the priority from the
 * create id.
 */
package com.evnetia.android.cmis.client.action;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;

public class CreateFolderAction extends ListItemAction {

	public CreateFolderAction() {
		super(ResourceIds.StringResources.StrCreateFolder, ResourceIds.DrawableResources.action_create_directory,
				ResourceIds.DrawableResources.background_list_entry_action_edit_definition);
	}

	/**
	 * Reads allowsFolders from the dispatcher config, reached through the main activity. It
	 * returns false instead of throwing when any link in that chain is null.
	 */
	private boolean isFolderCreationAllowed() {
		return ( getMainActivity() != null && getMainActivity().getConfig() != null && getMainActivity().getConfig().getDispatcher() != null
				&& getMainActivity().getConfig().getDispatcher().getConfig() != null ) ? getMainActivity().getConfig().getDispatcher().getConfig()
				.allowsFolders() : false;
	}

	@Override
	public void onExecute(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry, int position) {
		// A null entry opens nothing; the two boolean flags are passed to openFragment as given.
		if (entry != null) {
			host.getMainActivity().openFragment(InputDialogFragment.class,
					InputDialogFragment.createFolderArgs(entry.getId2()), true, false);
		}
	}

	@Override
	public boolean isAvailable(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry) {
		// Priority is updated on every call, before and independent of the availability result.
		setPriority(ActionFactory.createActionFor(entry, getController()).getCreateId());
		// The root object follows the server-side folder setting, while any other folder takes
		// folders unless it is a workspace root. The cast is reached only after the CmisFolder check.
		return !isWriteContext(host) && entry != null && entry instanceof CmisFolder
				&& entry.acceptVisitor(AllowableAction.canCreateFolder)
				&& (entry.hasTypeId("COOSYSTEM@1.1:RootObject") ? isFolderCreationAllowed() : !((CmisItem) entry).isRoot());

	}
}
