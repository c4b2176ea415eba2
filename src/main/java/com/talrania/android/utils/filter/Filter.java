/*
 * Contract for deciding, per entry and its parent item within a storage, whether the entry is
 * kept; true means accepted.
 */
package com.talrania.android.utils.filter;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;

public interface Filter {
    boolean accept(CmisStorage tank, CmisItem parent, CmisEntry entry);
}
