/*
 * Exposes the entries of the app's CMIS session to the Android document picker as roots, folders,
 * documents, thumbnails and searches. Document ids have four colon-separated parts. Queries take
 * the entry id from the last part and look it up in the session's storage. When it is missing,
 * createEntry loads it from the server and parks it in a temporary folder; when it is stale,
 * refreshEntry reloads it. addEntryRow then turns each entry into a LoadingCursor row. Login and
 * passcode states replace results with placeholder rows and launch the main activity. Each server
 * call is wrapped in a telemetry trace, and onCreate must run before any row is built.
 */
package com.evnetia.android.cmis.client.loading;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor.RowBuilder;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.atom.CmisEntryParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.DocumentsUtils;
import com.talrania.android.utils.common.FileInfo;
import com.talrania.android.utils.common.Stopwatch;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.DownloadAction;
import com.evnetia.android.cmis.client.action.EditInAction;
import com.evnetia.android.cmis.client.action.FileOpenAction;
import com.evnetia.android.cmis.client.action.FileUploadFunction;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.SyncItem;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * Keeps no request state of its own beyond the icon cache; every call reads the current session
 * again through the app singleton, so a changed session is picked up on the next query.
 */
public abstract class BaseDocumentsProvider extends DocumentsProvider {

    private final static Log2 logger = Log2.getLogger(BaseDocumentsProvider.class);

    /**
     * Assigned in onCreate and dereferenced by addEntryRow for every document row, so rows can
     * only be built after onCreate has run.
     */
    private ViewUtils.ResourceIdCache iconResolver;

    private final boolean enabled;

    /**
     * LOGIN and LOCK are placeholder id parts written by the login and lock root rows;
     * getFolderPart and getDocumentPart throw a ClientException when they meet them, and query
     * catch blocks turn that into a prompt row.
     */
    private static final String LOGIN = "LOGIN";
    private static final String LOCK = "LOCK";
    /**
     * The DOCUMENT variants mark the prompt rows placed inside a placeholder root, so opening
     * those rows throws again and shows the same prompt.
     */
    private static final String DOCUMENT_LOGIN = "DOCUMENTLOGIN";
    private static final String DOCUMENT_LOCK = "DOCUMENTLOCK";
    /**
     * Used as the root part of the synchronization root's id, for example "_:SYNCHRONIZATION:_:_",
     * which isSyncDocument checks for.
     */
    private static final String SYNCHRONIZATION = "SYNCHRONIZATION";
    /**
     * Id of the storage folder that collects entries createEntry had to load from the server.
     */
    private static final String TEMP_FOLDER = "StorageProviderTempDirectory";

    /**
     * Default root columns, used by queryRoots when the caller passes a null projection.
     */
    private static final String[] rootProjection = { Root.COLUMN_ROOT_ID,
	    Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS, Root.COLUMN_ICON,
	    Root.COLUMN_TITLE, Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID,
	    Root.COLUMN_AVAILABLE_BYTES };

    /**
     * Default document columns, used by every document query when the caller passes a null
     * projection.
     */
    private static final String[] documentProjection = { Document.COLUMN_DOCUMENT_ID,
	    Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
	    Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
	    Document.COLUMN_SIZE, Document.COLUMN_ICON, };

    public BaseDocumentsProvider() {
	enabled = false;
    }

    /**
     * The authority is derived from the runtime class, so each concrete provider builds URIs under
     * its own authority; the same holds for the two builders below.
     */
    private Uri buildSearchUri(String parentDocumentId, String query) {
	return DocumentsContract.buildSearchDocumentsUri(
		DocumentsUtils.documentsAuthority(getClass()), parentDocumentId, query);
    }

    private Uri buildChildrenUri(String parentDocumentId) {
	return DocumentsContract.buildChildDocumentsUri(DocumentsUtils.documentsAuthority(getClass()),
		parentDocumentId);
    }

    private Uri buildDocumentUri(String documentId) {
	return DocumentsContract.buildDocumentUri(DocumentsUtils.documentsAuthority(getClass()),
		documentId);
    }

    private static CmisClientApp getApp() {
	return CmisClientApp.getInstance();
    }

    private static String[] orDefaultRoots(String[] projection) {
	return (projection == null) ? rootProjection : projection;
    }

    private static String[] orDefaultDocumentProjection(String[] projection) {
	return (projection == null) ? documentProjection : projection;
    }

    /**
     * Null when the app singleton is not available, which makes the storage, sync provider and
     * online checks below fall back as well.
     */
    private static Session getSession() {
	return (getApp() != null) ? getApp().getConfig() : null;
    }

    private static CmisStorage getRepository() {
	Session session = getSession();
        return (session != null) ? session.getStorage() : null;
    }

    private SyncStatusProvider getItemLoader() {
	Session session = getSession();
	return (session != null) ? session.getSyncStatusProvider() : null;
    }

    private ContentResolver getContentResolver2() {
	return getApp().getContentResolver();
    }

    /**
     * The offline-mode message takes precedence over the connection-closed one. When connected and
     * not in offline mode, the result is null and refreshEntry sets no error.
     */
    private String getErrorMessage() {
	String message = (!getSession().isConnected()) ? getContext().getString(ResourceIds.StringResources.StrErrConnectionClosed) : null;
	return isOfflineMode() ? getContext().getString(ResourceIds.StringResources.StrErrCannotLoadInOfflineMode) : message;
    }

    /**
     * True when the session fails validation or when the app is in the foreground; queryRoots then
     * shows the lock root and handleLocked replaces query results with a passcode prompt.
     */
    private boolean isPasscodeRequired() {
	return !getApp().validateSession() || getApp().isInForeground();
    }

    /**
     * Returns true when the session is online, or when it is in offline mode while also
     * offline-capable and active. It returns false without a session, which queryRoots treats as
     * needing login.
     */
    private boolean isOffline() {
	Session session = getSession();
	if (session != null) {
	    boolean offlineMode = session.isOfflineMode() && session.isOfflineCapable() && session.isActive();
	    return session.isOnline() || offlineMode;
	}
	return false;
    }

    /**
     * Treats a missing session as offline mode, so rows lose their write and create flags when no
     * session exists.
     */
    private boolean isOfflineMode() {
	Session session = getSession();
	return (session != null) ? session.isOfflineMode() : true;
    }

    private void addRowExtras(RowBuilder row) {
    }

    public ServiceRegistry getSettings() {
	return getApp().getStatsManager();
    }

    // Document ids consist of four colon-separated parts; absent parts are written as "_".
    private String buildDocumentId(String first, String rootPart, String folderPart, String documentPart) {
	// Example: buildDocumentId(null, null, "A", "B") gives "_:_:A:B", and buildDocumentId(null,
	// SYNCHRONIZATION, null, null) gives "_:SYNCHRONIZATION:_:_".
	return MessageFormat.format("{0}:{1}:{2}:{3}", first == null ? "_" : first,
		rootPart == null ? "_" : rootPart, folderPart == null ? "_" : folderPart,
		documentPart == null ? "_" : documentPart);
    }

    /**
     * Returns the requested part only when the id splits into exactly four parts. Otherwise, for
     * example for an id whose entry part itself contains a colon, it returns the whole id
     * unchanged. Absent parts come back as "_", not null.
     */
    private String getIdPart(String documentId, int index) {
	if (!StringUtils.isNullOrEmpty(documentId)) {
	    String[] parts = documentId.split(":");
	    if (parts.length == 4 && index < 4) {
		documentId = parts[index];
	    }
	}
	return documentId;
    }

    private String getRootPart(String documentId) {
	return getIdPart(documentId, 1);
    }

    /**
     * Placeholder folder parts throw a ClientException carrying the localized login or passcode
     * prompt; callers use that message as the display name of the prompt row.
     */
    private String getFolderPart(String documentId) throws ClientException {
	String folderId = getIdPart(documentId, 2);
	if (LOGIN.equals(folderId)) {
	    throw new ClientException(getApp().getString(ResourceIds.StringResources.StrLogin));
	}
	if (LOCK.equals(folderId)) {
	    throw new ClientException(getApp().getString(ResourceIds.StringResources.StrEnterPasscode));
	}
	return folderId;
    }

    /**
     * Accepts both the root placeholders and the DOCUMENT variants, so a prompt row opened again
     * keeps producing the prompt instead of a lookup.
     */
    private String getDocumentPart(String documentId) throws ClientException {
	String entryId = getIdPart(documentId, 3);
	if (DOCUMENT_LOGIN.equals(entryId) || LOGIN.equals(entryId)) {
	    throw new ClientException(getApp().getString(ResourceIds.StringResources.StrLogin));
	}
	if (DOCUMENT_LOCK.equals(entryId) || LOCK.equals(entryId)) {
	    throw new ClientException(getApp().getString(ResourceIds.StringResources.StrEnterPasscode));
	}
	return entryId;
    }

    /**
     * Uses only the entry part of the id for the lookup; the folder part plays no role here. It
     * returns null when the storage is missing or has no such entry.
     */
    private CmisEntry getEntity(String documentId) throws ClientException {
	String entryId = getDocumentPart(documentId);
	CmisStorage storage = getRepository();
	return (storage != null) ? storage.findById(entryId) : null;
    }

    // Returns the root entry with the given id, or the storage itself if none matches.
    private static CmisEntry findRootEntry(String rootId) {
	CmisEntry rootEntry = null;
	// A null or empty id returns null. A non-empty id with no matching top-level child falls back
	// to the storage, and to null when there is no storage.
	if (!StringUtils.isNullOrEmpty(rootId)) {
	    CmisStorage storage = getRepository();
	    if (storage != null) {
		for (CmisEntry entry : storage.getChildren()) {
		    if (StringUtils.equalsNullSafe(rootId, entry.getId2())) {
			rootEntry = entry;
			break;
		    }
		}
	    }
	    if (rootEntry == null) {
		rootEntry = storage;
	    }
	}
	return rootEntry;
    }

    /**
     * Notifies the session listener with a new trace. A workspace triggers onFolderOpened and null
     * triggers onSessionOpened. Nothing happens without a session or listener, and the closing log
     * entry and trace end run in finally even if the listener throws.
     */
    private void refreshFolder(CmisWorkspace folder) {
	Session session = getSession();
        if (session != null && session.getListener() != null) {
	    EventLogger logger = getSettings().getWebService();
	    long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
	    try {
		logger.logWithArgs(traceId, 1021L, (byte) 50, (byte) 1, getClass().getSimpleName());
		if (folder != null) {
		    session.getListener().onFolderOpened(session, folder, traceId);
		} else {
		    session.getListener().onSessionOpened(session, traceId);
		}
	    } finally {
		logger.log(traceId, 1021L, (byte) 50, (byte) 2);
		Telemetry.end(traceId);
	    }
	}
    }

    /**
     * Walks the queue of entries breadth-first, filling the cursor when one is given, or else the
     * results queue. When both are null, nothing happens. The counter is the current cursor or
     * queue size, compared against maxResults. A maxResults of -1 sets the counter to -2, which is
     * always below -1, so the walk runs until the queue is empty. Example: with maxResults 10 and
     * three rows already present, the walk stops once the cursor reaches ten rows.
     */
    private long collectFiles(long elapsedTotal, final LoadingCursor cursor,
	    PriorityQueue<CmisEntry> results, final LinkedList<CmisEntry> entries,
	    int maxResults, CmisEntry baseFolder, String nameFilter) {
	if (null != cursor || null != results) {
	    int counter = (maxResults == -1) ? -2 : (cursor != null) ? cursor.getCount() : results.size();
	    while (!entries.isEmpty() && counter < maxResults) {
		CmisEntry current = entries.removeFirst();
		if (current instanceof CmisItem) {
		    // Timing is added only while the running total is below 5000, so the returned total
		    // stops growing once it reaches that value.
		    if (elapsedTotal < 5000) {
			elapsedTotal += measureElapsed(current, 1002L);
		    }
		    // Children are appended to the end of the queue, so every entry of one level is
		    // handled before the next level.
		    entries.addAll(((CmisItem) current).getChildren());
		} else if (current instanceof DocumentItem) {
		    // The name filter is a case-insensitive substring match; a null filter accepts every
		    // document. Entries that are neither CmisItem nor DocumentItem are dropped.
		    if (nameFilter == null || StringUtils.containsAnyIgnoreCase(current.getName(), new String[] { nameFilter })) {
			if (null != cursor) {
			    addEntryRow(cursor, current, baseFolder, false);
			} else if (null != results) {
			    results.add(current);
			}
		    }
		}
		counter = (maxResults == -1) ? -2 : (cursor != null) ? cursor.getCount() : results.size();
	    }
	}
	return elapsedTotal;
    }

    private long measureElapsed(CmisEntry entry, long serviceId) {
	Stopwatch timer = new Stopwatch();
	timer.start();
	boolean isFolder = entry instanceof CmisFolder;
	return timer.elapsedMillis();
    }

    /**
     * The login root points to the placeholder document "_:_:LOGIN:LOGIN", so browsing it makes
     * the id helpers throw and the queries show a login prompt row.
     */
    private void addLoginRow(LoadingCursor cursor) {
	if (null != cursor) {
	    RowBuilder row = cursor.newRow();
	    row.add(Root.COLUMN_ROOT_ID, LOGIN);
	    row.add(Root.COLUMN_TITLE, getContext().getString(ResourceIds.StringResources.StrAppName));
	    row.add(Root.COLUMN_SUMMARY, getContext().getString(ResourceIds.StringResources.StrNoLogin));
	    row.add(Root.COLUMN_DOCUMENT_ID, buildDocumentId(null, null, LOGIN, LOGIN));
	    row.add(Root.COLUMN_ICON, ResourceIds.DrawableResources.icon_outline);
	    row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
	}
    }

    /**
     * Same shape as the login root, but with LOCK parts, so browsing it produces the passcode
     * prompt.
     */
    private void addLockRow(LoadingCursor cursor) {
	if (null != cursor) {
	    RowBuilder row = cursor.newRow();
	    row.add(Root.COLUMN_ROOT_ID, LOCK);
	    row.add(Root.COLUMN_TITLE, getContext().getString(ResourceIds.StringResources.StrAppName));
	    row.add(Root.COLUMN_SUMMARY, getContext().getString(ResourceIds.StringResources.StrActivatedPasscode));
	    row.add(Root.COLUMN_DOCUMENT_ID, buildDocumentId(null, null, LOCK, LOCK));
	    row.add(Root.COLUMN_ICON, ResourceIds.DrawableResources.icon_outline);
	    row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
	}
    }

    /**
     * The synchronization folder row has no size, date or flags; its id is recognised by its root
     * part alone.
     */
    private void addSyncRow(LoadingCursor cursor) {
	if (null != cursor) {
	    RowBuilder row = cursor.newRow();
	    row.add(Document.COLUMN_DOCUMENT_ID, buildDocumentId(null, SYNCHRONIZATION, null, null));
	    row.add(Document.COLUMN_DISPLAY_NAME, getContext().getString(ResourceIds.StringResources.StrSynchronization));
	    row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
	    row.add(Document.COLUMN_ICON, ResourceIds.DrawableResources.icon_outline);
	}
    }

    /**
     * Looks up the temporary folder by name. If it is missing, the method creates it under
     * rootDocId, gives it the fixed id, fixes its URLs against the storage and adds it to the
     * storage, so later calls find it again. It returns null only when there is no storage.
     */
    private CmisFolder getTempFolder(String rootDocId) {
	CmisFolder tempFolder = null;
	CmisStorage storage = getRepository();
	if (null != storage) {
	    CmisEntry tempEntry = getRepository().findEntryByName(TEMP_FOLDER);
	    tempFolder = (tempEntry instanceof CmisFolder) ? (CmisFolder) tempEntry : null;
	    if (null == tempFolder) {
		tempFolder = new CmisFolder(rootDocId);
		tempFolder.setId(TEMP_FOLDER);
		CmisEntryParser.fixEntryUrls(tempFolder, getRepository());
		storage.addEntry(tempFolder);
	    }
	}
	return tempFolder;
    }

    /**
     * Builds one document row. The MIME type is null when resolveMimeType finds the entry cannot
     * be opened. Folders get size 0, and entries without a change date get last-modified 0. Both a
     * null entry and a null cursor add nothing.
     */
    private void addEntryRow(LoadingCursor cursor, CmisEntry entry, 
        CmisEntry parent, boolean addSubFolder) {
	if (entry == null || cursor == null) {
	    return;
	}
	boolean offlineMode = isOfflineMode();
	String mimeType = resolveMimeType(entry, offlineMode);
	int flags = 0;
	String displayName = null;
	long changeStamp = 0, fileSize = 0;
	if (entry instanceof CmisItem) {
	    CmisItem folder = (CmisItem) entry;
	    displayName = folder.getName();
	    // Appends the parent's name in brackets, for example "Reports [Main]"; every call in this
	    // class passes false.
	    if (addSubFolder && parent != null) {
		displayName += " [" + parent.getName() + "]";
	    }
	    // Create and write flags are given only outside offline mode, so in offline mode the
	    // picker shows every row as read-only.
	    if (!offlineMode && FileUploadFunction.canUploadTo(entry)) {
		flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
	    }
	} else if (entry instanceof DocumentItem) {
	    DocumentItem doc = (DocumentItem) entry;
	    displayName = doc.getName2();
	    if (!offlineMode) {
		if (EditInAction.isEditable(doc)) {
		    flags |= Document.FLAG_SUPPORTS_WRITE;
		}
	    }
	}
	changeStamp = (entry.getChangeDate() != null) ? entry.getChangeDate().getTime() : changeStamp;
	fileSize = (entry instanceof DocumentItem) ? ((DocumentItem) entry).getSize() : fileSize;
	// Every row, folder or document, advertises thumbnail support; openDocumentThumbnail returns
	// null when none can be loaded.
	flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
	RowBuilder row = cursor.newRow();
	// The folder part holds the parent's id, or "_" when there is no parent, and the last part
	// holds the entry id, for example "_:_:root1:doc42".
	String docId = buildDocumentId(null, null, parent != null ? parent.getId2() : null, entry.getId2());
	row.add(Document.COLUMN_DOCUMENT_ID, docId);
	row.add(Document.COLUMN_DISPLAY_NAME, displayName);
	row.add(Document.COLUMN_SIZE, fileSize);
	row.add(Document.COLUMN_MIME_TYPE, mimeType);
	row.add(Document.COLUMN_LAST_MODIFIED, changeStamp);
	row.add(Document.COLUMN_FLAGS, flags);
	int iconId = 0;
	if (entry instanceof CmisItem) {
	    iconId = ResourceIds.DrawableResources.ic_file_folder;
	} else if (entry instanceof DocumentItem) {
	    String fileExt = ((DocumentItem) entry).getExtension();
	    if (null != fileExt) {
		// The icon is looked up by resource name from the extension, for example "pdf" gives
		// "ic_file_pdf". A lookup result of 0, like a missing extension, falls back to the generic
		// file icon below.
		String iconName = "ic_file_" + StringUtils.toLower(fileExt, false);
		iconId = iconResolver.getDrawableId(iconName);
	    }
	}
	row.add(Document.COLUMN_ICON, (iconId != 0) ? iconId : ResourceIds.DrawableResources.ic_file);
	addRowExtras(row);
    }

    /**
     * Writes a directory row without size or date. Used for prompt rows, whose parent and entry
     * parts are placeholders so opening them throws the prompt again.
     */
    private void addFolderRow(LoadingCursor cursor, String displayName,
	    String parentId, String entryId) {
	if (null != cursor) {
	    RowBuilder row = cursor.newRow();
	    row.add(Document.COLUMN_DOCUMENT_ID, buildDocumentId(null, null, parentId, entryId));
	    row.add(Document.COLUMN_DISPLAY_NAME, displayName);
	    row.add(Document.COLUMN_SIZE, null);
	    row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
	    row.add(Document.COLUMN_LAST_MODIFIED, null);
	    row.add(Document.COLUMN_FLAGS, 0);
	    row.add(Document.COLUMN_ICON, ResourceIds.MipmapResources.icon);
	}
    }

    /**
     * Gives "application/octet-stream" for a null or missing file, the directory type for a
     * directory, and the extension-based type otherwise.
     */
    private static String resolveFileMimeType(File file) {
	String mimeType = "application/octet-stream";
	if (null != file && file.exists()) {
	    mimeType = file.isDirectory() ? Document.MIME_TYPE_DIR
		: getMimeTypeFromName(file.getName());
	}
	return mimeType;
    }

    private static String resolveMimeType(CmisEntry entry, boolean offlineMode) {
	String resolvedType = null;
	// In offline mode, an entry is openable when it is not a document or can be opened from the
	// local repository, and it is either unencrypted or the session allows online access. Online,
	// the decision is FileOpenAction.isOpenable. A true result here makes the method return null.
	boolean cannotOpen = entry != null && !(offlineMode ?
	    (!(entry instanceof DocumentItem) || FileOpenAction.isOpenableIn(entry, getRepository(), !offlineMode))
		&& (!entry.isEncrypted()
		    || getSession().isOnlineAllowed()) : FileOpenAction.isOpenable(entry, true));
	// Folders map to the directory type. Documents use their own type info, or their local file
	// name when they have none. Any other entry type yields null.
	if (null != entry && !cannotOpen) {
	    if (entry instanceof CmisItem) {
		resolvedType = Document.MIME_TYPE_DIR;
	    } else if (entry instanceof DocumentItem) {
		MimeType mimeType = ((DocumentItem) entry).getTypeInfo();
		resolvedType = mimeType != null ? mimeType.toMimeString() :
		    resolveFileMimeType(entry.getLocalFile());
	    }
	}
	return resolvedType;
    }

    /**
     * Only runs when no cached entry was passed in and a storage exists; otherwise the argument
     * comes back unchanged. Callers compare the result with what they passed in, using ==, to tell
     * whether the entry was just loaded. The "_" placeholder counts as non-empty, so an id like
     * "_:_:_:x" still passes the check.
     */
    private CmisEntry createEntry(String documentId, String entryType, CmisEntry entry) throws ClientException {
	if (null == entry && getRepository() != null) {
	    String entryId = getDocumentPart(documentId);
	    String folderId = getFolderPart(documentId);
	    if (!StringUtils.isNullOrEmpty(entryId) && !StringUtils.isNullOrEmpty(folderId)) {
		CmisEntry newEntry = null;
		// The requested type picks the class that is loaded. Any other value, including the null
		// that queryDocument passes, uses the plain CmisEntry class.
		if ("cmis:folder".equals(entryType)) {
		    newEntry = new CmisFolder(folderId);
		} else if ("cmis:document".equals(entryType)) {
		    newEntry = new DocumentItem(folderId);
		} else {
		    newEntry = new CmisEntry(folderId);
		}
		newEntry.setId(entryId);
		CmisEntryParser.fixEntryUrls(newEntry, getRepository());
		try {
		    // Loaded from the server; an id the server does not know gives no entry.
		    newEntry = newEntry.loadEntry(getRepository(), null, null, null, 0L);
		} catch (Throwable ex) {
		    // Every load failure, of any throwable type, is turned into a ClientException, which
		    // the query methods handle like an unknown id.
		    throw new ClientException(ex.getLocalizedMessage());
		}
		// A successfully loaded entry is parked in the temporary folder; an entry the server does
		// not know leaves the folder unchanged and the method returns null.
		CmisFolder folder = getTempFolder(folderId);
		if (null != folder && null != newEntry) {
		    folder.addEntry(newEntry);
		}
		entry = newEntry;
	    }
	}
	return entry;
    }

    /**
     * Reloads only entries that hasAccess rejects; accepted entries come back untouched. Folders
     * reload their children and other entries reload themselves. The cursor receives the
     * notification URI and loading state only when one is given.
     */
    private CmisEntry refreshEntry(LoadingCursor cursor, CmisEntry entry) throws ClientException {
	if (null != entry) {
	    String entryId = entry.getId2();
	    boolean validated = hasAccess(entry);
	    long serviceId = (entry instanceof CmisItem) ? 1003L : 1004L;
	    if (!validated) {
		EventLogger logger = getSettings().getStorageProvider();
		long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
		Uri notificationUri = (entry instanceof CmisItem) ? buildChildrenUri(entryId) : buildDocumentUri(entryId);
		String errorMessage = getErrorMessage();
		if (!StringUtils.isNullOrEmpty(errorMessage) && cursor != null) {
		    // The entry name fills any {0} placeholder in the message, and the error is set before
		    // the load starts.
		    cursor.setError(MessageFormat.format(errorMessage, entry.getName()));
		}
		try {
		    logger.logWithArgs(traceId, serviceId, (byte) 50, (byte) 1, entryId);
		    // Without a cursor, no notification URI is passed to the load, so no change
		    // notification is registered for it.
		    notificationUri = null == cursor ? null : notificationUri;
		    CmisEntry resultEntry = (entry instanceof CmisItem) ?
			((CmisItem) entry).loadChildren(getRepository(), null, notificationUri, null, null, null, traceId)
		    	: entry.loadEntry(getRepository(), null, notificationUri, null, traceId);
		    if (null != cursor) {
			cursor.setNotificationUri(getContentResolver2(), notificationUri);
			// The cursor stays in loading state only for an entry that was never refreshed and has
			// no error message.
			cursor.setLoading(!(entry.getRefreshTime() > 0 || errorMessage != null));
		    }
		    // A different non-null result replaces the entry; a null result keeps the one passed
		    // in.
		    entry = (resultEntry != entry && resultEntry != null) ? resultEntry : entry;
		} catch (TimeoutException ex) {
		} catch (Throwable ex) {
		    if (cursor != null) {
			cursor.setError(ex.getLocalizedMessage());
		    }
		    // Other load failures are both shown on the cursor and rethrown, so the query's catch
		    // block can add prompt rows or start the login screen.
		    throw new ClientException(ex.getLocalizedMessage());
		} finally {
		    logger.log(traceId, serviceId, (byte) 50, (byte) 2);
		    Telemetry.end(traceId);
		}
	    }
	}
	return entry;
    }

    private CmisEntry downloadFile(DocumentItem entry, CancellationSignal signal)
	throws FileNotFoundException {
	// The session must accept the document's type before any download; a null entry or a refusal
	// fails at once.
	if (null == entry || !getSession().ensureDownloaded(entry.getTypeInfo(), entry.getContentType(), true)) {
	    throw new FileNotFoundException("Failed to download file for: " + entry);
	}
	DownloadAction downloadAction = new DownloadAction();
	try {
	    // Every failure, whether refusal, timeout or any other throwable, surfaces as
	    // FileNotFoundException; openDocument decides whether to tolerate it.
	    return downloadAction.fetchFile(getRepository(), entry, signal, null);
	} catch (TimeoutException ex) {
	    throw new FileNotFoundException("Failed to download file for: " + entry);
	} catch (Throwable ex) {
	}
	throw new FileNotFoundException("Failed to download file for: " + entry);
    }

    /**
     * A dirty entry always counts as valid. Otherwise the entry must pass the folder test, which
     * every entry that is not a CmisItem passes, and the repository must be active or the entry
     * already refreshed. A false result makes refreshEntry reload the entry.
     */
    private boolean hasAccess(CmisEntry entry) {
	boolean valid = false;
	if (null != entry) {
	    boolean editing = entry.isDirty();
	    boolean isFolder = entry instanceof CmisItem ? ((CmisItem) entry).isFolder() : true;
	    boolean refreshed = entry.isRefreshed(getRepository());
	    if (editing) {
		valid = true;
	    } else if (isFolder && (getRepository().isActive() || refreshed)) {
		valid = true;
	    }
	}
	return valid;
    }

    /**
     * Runs a document search under the folder. It returns the search, which the caller must unlock
     * after reading, or null when search is disabled, no limit is set or the search fails.
     */
    private CmisSearch searchItems(final LoadingCursor cursor, CmisWorkspace folder, String query) {
	CmisSearch search = null;
	if (folder != null) {
	    EventLogger logger = getSettings().getStorageProvider();
	    final long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
	    try {
		String folderId = folder.getId2();
		logger.logWithArgs(traceId, 1002L, (byte) 50, (byte) 1, folderId, query);
		// All of these must hold: a session with search enabled, settings whose config has the
		// "document" category, and a non-zero maximum item count.
		if (getSession() != null && getSession().isSearchEnabled() && getSession().getSettings() != null) {
		    MobileAppConfig config = getSession().getSettings().getConfig();
		    if (config != null && config.hasSearchCategory("document")) {
			int maxItems = getSession().getMaxSearchItems();
			if (maxItems != 0) {
			    String[] categories = { "document", getApp().getString(ResourceIds.StringResources.StrDocument) };
			    Object[] params = { null, "document", query };
			    String title = CmisSearch.buildTitle(getApp(), categories, query);
			    // When no title can be built, the query is quoted as the title, for example report
			    // becomes "report" with quotes; the query is the last element of params.
			    title = (title == null) ? "\"" + params[params.length - 1].toString() + "\"" : title;
			    // The session adjusts the search parameters for this folder before they are passed
			    // to the repository search.
			    getSession().applySearchParams(params, folder);
			    Uri notificationUri = buildSearchUri(folderId, query);
			    // The callable supplies folders built from the sync cache, and returns null when
			    // there is no sync provider or cache.
			    search = getRepository().search(folderId, maxItems,
				title, new Callable<List<CmisFolder>>() {
				    @Override
				    public List<CmisFolder> call() {
					List<CmisFolder> entries = null;
					SyncStatusProvider itemLoader = getItemLoader();
					if (itemLoader != null) {
					    List<SyncItem> cached = itemLoader.getCachedEntries();
					    if (cached != null) {
						entries = itemLoader.getBaseEntries(cached, true,
						    getApp().getString(ResourceIds.StringResources.StrLoading), traceId, null);
					    }
					}
					return entries;
				    }
				}, false, 30, params);
			    if (search != null) {
				// A search that is still loading is returned as it is; only a search that is not
				// loading is loaded further or reported here.
				if (!search.isLoading()) {
				    if (isOfflineMode()) {
					String message = getContext().getString(ResourceIds.StringResources.StrSearchLocalInOfflineMode);
					if (!StringUtils.isNullOrEmpty(message) && cursor != null) {
					    cursor.setError(MessageFormat.format(message, search.getName()));
					}
				    }
				    final CmisSearch finalSearch = search;
				    Runnable onResultFound = new Runnable() {
					@Override
					public void run() {
					    // Shows a toast only once the search is complete or has hit its limit; the
					    // limit message takes precedence.
					    if (finalSearch.isLoaded() || finalSearch.isLimitReached()) {
						int message = finalSearch.isLimitReached() ? ResourceIds.StringResources.StrTooMuchSearchResults :
						    ResourceIds.StringResources.StrNoMoreSearchResults;
						getApp().showToast(null, message, Toast.LENGTH_SHORT);
					    }
					}
				    };
				    // A search that is not complete and holds fewer than 30 items is loaded in
				    // blocking mode. Otherwise the callback runs at once, so the toast still
				    // appears.
				    if (!search.isLoaded() && search.getItemCount() < 30) {
					if (null != cursor) {
					    cursor.setNotificationUri(getContentResolver2(), notificationUri);
					    cursor.setLoading(!(search.getRefreshTime() > 0));
					} else {
					    // Without a cursor, no notification URI is registered for the load.
					    notificationUri = null;
					}
					search.loadEntriesBlocking(getRepository(), null, notificationUri, null,
					    onResultFound, null, traceId);
				    } else {
					onResultFound.run();
				    }
				}
			    }
			}
		    }
		}
	    } catch (Throwable ex) {
		// On any failure the search is unlocked before being dropped, so the caller never receives
		// a locked search it does not know about.
		if (cursor != null) {
		    cursor.setError(ex.getLocalizedMessage());
		}
		if (search != null) {
		    search.unlock();
		}
		search = null;
	    } finally {
		logger.log(traceId, 1002L, (byte) 50, (byte) 2);
		// Telemetry is flushed before the trace ends.
		Telemetry.flush();
		Telemetry.end(traceId);
	    }
	}
	return search;
    }

    /**
     * Only the root part is checked, so every id whose second part is SYNCHRONIZATION counts,
     * whatever its other parts are.
     */
    private boolean isSyncDocument(String documentId) {
	return SYNCHRONIZATION.equals(getRootPart(documentId));
    }

    /**
     * Launches the login activity only when all three hold. The id must be a real one, since
     * placeholders make getDocumentPart throw and leave rootDocId null. The session must be
     * neither online nor offline with its cache. The projection must be null or ask for the
     * document id alone.
     */
    private boolean handleUnauthorized(String documentId, Uri notificationUri, String[] projection) {
	boolean handled = false;
	String rootDocId = null;
	try {
	    rootDocId = getDocumentPart(documentId);
	} catch (ClientException ignore) {
	}
	if (!StringUtils.isNullOrEmpty(rootDocId) && !isOffline()
	    && (null == projection || (projection.length == 1 && projection[0]
	    .equals(Document.COLUMN_DOCUMENT_ID)))) {
	    startMainActivity(notificationUri);
	    handled = true;
	}
	return handled;
    }

    /**
     * When a passcode is required, the method registers the notification URI, starts the main
     * activity and adds a passcode prompt row. The prompt row's id is
     * "_:_:DOCUMENTLOCK:DOCUMENTLOCK". A null cursor, as from openDocument, still starts the
     * activity but adds no row.
     */
    private boolean handleLocked(LoadingCursor cursor, Uri notificationUri) {
	boolean handled = false;
	if (isPasscodeRequired()) {
	    if (cursor != null) {
		cursor.setNotificationUri(getContentResolver2(), notificationUri);
	    }
	    startMainActivity(notificationUri);
	    handled = true;
	    addFolderRow(cursor, getApp().getString(ResourceIds.StringResources.StrEnterPasscode),
		DOCUMENT_LOCK, DOCUMENT_LOCK);
	}
	return handled;
    }

    /**
     * The intent carries a close-after-login flag and the notification URI as a string, or null
     * when there is none.
     */
    private void startMainActivity(Uri externalNotification) {
	String notificationUri = externalNotification != null ? 
	    externalNotification.toString() : null;
	Intent intent = new Intent(getApp(), MainActivity.class);
	// A new task is needed because the activity is started from the application context rather
	// than from an activity.
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.putExtra("ALoginFragmentCloseAfterLogin", true);
	intent.putExtra("ALoginFragmentNotificationUri", notificationUri);
	// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces its
	// extras with these.
	PendingIntent pendingIntent = PendingIntent.getActivity(getApp(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	try {
	    pendingIntent.send();
	} catch (PendingIntent.CanceledException e) {
	    // If the pending intent was cancelled, the activity is started directly with the same
	    // intent.
	    getApp().startActivity(intent);
	}
    }

    private static String getMimeTypeFromName(String filename) {
	int dotIndex = filename.lastIndexOf('.');
	String mimeType = "application/octet-stream";
	if (dotIndex >= 0) {
	    // The extension is taken after the last dot, for example "a.tar.gz" gives "gz". A name
	    // without a dot, or an extension MimeTypeMap does not know, falls back to
	    // "application/octet-stream".
	    String extension = filename.substring(++dotIndex);
	    String extensionMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    if (null != extensionMime) {
		return extensionMime;
	    }
	}
	return mimeType;
    }

    /**
     * The parent must resolve to a cached CmisFolder; placeholder ids, unknown ids and non-folder
     * entries all fail with FileNotFoundException. The result is the new entry's id, or null when
     * the server returns no entry.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
	    throws FileNotFoundException {
	CmisEntry entry = null;
	try {
	    entry = getEntity(parentDocumentId);
	} catch (ClientException ignore) {
	}
	if (!(entry instanceof CmisFolder)) {
	    throw new FileNotFoundException("Failed to create document with name: " + displayName
		+ " at id: " + parentDocumentId);
	}
	CmisFolder folder = (CmisFolder) entry;
	CmisEntry created;
	// The directory MIME type creates a folder on the server. Any other type uploads an empty
	// document with the name and MIME type and waits for the server's entry.
	if (Document.MIME_TYPE_DIR.equals(mimeType)) {
	    CmisFolder newFolder = new CmisFolder(folder.getWorkspaceId(), displayName, getRepository().getRepositoryId());
	    EventLogger logger = getSettings().getStorageProvider();
	    long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
	    try {
		// The start entry and the closing entry in finally share one trace id, so the trace ends
		// even when the upload fails.
		logger.logWithArgs(traceId, 1007L, (byte) 50, (byte) 1, folder.getId2());
		created = folder.uploadChild(getRepository(), newFolder, null, null, null, traceId);
	    } catch (Throwable ex) {
		throw new FileNotFoundException("Failed to create document with name: " + displayName
		    + " at id: " + parentDocumentId);
	    } finally {
		logger.log(traceId, 1007L, (byte) 50, (byte) 2);
		Telemetry.end(traceId);
	    }
	} else {
	    FileUploadFunction uploadFunction = new FileUploadFunction();
	    try {
		FileInfo fileInfo = new FileInfo(null, null, displayName, mimeType);
		created = uploadFunction.uploadFromUri(getRepository(), fileInfo, folder, null, null);
	    } catch (Throwable ex) {
		throw new FileNotFoundException("Failed to create document with name: " + displayName
		    + " at id: " + parentDocumentId);
	    }
	}
	// The returned id uses the created entry's workspace as its folder part.
	return created != null ? buildDocumentId(null, null, created.getWorkspaceId(), created.getId2()) : null;
    }

    /**
     * Deletes the file that the entry's getLocalFile returns; an id that resolves to no entry
     * returns without error. A delete() returning false raises FileNotFoundException.
     */
    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
	CmisEntry entry = null;
	try {
	    entry = getEntity(documentId);
	} catch (ClientException ignore) {
	}
	if (entry != null && !entry.getLocalFile(getRepository()).delete()) {
	    throw new FileNotFoundException("Failed to delete document with id " + documentId);
	}
    }

    /**
     * Returns null for placeholder ids, unknown ids and entries that cannot be opened, because
     * resolveMimeType yields null for them.
     */
    @Override
    public String getDocumentType(String documentId) {
	String mimeType = null;
	try {
	    mimeType = resolveMimeType(getEntity(documentId), isOfflineMode());
	} catch (ClientException ignore) {
	}
	return mimeType;
    }

    /**
     * Creates the icon cache that addEntryRow depends on; returning true reports the provider as
     * ready.
     */
    @Override
    public boolean onCreate() {
	iconResolver = new ViewUtils.ResourceIdCache(getApp());
	return true;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
	    throws FileNotFoundException {
	// Any mode string containing "w" selects write handling.
	boolean writeMode = mode != null && mode.indexOf('w') >= 0;
	CmisEntry entry = null;
	// While a passcode is required, the entry stays null and the method returns null after
	// starting the main activity.
	if (!handleLocked(null, buildDocumentUri(documentId))) {
	    try {
		CmisEntry cached = getEntity(documentId);
		entry = createEntry(documentId, "cmis:document", cached);
		// Only a cached entry opened for reading is refreshed. A freshly loaded entry is already
		// current, and for writing the cached one is used as it is.
		if (cached == entry && !writeMode) {
		    entry = refreshEntry(null, entry);
		}
	    } catch (ClientException ignore) {
	    }
	}
	if (entry instanceof DocumentItem) {
	    DocumentItem document = (DocumentItem) entry;
	    boolean editable = EditInAction.isEditable(document);
	    // Writing into a document that cannot be edited is refused before any download.
	    if (writeMode && !editable) {
		throw new FileNotFoundException("File can not be edited");
	    }
	    try {
		// For example, mode "rw" rethrows a failed download, while "w" or "wt" goes on with the
		// local file.
		downloadFile(document, signal);
	    } catch (FileNotFoundException ex) {
		// In a truncating write mode ("w" or one with "t") a failed download does not stop the
		// open; the local file prepared below is opened anyway. Other modes keep the content.
		if (!writeMode || !("w".equals(mode) || mode.indexOf('t') >= 0)) {
		    throw ex;
		}
	    }
	    EventLogger logger = getSettings().getStorageProvider();
	    long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
	    try {
		logger.logWithArgs(traceId, 1005L, (byte) 50, (byte) 5, new Object[0]);
		// The local file is prepared for this document before it is opened in the requested mode.
		final File file = getSession().prepareLocalFile(document, !editable, true, true, 0L);
		if (writeMode) {
		    // What the picker wrote is written back (and uploaded) once it closes the file.
		    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode),
			new Handler(getContext().getMainLooper()), new ParcelFileDescriptor.OnCloseListener() {
			    @Override
			    public void onClose(IOException error) {
				if (error == null) {
				    getSession().writeFile(file, 0, document, false, 0L);
				}
			    }
			});
		}
		// A read opens the prepared file with no close handling.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	    } catch (Exception ignore) {
	    } finally {
		logger.log(traceId, 1005L, (byte) 50, (byte) 6);
	    }
	}
	return null;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint,
	    CancellationSignal signal) throws FileNotFoundException {
	CmisEntry entry = null;
	try {
	    entry = getEntity(documentId);
	} catch (ClientException ex) {
	}
	File thumbnail = null;
	Session session = getSession();
	if (null != entry && null != session && session.getThumbnailLoader() != null) {
	    EventLogger logger = getSettings().getStorageProvider();
	    long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
	    try {
		logger.logWithArgs(traceId, 1006L, (byte) 50, (byte) 1, documentId);
		ImageResource image = null, previewImg = null;
		// Ids containing a dollar sign load a preview with mode 4 and no size filter. Other
		// entries are loaded with the size hint.
		if (entry.hasDollarInId()) {
		    try {
			previewImg = session.getThumbnailQueue().loadBitmap(
			    4, getRepository(), entry, true, -1, signal, null, traceId);
		    } catch (TimeoutException ignore) {
		    } catch (Throwable throwable) {
		    }
		} else {
		    try {
			// The larger side of the hint picks the mode. For example, 256x192 gives 256, which is
			// above 128, so mode 12; 96x96 gives mode 3.
			int reverseSizeFilter = Math.max(sizeHint.x, sizeHint.y);
			boolean resize = reverseSizeFilter > 128;
			int mode = resize ? 12 : 3;
			image = session.getThumbnailQueue().loadBitmap(
			    mode, getRepository(), entry, true, reverseSizeFilter, signal, null, traceId);
			// In offline mode, a failed large load is retried once with mode 3 at the same size.
			if (image == null && resize && isOfflineMode()) {
			    image = session.getThumbnailQueue().loadBitmap(
				3, getRepository(), entry, true,
				    reverseSizeFilter, signal, null, traceId);
			}
		    } catch (TimeoutException ignore) {
		    } catch (Throwable throwable) {
		    }
		}
		// The sized image takes precedence over the preview; load failures and timeouts leave both
		// null and produce no thumbnail.
		thumbnail = image != null ? image.getFile() : previewImg != null ? previewImg.getFile() : null;
	    } catch (Throwable ignore) {
	    } finally {
		logger.log(traceId, 1006L, (byte) 50, (byte) 2);
		Telemetry.flush();
		Telemetry.end(traceId);
	    }
	}
	AssetFileDescriptor descriptor = null;
	// A null descriptor is returned when no thumbnail file exists.
	if (null != thumbnail && thumbnail.exists()) {
	    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY);
	    // An unknown length covers the whole file from offset 0.
	    descriptor = new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}
	return descriptor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
	LoadingCursor cursor = new LoadingCursor(orDefaultDocumentProjection(projection));
	Uri notificationUri = buildChildrenUri(parentDocumentId);
	// An unauthorized session returns an empty cursor that only carries the notification URI.
	if (handleUnauthorized(parentDocumentId, notificationUri, projection)) {
	    cursor.setNotificationUri(getContentResolver2(), notificationUri);
	} else if (!handleLocked(cursor, notificationUri)) {
	    try {
		// The synchronization root lists the folders built from the sync cache, each with its own
		// root entry as parent, and shows an offline info line.
		if (isSyncDocument(parentDocumentId)) {
		    SyncStatusProvider itemLoader = getItemLoader();
		    if (itemLoader != null) {
			List<SyncItem> cached = itemLoader.getCachedEntries();
			if (cached != null) {
			    EventLogger logger = getSettings().getStorageProvider();
			    long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
			    try {
				logger.logWithArgs(traceId, 1003L, (byte) 50, (byte) 5, new Object[0]);
				for (CmisFolder folder : itemLoader.getBaseEntries(cached, true,
				    getApp().getString(ResourceIds.StringResources.StrLoading), traceId, null)) {
				    addEntryRow(cursor, folder, findRootEntry(folder.getWorkspaceId()), false);
				}
				cursor.setInfo(getContext().getString(ResourceIds.StringResources.StrCurrentlyInOfflineMode));
			    } finally {
				logger.log(traceId, 1003L, (byte) 50, (byte) 6);
			    }
			}
		    }
		} else {
		    CmisEntry cached = getEntity(parentDocumentId);
		    CmisEntry entry = createEntry(parentDocumentId, "cmis:folder", cached);
		    if (entry instanceof CmisItem) {
			// A freshly loaded folder is used as it is, while a cached one may be reloaded first.
			// rootEntry stays null for a freshly loaded folder, so its children's ids get "_" as
			// their folder part.
			CmisItem folder = (CmisItem) (cached == entry ? refreshEntry(cursor, cached) : entry);
			CmisEntry rootEntry = null;
			if (cached != null) {
			    rootEntry = findRootEntry(cached.getWorkspaceId());
			}
			if (folder != null) {
			    for (CmisEntry child : folder.getChildren()) {
				addEntryRow(cursor, child, rootEntry, false);
			    }
			}
		    }
		}
	    } catch (ClientException ex) {
		// Prompts are shown only when the session is neither online nor offline with its cache, or
		// when a passcode is required. Otherwise the failure leaves the cursor empty.
		if (!isOffline() || isPasscodeRequired()) {
		    String entryId = getIdPart(parentDocumentId, 3);
		    // A login or lock placeholder id lists a single prompt row whose DOCUMENT placeholder
		    // id throws again when opened. Other failures set the error and start the main
		    // activity.
		    if (LOGIN.equals(entryId)) {
			addFolderRow(cursor, ex.getLocalizedMessage(), DOCUMENT_LOGIN, DOCUMENT_LOGIN);
		    } else if (LOCK.equals(entryId)) {
			addFolderRow(cursor, ex.getLocalizedMessage(), DOCUMENT_LOCK, DOCUMENT_LOCK);
		    } else {
			cursor.setError(ex.getLocalizedMessage());
			startMainActivity(notificationUri);
		    }
		}
	    }
	}
	return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
	LoadingCursor cursor = new LoadingCursor(orDefaultDocumentProjection(projection));
	Uri notificationUri = buildDocumentUri(documentId);
	if (handleUnauthorized(documentId, notificationUri, projection)) {
	    cursor.setNotificationUri(getContentResolver2(), notificationUri);
	} else if (!handleLocked(cursor, notificationUri)) {
	    try {
		if (isSyncDocument(documentId)) {
		    // The synchronization root returns its fixed row and notifies the listener with
		    // onSessionOpened.
		    addSyncRow(cursor);
		    refreshFolder(null);
		} else {
		    // A null type loads the entry as a plain CmisEntry when it is not cached.
		    CmisEntry entry = createEntry(documentId, null, getEntity(documentId));
		    // The folder part of the id selects the root entry used as parent, so the row's id has
		    // that root's id as its folder part.
		    addEntryRow(cursor, entry, findRootEntry(getFolderPart(documentId)), false);
		    if (entry instanceof CmisWorkspace) {
			refreshFolder((CmisWorkspace) entry);
		    }
		}
	    } catch (ClientException ex) {
		// Only the login and lock placeholders produce a row, whose id is the same placeholder id
		// that was queried; other failures return an empty cursor.
		String entryId = getIdPart(documentId, 3);
		if (LOGIN.equals(entryId)) {
		    addFolderRow(cursor, ex.getLocalizedMessage(), LOGIN, LOGIN);
		} else if (LOCK.equals(entryId)) {
		    addFolderRow(cursor, ex.getLocalizedMessage(), LOCK, LOCK);
		}
	    }
	}
	return cursor;
    }

    /**
     * Collects every document under the root with no count limit and no name filter, then returns
     * at most the 31 newest. For example, 40 documents give 31 rows, newest first. Roots that do
     * not resolve to a CmisItem give an empty cursor.
     */
    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection) {
	LoadingCursor cursor = new LoadingCursor(orDefaultDocumentProjection(projection));
	CmisEntry baseFolder = null;
	try {
	    baseFolder = getEntity(rootId);
	} catch (ClientException ignore) {
	}
	// Newest modification first
	PriorityQueue<CmisEntry> files = new PriorityQueue<CmisEntry>(5, new Comparator<CmisEntry>() {
	    public int compare(CmisEntry left, CmisEntry right) {
		// Both entries need a non-null modified date for the comparison.
		return right.getModifiedDate().compareTo(left.getModifiedDate());
	    }
	});
	LinkedList<CmisEntry> baseEntries = new LinkedList<CmisEntry>();
	if (baseFolder instanceof CmisItem) {
	    baseEntries.add(baseFolder);
	    collectFiles(0, null, files, baseEntries, -1, baseFolder, null);
	}
	for (int i = 0, count = Math.min(31, files.size()); i < count; i++) {
	    addEntryRow(cursor, files.remove(), baseFolder, false);
	}
	return cursor;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
	LoadingCursor cursor = new LoadingCursor(orDefaultRoots(projection));
	boolean offline = isOffline();
	boolean passcodeRequired = isPasscodeRequired();
	// Roots are listed only when the session is online or offline with its cache. Any other
	// session, or no session at all, gets only the login root.
	if (!offline) {
	    addLoginRow(cursor);
	} else if (passcodeRequired) {
	    addLockRow(cursor);
	} else {
	    CmisStorage storage = getRepository();
	    if (storage != null) {
		// When sync is enabled but not set to always, the synchronization root is the only root.
		// It supports search and is marked local-only.
		if (storage.isSyncEnabled() && !storage.isSyncAlways()) {
		    RowBuilder row = cursor.newRow();
		    String rootDocId = buildDocumentId(null, SYNCHRONIZATION, null, null);
		    row.add(Root.COLUMN_ROOT_ID, rootDocId);
		    row.add(Root.COLUMN_TITLE, getContext().getString(ResourceIds.StringResources.StrAppName));
		    row.add(Root.COLUMN_SUMMARY, getContext().getString(ResourceIds.StringResources.StrSynchronization));
		    // A null MIME types column means the root accepts all types.
		    row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_SEARCH | Root.FLAG_LOCAL_ONLY);
		    row.add(Root.COLUMN_DOCUMENT_ID, rootDocId);
		    row.add(Root.COLUMN_MIME_TYPES, null);
		    row.add(Root.COLUMN_ICON, ResourceIds.DrawableResources.icon_outline);
		} else {
		    // Otherwise each workspace among the storage's entries becomes a root whose root id
		    // and document id are both "_:_:id:id".
		    boolean multipleRoots = storage.getChildCount() > 1;
		    for (CmisEntry entry : storage) {
			if (entry instanceof CmisWorkspace) {
			    RowBuilder row = cursor.newRow();
			    String entryId = entry.getId2();
			    String rootDocId = buildDocumentId(null, null, entryId, entryId);
			    row.add(Root.COLUMN_ROOT_ID, rootDocId);
			    row.add(Root.COLUMN_TITLE, getContext().getString(ResourceIds.StringResources.StrAppName));
			    row.add(Root.COLUMN_SUMMARY, entry.getName());
			    row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_SEARCH | Root.FLAG_SUPPORTS_CREATE);
			    row.add(Root.COLUMN_DOCUMENT_ID, rootDocId);
			    row.add(Root.COLUMN_MIME_TYPES, null);
			    int iconId;
			    // A workspace-specific icon is used only when the storage has more than one child;
			    // a result of 0 falls back to the app icon.
			    if (multipleRoots && entry instanceof CmisWorkspace) {
				iconId = getSession().getIconProvider().getFolderIcon(getContext(), (CmisWorkspace) entry);
			    } else {
				iconId = 0;
			    }
			    if (iconId == 0) {
				iconId = ResourceIds.MipmapResources.icon;
			    }
			    row.add(Root.COLUMN_ICON, iconId);
			}
		    }
		}
	    }
	}
	return cursor;
    }

    /**
     * Resolves the search parent from the root id, runs searchItems under it and adds one row per
     * result. Unauthorized or locked sessions, and parents that are not workspaces, leave the
     * cursor without results.
     */
    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection) {
	CmisEntry parent = null;
	LoadingCursor cursor = new LoadingCursor(orDefaultDocumentProjection(projection));
	Uri notificationUri = buildSearchUri(rootId, query);
	if (handleUnauthorized(rootId, notificationUri, projection)) {
	    cursor.setNotificationUri(getContentResolver2(), notificationUri);
	} else if (!handleLocked(cursor, notificationUri)) {
	    try {
		// The synchronization root searches under the storage's first child.
		if (isSyncDocument(rootId)) {
		    parent = getRepository().getChild(0);
		} else {
		    CmisEntry entry = getEntity(rootId);
		    parent = createEntry(rootId, "cmis:folder", entry);
		    // A cached parent may be reloaded first, while one just loaded from the server is used
		    // as it is.
		    if (entry == parent) {
			parent = refreshEntry(null, parent);
		    }
		}
	    } catch (ClientException ex) {
	    }
	}
	if (getRepository() != null && parent instanceof CmisWorkspace) {
	    CmisSearch search = searchItems(cursor, (CmisWorkspace) parent, query);
	    if (search != null) {
		try {
		    for (CmisEntry entry : search.getChildren()) {
			addEntryRow(cursor, entry, parent, false);
		    }
		} finally {
		    // Every returned search is unlocked after its children are read, also when adding a
		    // row throws.
		    search.unlock();
		}
	    }
	}
	return cursor;
    }

}
