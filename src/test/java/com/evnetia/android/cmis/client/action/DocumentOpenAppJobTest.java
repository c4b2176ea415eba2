package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Intent;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** Open and download of a document, as the list and the document provider run them. */
@RunWith(RobolectricTestRunner.class)
public class DocumentOpenAppJobTest extends StandInSession {

    @Test
    public void openLoadsTheDocumentAndHandsItToAViewer() throws Exception {
        // the cache closes its files through ParcelFileDescriptor, which needs java.io opened to Robolectric
        assumeTrue("needs --add-opens java.base/java.io=ALL-UNNAMED", Object.class.getModule().isOpen("java.io", getClass().getModule()));
        CmisEntry plan = child(list(reports), "plan.txt");
        ActionRegistry registry = config.getActionRegistry();
        Action open = registry.findActionByClass(FileOpenAction.class);
        assertTrue(ActionRegistry.isActionEnabled(open, host(), storage, reports, plan));
        registry.execute(host(), open.getUid(), storage, reports, plan, 0);
        ShadowApplication app = Shadows.shadowOf(CmisClientApp.getInstance());
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(() -> (chooser[0] = app.getNextStartedActivity()) != null));
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("first plan", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFetchesTheContent() throws Throwable {
        DocumentItem plan = (DocumentItem) child(list(reports), "plan.txt");
        DownloadAction download = (DownloadAction) config.getActionRegistry().findActionByClass(DownloadAction.class);
        CmisEntry loaded = download.fetchFile(storage, plan, null, null);
        File file = loaded.getLocalFile(storage);
        assertEquals("first plan", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
