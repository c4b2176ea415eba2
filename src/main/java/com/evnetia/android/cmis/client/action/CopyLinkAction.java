/*
 * Copies a link to a document or a non-root folder to the clipboard, using LinkUtils and the
 * UrlTemplate given at construction. isAvailable decides whether the menu entry shows and also
 * sets the action's priority. onExecute runs the copy inside a telemetry trace that is closed in
 * finally, and shows a short toast only when the copy reports success.
 */
package com.evnetia.android.cmis.client.action;

import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FragmentHost;
import com.evnetia.cookie.LinkUtils;

public class CopyLinkAction extends ListItemAction {

    /**
     * Passed unchanged to LinkUtils.copyToClipboard on every execution; it is set once, in the
     * constructor.
     */
    private final UrlTemplate clipboard;

    public CopyLinkAction(final UrlTemplate clipboard) {
        super(ResourceIds.StringResources.StrCopyLink, ResourceIds.DrawableResources.action_copy,
                ResourceIds.DrawableResources.background_list_entry_action_normal_definition);
        this.clipboard = clipboard;
    }

    @Override
    public void onExecute(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
                       final CmisEntry entry, int position) {
        // A null entry does nothing: no trace is opened and no toast is shown.
        if (entry != null) {
            final EventLogger logger = getStorage().getFunction();
            // The same trace id goes to both log calls and into copyToClipboard, so the copy is
            // recorded under this trace.
            final long traceId = Telemetry.logText(0L, getStorage().getCurrentUser());
            try {
                logger.logWithArgs(traceId, 1023L, (byte) 50, (byte) 1, entry.getId2());

                // The toast appears only on a true result. A false result shows nothing, and an
                // exception leaves the method after finally has run.
                if (LinkUtils.copyToClipboard(getController(), clipboard, storage, entry, traceId)) {
                    getMainActivity().showToast(null, ResourceIds.StringResources.StrCopiedToClipboard, Toast.LENGTH_SHORT);
                }
            } finally {
                // Runs in finally, so the closing log entry and Telemetry.end happen for every
                // trace opened above, even when logging or copying throws.
                logger.log(traceId, 1023L, (byte) 50, (byte) 2);
                Telemetry.end(traceId);
            }
        }
    }

    @Override
    public boolean isAvailable(final FragmentHost host, final CmisStorage storage, final CmisItem attachedFolder,
                            final CmisEntry entry) {
        // Priority is set before the availability test and whatever its outcome, so it is updated
        // even when the action ends up hidden.
        setPriority(ActionFactory.createActionFor(entry, getController()).getLinkId());
        return !isReadOnlyContext(host) && entry != null &&
                ( !entry.hasDollarInId() &&
                (
                    ( entry instanceof CmisFolder && !entry.hasTypeId("COOSYSTEM@1.1:RootObject") ) ||
                    ( entry instanceof DocumentItem)
                )
        );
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
