package com.evnetia.android.binding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.action.ActionRegistry;
import com.evnetia.android.cmis.client.action.FileUploadFunction;
import com.evnetia.android.cmis.client.action.StandInSession;
import com.evnetia.android.cmis.client.fragments.BrowseAppJobTest;
import com.evnetia.android.cmis.client.fragments.FileFragment;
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

        // nor is synchronizing it: its action pane has no Synchronize (the app's refusal, "Vault cannot be
        // decrypted: you are not authorized.", comes only from DocumentListAdapter.notifyListeners, which nothing calls)
        FileFragment files = openFolders();
        assertTrue(waitFor(() -> row(files, "Vault") >= 0));
        assertThrows(AssertionError.class, () -> BrowseAppJobTest.contextMenu(files, "Vault", activity.getString(R.string.StrSynchronize)));
        assertFalse(config.getSyncManager().isSynced(room));
    }
}
