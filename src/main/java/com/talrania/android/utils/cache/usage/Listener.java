/*
 * Callbacks through which a tracker reports file writes and asks whether an entry should load.
 */
package com.talrania.android.utils.cache.usage;

import com.talrania.android.utils.cmis.document.CmisEntry;

import java.io.File;

public interface Listener
{
    void onFileWritten(File file, int result, String message);
    boolean shouldLoad(CmisEntry entry, long timeSinceCheckedMs);
}
