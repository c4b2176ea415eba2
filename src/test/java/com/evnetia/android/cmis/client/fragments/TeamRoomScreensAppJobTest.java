package com.evnetia.android.cmis.client.fragments;

import static com.evnetia.android.cmis.client.fragments.AppJobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.ActionItem;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.navigation.NavigationDrawer;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.contacts.ContactSelectorView;
import com.talrania.android.utils.ui.dialog.DialogManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs of team rooms, with three users of the stand-in (alice signs in, bob and carol invite or
 * are invited): creating rooms from a folder's action bar, sending invitations from a room's own
 * menu, and opening, accepting and refusing invitations from the Invitations list. The session is put online by the test after the login
 * (the licence check after it switches the session offline, and stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class TeamRoomScreensAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private Session session;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, "Projects").mkdir();
        new File(root, ".standin").mkdir();
        Files.write(new File(root, ".standin/users.properties").toPath(), "bob=bobpw\ncarol=carolpw\n".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "alice", "alicepw");
        server.start(0);
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    /** The app started, alice signed in through the login dialog and the session put online. */
    private void signInAsAlice() throws Exception {
        DialogManager.clearDialogs(); // its list is static: no earlier test's dialog stands before the login dialog
        CmisClientApp app = CmisClientApp.getInstance();
        session = app.getConfig();
        AppJobScreens.useService(server);
        activity = AppJobScreens.start();
        LoginAppJobTest.signIn(activity, "alice", "alicepw");
        waitFor(() -> AppJobScreens.signedIn(activity));
        session.setOnline(true); // behind the licence check
        waitFor(() -> session.getDispatcher().getConfig() != null && session.getStorage().getChildCount() > 0
                && !session.getStorage().isDirty() && !((CmisItem) session.getStorage().getChild(0)).isDirty());
    }

    /** A team-room web service call of a user of the stand-in (password: name + "pw"): GET, or POST with a body. */
    private JSONObject webService(String user, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getServiceUrl().replace("/cmis/atom", "/ws/teamroom/" + path)).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "pw").getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A room the user creates in the workspace; its id. */
    private String roomOf(String owner, String name) throws Exception {
        return webService(owner, "r0/create?name=" + name, null).getJSONObject("teamroom").getString("objaddress");
    }

    /** What the stand-in keeps about rooms and invitations (read again while it is being written). */
    private JSONObject kept() throws Exception {
        for (int i = 0;; i++) {
            try {
                return new JSONObject(new String(Files.readAllBytes(new File(root, ".standin/teamrooms.json").toPath()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                if (i == 20) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** The drawer's entry (as BrowseAppJobTest picks it). */
    private void drawerItem(int id) {
        NavigationDrawer drawer = activity.getDrawerHelper();
        drawer.getDrawerLayout().setDrawerOpen(Gravity.START, true);
        drawer.findClickListener(drawer, id).onClick(null);
        ShadowLooper.idleMainLooper();
    }

    /** Cloud in the drawer: the file list with the workspace's entries. */
    private FileFragment openCloud() throws Exception {
        drawerItem(10);
        waitFor(() -> activity.getTopFragment() instanceof FileFragment && !BrowseAppJobTest.names((FileFragment) activity.getTopFragment()).isEmpty());
        return (FileFragment) activity.getTopFragment();
    }

    /** Taps the folder in the file list and waits until it is open. */
    public static void open(FileFragment files, String name) throws Exception {
        ListView list = files.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CmisListAdapter.EntryItem
                    && name.equals(((CmisListAdapter.EntryItem) list.getAdapter().getItem(i)).getEntry().getName())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                waitFor(() -> name.equals(files.getNavigationStack().getCurrentEntry().getName())
                        && !files.getNavigationStack().getCurrentEntry().isDirty());
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    /** Presses the screen's own options menu item with this title. */
    private void menuItem(String title) {
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible()) {
                activity.onOptionsItemSelected(menu.getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Types the address into the recipients field and presses the keyboard's Done key. */
    private static void addRecipient(ContactSelectorView to, String address) {
        EditText field = to.getTextView();
        field.requestFocus();
        field.setText(address);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /** The recipients the "To:" field shows. */
    private static String shownRecipients(ContactSelectorView to) {
        StringBuilder shown = new StringBuilder();
        for (int i = to.getHeaderCount(); i < to.getChildCount() - to.getFooterCount(); i++) {
            View chip = to.getChildAt(i);
            if (chip.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? "," : "").append(((TextView) chip.findViewById(R.id.tv_title)).getText());
            }
        }
        return shown.toString();
    }

    @Test
    public void ownerInvitesTwoAddressesFromTheRoomsMenu() throws Exception {
        String room = roomOf("alice", "Shared");
        signInAsAlice();
        open(openCloud(), "Shared");
        AppJobScreens.action(activity, activity.getString(R.string.StrSendInvitation));
        waitFor(() -> activity.getTopFragment() instanceof SendInvitationFragment && activity.getTopFragment().getView() != null);
        SendInvitationFragment screen = (SendInvitationFragment) activity.getTopFragment();
        ContactSelectorView to = screen.getView().findViewById(R.id.ctlv_to);
        TextView error = screen.getView().findViewById(R.id.tv_error);

        menuItem(activity.getString(R.string.StrSend)); // nobody to invite yet
        assertEquals(View.VISIBLE, error.getVisibility());
        addRecipient(to, "bob@example.com");
        addRecipient(to, "carol@example.com");
        assertEquals("bob@example.com,carol@example.com", shownRecipients(to));
        menuItem(activity.getString(R.string.StrSend));

        waitFor(() -> kept().getJSONArray("invitations").length() == 2);
        JSONArray invitations = kept().getJSONArray("invitations");
        assertEquals("bob@example.com", invitations.getJSONObject(0).getString("user"));
        assertEquals("carol@example.com", invitations.getJSONObject(1).getString("user"));
        assertEquals(room, invitations.getJSONObject(0).getString("objaddress"));
        assertFalse(error.getVisibility() == View.VISIBLE);
    }

    /** Holding a typed address's chip removes that address, also when it is not the first one. */
    @Test
    public void ownerRemovesTheSecondTypedAddressByHoldingItsChip() throws Exception {
        roomOf("alice", "Shared");
        signInAsAlice();
        open(openCloud(), "Shared");
        AppJobScreens.action(activity, activity.getString(R.string.StrSendInvitation));
        waitFor(() -> activity.getTopFragment() instanceof SendInvitationFragment && activity.getTopFragment().getView() != null);
        ContactSelectorView to = activity.getTopFragment().getView().findViewById(R.id.ctlv_to);
        addRecipient(to, "bob@example.com");
        addRecipient(to, "carol@example.com");

        View carol = to.getChildAt(to.getChildCount() - to.getFooterCount() - 1);
        assertEquals("carol@example.com", String.valueOf(((TextView) carol.findViewById(R.id.tv_title)).getText()));
        assertTrue(carol.isShown());
        carol.performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals("bob@example.com", shownRecipients(to));
    }

    /** Create teamroom in the folder's action bar, the name typed and the input screen's Create pressed. */
    private InputDialogFragment createRoom(String name) throws Exception {
        AppJobScreens.action(activity, activity.getString(R.string.StrCreateTeamroom));
        waitFor(() -> activity.getTopFragment() instanceof InputDialogFragment && activity.getTopFragment().getView() != null);
        InputDialogFragment input = (InputDialogFragment) activity.getTopFragment();
        ((EditText) input.getView().findViewById(R.id.et_input_text)).setText(name);
        menuItem(activity.getString(R.string.StrCreate));
        return input;
    }

    @Test
    public void userCreatesTwoRoomsInAFolderAndStaysInTheApp() throws Exception {
        new File(root, "Projects/Minutes").mkdir();
        signInAsAlice();
        FileFragment files = openCloud();
        open(files, "Projects");

        InputDialogFragment input = createRoom("");
        TextView error = input.getView().findViewById(R.id.tv_error);
        assertEquals(activity.getString(R.string.StrEnterAName), error.getText().toString());
        ((EditText) input.getView().findViewById(R.id.et_input_text)).setText("Minutes");
        menuItem(activity.getString(R.string.StrCreate)); // taken by a folder: the server's answer is shown, input again
        waitFor(() -> error.getVisibility() == View.VISIBLE && error.getText().toString().contains("Minutes"));
        assertTrue(activity.getTopFragment() == input);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        for (String name : new String[] { "Alpha", "Beta" }) {
            createRoom(name);
            AppJobScreens.dialog(d -> activity.getString(R.string.StrAuthorizeTeam).equals(String.valueOf(shadowOf(d).getTitle())))
                    .getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no invitations now
            waitFor(() -> activity.getTopFragment() == files && BrowseAppJobTest.names(files).contains(name));
        }
        assertFalse(activity.isFinishing());
        assertEquals("Projects", files.getNavigationStack().getCurrentEntry().getName());
        assertTrue(BrowseAppJobTest.names(files).containsAll(java.util.Arrays.asList("Alpha", "Beta", "Minutes")));
        assertTrue(new File(root, "Projects/Alpha").isDirectory() && new File(root, "Projects/Beta").isDirectory());
        assertEquals(2, kept().getJSONObject("rooms").length());
    }

    /** Taps the invitation to the room of this name in the Invitations list; the room opens. */
    private FileFragment openInvitation(InvitationsFragment invitations, String name) throws Exception {
        ListView list = invitations.getListView();
        waitFor(() -> rowOf(list, name) >= 0);
        int row = rowOf(list, name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        waitFor(() -> activity.getTopFragment() instanceof FileFragment
                && name.equals(((FileFragment) activity.getTopFragment()).getNavigationStack().getCurrentEntry().getName()));
        ShadowLooper.idleMainLooper();
        return (FileFragment) activity.getTopFragment();
    }

    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title);
            if (title != null && name.contentEquals(title.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** A room the owner creates in the workspace, with alice invited to it; its id. */
    private String roomInvitingAlice(String owner, String name) throws Exception {
        String room = roomOf(owner, name);
        webService(owner, room + "/invite", "{\"teamroom\":\"" + room + "\",\"users\":[{\"apiuobjaddress\":\"alice\"}]}");
        return room;
    }

    /** The labels of the actions the action pane offers now. */
    private List<String> offered() {
        List<String> labels = new ArrayList<>();
        for (ActionItem item : ((ActionFragment) activity.getSecondFragment()).getAllItems()) {
            labels.add(item.getLabel());
        }
        return labels;
    }

    /** Invitations in the drawer, then the invitation to the room of this name tapped: the room opens. */
    private FileFragment openInvitation(String name) throws Exception {
        drawerItem(14); // "Invitations"
        waitFor(() -> activity.getTopFragment() instanceof InvitationsFragment);
        return openInvitation((InvitationsFragment) activity.getTopFragment(), name);
    }

    @Test
    public void invitedUserOpensInvitationsAtOnceAcceptsOneAndRefusesAnother() throws Exception {
        signInAsAlice();
        String alpha = roomInvitingAlice("bob", "Alpha"), beta = roomInvitingAlice("carol", "Beta"); // after alice's folders were listed

        FileFragment room = openInvitation("Alpha");
        AppJobScreens.action(activity, activity.getString(R.string.StrAccept));
        waitFor(() -> !offered().contains(activity.getString(R.string.StrAccept))); // the open room refreshed: no offer left
        assertTrue(activity.getTopFragment() == room && "Alpha".equals(room.getNavigationStack().getCurrentEntry().getName()));
        assertEquals("[\"bob\",\"alice\"]", kept().getJSONObject("rooms").getJSONObject(alpha).getJSONArray("members").toString());

        activity.onBackPressed();
        waitFor(() -> activity.getTopFragment() instanceof InvitationsFragment);
        openInvitation((InvitationsFragment) activity.getTopFragment(), "Beta");
        AppJobScreens.action(activity, activity.getString(R.string.StrRefuse));
        waitFor(() -> activity.getTopFragment() instanceof InvitationsFragment); // the room screen went back
        assertEquals("[\"carol\"]", kept().getJSONObject("rooms").getJSONObject(beta).getJSONArray("members").toString());

        FileFragment files = openCloud();
        waitFor(() -> BrowseAppJobTest.names(files).contains("Alpha"));
        assertFalse(BrowseAppJobTest.names(files).contains("Beta"));
    }

    @Test
    public void invitationAnsweredElsewhereShowsTheRoomServicesMessage() throws Exception {
        signInAsAlice();
        String gamma = roomInvitingAlice("bob", "Gamma");
        FileFragment room = openInvitation("Gamma");
        webService("alice", "r0/invitations/refuse?room=" + gamma, null); // on another device
        AppJobScreens.action(activity, activity.getString(R.string.StrAccept));
        AppJobScreens.dialog(d -> String.valueOf(shadowOf(d).getMessage()).contains("No pending invitation for team room " + gamma));
        assertTrue(activity.getTopFragment() == room);
    }
}
