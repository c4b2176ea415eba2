/*
 * Checks what the app does at start when the cache holds a decrypted copy. The test writes a plain
 * file plus a sidecar ".cache" file whose lines mark it as encrypted and decrypted, and confirms
 * auto-decrypt is on. It then starts the app and answers the first dialog that shows with its
 * positive button. Once that dialog has closed, auto-decrypt must be off and the plain copy
 * deleted.
 */
package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: with automatic decryption on but no passcode, the app finds the decrypted copies in its cache
 * when it comes to the front, asks to delete them, deletes them and turns automatic decryption off.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDecryptedFilesAppJobTest {

    @Test
    public void decryptedCopiesAreDeletedWithoutAPasscode() throws Exception {
        CmisClientApp app = CmisClientApp.getInstance();
        File dir = app.getConfig().getCacheDirectory().getCacheDir();
        // The cache directory may not exist yet in a fresh app; mkdirs creates it and does nothing
        // if it is there.
        dir.mkdirs();
        File decrypted = new File(dir, "plan.pdf");
        Files.write(decrypted.toPath(), "plain".getBytes(StandardCharsets.UTF_8));
        File metadata = new File(dir, "plan.pdf.cache");
        // The metadata sits beside the file under its name plus ".cache", as key=value lines.
        Files.write(metadata.toPath(), "encrypted=true\ndecrypted=true\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(app.getSession().isAutoDecrypt());

        AppJobScreens.start();
        // The question appears some time after start, so the test polls for a dialog that is
        // actually showing.
        AppJobScreens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog question = ShadowDialog.getLatestDialog();
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The asserts wait until the dialog has closed after the positive click.
        AppJobScreens.waitFor(() -> !question.isShowing());
        assertFalse(app.getSession().isAutoDecrypt());
        assertFalse(decrypted.exists());
    }
}
