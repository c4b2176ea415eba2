/*
 * Stand-in for the document server the app talks to, written from the client's requests and
 * parsers: a plain JDK HTTP server on 127.0.0.1 serving CMIS over AtomPub (service document,
 * children feeds, entries, content streams, queries, a changes feed), WebDAV LOCK/UNLOCK/PROPFIND
 * (and a content PUT) on objects, the JSON web services (WebServices: team rooms, invitations, device binding, sync
 * status, user data, app configuration and version), the crypto services (CryptoServices) and a telemetry
 * collector (/apm, level from -Dstandin.apmloglevel), over a folder on disk
 * (DocumentStore). Sign-in is not an identity provider: HTTP basic auth for the configured user (or
 * those in .standin/users.properties), or a plain login form (/login, reached from
 * /folio/homelocation by a browser) that sets the session cookie FSC.
 * endSessions() ends the signed-in sessions, as the server's session lifetime does: each request
 * is then answered with a 307 to /login until a new sign-in there.
 *
 * Start: java com.evnetia.server.DocumentServer --port 8080 --root /tmp/docs --user user --password secret
 * or with -Dstandin.port=8080 -Dstandin.root=/tmp/docs ... (port 0 picks a free port; the address it
 * listens on is printed).
 */
package com.evnetia.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentServer {
    static final String ATOM_PATH = "/cmis/atom";
    static final long LOCK_TIMEOUT = 3600_000L;

    private final DocumentStore store;
    private final WebServices services;
    private final CryptoServices crypto;
    private final AtomXml atom;
    private final String repositoryId, user, password;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // FSC cookie -> user
    private final SecureRandom random = new SecureRandom();
    private volatile boolean sessionsEnded; // endSessions: the signed-in sessions timed out, until a new sign-in at /login
    private HttpServer server;
    private HttpsServer httpsServer; // the same service over HTTPS (ServerCertificate)
    private ConnectProxy proxy; // for the outside HTTPS services the app calls (startProxy)
    /** The telemetry collector's configuration (the level the app's agent records events up to) and what it received. */
    private volatile int apmLogLevel = Integer.getInteger("standin.apmloglevel", 0);
    private final List<String> apmReports = new java.util.concurrent.CopyOnWriteArrayList<>();

    public DocumentServer(File root, String repositoryId, String user, String password) throws IOException {
        this.store = new DocumentStore(root);
        this.services = new WebServices(store);
        this.crypto = new CryptoServices(store.getMetaDir());
        store.setSealer(crypto::seal);
        this.repositoryId = repositoryId;
        this.user = user;
        this.password = password;
        this.atom = new AtomXml(store, services, repositoryId, root.getName(), user);
    }

    /** Listens on 127.0.0.1:port (0 = any free port), and over HTTPS on a free port, and returns the port. */
    public int start(int port) throws IOException {
        return start(port, 0);
    }

    /** Listens on 127.0.0.1:port and, over HTTPS, on 127.0.0.1:httpsPort (0 = any free port); returns the HTTP port. */
    public int start(int port, int httpsPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::handle);
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        try {
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ServerCertificate.context("127.0.0.1", "localhost")));
        } catch (GeneralSecurityException e) {
            throw new IOException("No certificate for HTTPS", e);
        }
        httpsServer.setExecutor(server.getExecutor());
        httpsServer.createContext("/", this::handle);
        server.start();
        httpsServer.start();
        atom.secureBase = getSecureServiceUrl() + "/" + repositoryId;
        return server.getAddress().getPort();
    }

    /** Also listens on 127.0.0.1:port (0 = any free port) as the HTTPS proxy (ConnectProxy); returns its port. */
    public int startProxy(int port) throws IOException {
        proxy = new ConnectProxy(port, server.getAddress().getPort());
        return proxy.getPort();
    }

    public void stop() {
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        if (server != null) {
            httpsServer.stop(0);
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    /** The address the app's cloud service setting points at, e.g. http://127.0.0.1:8080/cmis/atom */
    public String getServiceUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ATOM_PATH;
    }

    /** The same service over HTTPS, e.g. https://127.0.0.1:8443/cmis/atom */
    public String getSecureServiceUrl() {
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort() + ATOM_PATH;
    }

    /** The signed-in users' sessions time out, as the server's session lifetime ends them. */
    public void endSessions() {
        sessions.clear();
        sessionsEnded = true;
    }

    public void setApmLogLevel(int level) {
        apmLogLevel = level;
    }

    /** The telemetry reports (JSON) the app's agent sent to /apm, in order. */
    public List<String> getApmReports() {
        return apmReports;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new LinkedHashMap<>();
        opts.put("--port", "8080");
        opts.put("--https-port", "8443");
        opts.put("--proxy-port", "8888");
        opts.put("--root", System.getProperty("java.io.tmpdir") + "/standin-docs");
        opts.put("--repository", "docs");
        opts.put("--user", "user");
        opts.put("--password", "secret");
        // -Dstandin.port=... etc. work too (under mvn exec:java, exec.args would also reach the aapt step)
        for (String key : new ArrayList<>(opts.keySet())) {
            opts.put(key, System.getProperty("standin." + key.substring(2), opts.get(key)));
        }
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!opts.containsKey(args[i])) {
                System.err.println("Unknown option " + args[i] + "; options: " + opts.keySet());
                System.exit(2);
            }
            opts.put(args[i], args[i + 1]);
        }
        File root = new File(opts.get("--root"));
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create " + root);
        }
        DocumentServer s = new DocumentServer(root, opts.get("--repository"), opts.get("--user"), opts.get("--password"));
        s.start(Integer.parseInt(opts.get("--port")), Integer.parseInt(opts.get("--https-port")));
        System.out.println("HTTPS proxy for the outside services at 127.0.0.1:" + s.startProxy(Integer.parseInt(opts.get("--proxy-port"))));
        System.out.println("Document server stand-in for " + root + " at " + s.getServiceUrl() + " and " + s.getSecureServiceUrl()
                + " (user " + opts.get("--user") + ")");
    }

    // ----- dispatch -----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            if (path.equals("/login")) {
                login(ex, query);
                return;
            }
            if (path.equals("/logout")) {
                logout(ex);
                return;
            }
            if (path.equals("/a/check") && proxy != null) {
                tlsCheck(ex);
                return;
            }
            boolean versionCheck = path.endsWith("/wsjson/FSCOWSSTDSERVICES_1_1001_WebService/CheckMobileAppVersion");
            if (path.startsWith("/keyserver/")) { // the key server takes no sign-in: rest/json calls carry the FSC side's authorization token
                if (path.equals("/keyserver/truststore") || path.equals("/keyserver/certstore")) {
                    keyServerStore(ex, ex.getRequestMethod(), path);
                } else {
                    sendJson(ex, crypto(ex, ex.getRequestMethod(), path, null));
                }
                return;
            }
            String signedIn = authenticated(ex);
            if (sessionsEnded && signedIn != null && !versionCheck) { // its session timed out: sign in again, then repeat the request (307 keeps its method)
                ex.getResponseHeaders().set("Location", "/login?next=" + URLEncoder.encode(path, "UTF-8"));
                send(ex, 307, null, null);
                return;
            }
            AtomXml.READER.set(signedIn);
            String accept = String.valueOf(ex.getRequestHeaders().getFirst("Accept"));
            if (signedIn == null && accept.contains("text/html") && ex.getRequestHeaders().getFirst("Authorization") == null) {
                // a browser (the app's login web view) is sent to the login form
                String next = path + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
                ex.getResponseHeaders().set("Location", "/login?next=" + URLEncoder.encode(next, "UTF-8"));
                send(ex, 302, null, null);
                return;
            }
            if (!versionCheck && signedIn == null) { // the app checks its version before signing in
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"document server stand-in\"");
                send(ex, 401, "text/plain", "Authentication required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String base = scheme(ex) + host(ex) + ATOM_PATH + "/" + repositoryId;
            String method = ex.getRequestMethod();
            if (path.equals("/folio/homelocation") && accept.contains("text/html")) {
                // the page a web login ends on; the app then opens the service with the FSC cookie
                StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>Signed in</title></head><body><p>Signed in as ");
                AtomXml.esc(b, signedIn).append("</p><p><a href=\"").append(ATOM_PATH).append("\">Documents</a></p></body></html>");
                send(ex, 200, "text/html;charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ws/syncstatus/")) { // /ws/syncstatus/{object id}?sync=0|1|
                sendJson(ex, services.syncStatus(signedIn, URLDecoder.decode(path.substring("/ws/syncstatus/".length()), "UTF-8"),
                        query.get("sync")));
            } else if (path.equals("/link")) { // a shared link: a document opens, a folder lists its children
                String id = query.get("id");
                File f = store.fileOf(id);
                if (f.isFile()) {
                    ex.getResponseHeaders().set("Location", base + "/content?id=" + URLEncoder.encode(id, "UTF-8"));
                    send(ex, 302, null, null);
                } else {
                    StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>");
                    AtomXml.esc(b, f.getName()).append("</title></head><body><ul>");
                    for (File c : store.children(id)) {
                        AtomXml.esc(b.append("<li><a href=\"/link?id="), URLEncoder.encode(store.idOf(c), "UTF-8")).append("\">");
                        AtomXml.esc(b, c.getName() + (c.isDirectory() ? "/" : "")).append("</a></li>");
                    }
                    send(ex, 200, "text/html;charset=UTF-8", b.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/apm")) { // the telemetry collector: keeps each report, answers the level to record at
                requireMethod(method, "POST");
                apmReports.add(new String(body(ex), StandardCharsets.UTF_8));
                sendJson(ex, new JSONObject().put("loglevel", apmLogLevel));
            } else if (path.equals("/ws/appconfig")) {
                sendJson(ex, services.appConfig());
            } else if (path.equals("/ws/userdata")) {
                sendJson(ex, services.userData(signedIn, scheme(ex) + host(ex) + "/folio/homelocation"));
            } else if (path.equals("/") || path.equals("/folio/homelocation") || path.equals("/cmis") || path.equals(ATOM_PATH) || path.equals(ATOM_PATH + "/")
                    || path.equals(ATOM_PATH + "/" + repositoryId)) {
                requireMethod(method, "GET");
                sendXml(ex, 200, "application/atomsvc+xml", atom.serviceDocument(base));
            } else if (path.equals(ATOM_PATH + "/query")) { // one repository: its query at the service address too
                cmis(ex, method, "query", query, base);
            } else if (path.equals(ATOM_PATH + "/entry") || path.equals(ATOM_PATH + "/children") || path.equals(ATOM_PATH + "/content")) { // an object, its children and content by its id there too
                cmis(ex, method, path.substring(ATOM_PATH.length() + 1), query, base);
            } else if (path.startsWith(ATOM_PATH + "/" + repositoryId + "/")) {
                cmis(ex, method, path.substring(ATOM_PATH.length() + repositoryId.length() + 2), query, base);
            } else if (path.startsWith("/ws/crypt/")) {
                sendJson(ex, crypto(ex, method, path, signedIn));
            } else if (path.startsWith("/ws/devicebinding/")) { // /ws/devicebinding/{context}/{set|get|update}
                requireMethod(method, "POST");
                String op = path.substring(path.lastIndexOf('/') + 1);
                JSONObject answer = services.device(signedIn, op, new String(body(ex), StandardCharsets.UTF_8));
                if (answer == null) {
                    throw new DocumentStore.StoreException(404, "Unknown service " + op);
                }
                send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ws/teamroom/") || path.endsWith("/wsjson/FSCOWSSTDSERVICES_1_1001_WebService/CheckMobileAppVersion")) {
                // /ws/teamroom/{context object id}/{operation}
                String[] parts = path.startsWith("/ws/teamroom/") ? path.substring("/ws/teamroom/".length()).split("/", 2)
                        : new String[] { "", "CheckMobileAppVersion" };
                if (parts.length < 2) {
                    throw new DocumentStore.StoreException(404, "Unknown service " + path);
                }
                String body = method.equals("POST") ? new String(body(ex), StandardCharsets.UTF_8) : null;
                JSONObject answer = services.handle(signedIn, URLDecoder.decode(parts[0], "UTF-8"), parts[1], query, body);
                if (answer == null) {
                    throw new DocumentStore.StoreException(404, "Unknown service " + parts[1]);
                }
                send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                throw new DocumentStore.StoreException(404, "Not found: " + path);
            }
        } catch (DocumentStore.StoreException e) {
            ex.getResponseHeaders().set("X-FSC-ERRORDETAIL", URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8")); // the reason, as the server sends it
            send(ex, e.status, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void cmis(HttpExchange ex, String method, String op, Map<String, String> query, String base)
            throws IOException {
        String id = query.get("id");
        if (repositoryId.equals(id) || "root".equals(id)) {
            id = DocumentStore.ROOT_ID; // the client may name the root folder by its workspace (repository) id
        }
        String ifHeader = ex.getRequestHeaders().getFirst("If");
        switch (op) {
            case "children":
                if (method.equals("POST")) {
                    AtomXml.PostedEntry posted = AtomXml.readEntry(body(ex));
                    String created = "cmis:folder".equals(posted.baseType) && posted.content == null
                            ? store.createFolder(id, posted.name)
                            : store.createDocument(id, posted.name, posted.content);
                    ex.getResponseHeaders().set("Location", base + "/entry?id=" + created);
                    sendXml(ex, 201, AtomXml.ENTRY_TYPE, atom.entry(base, store.fileOf(created)));
                } else {
                    requireMethod(method, "GET");
                    File folder = store.fileOf(id);
                    List<File> all = services.listed(store.children(id), AtomXml.READER.get());
                    sort(all, query.get("orderBy"));
                    String title = DocumentStore.ROOT_ID.equals(id) ? atom.serviceTitle() : folder.getName();
                    page(ex, base, id, title, folder, all, query);
                }
                break;
            case "descendants":
                requireMethod(method, "GET");
                page(ex, base, id, store.fileOf(id).getName(), store.fileOf(id), store.descendants(id), query);
                break;
            case "parents": {
                requireMethod(method, "GET");
                String parent = store.parentId(id);
                List<File> parents = new ArrayList<>();
                if (parent != null) {
                    parents.add(store.fileOf(parent));
                }
                sendXml(ex, 200, AtomXml.FEED_TYPE, atom.feed(base, id, "Parents", null, parents, parents.size(), false,
                        base + "/parents?id=" + id));
                break;
            }
            case "entry":
                entry(ex, method, id, ifHeader, base);
                break;
            case "content":
                // a rendition (streamId): an image is its own preview and thumbnail; no other document has one
                if (query.containsKey("streamId") && !DocumentStore.mimeType(store.document(id)).startsWith("image/")) {
                    throw new DocumentStore.StoreException(404, "No rendition " + query.get("streamId") + " of " + id);
                }
                content(ex, method, id, ifHeader, base);
                break;
            // The CMIS change log reports each change with its change type, deletions included.
            // This feed only lists the objects still on disk, ordered by modification time, so a
            // deleted object never appears in it.
            case "changes": { // everything below the root, newest first; ?since= limits by modification date
                requireMethod(method, "GET");
                List<File> all = store.descendants(DocumentStore.ROOT_ID);
                long since = query.containsKey("since") ? parseDate(query.get("since")) : 0;
                all.removeIf(f -> f.lastModified() < since);
                all.sort(Comparator.comparingLong(File::lastModified).reversed());
                page(ex, base, "changes", "Changes", null, all, query);
                break;
            }
            case "query": {
                String statement = method.equals("POST") ? AtomXml.readQuery(body(ex)) : query.get("q");
                List<File> found = query(statement);
                page(ex, base, "query", "Query", null, found, query);
                break;
            }
            default:
                throw new DocumentStore.StoreException(404, "Unknown resource " + op);
        }
    }

    private void entry(HttpExchange ex, String method, String id, String ifHeader, String base) throws IOException {
        switch (method) {
            case "GET":
                sendXml(ex, 200, AtomXml.ENTRY_TYPE, atom.entry(base, store.fileOf(id)));
                break;
            case "PUT": { // update: rename and, with a content element, new content
                if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/atom+xml")) {
                    content(ex, method, id, ifHeader, base); // a WebDAV PUT on the object: its new content
                    break;
                }
                checkIfMatch(ex, store.fileOf(id));
                AtomXml.PostedEntry posted = AtomXml.readEntry(body(ex));
                if (posted.content != null) {
                    store.setContent(id, posted.content, ifHeader);
                }
                store.rename(id, posted.name, ifHeader);
                sendXml(ex, 200, AtomXml.ENTRY_TYPE, atom.entry(base, store.fileOf(id)));
                break;
            }
            case "DELETE":
                checkIfMatch(ex, store.fileOf(id));
                store.delete(id, ifHeader);
                send(ex, 204, null, null);
                break;
            default:
                webdav(ex, method, id, ifHeader);
        }
    }

    private void content(HttpExchange ex, String method, String id, String ifHeader, String base) throws IOException {
        Headers req = ex.getRequestHeaders();
        switch (method) {
            case "GET":
            case "HEAD": {
                File f = store.document(id);
                String etag = DocumentStore.etag(f);
                ex.getResponseHeaders().set("ETag", etag);
                ex.getResponseHeaders().set("Last-Modified", httpDate(f.lastModified()));
                String inm = req.getFirst("If-None-Match");
                String ims = req.getFirst("If-Modified-Since");
                if ((inm != null && inm.contains(etag.replace("\"", "")))
                        || (inm == null && ims != null && f.lastModified() / 1000 <= parseHttpDate(ims) / 1000)) {
                    send(ex, 304, null, null);
                } else if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Type", DocumentStore.mimeType(f));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                    // a partly downloaded copy continues with Range (and If-Range naming this version)
                    Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(req.getFirst("Range")));
                    String ifRange = req.getFirst("If-Range");
                    if (range.matches() && (ifRange == null || ifRange.equals(etag) || ifRange.equals(httpDate(f.lastModified())))) {
                        int start = (int) Math.min(Long.parseLong(range.group(1)), Integer.MAX_VALUE);
                        int end = range.group(2).isEmpty() ? bytes.length - 1
                                : (int) Math.min(Long.parseLong(range.group(2)), bytes.length - 1);
                        if (start >= bytes.length || end < start) {
                            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                            send(ex, 416, null, null);
                        } else {
                            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
                            send(ex, 206, DocumentStore.mimeType(f), java.util.Arrays.copyOfRange(bytes, start, end + 1));
                        }
                    } else {
                        send(ex, 200, DocumentStore.mimeType(f), bytes);
                    }
                }
                break;
            }
            case "PUT": {
                File f = store.document(id);
                checkIfMatch(ex, f);
                byte[] bytes = body(ex);
                String range = req.getFirst("X-FSC-CONTENTRANGE");
                boolean complete = true;
                if (range != null) { // chunked upload: "start-end/total"
                    Matcher m = Pattern.compile("(\\d+)-(\\d+)/(\\d+)").matcher(range);
                    if (!m.matches()) {
                        throw new DocumentStore.StoreException(400, "Bad X-FSC-CONTENTRANGE " + range);
                    }
                    String contentId = req.getFirst("X-FSC-CONTENTID");
                    complete = store.writeChunk(id, contentId != null ? contentId : "", Long.parseLong(m.group(1)),
                            Long.parseLong(m.group(2)), Long.parseLong(m.group(3)), bytes, ifHeader);
                    ex.getResponseHeaders().set("X-FSC-CONTENTID", contentId != null ? contentId : "");
                } else {
                    store.setContent(id, bytes, ifHeader);
                }
                ex.getResponseHeaders().set("X-FSC-OBJADDRESS", id);
                String contentDate = req.getFirst("X-FSC-CONTENTDATE");
                if (complete && contentDate != null) {
                    long when = parseDate(contentDate);
                    if (when > 0 && !f.setLastModified(when)) {
                        throw new DocumentStore.StoreException(500, "Cannot set the content date");
                    }
                }
                ex.getResponseHeaders().set("ETag", DocumentStore.etag(f));
                send(ex, complete ? 201 : 202, null, null);
                break;
            }
            case "DELETE": // deleteContentStream
                checkIfMatch(ex, store.document(id));
                store.setContent(id, new byte[0], ifHeader);
                ex.getResponseHeaders().set("ETag", DocumentStore.etag(store.document(id)));
                send(ex, 204, null, null);
                break;
            default:
                webdav(ex, method, id, ifHeader);
        }
    }

    /** The key server's trust store and certificate store, as PEM text (GetTrustStoreRequest, GetCertStoreRequest). */
    private void keyServerStore(HttpExchange ex, String method, String path) throws IOException {
        requireMethod(method, "GET");
        try {
            String pem = path.endsWith("truststore") ? crypto.trustStore() : crypto.certStore();
            send(ex, 200, "application/x-pem-file", pem.getBytes(StandardCharsets.US_ASCII));
        } catch (java.security.GeneralSecurityException e) {
            throw new DocumentStore.StoreException(500, e.toString());
        }
    }

    /** The key server the crypt configuration names: this server's HTTPS port (the app's key-server client takes no plain HTTP). */
    private String keyServerUrl() {
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/keyserver/";
    }

    /**
     * /ws/crypt/{room}/{config|certlist|integrity|authztoken|key|putkey} (FSC side; an object's id
     * stands for the secure room holding it) and the key server at /keyserver/ (status, rest/json).
     */
    private JSONObject crypto(HttpExchange ex, String method, String path, String signedIn) throws IOException, JSONException {
        try {
            if (path.equals("/keyserver/status")) {
                return new JSONObject().put("status", "ok");
            }
            if (path.equals("/keyserver/rest/json")) {
                requireMethod(method, "POST");
                return crypto.restJson(ex.getRequestHeaders().getFirst("X-SEC-AUTHZTOKEN"), new String(body(ex), StandardCharsets.UTF_8));
            }
            String[] parts = path.substring("/ws/crypt/".length()).split("/", 2);
            String room = store.roomOf(URLDecoder.decode(parts[0], "UTF-8")), op = parts.length > 1 ? parts[1] : "";
            switch (op) {
                case "config":
                    return crypto.configuration(keyServerUrl());
                case "certlist":
                    return crypto.withConfiguration(crypto.certList(room), keyServerUrl());
                case "integrity":
                    return crypto.integrity(params(ex.getRequestURI().getRawQuery()).get("check"));
                case "authztoken":
                    requireMethod(method, "POST");
                    return crypto.authzToken(new String(body(ex), StandardCharsets.UTF_8));
                case "key":
                    return crypto.withConfiguration(crypto.getKey(room, new String(body(ex), StandardCharsets.UTF_8)), keyServerUrl());
                case "putkey":
                    requireMethod(method, "POST");
                    return crypto.putKey(room, new String(body(ex), StandardCharsets.UTF_8));
                default:
                    throw new DocumentStore.StoreException(404, "Unknown service " + op);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new DocumentStore.StoreException(500, e.toString());
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject answer) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** WebDAV write locks (LOCK, UNLOCK) and their discovery (PROPFIND) on an object. */
    private void webdav(HttpExchange ex, String method, String id, String ifHeader) throws IOException {
        switch (method) {
            case "LOCK": {
                byte[] body = body(ex);
                DocumentStore.Lock lock;
                if (body.length == 0) {
                    lock = store.refresh(id, ifHeader, LOCK_TIMEOUT);
                } else {
                    String xml = new String(body, StandardCharsets.UTF_8);
                    Matcher owner = Pattern.compile("<(?:\\w+:)?owner>(.*?)</(?:\\w+:)?owner>", Pattern.DOTALL).matcher(xml);
                    lock = store.lock(id, owner.find() ? owner.group(1) : user, !xml.contains("shared/>"), LOCK_TIMEOUT);
                }
                ex.getResponseHeaders().set("Lock-Token", "<" + lock.token + ">");
                sendXml(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\">"
                        + lockDiscovery(store.locksOf(id)) + "</D:prop>");
                break;
            }
            case "UNLOCK": {
                String token = ex.getRequestHeaders().getFirst("Lock-Token");
                store.unlock(id, token);
                send(ex, 204, null, null);
                break;
            }
            // Unlike a WebDAV server, this stub reads the PROPFIND body and then ignores it, and
            // it never reads the Depth header. It always answers with one response for the object
            // alone, carrying this fixed set of properties. A real WebDAV server would return only
            // the properties asked for and, on a folder at depth 1 or infinity, would also list
            // its members.
            case "PROPFIND": {
                body(ex);
                File f = store.fileOf(id);
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>");
                AtomXml.esc(b, ex.getRequestURI().toString()).append("</D:href><D:propstat><D:prop><D:creationdate>")
                        .append(AtomXml.date(DocumentStore.created(f))).append("</D:creationdate><D:displayname>");
                AtomXml.esc(b, f.getName()).append("</D:displayname>");
                if (f.isFile()) {
                    b.append("<D:getcontentlength>").append(f.length()).append("</D:getcontentlength>");
                }
                b.append("<D:getlastmodified>").append(httpDate(f.lastModified())).append("</D:getlastmodified>")
                        .append(lockDiscovery(store.locksOf(id)))
                        .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>");
                sendXml(ex, 207, "application/xml", b.toString());
                break;
            }
            default:
                throw new DocumentStore.StoreException(405, "Method not allowed: " + method);
        }
    }

    private static String lockDiscovery(List<DocumentStore.Lock> locks) {
        StringBuilder b = new StringBuilder("<D:lockdiscovery>");
        for (DocumentStore.Lock l : locks) {
            b.append("<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope>")
                    .append(l.exclusive ? "<D:exclusive/>" : "<D:shared/>").append("</D:lockscope><D:depth>0</D:depth><D:owner>");
            AtomXml.esc(b, l.owner).append("</D:owner><D:timeout>")
                    .append(l.expires > 0 ? "Second-" + Math.max(0, (l.expires - System.currentTimeMillis()) / 1000) : "Infinite")
                    .append("</D:timeout><D:locktoken><D:href>").append(l.token).append("</D:href></D:locktoken></D:activelock>");
        }
        return b.append("</D:lockdiscovery>").toString();
    }

    // ----- feeds, paging, sorting, queries -----

    private void page(HttpExchange ex, String base, String feedId, String title, File folder, List<File> all,
            Map<String, String> query) throws IOException {
        int skip = Math.max(0, intParam(query, "skipCount", 0));
        int max = intParam(query, "maxItems", -1);
        int end = max > 0 ? Math.min(all.size(), skip + max) : all.size();
        List<File> page = skip < all.size() ? all.subList(skip, end) : new ArrayList<>();
        sendXml(ex, 200, AtomXml.FEED_TYPE, atom.feed(base, feedId, title, folder, page, all.size(), end < all.size(),
                scheme(ex) + host(ex) + ex.getRequestURI()));
    }

    /** orderBy as CMIS gives it, e.g. "cmis:name ASC,cmis:lastModificationDate DESC". */
    static void sort(List<File> files, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<File> c = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<File> next;
            if (p[0].endsWith("lastModificationDate") || p[0].endsWith("creationDate")) {
                next = Comparator.comparingLong(File::lastModified);
            } else if (p[0].endsWith("contentStreamLength")) {
                next = Comparator.comparingLong(File::length);
            } else if (p[0].endsWith("baseTypeId") || p[0].endsWith("objectTypeId")) {
                next = Comparator.comparing(f -> !f.isDirectory());
            } else {
                next = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
            }
            if (p.length > 1 && p[1].equalsIgnoreCase("DESC")) {
                next = next.reversed();
            }
            c = c == null ? next : c.thenComparing(next);
        }
        files.sort(c);
    }

    /**
     * The CMIS query subset a mobile search needs: SELECT * FROM cmis:document|cmis:folder with
     * WHERE conditions joined by AND: cmis:name LIKE '...' (% and _), cmis:name = '...',
     * CONTAINS('words') (name or text content), IN_FOLDER('id'), IN_TREE('id').
     */
    List<File> query(String statement) throws IOException {
        if (statement == null) {
            throw new DocumentStore.StoreException(400, "No query statement");
        }
        Matcher m = Pattern.compile("(?is)\\s*SELECT\\s+.+?\\s+FROM\\s+(\\S+)(?:\\s+WHERE\\s+(.*?))?(?:\\s+ORDER\\s+BY\\s+(.*))?\\s*")
                .matcher(statement);
        if (!m.matches()) {
            throw new DocumentStore.StoreException(400, "Unsupported query: " + statement);
        }
        String from = m.group(1).toLowerCase(Locale.ROOT);
        String tree = DocumentStore.ROOT_ID;
        boolean deep = true;
        List<java.util.function.Predicate<File>> tests = new ArrayList<>();
        if (from.endsWith("document")) {
            tests.add(File::isFile);
        } else if (from.endsWith("folder")) {
            tests.add(File::isDirectory);
        }
        if (m.group(2) != null) {
            for (String cond : m.group(2).split("(?i)\\s+AND\\s+")) {
                Matcher c;
                if ((c = Pattern.compile("(?i)\\s*(IN_FOLDER|IN_TREE)\\s*\\(\\s*'([^']*)'\\s*\\)\\s*").matcher(cond)).matches()) {
                    tree = c.group(2);
                    deep = c.group(1).equalsIgnoreCase("IN_TREE");
                } else if ((c = Pattern.compile("(?i)\\s*CONTAINS\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*").matcher(cond)).matches()) {
                    String words = c.group(1).replace("''", "'").toLowerCase(Locale.ROOT);
                    tests.add(f -> contains(f, words));
                } else if ((c = Pattern.compile("(?i)\\s*cmis:name\\s+(LIKE|=)\\s*'((?:[^']|'')*)'\\s*").matcher(cond)).matches()) {
                    String value = c.group(2).replace("''", "'");
                    Pattern like = Pattern.compile(c.group(1).equals("=") ? Pattern.quote(value)
                            : ("\\Q" + value.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E"),
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    tests.add(f -> like.matcher(f.getName()).matches());
                } else {
                    throw new DocumentStore.StoreException(400, "Unsupported condition: " + cond);
                }
            }
        }
        List<File> result = services.listed(deep ? store.descendants(tree) : store.children(tree), AtomXml.READER.get());
        for (java.util.function.Predicate<File> t : tests) {
            result.removeIf(t.negate());
        }
        sort(result, m.group(3));
        return result;
    }

    private static boolean contains(File f, String words) {
        if (f.getName().toLowerCase(Locale.ROOT).contains(words)) {
            return true;
        }
        if (f.isFile() && f.length() < 4_000_000 && DocumentStore.mimeType(f).startsWith("text/")) {
            try {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).contains(words);
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    // ----- sign-in -----

    /** The configured user, or one listed in .standin/users.properties (name=password). */
    private boolean validUser(String name, String pass) throws IOException {
        if (user.equals(name) && password.equals(pass)) {
            return true;
        }
        File users = new File(store.getMetaDir(), "users.properties");
        Properties p = new Properties();
        if (users.exists()) {
            try (InputStream in = new java.io.FileInputStream(users)) {
                p.load(in);
            }
        }
        return name != null && pass != null && pass.equals(p.getProperty(name));
    }

    /** The signed-in user (basic auth or FSC session cookie), or null. */
    private String authenticated(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair;
            try {
                pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                return null;
            }
            return pair.length == 2 && validUser(pair[0], pair[1]) ? pair[0] : null;
        }
        String session = cookie(ex, "FSC");
        return session != null ? sessions.get(session) : null;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** A plain login form; a right user and password set the FSC session cookie and go on to "next". */
    private void login(HttpExchange ex, Map<String, String> query) throws IOException {
        String next = query.getOrDefault("next", ATOM_PATH);
        if (!next.startsWith("/")) {
            next = ATOM_PATH;
        }
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = params(new String(body(ex), StandardCharsets.UTF_8));
            if (validUser(form.get("username"), form.get("password"))) {
                byte[] token = new byte[24];
                random.nextBytes(token);
                String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
                sessions.put(session, form.get("username"));
                sessionsEnded = false;
                ex.getResponseHeaders().add("Set-Cookie", "FSC=" + session + "; Path=/; HttpOnly");
                ex.getResponseHeaders().set("Location", next);
                send(ex, 302, null, null);
                return;
            }
            sendForm(ex, 401, next, "Wrong user name or password");
            return;
        }
        sendForm(ex, 200, next, null);
    }

    private void sendForm(HttpExchange ex, int status, String next, String error) throws IOException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>");
        if (error != null) {
            AtomXml.esc(b.append("<p class=\"error\">"), error).append("</p>");
        }
        b.append("<form method=\"post\" action=\"/login?next=");
        AtomXml.esc(b, URLEncoder.encode(next, "UTF-8")).append("\"><label>User <input name=\"username\"></label>"
                + "<label>Password <input type=\"password\" name=\"password\"></label><button type=\"submit\">Sign in</button></form></body></html>");
        send(ex, status, "text/html;charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void logout(HttpExchange ex) throws IOException {
        String session = cookie(ex, "FSC");
        if (session != null) {
            sessions.remove(session);
        }
        ex.getResponseHeaders().add("Set-Cookie", "FSC=; Path=/; Max-Age=0");
        ex.getResponseHeaders().set("Location", "/login");
        send(ex, 302, null, null);
    }

    // ----- helpers -----

    private static void requireMethod(String method, String expected) throws DocumentStore.StoreException {
        if (!method.equals(expected)) {
            throw new DocumentStore.StoreException(405, "Method not allowed: " + method);
        }
    }

    /** If-Match must name the object's current ETag when it is sent. */
    private static void checkIfMatch(HttpExchange ex, File f) throws DocumentStore.StoreException {
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.trim().equals("*") && !ifMatch.contains(DocumentStore.etag(f).replace("\"", ""))) {
            throw new DocumentStore.StoreException(412, "The object has changed");
        }
    }

    /**
     * The TLS check of an outside service (GET /a/check of www.howsmyssl.com, asked through ConnectProxy): the TLS
     * version and cipher suite the client's connection to the proxy uses, rated as that service rates them.
     */
    private void tlsCheck(HttpExchange ex) throws IOException {
        javax.net.ssl.SSLSession tls = proxy.sessions.get(ex.getRemoteAddress().getPort());
        if (tls == null) {
            send(ex, 404, "text/plain", "Not through the proxy".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String version = tls.getProtocol().replace("TLSv", "TLS ");
        try {
            sendJson(ex, new JSONObject().put("tls_version", version).put("cipher_suite", tls.getCipherSuite())
                    .put("rating", version.compareTo("TLS 1.2") >= 0 ? "Probably Okay" : "Bad"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String scheme(HttpExchange ex) {
        return ex instanceof HttpsExchange ? "https://" : "http://";
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static int intParam(Map<String, String> query, String name, int dflt) throws DocumentStore.StoreException {
        try {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : dflt;
        } catch (NumberFormatException e) {
            throw new DocumentStore.StoreException(400, "Bad " + name);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    result.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (IOException | IllegalArgumentException e) {
                    result.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        return result;
    }

    private static long parseDate(String iso) throws DocumentStore.StoreException {
        String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX" };
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p).parse(iso).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new DocumentStore.StoreException(400, "Bad date " + iso);
    }

    private static SimpleDateFormat httpFormat() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String httpDate(long millis) {
        return httpFormat().format(new java.util.Date(millis));
    }

    private static long parseHttpDate(String s) {
        try {
            return httpFormat().parse(s).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void sendXml(HttpExchange ex, int status, String type, String xml) throws IOException {
        send(ex, status, type + (type.contains(";") ? "" : ";charset=UTF-8"), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || status == 204 || status == 304 || status == 416;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
