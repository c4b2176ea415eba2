// Stands in for the old Android support library's DocumentFile (android.support.v4.provider.DocumentFile) for a
// document tree, with the members the app calls; the framework DocumentsContract and ContentResolver do the work.
package android.support.v4.provider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public class DocumentFile {

    private final Context context;
    private final Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return query(Document.COLUMN_DISPLAY_NAME);
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(query(Document.COLUMN_MIME_TYPE));
    }

    public boolean isFile() {
        String type = query(Document.COLUMN_MIME_TYPE);
        return type != null && !Document.MIME_TYPE_DIR.equals(type);
    }

    public long length() {
        String size = query(Document.COLUMN_SIZE);
        return size != null ? Long.parseLong(size) : 0L;
    }

    public boolean canRead() {
        return context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED && query(Document.COLUMN_MIME_TYPE) != null;
    }

    public DocumentFile[] listFiles() {
        List<DocumentFile> children = new ArrayList<DocumentFile>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        Cursor c = context.getContentResolver().query(childrenUri, new String[] {Document.COLUMN_DOCUMENT_ID}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    children.add(new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
                }
            } finally {
                c.close();
            }
        }
        return children.toArray(new DocumentFile[children.size()]);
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
