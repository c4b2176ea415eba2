// Stands in for the old Android support library's DocumentFile (android.support.v4.provider.DocumentFile) for a
// document tree, under the obfuscated names the app calls; the framework DocumentsContract and ContentResolver do
// the work.
package android.a.a.e;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private final Context context;
    private final Uri uri;

    private a_2(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** fromTreeUri */
    public static a_2 a(Context context, Uri treeUri) {
        return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /** getUri */
    public Uri a() {
        return uri;
    }

    /** getName */
    public String b() {
        return query(Document.COLUMN_DISPLAY_NAME);
    }

    /** isDirectory */
    public boolean c() {
        return Document.MIME_TYPE_DIR.equals(query(Document.COLUMN_MIME_TYPE));
    }

    /** isFile */
    public boolean d() {
        String type = query(Document.COLUMN_MIME_TYPE);
        return type != null && !Document.MIME_TYPE_DIR.equals(type);
    }

    /** length */
    public long e() {
        String size = query(Document.COLUMN_SIZE);
        return size != null ? Long.parseLong(size) : 0L;
    }

    /** canRead */
    public boolean f() {
        return context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED && query(Document.COLUMN_MIME_TYPE) != null;
    }

    /** listFiles */
    public a_2[] g() {
        List<a_2> children = new ArrayList<a_2>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        Cursor c = context.getContentResolver().query(childrenUri, new String[] {Document.COLUMN_DOCUMENT_ID}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    children.add(new a_2(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
                }
            } finally {
                c.close();
            }
        }
        return children.toArray(new a_2[children.size()]);
    }

    private String query(String column) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
