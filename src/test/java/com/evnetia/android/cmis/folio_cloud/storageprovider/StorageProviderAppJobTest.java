/*
 * Drives the app's documents provider through a ContentResolver under its authority, against a
 * DocumentServer serving a temporary folder tree. signIn builds the tree and starts the server on
 * a free port. It then signs in through the login screen, sets the session online and waits until
 * the workspace listing is loaded before creating the provider. stop ends the session. Helpers
 * turn roots, children, search and recent queries into sorted maps or lists, querying again until
 * the provider has an answer. Each test then checks one state: online browsing, search, recent,
 * creation, logout, offline and the idle lock.
 */
package com.evnetia.android.cmis.folio_cloud.storageprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.fragments.AppJobScreens;
import com.evnetia.android.cmis.client.fragments.FileFragment;
import com.evnetia.android.cmis.client.fragments.LoginAppJobTest;
import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.cmis.document.CmisItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: the documents provider from the manifest, asked through a ContentResolver as the system file
 * picker asks it (null projections). Signed in through the login dialog and online, it offers the
 * service's workspace as its root (the repository's name as summary): folders are listed, documents
 * open with the server's content, search and recent find them, a new folder and a document in it
 * are written to the server; an unknown id gets no row. Offline it offers the app's synchronized
 * files; once the idle time ran out with a passcode set, only the lock root; after Logout, only the
 * login root, whose prompt starts the login.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageProviderAppJobTest {
    /**
     * Every URI built below uses this value, so it has to match the authority under which the
     * provider is registered.
     */
    static final String AUTHORITY = "com.evnetia.android.cmis.folio_cloud.storageprovider.documents";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private DocumentServer server;
    private CmisClientApp app;
    private Session session;
    private ContentResolver resolver;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        // Builds the tree the tests rely on: Archive/notes.txt, Reports/plan.txt and
        // Reports/budget.txt, each with its own known content.
        root = tmp.newFolder("docs");
        new File(root, "Archive").mkdir();
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "Reports/budget.txt").toPath(), "budget".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "Archive/notes.txt").toPath(), "old notes".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "user", "secret");
        // Port 0 lets the server pick a free port. The screens learn the resulting address through
        // useService.
        server.start(0);
        app = CmisClientApp.getInstance();
        session = app.getConfig();
        AppJobScreens.useService(server);
        activity = AppJobScreens.start();
        LoginAppJobTest.signIn(activity, "user", "secret");
        LoginAppJobTest.waitFor(() -> AppJobScreens.signedIn(activity));
        session.setOnline(true); // behind the licence check
        // Waits for four things: the dispatcher has its configuration, the storage has children,
        // and neither the storage nor its first child is dirty. Queries then see a loaded listing
        // rather than a pending one.
        LoginAppJobTest.waitFor(() -> session.getDispatcher().getConfig() != null && session.getStorage().getChildCount() > 0
                && !session.getStorage().isDirty() && !((CmisItem) session.getStorage().getChild(0)).isDirty());
        // create() attaches the provider to the application, so the resolver routes queries for
        // AUTHORITY to it.
        Robolectric.buildContentProvider(StorageProvider.class).create();
        resolver = app.getContentResolver();
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
    }

    /**
     * Every state of the app is expected to offer exactly one root. The cursor is left on that
     * row, and the caller must close it.
     */
    private Cursor roots() {
        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
        assertEquals(1, roots.getCount());
        roots.moveToFirst();
        return roots;
    }

    /**
     * The root's document id is the parent that the children, search and recent queries are built
     * on.
     */
    private String rootDocument() {
        try (Cursor roots = roots()) {
            return roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        }
    }

    /** The rows' document ids by display name, asked again (as the picker does on a change) until there are rows. */
    private Map<String, String> rows(Uri uri, Bundle args) throws Exception {
        // The TreeMap keeps rows sorted by display name, so the asserted key lists are
        // alphabetical whatever order the provider returns. Two rows with the same name would keep
        // only the later id.
        Map<String, String> rows = new TreeMap<>();
        LoginAppJobTest.waitFor(() -> {
            // Cleared on each attempt so that a retry does not mix in rows from an earlier cursor.
            rows.clear();
            try (Cursor c = resolver.query(uri, null, args, null)) {
                while (c.moveToNext()) {
                    rows.put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)), c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
                }
            }
            // An empty cursor means ask again. This helper therefore cannot confirm an empty
            // folder.
            return !rows.isEmpty();
        });
        return rows;
    }

    private Map<String, String> children(String document) throws Exception {
        return rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, document), null);
    }

    private Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    /**
     * Reads the whole stream as UTF-8. In recentListsEachOpenedFile these reads are what make the
     * files recent.
     */
    private String read(String id) throws Exception {
        try (InputStream in = resolver.openInputStream(document(id))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signedInThePickerBrowsesTheServiceAndOpensADocument() throws Exception {
        // The summary "docs" is the repository name passed as the second argument to the
        // DocumentServer.
        try (Cursor roots = roots()) {
            assertEquals("docs", roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY))); // the repository's name
        }
        Map<String, String> workspace = children(rootDocument());
        assertEquals(Arrays.asList("Archive", "Reports"), new ArrayList<>(workspace.keySet()));
        Map<String, String> reports = children(workspace.get("Reports"));
        assertEquals(Arrays.asList("budget.txt", "plan.txt"), new ArrayList<>(reports.keySet()));
        // The content is exactly what signIn wrote to Reports/plan.txt.
        assertEquals("first plan", read(reports.get("plan.txt")));
    }

    /** The names a search answers, asked again (as the picker does on a change) until it is no longer loading. */
    private List<String> search(String text) throws Exception {
        // The text goes both into the search URI and into the display-name query argument.
        Bundle query = new Bundle();
        query.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, text);
        List<String> names = new ArrayList<>();
        LoginAppJobTest.waitFor(() -> {
            names.clear();
            // rootDocument() opens and closes its own roots cursor on every attempt.
            try (Cursor c = resolver.query(DocumentsContract.buildSearchDocumentsUri(AUTHORITY, rootDocument(), text), null, query, null)) {
                while (c.moveToNext()) {
                    names.add(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
                }
                // The wait ends when the "loading" extra is false or absent. An empty result is
                // therefore accepted once loading stops, unlike in rows().
                return !c.getExtras().getBoolean("loading");
            }
        });
        return names;
    }

    @Test
    public void searchFindsAFileByPartOfItsName() throws Exception {
        // "bud" matches part of budget.txt, and "NOTES" matches notes.txt despite the case.
        // "zebra" yields an empty list, which search() can return because it waits on loading
        // rather than on rows.
        assertEquals(Arrays.asList("budget.txt"), search("bud"));
        assertEquals(Arrays.asList("notes.txt"), search("NOTES"));
        assertEquals(Arrays.asList(), search("zebra"));
    }

    @Test
    public void recentListsEachOpenedFile() throws Exception {
        Map<String, String> workspace = children(rootDocument());
        // Opens each of the three files once, first Archive and then Reports.
        for (String folder : Arrays.asList("Archive", "Reports")) {
            for (String file : children(workspace.get(folder)).values()) {
                read(file);
            }
        }
        Map<String, String> recent = rows(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, rootDocument()), null);
        // The TreeMap sorts the names, so this checks which files are recent, not the order they
        // were opened in.
        assertEquals(Arrays.asList("budget.txt", "notes.txt", "plan.txt"), new ArrayList<>(recent.keySet()));
    }

    @Test
    public void aCreatedFolderAndDocumentAreWrittenToTheServer() throws Exception {
        String reports = children(rootDocument()).get("Reports");
        // The directory MIME type makes a folder. It is checked on the server right after the call
        // returns.
        Uri paid = DocumentsContract.createDocument(resolver, document(reports), Document.MIME_TYPE_DIR, "Paid");
        assertTrue(new File(root, "Reports/Paid").isDirectory());
        // The document is created inside the new folder, addressed by the URI returned for that
        // folder.
        Uri created = DocumentsContract.createDocument(resolver, paid, "text/plain", "minutes.txt");
        try (OutputStream out = resolver.openOutputStream(created)) {
            out.write("agreed".getBytes(StandardCharsets.UTF_8));
        }
        // The server file is polled rather than checked at once, because the content written
        // through the stream may reach it after close.
        File onServer = new File(root, "Reports/Paid/minutes.txt");
        LoginAppJobTest.waitFor(() -> onServer.exists() && "agreed".equals(new String(Files.readAllBytes(onServer.toPath()), StandardCharsets.UTF_8)));
        // The new folder's id is taken from its URI, and its listing must hold only the new
        // document.
        assertEquals(Arrays.asList("minutes.txt"), new ArrayList<>(children(DocumentsContract.getDocumentId(paid)).keySet()));
    }

    @Test
    public void signedOutThePickerGetsTheLoginRootWhichStartsTheLogin() throws Exception {
        // Opens the folder list and waits for it before logging out through the drawer.
        AppJobScreens.drawerEntry(activity, 10); // "Cloud": the folder list
        LoginAppJobTest.waitFor(() -> activity.getTopFragment() instanceof FileFragment);
        AppJobScreens.drawerEntry(activity, 17); // "Logout"
        String login;
        try (Cursor roots = roots()) {
            // After logout the single root has the StrNoLogin summary. Its document id is the
            // login root.
            assertEquals(app.getString(ResourceIds.StringResources.StrNoLogin), roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY)));
            login = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        }
        // The login root's child named by StrLogin is the prompt. Listing that prompt's children
        // is what starts the login.
        String prompt = children(login).get(app.getString(ResourceIds.StringResources.StrLogin));
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, prompt), null, (Bundle) null, null)) {
            // The query itself starts MainActivity, and the started intent is checked while the
            // cursor is still open.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("ALoginFragmentCloseAfterLogin", false));
        }
    }

    @Test
    public void anUnknownDocumentGetsNoRow() {
        // The provider must still return a cursor for an id it does not know, just with no rows.
        try (Cursor c = resolver.query(document("_:_:nowhere:nothing"), null, (Bundle) null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void offlineThePickerGetsTheSynchronizedFiles() {
        // Only the online flag changes; the session stays signed in.
        session.setOnline(false);
        try (Cursor roots = roots()) {
            assertEquals(app.getString(ResourceIds.StringResources.StrSynchronization), roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY)));
            String document = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
            // Queried directly instead of through rows(), because the synchronized list may be
            // empty and rows() would keep waiting for rows.
            try (Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, document), null, (Bundle) null, null)) {
                assertFalse(children.getExtras().containsKey("error"));
            }
        }
    }

    @Test
    public void afterTheIdleTimeWithAPasscodeOnlyTheLockRootIsOffered() {
        AppSettings settings = app.getSession();
        // All three lock settings are set before the clock moves.
        settings.setIdleTimeout(1);
        settings.setIdleLockEnabled(true);
        settings.setIdleLockCode("4711");
        // Advances the main looper's clock by two seconds and runs what falls due, so the idle
        // timeout set above expires without real waiting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        try (Cursor roots = roots()) {
            assertEquals(app.getString(ResourceIds.StringResources.StrActivatedPasscode), roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY)));
        }
    }
}
