package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        String start = CmisClientApp.getInstance().getString(R.string.StrStart);
        AlertDialog summary = AppJobScreens.dialog(d -> d.getButton(DialogInterface.BUTTON_POSITIVE) != null
                && start.equals(d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())); // not the login dialog, still the latest
        assertEquals(start, summary.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(summary.isShowing());
    }
}
