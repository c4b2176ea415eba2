/*
 * Acts as a cache-loader Decider that returns a code for each child entry. The two constructor
 * flags set the code returned for disallowed documents and the values getOffset and getLength
 * report.
 */
package com.evnetia.android.cmis.client.action;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cache.job.CacheLoader.Decider;
import com.evnetia.android.binding.SecureDocumentHandler;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.Session;

public class DropPolicy implements Decider {
	private final int fileFlag;
	private final int folderFlag;

	/**
	 * Stores 1 or -1 for documents and 2 or -1 for folders; for example, (true, false) gives
	 * fileFlag 1 and folderFlag -1.
	 */
	public DropPolicy(final boolean allowDocuments, final boolean allowFolders) {
		this.fileFlag = allowDocuments ? 1 : -1;
		this.folderFlag = allowFolders ? 2 : -1;
	}

	protected static CmisClientApp getClient() {
		return (CmisClientApp) BaseApplication.getInstance();
	}

	/**
	 * Returns null when there is no client instance.
	 */
	protected static Session getSettings() {
		return getClient() != null ? getClient().getConfig() : null;
	}

	@Override
	public int decide(final CmisStorage storage, final CmisItem folderToLoad, final CmisEntry child) {
		if (child instanceof DocumentItem) {
			DocumentItem document = (DocumentItem) child;
			// A document whose content type and type info the session does not allow gets 0 when
			// documents were disallowed and 2 otherwise; allowed documents go on to return 1.
			if (!getSettings().isAllowed(document.getContentType(), document.getTypeInfo())) {
				return (this.fileFlag == -1) ? 0 : 2;
			}
		}

		// encrypted folders are skipped unless they can be handled
		if (child instanceof CmisFolder && child.hasEncryption()) {
			// Returns 0 when CMS is unsupported for the folder or the session is not encrypted;
			// otherwise the folder gets 1.
			if(!SecureDocumentHandler.isCmsSupported(child) || !getSettings().isEncrypted()) {
				return 0;
			}

			return 1;
		}
		return 1;
	}

	@Override
	public int getOffset(CmisStorage storage, CmisItem folderToLoad, CmisEntry entry) {
		// Returns fileFlag unchanged, 1 or -1, whatever the arguments; getLength does the same
		// with folderFlag.
		return this.fileFlag;
	}

	@Override
	public int getLength(CmisStorage storage, CmisItem folderToLoad, CmisEntry entry) {
		return this.folderFlag;
	}

}
