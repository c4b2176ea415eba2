/*
 * Drives real HTTP round trips between the client classes and a local DocumentServer whose
 * repository is a temporary directory, checking each result through the client's parsed model and
 * directly on disk. start() builds the directory tree and server before each test and registers
 * the service, and stop() shuts the server after it. login() and list() repeat the app's own
 * steps: probe, service document into workspaces, children page into a folder. The tests then
 * create, upload, rename, lock, unlock and delete through the storage's configuration object, and
 * a wrong password must surface as HTTP 401 during login.
 */
package com.talrania.android.utils.cmis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.UtilsHostApp;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.atom.CollectionParser;
import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's CMIS jobs through its own client code (TelemetryHttpClient with the user's
 * credentials, CmisConnection, WorkspaceParser, CollectionParser, CmisFolder.toAtomXml,
 * AtomEntryStream) against the document server stand-in on 127.0.0.1: sign in and read the
 * service document, list a folder, read a document, create a folder, upload, rename, lock, delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UtilsHostApp.class) // the utilities run without the app's own application class
public class DocumentServerStandInFlowTest {
    /**
     * Timeout handed to every connection call in these tests.
     */
    static final long TIMEOUT = 10000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;
    private String service;

    @Before
    public void start() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, "Reports").mkdir();
        // "first plan" is 10 ASCII characters, so 10 bytes, which is the size the listing must
        // report for plan.txt.
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        service = server.getServiceUrl();
        // the module loggers the HTTP client reports to, as the app's login sets them up
        new ServiceRegistry() {
            {
                connect(service, "user");
            }
        };
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What the app does on login: a transport with the user's credentials, the probe, the service document. */
    private CmisStorage login(String password) throws Exception {
        TelemetryHttpClient http = new TelemetryHttpClient(null, "user", password, true);
        CmisConnection connection = new CmisConnection(http, new URL(service), true, false);
        // The probe runs before any storage exists; with a wrong password the 401 HttpException
        // expected by wrongPasswordIsRefused escapes from this login path.
        connection.checkRedirect(TIMEOUT);
        CmisStorage storage = new CmisStorage(connection, service, new DefaultXmlParserFactory(), null);
        try (InputStream in = connection.getByUrl(storage, new URL(service), TIMEOUT, null).openStream()) {
            // WorkspaceParser adds the workspaces of the service document to the storage as its
            // children, which is why the tests take the workspace with getChild(0).
            new DefaultXmlParserFactory().createParser().parse(in, new WorkspaceParser(storage, true));
        }
        return storage;
    }

    private static CmisFolder list(CmisStorage storage, CmisFolder folder) throws Exception {
        // The storage's configuration fetches the folder's children page, and CollectionParser
        // adds the parsed entries to the same folder object, which is returned so calls can be
        // nested.
        try (InputStream in = storage.getConfig().getChildrenPage(storage, folder, 0, 0, -1, TIMEOUT, null).openStream()) {
            new DefaultXmlParserFactory().createParser().parse(in, new CollectionParser(storage, folder, System.currentTimeMillis()));
        }
        return folder;
    }

    /**
     * Linear search by exact name; returns the first match, or null, which the last assertion
     * relies on once a file is deleted.
     */
    private static CmisEntry child(CmisFolder folder, String name) {
        for (CmisEntry e : folder.getChildren()) {
            if (name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void userSignsInListsAFolderAndWorksOnDocuments() throws Exception {
        CmisStorage storage = login("secret");
        CmisWorkspace workspace = (CmisWorkspace) storage.getChild(0);
        assertEquals("docs", workspace.storageName().getVersion()); // RepositoryInfoParser keeps repositoryName there

        // Each level is listed before it is searched, since a folder holds no children until a
        // listing has filled it.
        CmisFolder reports = (CmisFolder) child(list(storage, workspace), "Reports");
        assertNotNull(reports);
        DocumentItem plan = (DocumentItem) child(list(storage, reports), "plan.txt");
        assertEquals(10, plan.getSize());
        DownloadResponse content = storage.getConfig().getTransport().fetch(plan.getAlternateUrl(), new HashMap<>(), TIMEOUT);
        assertEquals("first plan", content.getEncoding());

        // create a folder as CmisFolder.toAtomXml describes it
        CmisFolder created = new CmisFolder(workspace.getWorkspaceId(), "Minutes", "user");
        // Creation is checked both by the call's result and by the directory appearing on disk.
        assertTrue(storage.getConfig().createEntry(storage, reports, created, true, TIMEOUT, null).isCached());
        assertTrue(new File(root, "Reports/Minutes").isDirectory());

        // upload a document with its content, as AtomEntryStream sends it
        DocumentItem photo = new DocumentItem((String) null);
        photo.setName("photo.bin");
        photo.setName2("photo.bin");
        photo.setContentType("application/octet-stream");
        byte[] bytes = { 1, 2, 3, 4, 5, 6, 7 };
        // Seven arbitrary bytes are sent as application/octet-stream and must arrive on disk byte
        // for byte.
        assertTrue(storage.getConfig().uploadContent(storage, reports, photo, new ByteArrayInputStream(bytes), true, TIMEOUT, null)
                .isCached());
        assertArrayEquals(bytes, Files.readAllBytes(new File(root, "Reports/photo.bin").toPath()));

        // rename the uploaded document: the entry, read back from the folder, is put with its new name
        DocumentItem uploaded = (DocumentItem) child(list(storage, reports), "photo.bin");
        uploaded.setName("holiday.bin");
        assertTrue(storage.getConfig().uploadContent(storage, reports, uploaded, null, true, TIMEOUT, null).isCached());
        assertTrue(new File(root, "Reports/holiday.bin").isFile());

        // a WebDAV write lock, as ResourceLock takes it, keeps the document from being deleted
        Map<String, String> lockHeaders = new HashMap<>();
        lockHeaders.put("Timeout", "Infinite, Second-4100000000");
        DownloadResponse lock = storage.getConfig().invokeOperation(storage, Downloader.HttpMethod.LOCK,
                uploaded.getSelfUrl().toString(), ("<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:lockinfo xmlns:D='DAV:'>"
                        + "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype><D:owner>user</D:owner>"
                        + "</D:lockinfo>").getBytes(StandardCharsets.UTF_8), "text/xml", lockHeaders, TIMEOUT, null);
        assertTrue(lock.isCached());
        // The server's Lock-Token header comes back through the response's body map; the same
        // token is needed to unlock.
        String token = lock.getBody().get("Lock-Token");
        try {
            storage.getConfig().deleteEntry(storage, uploaded, true, TIMEOUT, null);
            fail("deleted under a lock");
        } catch (HttpException e) {
            // 423 is HTTP Locked: the delete is refused while the write lock is held.
            assertEquals(423, e.getStatusCode());
        }
        Map<String, String> unlockHeaders = new HashMap<>();
        unlockHeaders.put("Lock-Token", token);
        assertTrue(storage.getConfig().invokeOperation(storage, Downloader.HttpMethod.UNLOCK, uploaded.getSelfUrl().toString(),
                null, null, unlockHeaders, TIMEOUT, null).isCached());

        // With the lock released the same delete succeeds, and the file is gone both from disk and
        // from a fresh listing.
        storage.getConfig().deleteEntry(storage, uploaded, true, TIMEOUT, null);
        assertFalse(new File(root, "Reports/holiday.bin").exists());
        assertEquals(null, child(list(storage, reports), "holiday.bin"));
    }

    @Test
    public void uploadSendsAllOfAStreamThatReportsLessThanItHolds() throws Exception {
        CmisStorage storage = login("secret");
        CmisFolder reports = (CmisFolder) child(list(storage, (CmisWorkspace) storage.getChild(0)), "Reports");
        DocumentItem notes = new DocumentItem((String) null);
        notes.setName("notes.txt");
        notes.setName2("notes.txt");
        notes.setContentType("text/plain");
        // available() gives only the first part, as a pipe or a network stream does
        InputStream content = new SequenceInputStream(new ByteArrayInputStream("first, ".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("then the rest".getBytes(StandardCharsets.UTF_8)));
        // SequenceInputStream.available() reports only its current part, 7 bytes for "first, ",
        // while 20 bytes are held in all; the upload must read to end of stream to send every one
        // of them.
        assertTrue(storage.getConfig().uploadContent(storage, reports, notes, content, true, TIMEOUT, null).isCached());
        assertEquals("first, then the rest", new String(Files.readAllBytes(new File(root, "Reports/notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // The test only needs the 401 to leave login as an HttpException, whichever request
            // raises it.
            login("wrong");
            fail("signed in with a wrong password");
        } catch (HttpException e) {
            assertEquals(401, e.getStatusCode());
        }
    }
}
