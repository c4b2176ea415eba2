/*
 * Drives team-room requests through the client's task classes against a local DocumentServer. The
 * server has its own user alice, and a second user bob is added from a properties file. login()
 * builds a CmisStorage for one user and parses the service document into it. invitations() builds
 * the URL and text templates the tasks send requests with. Tasks report through a listener that
 * stores the latest RequestEvent in the event field, and each check reads that field right after
 * execute(). A test therefore sees only the report from the task it just ran.
 */
package com.talrania.android.utils.webservice.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.UtilsHostApp;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.atom.CollectionParser;
import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Team rooms and invitations through the client's own tasks (TeamRoomBaseInfoTask,
 * CreateTeamRoomTask, TeamRoomInviteTask, TeamRoomInfoTask, RequestInvitationsTask,
 * AnswerInvitationTask) and templates, as the app's TeamRoom configures them from its settings,
 * against the document server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UtilsHostApp.class) // the utilities run without the app's own application class
public class DocumentServerStandInTeamRoomTest {
    /**
     * Milliseconds allowed for each repository request.
     */
    static final long TIMEOUT = 10000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private String service;

    /** The last event a task reported. */
    private RequestEvent event;

    @Before
    public void start() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, ".standin").mkdirs();
        // Adds a second account, bob, to the server's users; alice is the account the server
        // itself is created with.
        Files.write(new File(root, ".standin/users.properties").toPath(), "bob=bobpw\n".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "alice", "alicepw");
        server.start(0);
        service = server.getServiceUrl();
        // The registration runs in this anonymous subclass's constructor, and the object is not
        // kept.
        new ServiceRegistry() {
            {
                connect(service, "alice");
            }
        };
    }

    @After
    public void stop() {
        server.stop();
    }

    private CmisStorage login(String user, String password) throws Exception {
        // Each login gets its own HTTP client with that user's credentials, so alice's and bob's
        // requests are authenticated separately.
        CmisConnection connection = new CmisConnection(new TelemetryHttpClient(null, user, password, true), new URL(service), true, false);
        CmisStorage storage = new CmisStorage(connection, service, new DefaultXmlParserFactory(), null);
        try (InputStream in = connection.getByUrl(storage, new URL(service), TIMEOUT, null).openStream()) {
            // Parsing the service document fills the storage with its workspaces; the tests take
            // the first one with getChild(0).
            new DefaultXmlParserFactory().createParser().parse(in, new WorkspaceParser(storage, true));
        }
        return storage;
    }

    private static void list(CmisStorage storage, CmisFolder folder) throws Exception {
        try (InputStream in = storage.getConfig().getChildrenPage(storage, folder, 0, 0, -1, TIMEOUT, null).openStream()) {
            // Parses the children feed into the folder, stamped with the current time.
            new DefaultXmlParserFactory().createParser().parse(in, new CollectionParser(storage, folder, System.currentTimeMillis()));
        }
    }

    /** The templates TeamRoom.create builds from the settings in res/raw/properties.xml. */
    private static InvitationList invitations(CmisStorage storage) {
        // Each text is stored under its index in the array below, so reordering the array changes
        // the key a template is found under.
        SparseMap<UrlTemplate.RawText> texts = new SparseMap<>(10);
        String[] raw = { "invitations", "invitations/refuse?room={0}", "invitations/accept?room={0}", "create/init",
                "create?name={0}&parent={1}&level={2}&group={3}", "invite/init?name={0}", "invite" };
        for (int i = 0; i < raw.length; i++) {
            texts.putValue(i, new UrlTemplate.RawText(raw[i]));
        }
        SparseMap<UrlTemplate> urls = new SparseMap<>();
        // A single URL template under key 0, filled with the web service URL, an id and one
        // argument.
        urls.putValue(0, new UrlTemplate(0, storage.getPath(), "{webserviceurl}/ws/teamroom/{id}/{0}", false));
        return new InvitationList(urls, -1, texts) {
        };
    }

    @Test
    public void roomIsCreatedWithOfferedPolicyAndInviteeAccepts() throws Exception {
        CmisStorage alice = login("alice", "alicepw");
        CmisFolder workspace = (CmisFolder) alice.getChild(0);
        InvitationList aliceRooms = invitations(alice);

        new TeamRoomBaseInfoTask(aliceRooms, alice, null, 0L, e -> event = e).execute();
        assertNull(event.getError());
        TeamRoomPolicy policy = (TeamRoomPolicy) event.getPayload();
        // The server must offer at least one group, and the first one is used to create the room.
        assertFalse(policy.getGroups().isEmpty());

        new CreateTeamRoomTask(aliceRooms, alice, workspace, null, policy.getGroups().get(0), "Project", "Team room",
                0L, e -> event = e).execute();
        assertNull(event.getError());
        // The new room appears as a directory under the server's document root.
        assertTrue(new File(root, "Project").isDirectory());
        TeamRoomResult room = (TeamRoomResult) event.getPayload();
        assertEquals("Project", room.getName());

        list(alice, workspace); // the room is now a folder the session knows
        // Invites bob, with the message that the info request below must return.
        new TeamRoomInviteTask(aliceRooms, alice, room.getAddress(), room.getAddress(), "Please join", "Project",
                Collections.singletonList(new MessageDetails.Recipient("bob", "Bob", null, null)), "Project", 0L,
                e -> event = e).execute();
        assertNull(event.getError());

        new TeamRoomInfoTask(aliceRooms, alice, room.getAddress(), "Project", null, 0L, e -> event = e).execute();
        assertNull(event.getError());
        assertEquals("Please join", ((MessageDetails) event.getPayload()).getMessage());

        // Bob logs in separately and gets his own storage and invitation list, so nothing from
        // alice's session is shared.
        CmisStorage bob = login("bob", "bobpw");
        InvitationList bobRooms = invitations(bob);
        // This task has no listener; its result is read from bob's invitation list afterwards.
        new RequestInvitationsTask(bobRooms, bob, true, false, null, 0L).execute();
        TeamRoomEntry invitation = bobRooms.findInvitation(room.getAddress());
        assertNotNull(invitation);

        new AnswerInvitationTask(bobRooms, bob, invitation, true, null, 0L, e -> event = e).execute();
        assertNull(event.getError());
        // Accepting removes the invitation from bob's local list.
        assertNull(bobRooms.findInvitation(room.getAddress()));

        // the invitation is gone on the server too: answering it again is refused
        new AnswerInvitationTask(bobRooms, bob, invitation, true, null, 0L, e -> event = e).execute();
        // The server no longer holds the invitation, so the repeated answer comes back as an
        // ApiErrorException with the server's message.
        assertTrue(event.getError() instanceof ApiErrorException);
        assertEquals("No pending invitation for team room " + room.getAddress(), event.getError().getMessage());
    }

    @Test
    public void roomNameThatExistsIsRefused() throws Exception {
        // A folder with the room's name exists before login, so creation must clash with it.
        new File(root, "Project").mkdir();
        CmisStorage alice = login("alice", "alicepw");
        // No group is passed here, because the request is expected to fail on the name.
        new CreateTeamRoomTask(invitations(alice), alice, (CmisFolder) alice.getChild(0), null, null, "Project", "Team room",
                0L, e -> event = e).execute();
        assertTrue(event.getError() instanceof ApiErrorException);
        assertEquals("An object named Project exists already", event.getError().getMessage());
    }
}
