/*
 * Runs folder listing, document loading and upload as CmisStorage jobs on a connection whose file
 * cache lives in a temporary folder. The storage is switched offline, so the first tests are
 * answered only from files each test writes beforehand into the exact cache file the storage maps
 * an entry to. Each job gets a Waiter as its listener, and the test thread blocks until the first
 * success or failure event, then checks the folder or document. The last test starts a local
 * DocumentServer and runs the same listing, loading and upload over HTTP with credentials, on the
 * job manager built in setUp.
 */
package com.talrania.android.utils.cache.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.UtilsHostApp;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.FileCache;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.job.ThreadPoolJobManager;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Loading through the storage's job manager while the storage is offline, so the CMIS connection
 * answers from its file cache: a folder's children feed and a document's content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UtilsHostApp.class)
public class CacheJobsTest {
    /**
     * Root address the offline storage is built on; the self and alternate links of the folders
     * and documents in these tests are formed from it.
     */
    static final String BASE = "http://127.0.0.1:8080/cmis/atom/docs";
    /**
     * Spliced into the feed's root element so the Atom default namespace and the cmis and cmisra
     * prefixes used by entry() resolve when the cached feed is parsed.
     */
    static final String NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\""
            + " xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\"";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CmisStorage storage;
    private ThreadPoolJobManager jobs;

    /** Collects the first finished or failed event of one job. */
    static class Waiter implements CmisEventListener {
        /**
         * Starts at one, so the first terminal event alone opens it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on a job manager thread and read on the test thread.
         */
        volatile CmisEvent result;

        @Override
        public void onEvent(CmisEvent event) {
            // Any other event leaves the latch closed, so await keeps blocking until the job ends
            // one way or the other.
            if (event.isSuccessfulFlag() || event.isFailed()) {
                // Stored before countDown so the value is in place when await returns it.
                result = event;
                done.countDown();
            }
        }

        CmisEvent await() throws InterruptedException {
            // Fails the test instead of hanging if no terminal event arrives within 20 seconds.
            assertTrue("job did not finish", done.await(20, TimeUnit.SECONDS));
            return result;
        }
    }

    /**
     * Builds a fresh cache, connection, job manager and storage before each test, so files stored
     * by one test never reach another.
     */
    @Before
    public void setUp() throws Exception {
        // the module loggers the jobs report to, as the app's login sets them up
        new ServiceRegistry() {
            {
                // Called from an instance initializer of an anonymous subclass, so connect runs
                // while that registry object is being constructed.
                connect(BASE, "user");
            }
        };
        // The cache directory comes from the TemporaryFolder rule, which removes it after each
        // test.
        FileCache cache = new FileCache(tmp.newFolder("cache"), false);
        // The HTTP client is built on that cache, which is where the connection's offline answers
        // come from.
        CmisConnection connection = new CmisConnection(new TelemetryHttpClient(cache, false), new URL(BASE), true, false);
        jobs = new ThreadPoolJobManager("utilsA", 2);
        // The same job manager fills all four job positions, so every kind of job runs on the one
        // pool created above.
        storage = new CmisStorage(connection, BASE, jobs, jobs, jobs, jobs, new DefaultXmlParserFactory(), null);
        storage.setActive(true, false); // offline: requests are answered from the cache
    }

    /**
     * Builds one Atom entry; the folder flag picks cmis:folder or cmis:document as base type,
     * which the tests then check against the child's class, DocumentItem or CmisFolder.
     */
    private static String entry(String id, String name, boolean folder) {
        return "<entry><id>urn:standin:" + id + "</id><title>" + name + "</title>"
                + "<updated>2024-03-02T11:30:00Z</updated>"
                + "<link rel=\"self\" href=\"" + BASE + "/entry?id=" + id + "\"/>"
                + "<cmisra:object><cmis:properties>"
                + "<cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>" + id + "</cmis:value></cmis:propertyId>"
                + "<cmis:propertyId propertyDefinitionId=\"cmis:baseTypeId\"><cmis:value>" + (folder ? "cmis:folder" : "cmis:document")
                + "</cmis:value></cmis:propertyId>"
                + "<cmis:propertyString propertyDefinitionId=\"cmis:name\"><cmis:value>" + name + "</cmis:value></cmis:propertyString>"
                + "</cmis:properties></cmisra:object></entry>";
    }

    /**
     * A cache file's parent directory may not exist yet in a fresh cache, and Files.write creates
     * no directories, so they are made first.
     */
    private static void store(CacheFile file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    @Test
    public void folderChildrenAreLoadedFromTheCacheThroughTheJobManager() throws Exception {
        CmisFolder folder = new CmisFolder("docs", "Reports", "/Reports");
        folder.setId("f1");
        folder.setSelfUrl(new URL(BASE + "/entry?id=f1"));
        folder.setAlternateUrl(new URL(BASE + "/children?id=f1"));
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed" + NS + "><id>urn:standin:f1</id><title>Reports</title>"
                + "<cmisra:numItems>2</cmisra:numItems>" + entry("d1", "plan.txt", false) + entry("f2", "Archive", true) + "</feed>";
        // Written to the very file the storage reads for this folder, so the offline refresh finds
        // it; numItems 2 matches the feed's two entries.
        store(storage.getCacheFileOf(folder), feed.getBytes(StandardCharsets.UTF_8));

        Waiter waiter = new Waiter();
        // The refresh runs on the job manager's threads; the Waiter carries its outcome back to
        // this thread.
        folder.refreshChildren(storage, "ReloadDirectory", false, 0L, waiter);
        CmisEvent event = waiter.await();

        // The cause is put in the message so a failing run shows why the job failed.
        assertFalse(String.valueOf(event.getCause()), event.isFailed());
        assertEquals(2, folder.getChildCount());
        // Children keep feed order: d1 was written first as a document, f2 second as a folder
        // named Archive.
        assertTrue(folder.getChild(0) instanceof DocumentItem);
        assertEquals("Archive", folder.getChild(1).getName());
    }

    @Test
    public void foldersWhoseLinksDifferAfterTheirOrderByAreCachedApart() throws Exception {
        CmisFolder reports = new CmisFolder("docs", "Reports", "/Reports");
        reports.setAlternateUrl(new URL(BASE + "/children?repo=docs&orderBy=cmis:name&id=f1&includeAllowableActions=true"));
        CmisFolder archive = new CmisFolder("docs", "Archive", "/Archive");
        archive.setAlternateUrl(new URL(BASE + "/children?repo=docs&orderBy=cmis:name&id=f2&includeAllowableActions=true"));
        store(storage.getCacheFileOf(reports), "<feed/>".getBytes(StandardCharsets.UTF_8));
        // The two links are equal up to orderBy=cmis:name and differ only in the id parameter
        // after it; storing the first folder's file must not make the second one's exist, so the
        // storage derives different cache files for them.
        assertFalse(storage.getCacheFileOf(archive).exists());
    }

    @Test
    public void documentContentIsLoadedFromTheCacheThroughTheJobManager() throws Exception {
        DocumentItem document = new DocumentItem("docs", "/Reports", "text/plain", "plan.txt", "plan.txt", null);
        document.setId("d1");
        document.setSelfUrl(new URL(BASE + "/entry?id=d1"));
        document.setAlternateUrl(new URL(BASE + "/content?id=d1"));
        // The stored text is what the offline load must hand back.
        store(storage.getCacheFileOf(document), "first plan".getBytes(StandardCharsets.UTF_8));

        Waiter waiter = new Waiter();
        document.loadTask(storage, "LoadFile", null, null, 0L, waiter);
        CmisEvent event = waiter.await();

        assertFalse(String.valueOf(event.getCause()), event.isFailed());
        // The finished event is an ObjectEvent whose second source is the FileLoadTask holding the
        // loaded file.
        FileLoadTask task = (FileLoadTask) ((com.talrania.android.utils.cmis.event.ObjectEvent) event).getSource2();
        assertNotNull(task.getResult());
        // Reading through the task's result shows the job returned the bytes stored above.
        try (InputStream in = task.getResult().openStream()) {
            assertEquals("first plan", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void uploadWhileOfflineFailsAndLeavesTheDocumentFree() throws Exception {
        CmisFolder folder = new CmisFolder("docs", "Reports", "/Reports");
        folder.setAlternateUrl(new URL(BASE + "/children?id=f1"));
        DocumentItem document = new DocumentItem("docs", "/Reports", "text/plain", "new.txt", "new.txt", null);

        Waiter waiter = new Waiter();
        // Nothing is cached for this upload beforehand, and the storage is offline.
        document.upload(storage, folder, "new.txt", "new content".getBytes(StandardCharsets.UTF_8), 0, false, null, 0L, waiter);
        CmisEvent event = waiter.await();

        assertTrue(event.isFailed());
        HttpException offline = HttpException.findHttpException(event.getCause());
        assertNotNull(String.valueOf(event.getCause()), offline);
        assertEquals(2001, offline.getStatusCode());
        // After the failure the document must not be left locked and the target folder must gain
        // no child, so a failed upload leaves the model as it was.
        assertFalse(document.isLockedNow());
        assertEquals(0, folder.getChildCount());
    }

    @Test
    public void folderAndDocumentAreLoadedAndUploadedOverHttp() throws Exception {
        // The server's root holds Reports/plan.txt with the same name and text the offline tests
        // cached, here served over HTTP.
        File docs = tmp.newFolder("docs");
        new File(docs, "Reports").mkdir();
        Files.write(new File(docs, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        DocumentServer server = new DocumentServer(docs, "docs", "user", "secret");
        server.start(0);
        try {
            // The service URL is read back from the running server instead of being built from
            // BASE.
            String service = server.getServiceUrl();
            // credentials and the platform's TLS, as the app builds its transport
            TelemetryHttpClient transport = new TelemetryHttpClient(new FileCache(tmp.newFolder("online"), false), "user", "secret", true);
            CmisStorage online = new CmisStorage(new CmisConnection(transport, new URL(service), true, false), service,
                    jobs, jobs, jobs, jobs, new DefaultXmlParserFactory(), null);
            online.setMaxItems(50); // page size, as the app's settings give it

            CmisFolder top = new CmisFolder((String) null);
            // A folder with no workspace id, pointed straight at the top children feed, starts the
            // walk down to Reports.
            top.setAlternateUrl(new URL(service + "/docs/children?id=r0"));
            Waiter listing = new Waiter();
            top.refreshChildren(online, "ReloadDirectory", false, 0L, listing);
            // await() has already ensured an event came; the recorded result is then checked for
            // failure, with its cause as message.
            assertFalse(String.valueOf(listing.await().getCause()), listing.result.isFailed());
            CmisFolder reports = (CmisFolder) top.findChildByName("Reports");
            assertNotNull(reports);

            Waiter reportsListing = new Waiter();
            reports.refreshChildren(online, "ReloadDirectory", false, 0L, reportsListing);
            assertFalse(String.valueOf(reportsListing.await().getCause()), reportsListing.result.isFailed());
            // Reports has no children until its own listing has run, which is why it is refreshed
            // before plan.txt is looked up.
            DocumentItem plan = (DocumentItem) reports.findChildByName("plan.txt");
            assertNotNull(plan);

            Waiter loading = new Waiter();
            plan.loadTask(online, "LoadFile", null, null, 0L, loading);
            CmisEvent loaded = loading.await();
            assertFalse(String.valueOf(loaded.getCause()), loaded.isFailed());
            FileLoadTask task = (FileLoadTask) ((com.talrania.android.utils.cmis.event.ObjectEvent) loaded).getSource2();
            try (InputStream in = task.getResult().openStream()) {
                assertEquals("first plan", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            DocumentItem added = new DocumentItem((String) null, "/Reports", "text/plain", "new.txt", "new.txt", null);
            Waiter uploading = new Waiter();
            added.upload(online, reports, "new.txt", "new content".getBytes(StandardCharsets.UTF_8), 0, false, null, 0L, uploading);
            CmisEvent uploaded = uploading.await();
            assertFalse(String.valueOf(uploaded.getCause()), uploaded.isFailed());
            // The upload is checked on the server's disk, and the document must have received an
            // id from the server's reply.
            assertEquals("new content", new String(Files.readAllBytes(new File(docs, "Reports/new.txt").toPath()), StandardCharsets.UTF_8));
            assertNotNull(added.getId());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
