/*
 * Recognises link documents: a document counts as a url when its extension equals "url" ignoring
 * case, or when its type id contains "text/url".
 */
package com.evnetia.android.cmis.client.media;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.StringUtils;

public abstract class UrlUtils
{

    public static boolean isUrlEntry(final CmisEntry item)
    {
        return item instanceof DocumentItem && isUrlFile((DocumentItem)item);
    }

    public static boolean isUrlFile(final DocumentItem item)
    {
        return isUrl(item.getExtension())
            || isUrlMimeType(item.getTypeId());
    }

    public static boolean isUrl(final String mimeType)
    {
        return StringUtils.equalsIgnoreCaseNullSafe(mimeType, "url");
    }

    public static boolean isUrlMimeType(final String mimeType)
    {
        // Null gives false, and the match is a substring test, so longer type strings containing
        // "text/url" also count.
        return mimeType != null && mimeType.contains("text/url");
    }

}
