/*
 * Runs the unlock-all operation on the current storage after a yes/no confirmation. The action is
 * hidden from the UI and is available only on a RootFolder in a writable context. Its createDialog
 * returns the private confirmation dialog. Pressing yes closes the confirmation and, unless an
 * unlock-all progress dialog is already registered, enqueues the work on the storage under a
 * telemetry event. It then registers and opens a progress dialog.
 */
package com.evnetia.android.cmis.client.action;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.RootFolder;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.dialogs.BaseDialog;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

/**
 * The unlock-all action.
 */
public class UnlockAllAction extends ListItemAction
{

	/**
	 * Instantiates a new unlock-all action.
	 */
	public UnlockAllAction()
	{
		super(ResourceIds.StringResources.StrUnlockAll, ResourceIds.DrawableResources.action_unlock,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	@Override
	public DialogBundle createDialog(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
	{
		// Only the storage is handed on; the parent and entry play no part in the confirmation.
		return new UnlockAllDialog(storage);
	}

	@Override
	public boolean isAvailable(FragmentHost activity, CmisStorage storage, CmisItem parent, CmisEntry object)
	{
		// The same unlock id as UnlockAction is used, so both unlock actions share their priority.
		setPriority(ActionFactory.createActionFor(object, getController()).getUnlockId());

		// Check whether current activity is ready to perform this action
		return !isReadOnlyContext(activity) && object != null && object instanceof RootFolder;
	}

	@Override
	public boolean isVisible()
	{
		// The unlock-all action is not visible on the UI
		return false;
	}

	@Override
	public boolean requiresConfirmation()
	{
		// Returning true marks this action as one that needs the confirmation dialog built by
		// createDialog.
		return true;
	}

	private class UnlockAllDialog extends BaseDialog
	{
		/**
		 * Marked transient, so the storage is not kept when the dialog is serialized; reattach
		 * fills it again from the app config.
		 */
		private transient CmisStorage item = null;

		public UnlockAllDialog(CmisStorage item)
		{
			this.item = item;
		}

		@Override
		public void reattach(DialogManager manager)
		{
			super.reattach(manager);
			// Only a non-null current storage replaces the held one; otherwise the dialog keeps
			// the storage it already had.
			if (getApp().getConfig().getCurrentStorage() != null)
			{
				item = getApp().getConfig().getCurrentStorage();
			}
		}

		@Override
		protected Dialog buildDialog(Context context)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(ResourceIds.StringResources.StrSettingsCategoryLock);
			builder.setMessage(ResourceIds.StringResources.StrUnlockAllFiles);

			builder.setNegativeButton(ResourceIds.StringResources.StrNo, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					close();
				}
			});

			builder.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					close();
					// The UnlockAllKey lookup stops a second press from enqueueing another run and
					// opening a second progress dialog while one is registered.
					if (!DialogManager.containsDialog(new com.evnetia.android.cmis.client.dialogs.UnlockAllDialog.UnlockAllKey()))
					{
						// Start a new progress dialog.
						com.evnetia.android.cmis.client.dialogs.UnlockAllDialog progressDialog = new com.evnetia.android.cmis.client.dialogs.UnlockAllDialog();

						// Logging starts.
						EventLogger eventLogger = getSettings().getFunction();
						long eventKey = Telemetry.logText(0, getSettings().getCurrentUser());
						try
						{
							eventLogger.logWithArgs(eventKey, 1022L, (byte) 50, (byte) 1);
							// The progress dialog is passed to the storage with the event key, so
							// the enqueued work reports to the same dialog that is registered and
							// opened below.
							item.enqueueAction(null, eventKey, progressDialog);
						}
						finally
						{
							// Logging stops.
							eventLogger.log(eventKey, 1022L, (byte) 50, (byte) 2);
							Telemetry.end(eventKey);
						}

						// Registering the dialog here is what lets the containsDialog check above
						// find it on a later press.
						DialogManager.addDialog(progressDialog);
						getMainActivity().openDialog(progressDialog, true);
					}
				}
			});

			return builder.create();
		}
	}

}
