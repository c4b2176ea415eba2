package com.evnetia.android.cmis.folio_cloud.storageprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Root;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session2;
import com.evnetia.server.DocumentServer;

import java.io.File;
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
 * picker asks it. Signed in at the document server stand-in and offline, it offers the app's
 * synchronized files as its root; once the idle time ran out with a passcode set, only the lock root.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageProviderAppJobTest {
    static final String AUTHORITY = "com.evnetia.android.cmis.folio_cloud.storageprovider.documents";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private CmisClientApp app;
    private ContentResolver resolver;

    @Before
    public void signInAndGoOffline() throws Exception {
        File root = tmp.newFolder("docs");
        new File(root, "Reports").mkdir();
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        app = CmisClientApp.getInstance();
        Session2 config = app.getConfig();
        config.login("user", "secret", null, server.getServiceUrl());
        config.reconnect(true, false, true);
        for (int i = 0; i < 200 && (config.isLoading() || config.getStorage() == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        config.setOnline(false);
        Robolectric.buildContentProvider(StorageProvider.class).create();
        resolver = app.getContentResolver();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Cursor roots() {
        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
        assertEquals(1, roots.getCount());
        roots.moveToFirst();
        return roots;
    }

    @Test
    public void offlineThePickerGetsTheSynchronizedFiles() {
        try (Cursor roots = roots()) {
            assertEquals(app.getString(ResourceIds.StringResources.StrSynchronization), roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY)));
            String document = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
            try (Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, document), null, (Bundle) null, null)) {
                assertFalse(children.getExtras().containsKey("error"));
            }
        }
    }

    @Test
    public void afterTheIdleTimeWithAPasscodeOnlyTheLockRootIsOffered() {
        AppSettings session = app.getSession();
        session.setIdleTimeout(1);
        session.setIdleLockEnabled(true);
        session.setIdleLockCode("4711");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        try (Cursor roots = roots()) {
            assertEquals(app.getString(ResourceIds.StringResources.StrActivatedPasscode), roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY)));
        }
    }
}
