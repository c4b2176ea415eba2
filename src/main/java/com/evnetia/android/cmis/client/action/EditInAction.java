/*
 * Opens a document for editing through a chain of asynchronous steps that all report back to
 * onEvent. onExecute starts a sync and requests a write lock, and the lockEntry event starts a
 * load tagged browser.file.edit. A loadEntry event then starts the content download, and a
 * loadFile event carrying the edit tag hands the document to the controller's edit. isAvailable
 * shows the action only in writable contexts for editable, non-URL documents, and isApplicable
 * returns false.
 */
package com.evnetia.android.cmis.client.action;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.ui.Alert;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.android.cmis.client.media.UrlUtils;

public class EditInAction extends ListItemAction implements CmisEventListener {

	public EditInAction() {
		super(ResourceIds.StringResources.StrEditIn, ResourceIds.DrawableResources.action_edit,
				ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
	}

	/**
	 * Editable means a DocumentItem with the set-content-stream permission that is either
	 * unencrypted or, if encrypted, CMS-eligible and also locked or CMS-supported. For example, an
	 * encrypted, unlocked document needs both isCmsSupported and isCmsEligible to be true.
	 */
	public static boolean isEditable(final CmisEntry entry) {
		return entry != null && entry instanceof DocumentItem && entry.acceptVisitor(AllowableAction.canSetContentStream) &&  
				(!entry.isEncryptionSet() || ((entry.isFileLocked() || SecureDocumentHandler.isCmsSupported(entry)) && SecureDocumentHandler.isCmsEligible(entry)));
	}

	@Override
	public void onEvent(final CmisEvent event) {
		// Only loadFile failures are reported. The event still goes on to the success check below
		// and acts only if isSuccessfulFlag is also set.
		if (event.isFailed()) {
			switch (event.getLoadingSource()) {
			case loadFile:
				reportError(Alert.ErrorKind.File_Loading, event, event.getCause());
				break;
			default:
				break;
			}
		}
		if (event.isSuccessfulFlag()) {
			DocumentItem document = null;
			final CmisEntry entry = event.getObject();
			if (entry instanceof DocumentItem) {
				document = (DocumentItem) entry;
			}
			CmisStorage storage = getController().getStorage();
			if (document != null && storage != null) {
				// Stays 0 unless the event is an ObjectEvent with a source, in which case a trace
				// labelled with that source's label is opened.
				long traceId = 0;
				if(event instanceof ObjectEvent)
				{	
					if(((ObjectEvent)event).getSource2()!=null)
					{
						Telemetry.getInstance();
						traceId=Telemetry.logText(0L, ((ObjectEvent)event).getSource2().getLabel());
					}
				}

				try {
					// Each successful step starts the next: a lock leads to startLoad, an entry
					// load leads to loadTask with the same message, and a file load ends by
					// calling edit.
					switch (event.getLoadingSource()) {
					case lockEntry:
						document.startLoad(storage, "browser.file.edit", traceId, this);
						break;
					case loadEntry:
						CryptoService service = document.isEncryptionSet() ? storage.getSession().createRequest(document, traceId) : null;
                        document.loadTask(storage, event.getMessage(), getController().getMediaScanQueue(), service, traceId, this);
						break;
					case loadFile:
						// Only loads tagged browser.file.edit open the editor; loads with any
						// other message, or none, pass through.
						if (event.getMessage() != null && event.getMessage().equals("browser.file.edit")) {
							getController().edit(document, false, true, traceId);
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					reportError(Alert.ErrorKind.File_Loading, null, e);
				} finally {
					Telemetry.getInstance();
					// Ends the trace in every case, including the 0 kept when no trace was opened.
					Telemetry.end(traceId);
				}
			}

		}
	}

	@Override
	public void onExecute(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry, int position) {
		try {
			if (entry != null) {
				// The sync starts before the lock request, and both report to this listener.
				entry.startSync(storage, this, null);
				EventLogger logger = getStorage().getFunction();
				final long traceId = Telemetry.logText(0L, getStorage().getCurrentUser());
				try {
					logger.logWithArgs(traceId, 1009L, (byte) 50, (byte) 1);
					// Its success comes back as a lockEntry event, which continues the chain in
					// onEvent.
					entry.lockEntry(storage, traceId, this, "browser.file.lock.write");
				} finally {
					logger.log(traceId, 1009L, (byte) 50, (byte) 2);
					Telemetry.end(traceId);
				}				
			}
		} catch (Exception e) {
			// Exceptions from the sync, the logging or the lock request are reported here instead
			// of propagating.
			reportError(Alert.ErrorKind.File_Loading, null, e);
		}
	}

	@Override
	public boolean isApplicable(final CmisStorage storage, final CmisEntry entry) {
		return false;
	}

	@Override
	public boolean isAvailable(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
			final CmisEntry entry) {
		// Priority is set from the open-in id on every call, before the availability test.
		setPriority(ActionFactory.createActionFor(entry, getController()).getOpenInId());
		// The DocumentItem cast is reached only after isEditable has confirmed the type.
		return !isReadOnlyContext(host) && entry != null && !UrlUtils.isUrlEntry(entry) && isEditable(entry) &&
				isEnabledFor((DocumentItem)entry);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public boolean closesMenu() {
		return false;
	}
}
