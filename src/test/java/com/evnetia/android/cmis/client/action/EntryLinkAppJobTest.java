/*
 * Runs Info, Copy link, Send link and Send file on plan.txt, each picked with run from the action
 * pane that the document's row brings up, and checks what each one leaves behind: the info dialog,
 * the clipboard text, or the chooser the app starts. Robolectric records started activities
 * instead of launching them, so the tests read the ACTION_SEND intent from the chooser's
 * EXTRA_INTENT. The file to send is prepared later, so Send file waits for its chooser.
 */
package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.BrowseAppJobTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Info, copy link, send link and send file on a document, from the action pane of its preview. */
@RunWith(RobolectricTestRunner.class)
public class EntryLinkAppJobTest extends StandInSession {

    /** The item with this label in the action pane of plan.txt (in Reports), opened from its row. */
    private void run(int label) throws Exception {
        // Each call opens the folders again from the drawer, so every test reaches the pane the
        // same way.
        BrowseAppJobTest.contextMenu(openFolders("Reports"), "plan.txt", activity.getString(label));
    }

    @Test
    public void infoShowsTheDocumentAndCloses() throws Exception {
        run(R.string.StrInfo);
        // Picks the dialog that holds a tv_name view, the info layout, among the dialogs shown.
        AlertDialog dialog = AppJobScreens.dialog(d -> d.findViewById(R.id.tv_name) != null);
        assertEquals("plan.txt", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal runs through the main looper, so it is idled before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void copyLinkPutsTheEntryLinkOnTheClipboard() throws Exception {
        run(R.string.StrCopyLink);
        ClipboardManager clipboard = (ClipboardManager) CmisClientApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Only the link's shape is checked; the id after it depends on the server.
        assertTrue(link, link.contains("/link?id="));
    }

    @Test
    public void sendLinkOffersAMailWithTheLink() throws Exception {
        run(R.string.StrSendLink);
        // Takes and removes the first recorded start; it is null if nothing was started.
        Intent chooser = Shadows.shadowOf(CmisClientApp.getInstance()).getNextStartedActivity();
        assertNotNull(chooser);
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("plan.txt", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("/link?id="));
    }

    @Test
    public void sendFileAttachesTheDocumentToAMail() throws Exception {
        // the cache closes its files through ParcelFileDescriptor, which needs java.io opened to Robolectric
        assumeTrue("needs --add-opens java.base/java.io=ALL-UNNAMED", Object.class.getModule().isOpen("java.io", getClass().getModule()));
        run(R.string.StrSendFile);
        ShadowApplication app = Shadows.shadowOf(CmisClientApp.getInstance());
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled; a second call would
        // already have consumed it.
        assertTrue(waitFor(() -> (chooser[0] = app.getNextStartedActivity()) != null));
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached URI's path is read as a local file and must hold exactly what signIn wrote
        // to plan.txt.
        assertEquals("first plan", new String(Files.readAllBytes(new File(attached.getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
