/*
 * Offers, for a TeamRoom folder, an action that opens the invitation fragment for that folder.
 * isAvailable decides whether the action is shown and sets its priority, and onExecute opens the
 * fragment. Calls reach both methods through ListItemAction's type-checked dispatch. That dispatch
 * also requires getThumbnail to return null for the entry, meaning no invitation was found for its
 * id.
 */
package com.evnetia.android.cmis.client.action;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.SendInvitationFragment;

/**
 * The action to invite users to your TeamRoom
 * 
 */
public class SendInvitationAction extends ListItemAction
{

	/**
	 * Instantiates a new send invitation action.
	 */
	public SendInvitationAction()
	{
		super(ResourceIds.StringResources.StrSendInvitation, ResourceIds.DrawableResources.action_send_invitation,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	@Override
	public void onExecute(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object, int confirmedFlag)
	{
		// Action can be performed
		if (object != null)
		{
			// The fragment's arguments are built from the entry, so the null check above keeps
			// argumentsFromItem from receiving no entry.
			activity.getMainActivity().openFragment(SendInvitationFragment.class, SendInvitationFragment.argumentsFromItem(object), true, false);
		}
	}

	@Override
	public boolean isAvailable(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
	{
		// The priority is set from the share id on every availability check, before any of the
		// conditions below, so it is updated even when the action turns out unavailable.
		setPriority(ActionFactory.createActionFor(object, getController()).getShareId());

		// Every condition must hold: a writable context, a folder entry with the TeamRoom type id,
		// permission to apply an ACL, and either no encryption or an entry that
		// SecureDocumentHandler treats as excluded.
		return !isReadOnlyContext(activity) && object != null && object instanceof CmisFolder
				&& object.hasTypeId("FSCTEAMROOM@1.1001:TeamRoom")
				&& object.acceptVisitor(AllowableAction.canApplyACL) && (!object.isEncryptionSet() || SecureDocumentHandler.isExcludedFile(object));
	}
}
