package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evnetia.android.cmis.client.fragments.ShareUploadFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Upload into a folder as the entry menu runs it: the document picker, then its result. */
@RunWith(RobolectricTestRunner.class)
public class UploadAppJobTest extends StandInSession {

    @Test
    public void uploadSendsThePickedFileIntoTheFolder() throws Exception {
        File picked = tmp.newFile("photo.bin");
        byte[] bytes = { 1, 2, 3, 4, 5, 6, 7 };
        Files.write(picked.toPath(), bytes);

        ActionRegistry registry = config.getActionRegistry();
        Action upload = registry.findActionByClass(FileUploadFunction.class);
        assertTrue(ActionRegistry.isActionEnabled(upload, host(), storage, workspace, reports));
        registry.execute(host(), upload.getUid(), storage, workspace, reports, 0);

        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent result = new Intent().setData(Uri.fromFile(picked));
        assertTrue(registry.onActivityResult(host(), storage, workspace, reports, picker.requestCode, Activity.RESULT_OK, result));
        File uploaded = new File(root, "Reports/photo.bin");
        assertTrue(waitFor(() -> uploaded.isFile() && uploaded.length() == bytes.length));
        assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void sharedFileOpensTheShareUploadScreenAndGoesIntoTheChosenFolder() throws Exception {
        File shared = tmp.newFile("notes.txt");
        byte[] bytes = { 9, 8, 7 };
        Files.write(shared.toPath(), bytes);
        // another app shares a file with the running app (the manifest's SEND filter) and brings it
        // to the front: paused, handed the intent, resumed
        screen.pause().newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)).putExtra(Intent.EXTRA_TITLE, "notes.txt")).resume();
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof ShareUploadFragment));
        ShareUploadFragment share = (ShareUploadFragment) activity.getTopFragment();
        share.getNavigationStack().tryOpenEntry(reports, null, false, 0L);
        assertTrue(waitFor(() -> reports.equals(share.getNavigationStack().getCurrentEntry())));
        share.confirmSelection(); // the screen's Upload button
        File uploaded = new File(root, "Reports/notes.txt");
        assertTrue(waitFor(() -> uploaded.isFile() && uploaded.length() == bytes.length));
        assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
    }
}
