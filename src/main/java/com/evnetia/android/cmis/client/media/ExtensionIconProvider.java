/*
 * Chooses folder icons for repository items. A workspace gets the flag resource from the session's
 * file listener whenever a session exists. Other items, when extension lookup is enabled, get a
 * drawable whose name comes from the last colon-separated segment of their type id. They otherwise
 * get the folder fallback. Disabling extension lookup also replaces both fallback icons with the
 * empty-file drawable.
 */
package com.evnetia.android.cmis.client.media;

import android.content.Context;

import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.common.StringUtils;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.cache.WorkspaceFileListener;

/**
 * Icons based on file extensions of the item type ids of repositories.
 */
public class ExtensionIconProvider
    extends FileIconProvider
{
    private boolean useExtension = false;

    public ExtensionIconProvider(final Context context, final boolean useExtension)
    {
        super(context);
        this.useExtension = useExtension;
        // With lookup off, both defaults set by FileIconProvider are overwritten, so folders and
        // files share one fallback drawable.
        if (!this.useExtension)
        {
            folderIconRes = R.drawable.ic_file_empty;
            fileIconRes = R.drawable.ic_file_empty;
        }
    }


    @Override
    public int getFolderIcon(final Context ctx, final CmisItem item)
    {
        int resId = 0;

        // A CmisWorkspace with a session gets the flag resource id as is. The folderIconRes fallback
        // applies only in the other branch.
        if (item instanceof CmisWorkspace && getSession() != null)
        {
            // The flag id is returned as is, even when it is 0.
            resId = getSession().getFlagResourceId(item);
        }
        else
        {
            if (useExtension)
            { // try by extension
                final String result = item.getTypeId();
                if (result != null)
                {
                    // Splits at the last colon. Example: type id "cmis:Document" yields the name
                    // "ic_file_" plus "Document" passed through StringUtils.toLower. lastDot > 0
                    // rejects a leading colon, and the length check rejects a trailing colon.
                    final int lastDot = result.lastIndexOf(':');
                    if (lastDot > 0 && (lastDot + 1) < result.length())
                    {
                        resId = resources.getDrawableId("ic_file_" +
                                                        StringUtils.toLower(result.substring(lastDot + 1), false));
                    }
                }
            }
            // Reached with 0 when lookup is off, the type id is null or has no usable segment, or
            // the lookup gave no id.
            if (resId == 0)
            {
                // not by extension
                resId = folderIconRes;
            }
        }

        return resId;
    }

    protected WorkspaceFileListener getSession()
    {
        final Session client = getClient();
        // Null when the application or its config is missing; getFolderIcon then takes the
        // extension path.
        return client != null
               ? client.getFileListener()
               : null;
    }

    protected Session getClient()
    {
        return getApplication() != null
               ? getApplication().getConfig()
               : null;
    }

    protected CmisClientApp getApplication()
    {
        return CmisClientApp.getInstance();
    }

}
