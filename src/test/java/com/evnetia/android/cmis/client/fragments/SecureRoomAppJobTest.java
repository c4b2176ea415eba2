package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ListView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.android.offline.OfflineStatus;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.DocumentItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: a licensed user uploads two files into a secure room (a folder the server encrypts) with
 * Upload in the room's action bar (offered for a secure room only while the account is licensed);
 * the server holds them as CMS enveloped data for the room's certificate and lists them marked
 * encrypted; tapped in the room's list and opened from its preview, a file reaches the viewer
 * with the uploaded bytes, the server's signature checked. The licence check stays in force: the
 * test's own OfflineStatus answers licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureRoomAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private Session session;
    private MainActivity activity;

    /** The licence answer of a licensed account (the test's own; the app's check is left as it is). */
    public static class Licensed extends OfflineStatus {
        public Licensed() {
            super(0L);
        }

        @Override
        public boolean isAvailable(long timeout) {
            return true;
        }

        @Override
        public boolean isReachable(long timeout) {
            return true;
        }

        @Override
        public boolean isWritable(long timeout) {
            return true;
        }
    }

    @Before
    public void signIn() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, "Secure").mkdir();
        Files.write(new File(root, "Secure/.secure").toPath(), new byte[0]); // the stand-in's secure-room marker
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        CmisClientApp app = CmisClientApp.getInstance();
        session = app.getConfig();
        AppJobScreens.useService(server);
        app.setAccount(new Licensed()); // behind the licence check: the login then finds the account licensed
        activity = AppJobScreens.start();
        LoginAppJobTest.signIn(activity, "user", "secret");
        LoginAppJobTest.waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));
        LoginAppJobTest.waitFor(() -> session.getDispatcher().getConfig() != null && session.getStorage().getChildCount() > 0
                && !session.getStorage().isDirty() && !((CmisItem) session.getStorage().getChild(0)).isDirty());
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    @Test
    public void filesUploadedIntoASecureRoomAreHeldEncryptedAndReadBack() throws Exception {
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, 10).onClick(null); // "Cloud"
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment
                && BrowseAppJobTest.names((FileFragment) activity.getTopFragment()).contains("Secure"));
        FileFragment files = (FileFragment) activity.getTopFragment();
        click(files, "Secure");
        LoginAppJobTest.waitFor(() -> "Secure".equals(files.getNavigationStack().getCurrentEntry().getName())
                && !files.getNavigationStack().getCurrentEntry().isDirty());

        File plan = tmp.newFile("plan.txt"), notes = tmp.newFile("notes.txt"); // each holds "secret <its name>"
        Files.write(plan.toPath(), "secret plan".getBytes(StandardCharsets.UTF_8));
        Files.write(notes.toPath(), "secret notes".getBytes(StandardCharsets.UTF_8));
        AppJobScreens.action(activity, activity.getString(R.string.StrUpload));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(plan));
        clip.addItem(new ClipData.Item(Uri.fromFile(notes)));
        picked.setClipData(clip);
        files.onActivityResult(picker.requestCode, Activity.RESULT_OK, picked); // the picker's answer, as the system hands it to the screen that asked

        File heldPlan = new File(root, "Secure/plan.txt"), heldNotes = new File(root, "Secure/notes.txt");
        LoginAppJobTest.waitFor(() -> heldPlan.length() > 0 && heldNotes.length() > 0);
        for (File held : new File[] { heldPlan, heldNotes }) { // enveloped for the room's certificate
            assertEquals(1, new CMSEnvelopedData(Files.readAllBytes(held.toPath())).getRecipientInfos().size());
        }

        // the list shows them as the server marks them: encrypted
        CmisFolder room = (CmisFolder) files.getNavigationStack().getCurrentEntry();
        LoginAppJobTest.waitFor(() -> BrowseAppJobTest.names(files).containsAll(Arrays.asList("plan.txt", "notes.txt")));
        for (CmisEntry listed : room.getChildren()) { // the room's objects are linked outside the service URL: the
            // app takes their URLs from its templates and reads the server's contentStreamEncryption property
            assertTrue(listed.getName(), listed.isEncryptionSet() && ((DocumentItem) listed).hasEncryption());
        }

        // the user taps the room's first file (its row comes below the list's "Encrypted" title),
        // sees its preview and opens it: the viewer gets the uploaded bytes, decrypted with the
        // room's key from the crypto service and the document key from the key server, the
        // signature checked against the integrity list and the key server's trust store
        String name = BrowseAppJobTest.names(files).get(0);
        click(files, name);
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof PreviewFragment
                && Arrays.asList(name).equals(((PreviewFragment) activity.getTopFragment()).getSelectedNames()));
        AppJobScreens.action(activity, activity.getString(R.string.StrOpenIn));
        ShadowApplication app = shadowOf(CmisClientApp.getInstance());
        Intent[] chooser = new Intent[1];
        LoginAppJobTest.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the open hands the file on after a delay
            for (Intent next; chooser[0] == null && (next = app.getNextStartedActivity()) != null; ) { // the upload's picker came first
                chooser[0] = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
            }
            return chooser[0] != null;
        });
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("secret " + name.replace(".txt", ""), new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog(); // an open that failed shows its error before the file is handed on
        assertTrue("error shown on the open", shown == null || !shown.isShowing() || !String.valueOf(shadowOf(shown).getMessage())
                .contains(activity.getString(R.string.StrErrServiceNotAvailable)));
    }

    private static void click(FileFragment files, String name) {
        ListView list = files.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CmisListAdapter.EntryItem
                    && name.equals(((CmisListAdapter.EntryItem) list.getAdapter().getItem(i)).getEntry().getName())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("not listed: " + name);
    }
}
