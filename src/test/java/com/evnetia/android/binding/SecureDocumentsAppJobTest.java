package com.evnetia.android.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.evnetia.android.cmis.client.action.Action;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.action.FileUploadFunction;
import com.evnetia.android.cmis.client.action.StandInSession;
import com.evnetia.android.cmis.client.action.SynchronizeAction2;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.talrania.android.utils.cmis.document.CmisFolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Secure documents as the app runs here: the licence check (OfflineStatus) stays in force and
 * cannot pass, so CMS is not available.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDocumentsAppJobTest extends StandInSession {

    @Test
    public void secureRoomIsRefusedWhileUnlicensed() throws Exception {
        File vault = new File(root, "Vault");
        vault.mkdir();
        Files.write(new File(vault, ".secure").toPath(), new byte[0]); // the stand-in's secure-room marker
        CmisFolder room = (CmisFolder) child(list(workspace), "Vault");
        assertTrue(room.hasEncryption());
        assertFalse(SecureDocumentHandler.isCmsAvailable());

        // upload into the room is not offered, so nothing unencrypted is sent to it
        ActionRegistry registry = config.getActionRegistry();
        assertFalse(ActionRegistry.isActionEnabled(registry.findActionByClass(FileUploadFunction.class), host(), storage, workspace, room));

        // synchronizing it (as the sync list re-runs it for every entry) is refused with the app's message
        Action sync = registry.findActionByClass(SynchronizeAction2.class);
        registry.execute(host(), sync.getUid(), storage, workspace, room, 0);
        AlertDialog alert = AppJobScreens.dialog("Vault cannot be decrypted: you are not authorized."); // not the login dialog, still the latest
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals("Vault cannot be decrypted: you are not authorized.", message.getText().toString());
        assertFalse(config.getSyncManager().isSynced(room));
    }
}
