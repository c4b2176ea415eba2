/*
 * Rejects entries by their runtime type according to two flags fixed at construction: CmisItem
 * entries when excludeFiles is set, DocumentItem entries when excludeLinks is set.
 */
package com.talrania.android.utils.filter;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;

public class ExclusionFilter implements Filter {

	private boolean excludeFiles = false;
	private boolean excludeLinks = false;

	public ExclusionFilter(boolean excludeFiles, boolean excludeLinks) {
		this.excludeFiles = excludeFiles;
		this.excludeLinks = excludeLinks;
	}

	@Override
	public boolean accept(CmisStorage tank, CmisItem parent, CmisEntry entry) {
		// With both flags false every entry passes; tank and parent are not consulted.
		return !(excludeFiles && entry instanceof CmisItem)
		&& !(excludeLinks && entry instanceof DocumentItem);
	}
}
