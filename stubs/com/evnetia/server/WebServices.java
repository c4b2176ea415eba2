/*
 * Stand-in for the document server the app talks to: its JSON web services (team rooms and
 * invitations as webservice.messages' tasks call them, device binding as devicebinding's requests call
 * it, offline-sync status of SyncStatusProvider, user data of UserDataProvider, the mobile app
 * configuration of MobileAppConfig and the version check of AppVersionChecker), written from the
 * client's requests and parsers. Team rooms are real folders in the DocumentStore, listed (children
 * feeds, queries) to their members only: the owner and who accepted an invitation; rooms, members,
 * pending invitations, bound devices and sync states are kept in .standin/teamrooms.json; app
 * versions, profiles and an app configuration are read from files beside it.
 */
package com.evnetia.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServices {
    static final String[][] SECURITY_LEVELS = { { "sl1", "Standard" }, { "sl2", "Confidential" } };
    static final String[][] GROUPS = { { "g1", "Members" } };

    private final DocumentStore store;
    private final File roomFile, versionFile;
    private JSONObject data; // {"rooms": {id: {objname, owner, level, group, members: [], invited: []}}, "invitations": [...]}

    public WebServices(DocumentStore store) throws IOException {
        this.store = store;
        this.roomFile = new File(store.getMetaDir(), "teamrooms.json");
        this.versionFile = new File(store.getMetaDir(), "versions.properties");
        try {
            data = roomFile.exists() ? new JSONObject(new String(Files.readAllBytes(roomFile.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject().put("rooms", new JSONObject()).put("invitations", new JSONArray());
        } catch (JSONException e) {
            throw new IOException("Unreadable " + roomFile, e);
        }
    }

    private void save() throws IOException {
        Files.write(roomFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject error(String key, String text) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("apiekey", key).put("apietext", text));
    }

    private static JSONArray objects(String[][] pairs) throws JSONException {
        JSONArray a = new JSONArray();
        for (String[] p : pairs) {
            a.put(new JSONObject().put("objaddress", p[0]).put("objname", p[1]));
        }
        return a;
    }

    private static boolean known(String[][] pairs, String value) {
        for (String[] p : pairs) {
            if (p[0].equals(value) || p[1].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers one web service call: /ws/teamroom/{context}/{path}, where context is the object the
     * client's URL template rendered as {id} (workspace, parent folder or team room), or the version
     * check. query holds the decoded query parameters, body a posted JSON text or null.
     */
    public synchronized JSONObject handle(String user, String context, String path, Map<String, String> query, String body)
            throws IOException, JSONException {
        JSONObject rooms = data.getJSONObject("rooms");
        JSONArray invitations = data.getJSONArray("invitations");
        switch (path) {
            case "invitations": { // pending invitations of the signed-in user
                JSONArray pending = new JSONArray();
                for (int i = 0; i < invitations.length(); i++) {
                    JSONObject inv = invitations.getJSONObject(i);
                    if (user.equalsIgnoreCase(inv.getString("user")) && rooms.has(inv.getString("objaddress"))) {
                        pending.put(new JSONObject().put("objaddress", inv.getString("objaddress"))
                                .put("objname", rooms.getJSONObject(inv.getString("objaddress")).getString("objname"))
                                .put("issuer", inv.getString("issuer")).put("invitationtime", inv.getString("invitationtime")));
                    }
                }
                return new JSONObject().put("pendinginvitations", pending);
            }
            case "invitations/accept":
            case "invitations/refuse": {
                String room = query.get("room");
                int index = findInvitation(invitations, user, room);
                if (index < 0) {
                    return error("noinvitation", "No pending invitation for team room " + room);
                }
                invitations.remove(index);
                if (path.endsWith("accept")) {
                    rooms.getJSONObject(room).getJSONArray("members").put(user);
                }
                save();
                return new JSONObject().put("result", new JSONObject().put("_", "TeamRoom").put("objaddress", room));
            }
            case "create/init": // the policy offered for new team rooms
                return new JSONObject().put("groups", objects(GROUPS)).put("securitylevels", objects(SECURITY_LEVELS))
                        .put("enforceprimarygroup", false);
            case "create": {
                String name = query.get("name"), parent = query.getOrDefault("parent", context);
                if (name == null || name.trim().isEmpty()) {
                    return error("noname", "A team room needs a name");
                }
                String level = query.get("level"), group = query.get("group");
                if ((level != null && !known(SECURITY_LEVELS, level)) || (group != null && !known(GROUPS, group))) {
                    return error("badpolicy", "Unknown security level or group");
                }
                String id;
                try {
                    id = store.createFolder(parent != null ? parent : DocumentStore.ROOT_ID, name.trim());
                } catch (DocumentStore.StoreException e) {
                    return error("create" + e.status, e.getMessage());
                }
                JSONObject room = new JSONObject().put("objaddress", id).put("objname", name.trim()).put("owner", user)
                        .put("level", level).put("group", group).put("members", new JSONArray().put(user));
                rooms.put(id, room);
                save();
                return new JSONObject().put("teamroom", new JSONObject().put("objaddress", id).put("objname", name.trim()));
            }
            case "invite/init": { // who is in the room, who has not accepted yet; the app names it (name) under its workspace
                String roomId = rooms.has(query.getOrDefault("name", "")) ? query.get("name") : context;
                JSONObject room = rooms.optJSONObject(roomId);
                if (room == null) {
                    return error("noteamroom", "Unknown team room " + roomId);
                }
                JSONArray all = new JSONArray(), notAccepted = new JSONArray();
                JSONArray members = room.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    all.put(recipient(members.getString(i)));
                }
                for (int i = 0; i < invitations.length(); i++) {
                    JSONObject inv = invitations.getJSONObject(i);
                    if (inv.getString("objaddress").equals(room.getString("objaddress"))) {
                        notAccepted.put(recipient(inv.getString("user")));
                    }
                }
                return new JSONObject().put("subject", room.getString("objname")).put("message", room.optString("message", ""))
                        .put("allusers", all.toString()).put("notacceptedusers", notAccepted.toString())
                        .put("notinvitedusers", new JSONArray().toString());
            }
            case "invite": { // POST {teamroom, users: [{apiuobjaddress|apiumail}], subject, message} under the workspace or room
                JSONObject post = body != null ? new JSONObject(body) : new JSONObject();
                String roomId = rooms.has(post.optString("teamroom", "")) ? post.getString("teamroom") : context;
                JSONObject room = rooms.optJSONObject(roomId);
                if (room == null) {
                    return error("noteamroom", "Unknown team room " + roomId);
                }
                JSONArray users = post.optJSONArray("users");
                if (users == null || users.length() == 0) {
                    return error("nousers", "No users to invite");
                }
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    String invitee = u.optString("apiuobjaddress", u.optString("apiumail", ""));
                    if (invitee.isEmpty()) {
                        return error("nouser", "A user without address or mail");
                    }
                    if (findInvitation(invitations, invitee, roomId) < 0 && !contains(room.getJSONArray("members"), invitee)) {
                        invitations.put(new JSONObject().put("user", invitee).put("objaddress", roomId).put("issuer", user)
                                .put("invitationtime", AtomXml.date(System.currentTimeMillis())));
                    }
                }
                if (post.has("message")) {
                    room.put("message", post.getString("message"));
                }
                save();
                return new JSONObject().put("result", new JSONObject().put("_", "Invitation").put("objaddress", roomId));
            }
            case "CheckMobileAppVersion": {
                Properties versions = new Properties();
                if (versionFile.exists()) {
                    try (InputStream in = new FileInputStream(versionFile)) {
                        versions.load(in);
                    }
                }
                String key = query.getOrDefault("app", "") + "." + query.getOrDefault("platform", "");
                if (versions.getProperty(key + ".current") == null) {
                    return new JSONObject(); // no version published for this app and platform
                }
                JSONObject v = new JSONObject()
                        .put("apimavcurrentversion", Integer.parseInt(versions.getProperty(key + ".current")))
                        .put("apimavmandatoryversion", Integer.parseInt(versions.getProperty(key + ".mandatory", "0")));
                if (versions.getProperty(key + ".shoplink") != null) {
                    v.put("apimavshoplink", versions.getProperty(key + ".shoplink"));
                }
                return new JSONObject().put("mobileappversion", v);
            }
            default:
                return null;
        }
    }

    /** The owner of the team room with this folder id; null for a folder that is no team room. */
    public synchronized String roomOwner(String id) {
        JSONObject room = data.optJSONObject("rooms").optJSONObject(id);
        return room != null ? room.optString("owner", null) : null;
    }

    /** The files without the team rooms the user is no member of: a room is listed to its owner and who accepted. */
    public synchronized List<File> listed(List<File> files, String user) throws IOException {
        try {
            for (Iterator<File> i = files.iterator(); i.hasNext();) {
                JSONObject room = data.getJSONObject("rooms").optJSONObject(store.idOf(i.next()));
                if (room != null && !contains(room.getJSONArray("members"), user)) {
                    i.remove();
                }
            }
            return files;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The signed-in user's profile as UserDataProvider reads it: {"userdata": "<json text>"} with
     * objaddress, udfirstname, udsurname, udemailinformation and udhomelocation, taken from
     * .standin/profiles.properties (user.firstname, user.surname, user.email).
     */
    public JSONObject userData(String user, String homeLocation) throws IOException, JSONException {
        Properties p = new Properties();
        File profiles = new File(store.getMetaDir(), "profiles.properties");
        if (profiles.exists()) {
            try (InputStream in = new FileInputStream(profiles)) {
                p.load(in);
            }
        }
        JSONObject data = new JSONObject().put("objaddress", user).put("udfirstname", p.getProperty(user + ".firstname", user))
                .put("udsurname", p.getProperty(user + ".surname", "")).put("udhomelocation", homeLocation);
        if (p.getProperty(user + ".email") != null) {
            data.put("udemailinformation", new JSONArray().put(new JSONObject().put("emailaddress", p.getProperty(user + ".email"))));
        }
        return new JSONObject().put("userdata", data.toString());
    }

    /**
     * The mobile app configuration (MobileAppConfig.parse): .standin/appconfig.json when the
     * administrator wrote one, otherwise what this server supports: sorting by the properties its
     * children feeds sort on and searching documents and folders (the categories the app names).
     */
    public JSONObject appConfig() throws IOException, JSONException {
        File f = new File(store.getMetaDir(), "appconfig.json");
        if (f.exists()) {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        JSONArray orderBy = new JSONArray();
        // each with its first direction (1 ascending, 2 descending), which the app cycles
        for (String[] o : new String[][] { { "cmis:name", "Name", "1" }, { "cmis:lastModificationDate", "Date", "2" },
                { "cmis:contentStreamLength", "Size", "2" } }) {
            orderBy.put(new JSONObject().put("maobcreference", o[0]).put("maobcname", o[1])
                    .put("maobcdefaultsortmode", Integer.parseInt(o[2])));
        }
        JSONArray search = new JSONArray().put(new JSONObject().put("mascreference", "document").put("mascname", "Documents"))
                .put(new JSONObject().put("mascreference", "folder").put("mascname", "Folders"));
        return new JSONObject().put("result", new JSONObject().put("macorderbycategories", orderBy).put("macsearchcategories", search));
    }

    /**
     * The offline-sync state a user reports for an object (SyncStatusProvider): "1" synchronized,
     * "0" custom, empty = no longer kept offline. Kept per user and object.
     */
    public synchronized JSONObject syncStatus(String user, String objectId, String value) throws IOException, JSONException {
        store.fileOf(objectId);
        if (!data.has("sync")) {
            data.put("sync", new JSONObject());
        }
        JSONObject sync = data.getJSONObject("sync");
        String key = user + "/" + objectId;
        if (value == null || value.isEmpty()) {
            sync.remove(key);
        } else if (value.equals("0") || value.equals("1")) {
            sync.put(key, value);
        } else {
            return error("badsync", "Unknown sync state " + value);
        }
        save();
        return new JSONObject().put("objaddress", objectId).put("sync", sync.optString(key, ""));
    }

    static final String[] DEVICE_STATES = { "DS_OFFLINE", "DS_ONLINE", "DS_TODELETE", "DS_DELETING", "DS_DELETED" };

    /**
     * Device binding: POST {"device": id} to set (bind) or get (its state), POST {"device": id,
     * "state": "DS_..."} to update. States travel as codes 7000-7004 in {"action": {"state": code}}.
     */
    public synchronized JSONObject device(String user, String op, String body) throws IOException, JSONException {
        JSONObject post = body != null && !body.isEmpty() ? new JSONObject(body) : new JSONObject();
        String device = post.optString("device", "");
        if (device.isEmpty()) {
            return error("nodevice", "No device given");
        }
        if (!data.has("devices")) {
            data.put("devices", new JSONObject());
        }
        JSONObject devices = data.getJSONObject("devices");
        String key = user + "/" + device;
        switch (op) {
            case "set":
                if (!devices.has(key)) {
                    devices.put(key, 7001);
                    save();
                }
                break;
            case "update": {
                int code = java.util.Arrays.asList(DEVICE_STATES).indexOf(post.optString("state", ""));
                if (code < 0) {
                    return error("nostate", "Unknown device state " + post.optString("state", null));
                }
                if (!devices.has(key)) {
                    return error("nobinding", "Device is not bound: " + device);
                }
                devices.put(key, 7000 + code);
                save();
                break;
            }
            case "get":
                break;
            default:
                return null;
        }
        JSONObject answer = new JSONObject();
        return devices.has(key) ? answer.put("action", new JSONObject().put("state", String.valueOf(devices.getInt(key)))) : answer;
    }

    private static JSONObject recipient(String user) throws JSONException {
        JSONObject r = new JSONObject().put("apiuobjaddress", user);
        return user.contains("@") ? r.put("apiumail", user) : r.put("apiusurname", user);
    }

    private static boolean contains(JSONArray a, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static int findInvitation(JSONArray invitations, String user, String room) throws JSONException {
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject inv = invitations.getJSONObject(i);
            if (inv.getString("user").equalsIgnoreCase(user) && inv.getString("objaddress").equals(room)) {
                return i;
            }
        }
        return -1;
    }
}
