package com.talrania.android.utils.common;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.DocumentsContract;

public class DocumentsUtils {

    /**
     * Build the documents authority from the package of the given class
     */
    public static String documentsAuthority(Class<?> documentsClass) {
        String documentsAuthority = null;
        if(documentsClass != null) {
            // A class in package a.b gives the authority a.b.documents.
            documentsAuthority = documentsClass.getPackage().getName() + ".documents";
        }

        return documentsAuthority;
    }

    /**
     * Notify observers that the roots of the documents provider changed
     */
    public static void notifyRootsChanged(ContentResolver contentResolver, Class<?> documentsClass) {
        // DocumentsContract and its roots URI exist only from KitKat, so earlier versions do
        // nothing. A null class gives a null authority, and nothing is sent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String authority = DocumentsUtils.documentsAuthority(documentsClass);
            if(!StringUtils.isNullOrEmpty(authority)) { // unable to notify null authority!
                contentResolver.notifyChange(DocumentsContract.buildRootsUri(authority), null,
                        false);
            }
        }
    }
}
