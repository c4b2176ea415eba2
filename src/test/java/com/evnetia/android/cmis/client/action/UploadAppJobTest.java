/*
 * Robolectric tests for uploads, run in name order through the signed-in session, folders and
 * temporary files that StandInSession provides. One route taps the action bar's Upload and feeds a
 * document picker result back to the activity. The other delivers a share intent to the running
 * screen by pausing it, handing it the intent and resuming it, which brings up
 * ShareUploadFragment; there the user taps a folder row and then the Upload item. Each test polls
 * with waitFor and then checks the stored copy under root by its length or bytes.
 */
package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.ShareUploadFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job: the user uploads files into a folder (the action bar's Upload, the document picker, its
 * result) and sees the transfer notification; a file another app shares goes into the folder picked
 * on the share screen with that screen's Upload item.
 */
// the share screen after the upload: its workspace load may join the Synchronization screen's reload of the same
// workspace, started by the same resume, and has to be answered by it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class UploadAppJobTest extends StandInSession {

    /**
     * Writes the bytes to a new file in the tmp folder. TemporaryFolder.newFile refuses a name
     * that already exists, so names must differ within one test.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void uploadSendsThePickedFilesIntoTheFolderWithATransferNotification() throws Exception {
        // The sizes, 7 and 2 bytes, are the lengths that the wait below polls for.
        File photo = file("photo.bin", new byte[] { 1, 2, 3, 4, 5, 6, 7 });
        File notes = file("notes.txt", new byte[] { 9, 8 });
        // The shadow is taken before the upload starts, so the poll can see a notification posted
        // at any time after it.
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        openFolders("Reports");
        actionBarItem(activity.getString(R.string.StrUpload));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser may or may not appear. When it shows, its first item is tapped; when it
        // doesn't, Upload has already started the picker, so the next step works either way.
        if (chooser != null && chooser.isShowing()) {
            Shadows.shadowOf(chooser).clickOnItem(0); // "Documents"
        }
        // The intent that Upload started for a result is needed to route the fake result back to
        // the same request.
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // the picker returns two documents
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(photo));
        picked.addItem(new ClipData.Item(Uri.fromFile(notes)));
        Intent result = new Intent();
        result.setClipData(picked);
        // RESULT_OK with this data makes the activity upload both files into Reports, the folder
        // left open above.
        Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        assertTrue(waitFor(() -> notifications.getNotification(11) != null)); // the uploads' notification
        // Matching lengths alone don't prove the copies are whole, so the two asserts that follow
        // compare the contents byte for byte.
        assertTrue(waitFor(() -> new File(root, "Reports/photo.bin").length() == 7 && new File(root, "Reports/notes.txt").length() == 2));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(root, "Reports/photo.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(root, "Reports/notes.txt").toPath()));
    }

    @Test
    public void uploadThroughTheShareScreenPutsTheSharedFileIntoTheFolderPickedThere() throws Exception {
        File shared = file("notes.txt", new byte[] { 9, 8, 7 });
        // another app shares a file with the running app (the manifest's SEND filter) and brings it
        // to the front: paused, handed the intent, resumed
        screen.pause().newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)).putExtra(Intent.EXTRA_TITLE, "notes.txt")).resume();
        // The share screen must be on top and its list must already show the Reports row (row
        // gives a negative value when it is absent) before that row can be tapped.
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof ShareUploadFragment
                && row((FileFragment) activity.getTopFragment(), "Reports") >= 0));
        ShareUploadFragment share = (ShareUploadFragment) activity.getTopFragment();
        // Every dialog shown so far is checked: none may be showing with a password field in it.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) { // no login dialog over it: the session is signed in
            assertFalse(shown.isShowing() && shown.findViewById(ResourceIds.ViewIdResources.et_password) != null);
        }
        // The tap enters Reports. The wait that follows checks the navigation stack, so Upload is
        // pressed only once the current folder is Reports.
        share.getListView().performItemClick(null, row(share, "Reports"), 0L);
        assertTrue(waitFor(() -> "Reports".equals(share.getNavigationStack().getCurrentEntry().getName())));
        menuItem(activity.getString(R.string.StrUpload));
        File uploaded = new File(root, "Reports/notes.txt");
        assertTrue(waitFor(() -> uploaded.isFile() && uploaded.length() == 3));
        assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void uploadThroughTheShareScreenPutsTwoFilesSharedAtOnceIntoTheFolder() throws Exception {
        // putParcelableArrayListExtra needs an ArrayList; the titles list gives the names in the
        // same order as the URIs.
        ArrayList<Uri> shared = new ArrayList<>(List.of(Uri.fromFile(file("a.txt", new byte[] { 1 })), Uri.fromFile(file("b.txt", new byte[] { 2, 3 }))));
        screen.pause().newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)
                .putStringArrayListExtra(Intent.EXTRA_TITLE, new ArrayList<>(List.of("a.txt", "b.txt")))).resume();
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof ShareUploadFragment
                && row((FileFragment) activity.getTopFragment(), "Reports") >= 0));
        ShareUploadFragment share = (ShareUploadFragment) activity.getTopFragment();
        share.getListView().performItemClick(null, row(share, "Reports"), 0L);
        assertTrue(waitFor(() -> "Reports".equals(share.getNavigationStack().getCurrentEntry().getName())));
        menuItem(activity.getString(R.string.StrUpload));
        // The two files have different lengths, 1 and 2 bytes, so each stored copy is told apart
        // by its own size.
        assertTrue(waitFor(() -> new File(root, "Reports/a.txt").length() == 1 && new File(root, "Reports/b.txt").length() == 2));
    }

    @Test
    public void uploadThroughTheShareScreenWaitsForAFolderThatTakesDocuments() throws Exception {
        screen.pause().newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("notes.txt", new byte[] { 9 }))).putExtra(Intent.EXTRA_TITLE, "notes.txt")).resume();
        assertTrue(waitFor(() -> activity.getTopFragment() instanceof ShareUploadFragment
                && row((FileFragment) activity.getTopFragment(), "Reports") >= 0));
        // the workspace takes no documents (the service's configuration): Upload isn't offered there, Cancel is
        assertThrows(AssertionError.class, () -> menuItem(activity.getString(R.string.StrUpload)));
        // Cancel is the only way out here. It finishes the activity, and the final assert confirms
        // that the shared file was not written into the workspace root.
        menuItem(activity.getString(R.string.StrCancel));
        assertTrue(activity.isFinishing());
        assertFalse(new File(root, "notes.txt").exists());
    }
}
