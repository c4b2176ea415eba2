/*
 * Deletes documents, and desk or collaboration folders that are not teamrooms, behind a
 * confirmation dialog rather than directly. The dialog's Yes button starts the delete through
 * entry.runList with the dialog itself as listener. onEvent then reports failures or, for a
 * deleted document, removes the local copy. The dialog keeps the parent id so that reattach can
 * look up a fresh storage and parent from the application config.
 */
package com.evnetia.android.cmis.client.action;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

import java.text.MessageFormat;

public class DeleteAction extends ListItemAction {

	public DeleteAction() {
		super(ResourceIds.StringResources.StrDelete, ResourceIds.DrawableResources.action_delete,
				ResourceIds.DrawableResources.background_list_entry_action_remove_definition);
	}

	@Override
	public DialogBundle createDialog(final FragmentHost host, final CmisStorage storage, final CmisItem folder,
			final CmisEntry entry) {
		// No dialog is built for a null entry.
		return entry != null ? new DeleteConfirmDialog(storage, folder, entry) : null;
	}

	@Override
	public boolean isAvailable(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry) {
		// Priority is set from the delete id on every call, whether or not the action turns out
		// available.
		setPriority(ActionFactory.createActionFor(entry, getController()).getDeleteId());
		boolean result = false;
		// Needs a non-read-only context and the delete permission from the entry's allowable
		// actions; entries that are neither folders nor documents stay unavailable.
		if (!isReadOnlyContext(host) && entry != null && entry.acceptVisitor(AllowableAction.canDeleteObject)) {
			if (entry instanceof CmisFolder) {
				result = (!entry.hasTypeId("FSCTEAMROOM@1.1001:TeamRoom") && ((entry.hasTypeId("COODESK@1.1:Folder") || entry
						.hasTypeId("FSCFOLIO@1.1001:CollaborationFolder"))));
			} else if (entry instanceof DocumentItem) {
				result = true;
			}

		}
		return result;
	}

	@Override
	public boolean requiresConfirmation() {
		return true;
	}
	
	/**
	 * Declared as an inner, non-static class so it can reach the action's controller, storage and
	 * reportError through DeleteAction.this.
	 */
	private class DeleteConfirmDialog extends DialogBundle implements CmisEventListener {
        // resolved again in attach()
        private transient CmisStorage storage = null;
        private transient CmisItem item = null;

        /**
         * The entry to delete; it supplies the name for the message, the base type name for the
         * trash check and the id for logging.
         */
        private final CmisEntry entry;
		/**
		 * The parent id, captured once so reattach can find the parent again. It is null when no
		 * parent was given, and then item is not looked up on reattach.
		 */
		private final String parentId;

		public DeleteConfirmDialog(CmisStorage folder, CmisItem parent, CmisEntry entry) {
			super();
			this.entry = entry;
            storage = folder;
            item = parent;
            // Read through item, which was set from parent on the line above.
            this.parentId = item != null ? item.getId2() : null;
		}

		@Override
		public void onEvent(CmisEvent event) {
            // Only delete events count. Failures go to FileUploadFunction.tryDeferredUpload first
            // and are reported only when it declines them. Folders get no local cleanup.
            CmisClientApp app = (CmisClientApp)manager.getApplication();
            if (event.getLoadingSource() == CacheJob.Operation.delete) {
                if(event.isFailed()) {
                    if (!FileUploadFunction.tryDeferredUpload(app, event)) {
                        DeleteAction.this.reportError(Alert.ErrorKind.File_Delete, event, event.getCause());
                    }
                } else if (event.isSuccessfulFlag() && event.getObject() instanceof DocumentItem) {
                    // Only documents get their cached local file removed, and the instanceof check
                    // guards the cast.
                    app.getConfig().deleteLocalFile((DocumentItem) event.getObject());
                }
            }
		}

		@Override
		protected Dialog buildDialog(final Context context) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);

			// Default message. It is replaced only when the trash mode is 1 and the entry has a
			// non-empty base type name; for example, trash mode 1 with an empty base type name
			// keeps the plain delete message.
			int dialogMessage = ResourceIds.StringResources.StrConfirmDeleteMessage;

			// A null controller, dispatcher or config anywhere in the chain keeps the default
			// message.
			if(DeleteAction.this.getController() != null && DeleteAction.this.getController().getDispatcher() != null && DeleteAction.this.getController().getDispatcher().getConfig() != null) {
				int trashMode = DeleteAction.this.getController().getDispatcher().getConfig().getTrashMode();
				if (trashMode == 1) {
					if (!StringUtils.isNullOrEmpty(entry.getBaseTypeName())) {
						dialogMessage = ResourceIds.StringResources.StrConfirmMoveToWastebasketMessage;
					}
				}
			}

			// MessageFormat places the entry name into the chosen string.
			builder.setMessage(MessageFormat.format(context.getString(dialogMessage), entry.getName()));
			builder.setNegativeButton(ResourceIds.StringResources.StrNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					close();
				}
			});
			builder.setPositiveButton(ResourceIds.StringResources.StrYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EventLogger logger = DeleteAction.this.getStorage().getFunction();
					final long traceId = Telemetry.logText(0L, DeleteAction.this.getStorage().getCurrentUser());
					try {
						logger.logWithArgs(traceId, 1007L, (byte) 50, (byte) 1, entry.getId2());
						// Passes this dialog as listener, so the delete result arrives in onEvent;
						// the trace id ties it to the surrounding log entries.
						entry.runList(storage, item, null, false, traceId, DeleteConfirmDialog.this);
					} catch (Exception e) {
						// A failure thrown here is reported with no event, while results delivered
						// later come through onEvent.
						DeleteAction.this.reportError(Alert.ErrorKind.File_Delete, null, e);
					} finally {
						logger.log(traceId, 1007L, (byte) 50, (byte) 2);
						Telemetry.end(traceId);
					}
					// Closes the dialog after the attempt, whether it succeeded or threw.
					close();
				}
			});
			return builder.create();
		}

		@Override
		public void reattach(DialogManager dialogManager) {
			super.reattach(dialogManager);
			CmisClientApp app = (CmisClientApp)dialogManager.getApplication();
            // References are refreshed only when the config has a storage; otherwise the old ones
            // stay. The parent is looked up by id in the new storage and cast to CmisItem.
            if(app.getConfig().getStorage() != null) {
                storage = app.getConfig().getStorage();
                if(parentId != null)
                    item = (CmisItem)storage.findById(parentId);
            }
		}
	}

}
