/*
 * Offers creating a teamroom in a folder and opens InputDialogFragment with teamroom arguments for
 * the entry id. Availability needs a non-write context, a CmisFolder with the create-folder
 * permission, a loaded config and a passing access check. After that, the root object qualifies
 * only when the dispatcher config allows the special category, and desk or collaboration folders
 * qualify when they have no base type name. The access check runs between two log calls, the
 * second of which is in finally.
 */
package com.evnetia.android.cmis.client.action;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;

public class CreateTeamroomAction extends ListItemAction {

	public CreateTeamroomAction() {
		super(ResourceIds.StringResources.StrCreateTeamroom, ResourceIds.DrawableResources.action_create_teamroom,
				ResourceIds.DrawableResources.background_list_entry_action_edit_definition);
	}

	/**
	 * Uses the same null-guarded chain as the folder check but reads allowsSpecialCategory; any
	 * missing link yields false.
	 */
	private boolean isTeamroomCreationAllowed() {
		return ( getMainActivity() != null && getMainActivity().getConfig() != null && getMainActivity().getConfig().getDispatcher() != null
				&& getMainActivity().getConfig().getDispatcher().getConfig() != null ) ? getMainActivity().getConfig().getDispatcher().getConfig()
				.allowsSpecialCategory() : false;
	}

	@Override
	public void onExecute(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry, int position) {
		if (entry != null) {
			host.getMainActivity().openFragment(InputDialogFragment.class,
					InputDialogFragment.createTeamRoomArgs(entry.getId2()), true, false);
		}
	}

	@Override
	public boolean isAvailable(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry) {
		setPriority(ActionFactory.createActionFor(entry, getController()).getCreateId());
		// Starts false and becomes true only in one of the two qualifying branches, so any failed
		// check leaves it false.
		boolean result = false;
		if (!isWriteContext(host) && entry != null && entry instanceof CmisFolder
				&& entry.acceptVisitor(AllowableAction.canCreateFolder) && getMainActivity().getConfig() != null) {
			EventLogger logger = getStorage().getFunction();
			try {
                // Logs under trace 0 rather than a trace from Telemetry.logText; the closing log
                // and Telemetry.end in finally use the same 0.
                logger.logWithArgs(0L, 1005L, (byte) 70, (byte) 1);
				if (getMainActivity().getConfig().checkAccess(null, 0L)) {
					// The root object is tested first. If its config flag is off, it falls to the
					// folder-type test, which it passes only if it also has one of those two type
					// ids.
					if (entry.hasTypeId("COOSYSTEM@1.1:RootObject") && isTeamroomCreationAllowed()) {
						result = true;
					} else if (((entry.hasTypeId("COODESK@1.1:Folder") || entry.hasTypeId("FSCFOLIO@1.1001:CollaborationFolder")) && entry
							.getBaseTypeName() == null)) {
						result = true;
					}
				}
			} finally {
				logger.log(0L, 1005L, (byte) 70, (byte) 2);
				Telemetry.end(0L);

			}

		}
		return result;
	}
}
