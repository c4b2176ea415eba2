/*
 * Renames a folder or document by resolving the entry asynchronously and then opening an input
 * dialog with its id and the parent id.
 */
package com.evnetia.android.cmis.client.action;

import android.content.Intent;
import android.os.Bundle;

import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.fragments.InputDialogFragment;

public class RenameAction extends ListItemAction {

	/**
	 * Set from the parent on execute and read later by the callback. It is cleared when a later
	 * call has no parent.
	 */
	private String targetId = null;

	public RenameAction() {
		super(ResourceIds.StringResources.StrRename, ResourceIds.DrawableResources.action_rename,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	@Override
	public void onExecute(final FragmentHost host, final CmisStorage storage, CmisItem parent, CmisEntry entry, int index) {
		// targetId is read when onEntry runs, not captured now, so a later onExecute before the
		// callback fires changes the parent passed to the dialog.
		if (entry != null) {
			if (parent != null) {
				targetId = parent.getId();
			} else {
				targetId = null;
			}
			// The handler delivers the entry or an error through the callback once subscribe is
			// called.
			new EntryOperationHandler(entry, new EntryOperationHandler.Callback() {
				@Override
				public void onEntry(CmisEntry object) {
					// A null entry or host means no dialog is opened.
					if ((object != null) && (host != null)) {
						final Bundle args = InputDialogFragment.renameArgs(object.getId(), targetId);
						// The fragment is opened from a runnable posted to the host's handler, not
						// directly inside the callback.
						host.getHandler3().post(new Runnable() {
							@Override
							public void run() {
								host.getMainActivity().openFragment(InputDialogFragment.class, args, true, false);
							}
						});
					}
				}

				@Override
				public void onError(Alert.ErrorKind errorType, CmisEvent event, Throwable ex) {
					// Handler errors go through the action's normal error reporting.
					reportError(errorType, event, ex);
				}
			}).subscribe();
		}
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem parent, CmisEntry entry) {

		//Active intents for actions overview 
		final int intent = ActionFactory.createActionFor(entry, getController()).getRenameId();
		// The priority comes from the factory's rename id and is set on every check.
		setPriority(intent);

		// Return true, if we have a folder/document
		return (isReadOnlyContext(host) == false)
				&& (entry != null)
				&& (entry.hasDollarInId() == false)
				&& (entry.acceptVisitor(AllowableAction.canUpdateProperties) == true)
				&& (entry.hasLocalFile() == true)
				&& (((entry instanceof CmisFolder) && (entry.hasTypeId("COOSYSTEM@1.1:RootObject") == false))
				|| ((entry instanceof DocumentItem)));
	}
}
