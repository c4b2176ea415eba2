/*
 * Tests that LoadingCursor carries its loading flag and its info and error texts into the extras
 * bundle a caller reads. One test builds a cursor still loading with one row; the other builds a
 * cursor that never had setLoading called and only has an error text.
 */
package com.evnetia.android.cmis.client.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job (documents provider): while a folder is still loading, the cursor handed to the system
 * picker says so in its extras, with the info/error texts only when there are any.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingCursorAppJobTest {

    @Test
    public void extrasTellThePickerThatTheFolderIsLoading() {
        LoadingCursor cursor = new LoadingCursor(new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID });
        cursor.addRow(new Object[] { "doc-1" });
        cursor.setLoading(true);
        cursor.setInfo("Loading 1 of 3");
        // The assertions below expect this error text to be left out of the extras, while the info
        // text set above is kept.
        cursor.setError("");

        Bundle extras = cursor.getExtras();
        assertTrue(extras.getBoolean("loading"));
        assertEquals("Loading 1 of 3", extras.getString("info"));
        assertFalse(extras.containsKey("error"));
        // The extras sit beside the rows and do not change the row count: the one row added above
        // still counts.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void finishedCursorReportsErrorAndNotLoading() {
        LoadingCursor cursor = new LoadingCursor(new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID });
        cursor.setError("offline");

        Bundle extras = cursor.getExtras();
        // setLoading was never called, yet the "loading" key is present with the value false.
        assertTrue(extras.containsKey("loading"));
        assertFalse(extras.getBoolean("loading"));
        assertEquals("offline", extras.getString("error"));
        assertFalse(extras.containsKey("info"));
        cursor.close();
    }
}
