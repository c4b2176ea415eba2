package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.download.CacheFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Synchronize a folder for offline use, as the entry menu runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncAppJobTest extends StandInSession {

    private void run(Class<? extends Action> type) throws Exception {
        ActionRegistry registry = config.getActionRegistry();
        Action action = registry.findActionByClass(type);
        assertTrue(type.getSimpleName(), ActionRegistry.isActionEnabled(action, host(), storage, workspace, reports));
        registry.execute(host(), action.getUid(), storage, workspace, reports, 0);
    }

    @Test
    public void startKeepsTheFolderOfflineAndRemoveSyncDropsIt() throws Exception {
        SyncStatusProvider sync = config.getSyncManager();
        Files.write(new File(root, "Reports/minutes.txt").toPath(), "minutes".getBytes(StandardCharsets.UTF_8));
        list(reports);
        run(SynchronizeAction2.class);
        // the summary of the folder to keep offline, which the user starts with its own button
        String start = CmisClientApp.getInstance().getString(R.string.StrStart);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && start.equals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the folder is synced and its document's content is kept in the local cache
        assertTrue(waitFor(() -> sync.isSynced(reports)));
        DocumentItem plan = (DocumentItem) child(reports, "minutes.txt");
        assertTrue(waitFor(() -> { CacheFile f = plan.getLocalFile(storage); return f != null && f.exists() && !f.isPartial(); }));
        assertEquals("minutes", new String(Files.readAllBytes(plan.getLocalFile(storage).toPath()), StandardCharsets.UTF_8));
        boolean listed = false;
        for (SyncItem item : sync.getEntryWithChildren(reports)) listed |= plan.getId2().equals(item.getValue());
        assertTrue(listed);

        run(RemoveSynchronizeAction.class);
        assertTrue(waitFor(() -> !sync.isSynced(reports)));
        assertFalse(ActionRegistry.isActionEnabled(config.getActionRegistry().findActionByClass(RemoveSynchronizeAction.class), host(), storage, workspace, reports));
    }
}
