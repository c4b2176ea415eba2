/*
 * Deletes only the locally cached file of a document, after a Yes/No confirmation. createDialog
 * supplies that confirmation for documents, and a Yes calls the app config's deleteLocalFile.
 * isAvailable returns false for every input.
 */
package com.evnetia.android.cmis.client.action;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.dialogs.BaseDialog;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

import java.text.MessageFormat;

public class DeleteCacheFileAction extends ListItemAction {
	public DeleteCacheFileAction() {
		super(ResourceIds.StringResources.StrDeleteCacheFile, ResourceIds.DrawableResources.action_remove_synchronize,
				ResourceIds.DrawableResources.background_list_entry_action_remove_definition);
	}

	@Override
	public DialogBundle createDialog(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry) {
		// Only DocumentItem entries get a dialog; null entries and folders yield null.
		return entry != null && entry instanceof DocumentItem ? new DeleteLocalFileDialog((DocumentItem) entry) : null;
	}

	@Override
	public boolean isAvailable(FragmentHost host, CmisStorage storage, CmisItem attachedFolder, CmisEntry entry) {
		return false;
	}

	@Override
	public boolean requiresConfirmation() {
		return true;
	}
	

	@Override
	public boolean runsInBackground() {
		return true;
	}
	
	@Override
	public boolean closesMenu() {
		return true;
	}

	/**
	 * Static nested dialog that holds just the document and reaches the application through getApp
	 * once confirmed.
	 */
	private static class DeleteLocalFileDialog extends BaseDialog {
		private final DocumentItem file;

		public DeleteLocalFileDialog(final DocumentItem file) {
			this.file = file;
		}

		@Override
		protected Dialog buildDialog(final Context context) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Both title and message use getName2; the message places it into the confirmation
			// string with MessageFormat.
			builder.setTitle(file.getName2());
			builder.setMessage(MessageFormat.format(context.getString(ResourceIds.StringResources.StrDeleteLocalFile),
					file.getName2()));

			builder.setNegativeButton(ResourceIds.StringResources.StrNo, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// No closes the dialog without touching the file.
					close();
				}

			});
			builder.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Yes deletes the cached file through the app config and then closes; nothing
					// is reported back to the action.
					getApp().getConfig().deleteLocalFile(file);
					close();
				}

			});
			return builder.create();
		}
	}
}
