package com.talrania.android.utils.h.a.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnetia.server.DocumentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Team rooms and invitations against the document server stand-in on 127.0.0.1, read by the
 * client's own parsers (TeamRoomPolicy, MessageDetails, ApiErrorException).
 */
public class DocumentServerStandInTeamRoomTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private String base;

    @Before
    public void start() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, ".standin").mkdirs();
        Files.write(new File(root, ".standin/users.properties").toPath(), "bob=bobpw\n".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "alice", "alicepw");
        base = "http://127.0.0.1:" + server.start(0) + "/ws/teamroom/";
    }

    @After
    public void stop() {
        server.stop();
    }

    private static JSONObject call(String url, String user, String pass, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return new JSONObject(b.toString("UTF-8"));
        }
    }

    @Test
    public void roomIsCreatedWithOfferedPolicyAndInviteeAccepts() throws Exception {
        TeamRoomPolicy policy = new TeamRoomPolicy(call(base + "r0/create/init", "alice", "alicepw", null));
        assertFalse(policy.getGroups().isEmpty());

        JSONObject created = call(base + "r0/create?name=Project&group=" + policy.getGroups().get(0),
                "alice", "alicepw", null);
        assertNull(ApiErrorException.fromJson(created));
        String room = created.getJSONObject("teamroom").getString("objaddress");
        assertTrue(new File(root, "Project").isDirectory());

        JSONObject invite = new JSONObject().put("teamroom", room).put("subject", "Project")
                .put("message", "Please join").put("users", new JSONArray().put(new JSONObject().put("apiuobjaddress", "bob")));
        assertNull(ApiErrorException.fromJson(call(base + room + "/invite", "alice", "alicepw", invite.toString())));

        MessageDetails details = MessageDetails.fromJson(room, "alice", call(base + room + "/invite/init?name=Project",
                "alice", "alicepw", null));
        assertEquals("Project", details.getSubject());
        assertEquals("Please join", details.getMessage());

        JSONArray pending = call(base + "r0/invitations", "bob", "bobpw", null).getJSONArray("pendinginvitations");
        assertEquals(1, pending.length());
        assertEquals(room, pending.getJSONObject(0).getString("objaddress"));
        assertEquals("alice", pending.getJSONObject(0).getString("issuer"));

        assertNull(ApiErrorException.fromJson(call(base + "r0/invitations/accept?room=" + room, "bob", "bobpw", null)));
        assertEquals(0, call(base + "r0/invitations", "bob", "bobpw", null).getJSONArray("pendinginvitations").length());
    }

    @Test
    public void refusedRequestsComeBackAsApiErrors() throws Exception {
        ApiErrorException e = ApiErrorException.fromJson(call(base + "r0/invitations/accept?room=nothere", "bob", "bobpw", null));
        assertNotNull(e);
        assertEquals("No pending invitation for team room nothere", e.getMessage());

        e = ApiErrorException.fromJson(call(base + "nothere/invite", "alice", "alicepw",
                new JSONObject().put("users", new JSONArray()).toString()));
        assertEquals("Unknown team room nothere", e.getMessage());

        e = ApiErrorException.fromJson(call(base + "r0/create?name=Project&level=unknown", "alice", "alicepw", null));
        assertEquals("Unknown security level or group", e.getMessage());

        assertNull(ApiErrorException.fromJson(call(base + "r0/create?name=Project", "alice", "alicepw", null)));
        e = ApiErrorException.fromJson(call(base + "r0/create?name=Project", "alice", "alicepw", null));
        assertEquals("An object named Project exists already", e.getMessage());
    }
}
