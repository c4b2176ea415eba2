package com.evnetia.android.cmis.client.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evnetia.android.cmis.client.R;
import com.talrania.android.utils.cmis.document.DocumentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job (browsing, info): a document's type label comes from its mime type, with link files always
 * labelled as hyperlinks and unlisted formats falling back to their broad category.
 */
@RunWith(RobolectricTestRunner.class)
public class FileIconProviderAppJobTest {

    private static DocumentItem document(String name, String contentType) {
        DocumentItem item = new DocumentItem("ws-1");
        item.setName2(name);
        item.setContentType(contentType);
        return item;
    }

    @Test
    public void typeLabelFollowsTheMimeType() {
        Context ctx = RuntimeEnvironment.getApplication();
        FileIconProvider icons = new FileIconProvider(ctx) { };

        assertEquals(R.string.StrFilePDFDocument, icons.getFileTypeIcon(ctx, document("report.pdf", "application/pdf")));
        assertEquals(R.string.StrImage, icons.getFileTypeIcon(ctx, document("photo.png", "image/png")));
        assertEquals(R.string.StrHyperlink, icons.getFileTypeIcon(ctx, document("site.url", "application/internet-shortcut")));
    }
}
