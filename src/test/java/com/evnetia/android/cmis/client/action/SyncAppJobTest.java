package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;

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
    public void synchronizeShowsWhatWillBeKeptOffline() throws Exception {
        run(SynchronizeAction2.class);
        // the summary of the folder to keep offline, which the user starts with its own button
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(CmisClientApp.getInstance().getString(R.string.StrStart), summary.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(summary.isShowing());
    }
}
