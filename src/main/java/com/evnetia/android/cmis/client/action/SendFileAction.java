/*
 * Drives a list action that sends a document through two asynchronous loads, both reported back to
 * this same listener. onExecute marks the entry dirty and starts loading it, bracketing the start
 * with log markers. onEvent then reacts to the loadEntry result by starting the content load,
 * adding a crypto request for encrypted documents. It reacts to the loadFile result by handing the
 * local file to LinkUtils.sendLink with the stored url template. isApplicable and isAvailable
 * decide from the entry's type, existence and encryption state whether the action is offered.
 */
package com.evnetia.android.cmis.client.action;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.UrlTemplate;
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
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.cookie.LinkUtils;

/**
 * List action that sends a document in two passes: onExecute reloads the entry, onEvent then
 * loads its content on loadEntry and hands the file to LinkUtils.sendLink on loadFile.
 */
public class SendFileAction
    extends ListItemAction
    implements CmisEventListener
{

    /**
     * Passed unchanged to LinkUtils.sendLink once the content has been loaded.
     */
    protected final UrlTemplate template;

    public SendFileAction(final UrlTemplate urlTemplate)
    {
        super(R.string.StrSendFile, R.drawable.action_send_file,
              R.drawable.background_list_entry_action_normal_definition);
        this.template = urlTemplate;
    }

    @Override
    public void onEvent(final CmisEvent event)
    {
        // Only a failed loadFile step is shown to the user; a failed loadEntry is ignored here.
        // The success check below runs independently of this block.
        if (event.isFailed())
        {
            switch (event.getLoadingSource())
            {
                case loadFile:
                {
                    reportError(Alert.ErrorKind.File_Loading, event, event.getCause());
                    break;
                }
                default:
                    break;
            }
        }

        if (event.isSuccessfulFlag())
        {
            final CmisEntry entry = event.getObject();
            // Events for entries that are not documents, or arriving when the controller has no
            // current storage, are dropped without any report.
            final DocumentItem documentItem = entry instanceof DocumentItem ? (DocumentItem)entry : null;
            final CmisStorage storage = getController().getCurrentStorage();
            if (documentItem != null && storage != null)
            {
                // Stays 0 unless the event is an ObjectEvent with a source, whose label is then
                // logged to obtain an id. The id is passed to the crypto request, the load and the
                // send, and is ended in the finally block.
                long requestId = 0L;
                if (event instanceof ObjectEvent && ((ObjectEvent)event).getSource2() != null)
                {
                    requestId = Telemetry.getInstance().logText(requestId, ((ObjectEvent)event).getSource2().getLabel());
                }
                try
                {
                    switch (event.getLoadingSource())
                    {
                        case loadEntry:
                            try
                            {
                                // Only encrypted documents get a crypto request from the storage
                                // session; plain documents pass null to loadTask.
                                final CryptoService crypto = documentItem.hasEncryption()
                                                             ? storage.getSession().createRequest(
                                                             documentItem, requestId)
                                                             : null;
                                // Passing this listener again makes the finished content load come
                                // back to onEvent as a loadFile event, which performs the send.
                                documentItem.loadTask(storage, event.getMessage(),
                                                       getController().getMediaScanQueue(), crypto, requestId, this);
                            }
                            catch (final Exception e)
                            {
                                reportError(Alert.ErrorKind.File_Loading, null, e);
                            }
                            break;
                        // The content is now local, so the file is passed to LinkUtils.sendLink with the
                        // same request id.
                        case loadFile:
                            LinkUtils.sendLink(getController(), template, storage, documentItem, true,
                                                requestId);
                            break;
                        default:
                            break;
                    }
                }
                catch (final Exception e)
                {
                    reportError(Alert.ErrorKind.File_Loading, null, e);
                }
                finally
                {
                    // Runs for every document event handled here, including when requestId stayed
                    // 0.
                    Telemetry.getInstance().end(requestId);
                }

            }
        }
    }


    @Override
    public boolean closesMenu()
    {
        return true;
    }


    @Override
    public void onExecute(final FragmentHost source, final CmisStorage storage, final CmisItem column,
                          final CmisEntry entry, final int longClickedRow)
    {

        // A null entry starts nothing and writes no log markers.
        if (entry != null)
        {
            final EventLogger eventLogger = getStorage().getFunction();
            final long requestId = Telemetry.logText(0L,
                                                     getStorage().getCurrentUser());
            try
            {
                // Start marker for the send; the matching end marker is written in the finally
                // block with the same requestId, so it appears even when startLoad throws.
                eventLogger.logWithArgs(requestId, 1018L, (byte) 50, (byte) 1, entry.getId2());
                // The entry is invalidated before load is called; the result comes back through
                // onEvent as a loadEntry event.
                entry.setDirty(true);
                entry.startLoad(storage, "browser.file.send", requestId, this);
            }
            catch (final Exception e)
            {
                reportError(Alert.ErrorKind.File_Loading, null, e);
            }
            finally {
                // Written after every attempt, successful or not, and followed by ending the
                // request id.
                eventLogger.log(requestId, 1018L, (byte) 50, (byte) 2);
                Telemetry.end(requestId);
            }
        }
    }


    @Override
    public boolean runsInBackground()
    {
        return true;
    }

    @Override
    public boolean isApplicable(final CmisStorage storage, final CmisEntry entry)
    {
        // The entry must be a document present in the storage, and either unencrypted or
        // file-locked. Example: an encrypted, unlocked document gives false.
        return entry instanceof DocumentItem && entry.existsIn(storage) &&
            (!entry.hasEncryption() || entry.isFileLocked());
    }

    @Override
    public boolean isAvailable(final FragmentHost source, final CmisStorage storage,
                               final CmisItem column, final CmisEntry entry)
    {
        // Runs as a side effect of every availability check: the priority is taken from the share
        // id of the action ActionFactory creates for this entry.
        setPriority(ActionFactory.createActionFor(entry, getController()).getShareId());
        // Broader than isApplicable for encrypted entries: an unlocked encrypted document is still
        // offered when SecureDocumentHandler reports CMS support. Read-only contexts and documents
        // refused by isEnabledFor are excluded.
        return !isReadOnlyContext(source) &&
            entry != null && entry instanceof DocumentItem &&
            isEnabledFor((DocumentItem)entry, true) &&
            (!entry.hasEncryption() || entry.isFileLocked() ||
             SecureDocumentHandler.isCmsSupported(entry));
    }
}
