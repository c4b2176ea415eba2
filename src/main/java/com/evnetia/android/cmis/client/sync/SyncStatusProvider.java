/*
 * Keeps a SQLite table of the repository entries tracked for synchronization, per workspace and
 * per selected cloud service (csid), and reports state changes to the session's queue and to
 * registered listeners. Storage events reach onEvent and the session's job callbacks, which
 * schedule small ClientJob subclasses; each job looks up the app's current provider when it runs
 * and calls one of the protected write methods. Those methods take the reentrant lock, change rows
 * inside one transaction, drop the cached base-entry list and then call enqueueEntries, which
 * re-reads that list to filter what it reports. Base entries are rows whose bid equals id, links
 * to parents are kept in pid, and status and cstatus hold an entry's own state and the state its
 * descendants set on it.
 */
package com.evnetia.android.cmis.client.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cache.job.CacheLoader;
import com.talrania.android.utils.cache.job.TransferTask;
import com.talrania.android.utils.common.ListStack;
import com.talrania.android.utils.db.Column;
import com.talrania.android.utils.db.Table;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.JobListener;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.Session;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class SyncStatusProvider implements CmisEventListener, ClearCacheJob.ClearCacheListener, com.evnetia.android.cmis.client.cache.JobListener
{
	private static final Log2 log = Log2.getLogger(SyncStatusProvider.class);

	/**
	 * Each row links one entry id to one parent pid under a base entry bid; a base entry's own row
	 * has bid, pid and id equal, and an entry reached from two parents has two rows. insertEntry
	 * writes type 1 for folders and 0 otherwise; sync becomes 1 when sendSyncStatus gets a cached
	 * response or when checkBase takes the id from the server list.
	 */
	protected static final Table SYNC_TABLE = new Table("sync_provider", 20,	Column.primaryKey("_id"), Column.integer("csid"), Column.varchar("wid", 64), Column.indexedVarchar("bid", 64, true), Column.indexedVarchar("pid", 64, true), Column.indexedVarchar("id", 64, true), Column.integerField("date"), Column.integer("status"), Column.integer("cstatus"), Column.integerField("updatedate"), Column.integer("type"), Column.integer("sync"), Column.indexedVarchar("contentUrl", 256, true));
	/**
	 * For a child id, returns the ids of its parent rows in the same workspace whose status or
	 * cstatus differs from the given value; the join needs the child's own row, so callers run it
	 * before that row is deleted.
	 */
	private static final String PARENT_STATUS_QUERY = "SELECT p.id FROM " + SYNC_TABLE.getName() + " p INNER JOIN " + SYNC_TABLE.getName() + " c ON (c.pid=p.id AND c.wid=p.wid) WHERE c.id=? AND c.wid=? AND c.csid=? AND (p.cstatus!=? OR p.status!=?)";
	private static final String BASE_ID_QUERY = "SELECT id FROM " + SYNC_TABLE.getName() + " WHERE bid=? AND wid=? AND csid=?";
	/**
	 * Set by startReadServerList and cleared only by onReadComplete, so it stays set when the read
	 * job throws or finds no provider.
	 */
	private ReadServerListJob readJob = null;
	/**
	 * Lazily loaded list of base entries; null means the next getCachedEntries call re-reads the
	 * table, and it is only read or replaced while holding lock.
	 */
	private List<SyncItem> cachedEntries = null;
	/**
	 * Set once by onReadComplete and never reset in this class.
	 */
	private boolean serverListRead = false;
	/**
	 * Guards cachedEntries and every multi-step write; being reentrant, a caller holding it
	 * through lock() can still call setStatus or checkBase on the same thread.
	 */
	protected final ReentrantLock lock = new ReentrantLock();
	protected final CloudDatabase database;
	protected final Session session;
	protected final UrlTemplate statusClient;
	/**
	 * -1 when no cloud service is selected, so all queries then match only rows written under that
	 * value.
	 */
	protected final long syncId;

	/**
	 * Builds the _id for a row from its four ids, so writing the same link again replaces rather
	 * than duplicates it. Example: hashId("a","b","c","d") = 97*93 + 98*62 + 99*31 + 100 = 18266;
	 * int arithmetic wraps on overflow, so the value can be negative.
	 */
	private static int hashId(String workspaceId, String baseId, String parentId, String objectId)
	{
		return workspaceId.hashCode() * 93 + baseId.hashCode() * 62 + parentId.hashCode() * 31 + objectId.hashCode();
	}

	protected SyncStatusProvider(CloudDatabase database, Session session, UrlTemplate statusClient, CloudServices.CloudService selectedService)
	{
		this.database = database;
		this.session = session;
		this.statusClient = statusClient;
		if (selectedService != null) syncId = selectedService.getRowId();
		else syncId = -1;
	}

	/**
	 * Notifications iterate a snapshot of this list, so listeners may be added or removed from
	 * inside a callback without locking.
	 */
	private final List<SyncListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<SyncListener>();

	public interface SyncListener
	{
		void onEntryChanged(SyncItem item);

		void onEntriesChanged(List<SyncItem> items);
	}

	/**
	 * Returns null when the session has no sync support or the feature property is false; a
	 * missing URL property leaves statusClient null, which turns sendSyncStatus and
	 * syncBaseEntries into no-ops while local tracking still works.
	 */
	public static SyncStatusProvider create(Session session)
	{
		SyncStatusProvider provider = null;
		if (session.isSyncSupported() && getApp().getProperties().getBoolean("service.feature.cachedirectory.sync", true))
		{
			String url = getApp().getProperties().getString("service.feature.cachedirectory.sync.url", null);
			UrlTemplate statusClient = null;
			if (url != null) statusClient = new UrlTemplate(0, session.getRepositoryId(), url, false);
			CloudServices.CloudService selectedService = CloudServices.findSelectedService();
			provider = new SyncStatusProvider(getApp().getCacheManager(), session, statusClient, selectedService);
			session.setSyncStatusProvider(provider);
			// it hears the storage's loads (deep caching, deletes, uploads) and each later opening
			session.addJobListener(provider);
			if (session.getStorage() != null) session.getStorage().addListener(provider);
		}
		return provider;
	}

	/**
	 * Writes one link row in replace mode with status and cstatus 2 and sync 0 when empty is true,
	 * else 1; index must come from columnIndexes so positions match. The item is added to sync
	 * only if no item with the same id and workspace is already there.
	 */
	private static void insertEntry(DatabaseUtils.InsertHelper helper, List<SyncItem> sync, long serviceId, String baseId, String parentId, CmisEntry item, long updateDate, int[] index, boolean empty)
	{
		String workspaceId = item.getWorkspaceId();
		helper.prepareForReplace();
		helper.bind(index[0], hashId(workspaceId, baseId, parentId, item.getId2()));
		helper.bind(index[1], serviceId);
		helper.bind(index[2], workspaceId);
		helper.bind(index[3], baseId);
		helper.bind(index[4], parentId);
		helper.bind(index[5], item.getId2());
		helper.bind(index[6], item.getModifiedDate().getTime());
		helper.bind(index[7], 2);
		helper.bind(index[8], 2);
		helper.bind(index[9], updateDate);
		helper.bind(index[10], (item instanceof CmisFolder ? 1 : 0));
		helper.bind(index[11], (empty ? 0 : 1));
		helper.bind(index[12], item.getAlternateUrl().toString());
		helper.execute();
		if (!containsEntry(sync, item.getId2(), workspaceId)) sync.add(new SyncItem(workspaceId, item.getId2(), 2, item.getAlternateUrl().toString()));
	}

	/**
	 * Walks the loaded tree depth-first, writing a row for every child; processed holds folder ids
	 * already descended into, so a folder reached twice gets its link row but its children are
	 * written once and a cycle cannot recurse forever.
	 */
	private static void insertChildren(DatabaseUtils.InsertHelper helper, List<String> processed, List<SyncItem> sync, long serviceId, String baseId, CmisFolder parent, long updateDate, int[] index, boolean empty)
	{
		String parentId = parent.getId2();
		for (CmisEntry item : parent)
		{
			insertEntry(helper, sync, serviceId, baseId, parentId, item, updateDate, index, empty);
			if (item instanceof CmisFolder && !processed.contains(item.getId2()))
			{
				processed.add(item.getId2());
				insertChildren(helper, processed, sync, serviceId, baseId, (CmisFolder) item, updateDate, index, empty);
			}
		}
	}

	/**
	 * Reports one base entry's sync state to the server by rendering statusClient's template and
	 * fetching the result; every error is logged and swallowed, so callers keep their transaction.
	 * Only when the response is cached and sync is true does it set sync=1 on the rows whose id
	 * equals baseId.
	 */
	private void sendSyncStatus(SQLiteDatabase db, CmisStorage storage, String workspaceId, String label, String baseId, String objectId, boolean sync, boolean custom, long time)
	{
		// Nothing is sent without a status URL, without storage, or while the storage is active.
		if (statusClient != null && storage != null && !storage.isActive()) try
		{
			// A temporary document is created only to render the URL and is removed from the
			// storage right after rendering.
			CmisFolder item = storage.createDocument(workspaceId, label, baseId, objectId);
			item.setAlternateUrl(new URL(label));
			CharSequence url = statusClient.renderEntry(0, storage, item, new Object[] {
				new UrlTemplate.RawText(custom ? "0" : (sync ? "1" : ""))
			});
			storage.removeChild(item);
			Map<String, String> headers = new HashMap<String, String>(5);
			if (storage.getConfig().getExtraHeaders() != null)
			{
				headers.putAll(storage.getConfig().getExtraHeaders());
			}
			headers.put("Cache-Control", "no-store,no-cache");
			DownloadResponse response = storage.getConfig().getTransport().fetchUrlString(url.toString(), headers, time);
			if (response.isCached() && sync)
			{
				ContentValues values = new ContentValues();
				values.put("sync", Integer.valueOf(1));
				if (db.update(SYNC_TABLE.getName(), values, "csid=? AND id=? AND wid=?", new String[] {
					Long.toString(syncId), baseId, workspaceId
				}) <= 0) log.warn("SyncStatusProvider::sendSyncStatus:: Sync status not set for " + workspaceId + "/" + baseId);
			}
		}
		catch (HttpException e)
		{
			if (!e.isRequestTimeout()) log.warn(e);
		}
		catch (Throwable e)
		{
			log.warn(e, e);
		}
	}

	/**
	 * Gives cstatus from values to each listed parent and then to that parent's own parents,
	 * recursing upward. A parent is changed only if it is not yet in synced, canUnsync finds no
	 * file below it with a different state, and the update touches a row; synced doubles as the
	 * visited set that ends the recursion.
	 */
	private void updateSubEntries(SQLiteDatabase db, List<SyncItem> synced, String workspaceId, String oldStatus, int status, ContentValues values, String[] parentIds, String alternate)
	{
		if (parentIds != null)
		{
			for (String id : parentIds) if (!containsEntry(synced, id, workspaceId) && canUnsync(db, id, workspaceId, oldStatus, null) && db.update(SYNC_TABLE.getName(), values, "csid=? AND id=? AND wid=?", new String[] {
				Long.toString(syncId), id, workspaceId
			}) > 0)
			{
				synced.add(new SyncItem(workspaceId, id, status, alternate));
				updateSubEntries(db, synced, workspaceId, oldStatus, status, values, queryParentIdsWithStatus(db, id, workspaceId, oldStatus), alternate);
			}
		}
	}

	/**
	 * Walks upward through pid links, adding every ancestor whose status or cstatus differs from
	 * status; ids already in synced are not followed again, which also stops cycles.
	 */
	private void collectDescendants(SQLiteDatabase db, List<String> synced, String id, String workspaceId, String status)
	{
		String[] parentIds = queryParentIdsWithStatus(db, id, workspaceId, status);
		if (parentIds != null) for (String pid : parentIds) if (!synced.contains(pid))
		{
			synced.add(pid);
			collectDescendants(db, synced, pid, workspaceId, status);
		}
	}

	/**
	 * Deletes the link between id and parentId and reports id with status 0; does nothing when id
	 * has no rows. Children are removed first only when id has a single parent row, so an entry
	 * still linked from another parent keeps its subtree.
	 */
	private void removeEntry(SQLiteDatabase db, List<SyncItem> synced, String parentId, String id, String workspaceId, String alternate)
	{
		String[] parents = queryParentIds(db, id, workspaceId);
		if (parents != null)
		{
			if (parents.length == 1)
			{
				String[] mains = queryChildIds(db, id, workspaceId);
				if (mains != null) for (String child : mains)
					removeEntry(db, synced, id, child, workspaceId, alternate);
			}

			db.delete(SYNC_TABLE.getName(), "id=? AND pid=? AND wid=? AND csid=?", new String[] {
				id, parentId, workspaceId, Long.toString(syncId)
			});
			synced.add(new SyncItem(workspaceId, id, 0, alternate));
		}
	}

	/**
	 * Resends the state of every base entry whose sync flag is still 0, so a report that failed
	 * earlier is retried; sendSyncStatus sets the flag inside this transaction when the server
	 * answers from cache.
	 */
	private void syncBaseEntries(CmisStorage storage, long time)
	{
		if (storage != null && statusClient != null)
		{
			SQLiteDatabase db = database.getWritableDatabase();
			db.beginTransaction();
			try
			{
				Cursor cur = db.query(true, SYNC_TABLE.getName(), new String[] {
					"id", "wid", "contentUrl"
				}, "bid=id AND sync=0 AND csid=?", new String[] {
					Long.toString(syncId)
				}, null, null, null, null);
				if (cur != null) try
				{
					if (cur.moveToFirst()) do
					{
						String id = cur.getString(0);
						sendSyncStatus(db, storage, cur.getString(1), cur.getString(2), id, id, true, false, time);
					}
					while (cur.moveToNext());
				}
				finally
				{
					cur.close();
				}
				db.setTransactionSuccessful();
			}
			catch (Throwable e)
			{
				log.warn(e, e);
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * With reload the whole table is handed to clearTableDelayed with no csid filter, using the
	 * session's sync root as job manager when a session is given; otherwise only this service's
	 * rows are deleted at once.
	 */
	public static void clearSyncFlags(Session session, boolean reload, long syncId, long time)
	{
		JobManager manager = null;
		if (session != null) manager = getApp().getConfig().getSyncRoot();
		if (reload) getApp().getCacheManager().clearTableDelayed(SYNC_TABLE, manager, time);
		else getApp().getCacheManager().deleteRows(SYNC_TABLE, "csid=?", new String[] {
			Long.toString(syncId)
		});
	}

	/**
	 * Removes every row under base entry baseId and reports each former id with status 0 after the
	 * transaction ends. When remote is true the server is told with sync=false, so no sync flag is
	 * set.
	 */
	private void unsyncEntry(String baseId, String workspaceId, String alternate, List<SyncItem> synced, boolean remote, long time)
	{
		SQLiteDatabase db = database.getWritableDatabase();
		db.beginTransaction();
		String[] ids;
		try
		{
			// The ids are read before the delete because afterwards the query would find nothing
			// to report.
			ids = queryBaseIds(db, baseId, workspaceId);
			if (db.delete(SYNC_TABLE.getName(), "bid=? AND wid=? AND csid=?", new String[] {
				baseId, workspaceId, Long.toString(syncId)
			}) <= 0) log.warn("No synchronized element found");
			if (remote) sendSyncStatus(db, session.getStorage(), workspaceId, alternate, baseId, baseId, false, false, time);
			db.setTransactionSuccessful();
		}
		finally
		{
			// When called from checkBase this runs as a nested transaction inside checkBase's open
			// one.
			db.endTransaction();
		}
		if (ids != null && ids.length > 0) for (String id : ids)
			synced.add(new SyncItem(workspaceId, id, 0, alternate));
	}

	/**
	 * Drops the cached list first so later reads cannot return base entries that clearSyncFlags
	 * removes.
	 */
	private void reloadSync(boolean reload, long time)
	{
		invalidateEntries();
		clearSyncFlags(session, reload, syncId, time);
	}

	/**
	 * Returns true when no file anywhere below id has status or cstatus differing from status;
	 * differing folders are checked recursively. Example: a folder with one differing file child
	 * gives false; one with only a differing subfolder gives whatever that subfolder gives. A null
	 * cursor gives false.
	 */
	private boolean canUnsync(SQLiteDatabase db, String id, String workspaceId, String status, ListStack<String> visited)
	{
		Cursor cur = db.query(true, SYNC_TABLE.getName(), new String[] {
			"id", "type"
		}, "pid=? AND pid!=id AND wid=? AND csid=? AND (cstatus!=? OR status!=?)", new String[] {
			id, workspaceId, Long.toString(syncId), status, status
		}, null, null, null, null);
		if (cur != null)
		{
			List<String> directories = null;
			try
			{
				if (cur.moveToFirst()) do
				{
					String parentId = cur.getString(0);
					if (visited == null || !visited.contains(parentId))
					{
						// Any differing non-folder child settles the answer at once.
						if (cur.getInt(1) == 0) return false;
						if (directories == null)
						{
							directories = new ArrayList<String>(cur.getCount());
						}
						directories.add(parentId);
					}
				}
				while (cur.moveToNext());
			}
			finally
			{
				cur.close();
			}
			if (directories != null && !directories.isEmpty())
			{
				// visited holds only the current path from the first call downward, pushed and
				// popped around the recursion, so it prevents cycles while letting a folder
				// reached by two routes be checked on each route.
				if (visited == null) visited = new ListStack<String>(20);
				visited.push(id);
				try
				{
					for (String pid : directories) if (!canUnsync(db, pid, workspaceId, status, visited)) return false;
				}
				finally
				{
					visited.pop();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Matches on value against id and on object id against workspaceId, the fields SyncItem is
	 * built with everywhere in this class.
	 */
	private static boolean containsEntry(List<SyncItem> synced, String id, String workspaceId)
	{
		for (SyncItem item : synced) if (item.getValue().equals(id) && item.getObjectId().equals(workspaceId))
		return true;
		return false;
	}

	/**
	 * The order of this array fixes the meaning of index[0] to index[12] in insertEntry and must
	 * stay the same as there.
	 */
	private static int[] columnIndexes(DatabaseUtils.InsertHelper helper)
	{
		return new int[] {
			helper.getColumnIndex("_id"), helper.getColumnIndex("csid"), helper.getColumnIndex("wid"), helper.getColumnIndex("bid"), helper.getColumnIndex("pid"), helper.getColumnIndex("id"), helper.getColumnIndex("date"), helper.getColumnIndex("status"), helper.getColumnIndex("cstatus"), helper.getColumnIndex("updatedate"), helper.getColumnIndex("type"), helper.getColumnIndex("sync"), helper.getColumnIndex("contentUrl")
		};
	}

	/**
	 * Returns one pid per link row of childId, or null when it has none; removeEntry uses the
	 * count to tell whether an entry is shared.
	 */
	private String[] queryParentIds(SQLiteDatabase db, String childId, String workspaceId)
	{
		String[] parentIds = null;
		Cursor cur = db.query(true, SYNC_TABLE.getName(), new String[] {
			"pid"
		}, "csid=? AND id=? AND wid=?", new String[] {
			Long.toString(syncId), childId, workspaceId
		}, null, null, null, null);
		if (cur != null) try
		{
			if (cur.moveToFirst())
			{
				parentIds = new String[cur.getCount()];
				int i = 0;
				do
				{
					parentIds[i++] = cur.getString(0);
				}
				while (cur.moveToNext());
			}
		}
		finally
		{
			cur.close();
		}
		return parentIds;
	}

	private String[] queryParentIdsWithStatus(SQLiteDatabase db, String childId, String workspaceId, String status)
	{
		String[] parentIds = null;
		Cursor cur = db.rawQuery(PARENT_STATUS_QUERY, new String[] {
			childId, workspaceId, Long.toString(syncId), status, status
		});
		if (cur != null) try
		{
			if (cur.moveToFirst())
			{
				parentIds = new String[cur.getCount()];
				int i = 0;
				do
				{
					parentIds[i++] = cur.getString(0);
				}
				while (cur.moveToNext());
			}
		}
		finally
		{
			cur.close();
		}
		return parentIds;
	}

	/**
	 * Returns the ids of rows whose parent is parentId, or null when there are none; a base
	 * entry's self-link is included in the result.
	 */
	private String[] queryChildIds(SQLiteDatabase db, String parentId, String workspaceId)
	{
		String[] childIds = null;
		Cursor cur = db.query(true, SYNC_TABLE.getName(), new String[] {
			"id"
		}, "pid=? AND wid=? AND csid=?", new String[] {
			parentId, workspaceId, Long.toString(syncId)
		}, null, null, null, null);
		if (cur != null) try
		{
			if (cur.moveToFirst())
			{
				childIds = new String[cur.getCount()];
				int i = 0;
				do
				{
					childIds[i++] = cur.getString(0);
				}
				while (cur.moveToNext());
			}
		}
		finally
		{
			cur.close();
		}
		return childIds;
	}

	/**
	 * Returns every id stored under base entry childId in the workspace, or null when there is
	 * none.
	 */
	private String[] queryBaseIds(SQLiteDatabase db, String childId, String workspaceId)
	{
		String[] ids = null;
		Cursor cur = db.rawQuery(BASE_ID_QUERY, new String[] {
			childId, workspaceId, Long.toString(syncId)
		});
		if (cur != null) try
		{
			if (cur.moveToFirst())
			{
				ids = new String[cur.getCount()];
				int i = 0;
				do
				{
					ids[i++] = cur.getString(0);
				}
				while (cur.moveToNext());
			}
		}
		finally
		{
			cur.close();
		}
		return ids;
	}

	protected static CmisClientApp getApp()
	{
		return CmisClientApp.getInstance();
	}

	private void invalidateEntries()
	{
		lock.lock();
		try
		{
			this.cachedEntries = null;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Called on the worker thread by ReadServerListJob after a successful read; neither field is
	 * guarded by lock.
	 */
	private void onReadComplete()
	{
		readJob = null;
		serverListRead = true;
	}

	/**
	 * Jobs resolve the provider when they run rather than keeping one, so work queued before a
	 * session change goes to the provider configured at that time, or is skipped when there is
	 * none.
	 */
	private static SyncStatusProvider current()
	{
		return (getApp() == null || getApp().getConfig() == null) ? null : getApp().getConfig().getSyncStatusProvider();
	}

	/**
	 * Combines the rows linked under the folder with the cached base entries that match the
	 * folder's loaded subfolders. Returns null when an id is missing or nothing matches; cached
	 * entries are added only for children already in memory.
	 */
	public List<SyncItem> getEntryWithChildren(CmisFolder entry)
	{
		List<SyncItem> synced = null;
		if (entry.getId2() != null && entry.getWorkspaceId() != null && entry.getAlternateUrl() != null)
		{
			synced = queryEntries(entry.getId2(), entry.getWorkspaceId(), entry.getAlternateUrl().toString());
			List<SyncItem> cached = getCachedEntries();
			if (cached != null && !cached.isEmpty()) for (CmisEntry child : entry)
			{
				if (child instanceof CmisFolder) for (SyncItem item : cached) if (item.getValue().equals(child.getId2()) && item.getObjectId().equals(child.getWorkspaceId()))
				{
					if (synced == null) synced = new ArrayList<SyncItem>(cached.size());
					synced.add(item);
					break;
				}
			}
		}
		return synced;
	}

	/**
	 * Lists the rows whose parent is baseId as items carrying alternate as label; returns null on
	 * no rows or on any error.
	 */
	public List<SyncItem> queryEntries(String baseId, String workspaceId, String alternate)
	{
		try
		{
			List<SyncItem> synced = null;
			Cursor cur = database.queryDistinct(SYNC_TABLE, true, new String[] {
				"id", "status", "cstatus"
			}, "pid=? AND wid=? AND csid=?", new String[] {
				baseId, workspaceId, Long.toString(syncId)
			}, null, null, null, null);
			if (cur != null) try
			{
				if (cur.moveToFirst())
				{
					synced = new ArrayList<SyncItem>(cur.getCount() + 10);
					do
					{
						String id = cur.getString(0);
						// Skips the base entry's self-link so the base is not listed as its own
						// child.
						if (!id.equals(baseId))
						{
							int status = cur.getInt(1);
							int cStatus = cur.getInt(2);
							// cstatus wins unless it is 2: status 4 with cstatus 2 gives 4, status
							// 2 with cstatus 3 gives 3.
							synced.add(new SyncItem(workspaceId, id, (cStatus == 2 ? status : cStatus), alternate));
						}
					}
					while (cur.moveToNext());
				}
			}
			finally
			{
				cur.close();
			}
			return synced;
		}
		catch (Throwable e)
		{
			log.warn(e, e);
			return null;
		}
	}

	/**
	 * Maps items to folders of the current storage, creating a document for an id the storage does
	 * not know; an id that resolves to a non-folder entry is skipped. With children set, each
	 * folder is filled from the local cache first and from the server only if that leaves it
	 * unloaded.
	 */
	public List<CmisFolder> getBaseEntries(List<SyncItem> synced, boolean children, String parentId, long time, CmisEventListener listener)
	{
		List<CmisFolder> sync = new ArrayList<CmisFolder>(synced.size());
		CmisStorage storage = session.getStorage();
		if (storage != null) for (SyncItem item : synced)
		{
			CmisEntry entry = storage.findById(item.getValue());
			CmisFolder directory = null;
			if (entry instanceof CmisFolder) directory = (CmisFolder) entry;
			else if (entry == null) directory = storage.createDocument(item.getObjectId(), item.getLabel(), item.getValue(), parentId);
			if (directory != null)
			{
				if (children)
				{
					EventLogger http = getHttpClient().getFunction();
					try
					{
						http.logWithArgs(time, 1050L, (byte) 50, (byte) 5, getClass().getSimpleName() + "::getBaseEntries", "readDirectoryStorage");
						// A dirty folder is never reloaded, so local changes are not overwritten.
						if (!directory.isLoaded() && !directory.isDirty()) directory.loadFromCache(storage, time);
					}
					catch (Exception e2)
					{
						log.warn(e2, e2);
					}
					finally
					{
						http.log(time, 1050L, (byte) 50, (byte) 6);
					}

					if (!directory.isLoaded())
					{
						EventLogger patternEvent = getHttpClient().getFunction();
						try
						{
							patternEvent.logWithArgs(time, 1050L, (byte) 50, (byte) 5, "getBaseEntries", "load");
							// Fetching children from the server is skipped while the storage is
							// active; the folder then stays unloaded but is still returned.
							if (!storage.isActive() && !directory.isDirty())
							{
								directory.refreshChildren(storage, null, true, time, listener);
							}
						}
						catch (Exception e2)
						{
							log.warn(e2, e2);
						}
						finally
						{
							patternEvent.log(time, 1050L, (byte) 50, (byte) 6);
						}
					}
				}
				sync.add(directory);
			}
		}
		return sync;
	}

	/**
	 * Lets callers hold the same lock the write methods use; each call must be paired with unlock.
	 */
	public void lock()
	{
		lock.lock();
	}

	/**
	 * Reads the server's list of base entries on a worker thread and reports the outcome to the
	 * optional listener.
	 */
	private static class ReadServerListJob extends ClientJob
	{
		protected final byte[] handle;
		private final JobListener listener;

		protected ReadServerListJob(long time, JobListener listener)
		{
			super(ReadServerListJob.class.getSimpleName());
			this.listener = listener;
			// The telemetry handle is taken when the job is created and turned back into a time
			// when it runs, so the work is logged under the scheduling context.
			this.handle = Telemetry.getInstance().readBytes(time);
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException
		{
			super.execute();

			boolean finished = true;
			final long time = Telemetry.getInstance().logBytes(0L, this.handle);
			try
			{
				SyncStatusProvider provider = current();
				if (provider != null)
				{
					// onReadComplete runs only when the read returns normally; an exception skips
					// it and reaches the listener as a failure.
					provider.readServerBaseList(time);
					provider.onReadComplete();
				}
				if (listener != null) listener.onFinished(true, null);
			}
			catch (Exception e)
			{
				log.warn("SyncStatusProvider::ReadServerListJob: failed", e);
				if (listener != null) listener.onFinished(false, e);
			}
			finally
			{
				Telemetry.getInstance().end(time);
			}
			return finished;
		}
	}

	/**
	 * Resends the state of base entries not yet flagged as synced, through syncBaseEntries.
	 */
	private static class CheckBaseJob extends ClientJob
	{
		protected final byte[] handle;

		protected CheckBaseJob(long time)
		{
			super(CheckBaseJob.class.getSimpleName());
			this.handle = Telemetry.getInstance().readBytes(time);
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException
		{
			super.execute();

			final long time = Telemetry.getInstance().logBytes(0L, this.handle);
			try
			{
				final SyncStatusProvider provider = current();
				if (provider != null && provider.session != null)
				{
					CmisStorage storage = provider.session.getStorage();
					if (storage != null) provider.syncBaseEntries(storage, time);
				}
			}
			catch (Throwable e)
			{
				log.warn(e, e);
			}
			finally
			{
				Telemetry.getInstance().end(time);
			}
			return true;
		}
	}

	/**
	 * With children set, reports the states of a folder's linked entries; otherwise reports the
	 * entry's own state, or status 0 when it has no row.
	 */
	private static class UpdateEntryJob extends ClientJob
	{
		private final CmisEntry entry;
		private final boolean children;

		protected UpdateEntryJob(CmisEntry entry, boolean children)
		{
			super(UpdateEntryJob.class.getSimpleName() + "_" + entry.getId2());
			this.entry = entry;
			this.children = children;
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException
		{
			super.execute();

			try
			{
				final SyncStatusProvider provider = current();
				if (provider != null)
				{
					// The entry must be a CmisFolder here; a ClassCastException would only be
					// logged by the catch below.
					if (children) provider.enqueueEntries(provider.getEntryWithChildren((CmisFolder) entry));
					else
					{
						SyncItem status = provider.getStatus(entry.getId2(), entry.getWorkspaceId(), entry.getAlternateUrl().toString());
						if (status == null)
						{
							entry.getWorkspaceId().equals("root");
							status = new SyncItem(entry.getWorkspaceId(), entry.getId2(), 0, entry.getAlternateUrl().toString());
						}
						provider.enqueueItem(status);
					}
				}
			}
			catch (Throwable e)
			{
				log.warn(e, e);
			}
			return true;
		}
	}

	/**
	 * Replaces any earlier readJob reference; the earlier job still runs if already scheduled.
	 */
	public void startReadServerList(long time, JobListener listener)
	{
		readJob = new ReadServerListJob(time, listener);
		session.schedule(readJob, time);
	}

	public void enqueueCheck(CmisFolder entry, long time)
	{
		session.schedule(new UpdateEntryJob(entry, true), time);
	}

	/**
	 * Fetches each workspace's sync list and hands the union of listed ids to checkBase. Requires
	 * a storage that always syncs, has children and is not active.
	 */
	protected void readServerBaseList(long time)
	{
		final CmisStorage storage = session.getStorage();
		if (storage != null && storage.isSyncAlways() && storage.getChildCount() > 0 && !storage.isActive())
		{
			EventLogger patternEvent = getHttpClient().getFunction();
			try
			{
				patternEvent.logWithArgs(time, 1050L, (byte) 50, (byte) 5, getClass().getSimpleName() + "::readServerBaseList");
				List<SyncItem> synced = new ArrayList<SyncItem>(30);
				boolean failed = false;
				Map<String, String> headers = new HashMap<String, String>(5);
				if (storage.getConfig().getExtraHeaders() != null)
				{
					headers.putAll(storage.getConfig().getExtraHeaders());
				}
				headers.put("Cache-Control", "no-store,no-cache");
				for (CmisEntry item : storage)
				{
					// Every top-level child of the storage is cast to CmisWorkspace, so a child of
					// another type raises ClassCastException out of the loop.
					CmisWorkspace base = (CmisWorkspace) item;
					if (base.getUrl() != null) try
					{
						DownloadResponse response = storage.getConfig().getTransport().fetch(base.getUrl(), headers, time);
						// Only cached responses are parsed; other responses add nothing and do not
						// count as failures.
						if (response.isCached())
						{
							SyncListParser collector = new SyncListParser();
							storage.getTaskRunner().createParser().parse(response.getStream(), collector);
							for (String id : collector.getIncludedIds()) synced.add(new SyncItem(base.getId2(), id, 2, base.getAlternateUrl().toString()));
						}
					}
					catch (HttpException e)
					{
						failed = true;
						if (!e.isRequestTimeout()) log.warn(e);
					}
					catch (Throwable e)
					{
						failed = true;
						log.warn(e, e);
					}
				}

				try
				{
					// An empty list, when no fetch failed, deletes all rows of this service before
					// checkBase runs.
					if (synced.isEmpty() && !failed) reloadSync(false, time);
					// checkBase only touches workspaces that have at least one listed id, so rows
					// of a workspace whose fetch failed or whose list is empty are left as they
					// are; for an all-empty list only the reloadSync above removes rows.
					checkBase(synced, time);
				}
				catch (SQLiteConstraintException e)
				{
					log.warn(e, e);
				}
			}
			finally
			{
				patternEvent.log(time, 1050L, (byte) 50, (byte) 6);
			}
		}
	}

	/**
	 * Sets an entry's own status and pushes the change to its ancestors' cstatus. Note that baseId
	 * holds the entry's workspace id. Nothing else changes when the entry has no row.
	 */
	protected void setStatus(CmisEntry entry, int status)
	{
		final String baseId = entry.getWorkspaceId();
		final String alternate = entry.getAlternateUrl().toString();
		final List<SyncItem> synced = new ArrayList<SyncItem>(100);
		this.lock.lock();

		try
		{
			SQLiteDatabase db = database.getWritableDatabase();
			db.beginTransaction();
			try
			{
				ContentValues values = new ContentValues();
				values.put("status", Integer.valueOf(status));
				// The stored date is refreshed from the entry only for status 2.
				if (status == 2) values.put("date", Long.valueOf(entry.getModifiedDate().getTime()));
				values.put("updatedate", Long.valueOf(System.currentTimeMillis()));

				if (db.update(SYNC_TABLE.getName(), values, "csid=? AND id=? AND wid=?", new String[] {
					Long.toString(syncId), entry.getId2(), baseId
				}) > 0)
				{
					synced.add(new SyncItem(baseId, entry.getId2(), status, entry.getAlternateUrl().toString()));
					values.clear();
					values.put("cstatus", Integer.valueOf(status));
					// A status other than 2 is given to every ancestor still differing, whatever
					// their other children hold; status 2 reaches an ancestor only through
					// updateSubEntries, which requires all files below it to be 2 as well.
					if (status != 2)
					{
						ArrayList<String> parentIds = new ArrayList<String>(100);
						collectDescendants(db, parentIds, entry.getId2(), baseId, String.valueOf(status));
						if (parentIds.size() > 0) for (String descendantId : parentIds)
						{
							db.update(SYNC_TABLE.getName(), values, "csid=? AND id=? AND wid=?", new String[] {
								Long.toString(syncId), descendantId, baseId
							});
							synced.add(new SyncItem(baseId, descendantId, status, entry.getAlternateUrl().toString()));
						}
					}
					else updateSubEntries(db, synced, baseId, String.valueOf(status), status, values, queryParentIdsWithStatus(db, entry.getId2(), baseId, String.valueOf(status)), entry.getAlternateUrl().toString());
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}

			// Invalidating before enqueueEntries makes its filter read the table as just written.
			if (!synced.isEmpty()) invalidateEntries();
			enqueueEntries(synced);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Removes an entry's tracking: a folder is dropped with its whole base subtree when reload is
	 * set or it is itself a base entry, otherwise only its own links are removed.
	 */
	private static class RemoveEntryJob extends ClientJob
	{
		private final CmisEntry entry;
		private final boolean reload;
		protected final byte[] handle;

		protected RemoveEntryJob(CmisEntry entry, boolean update, long time)
		{
			super(RemoveEntryJob.class.getSimpleName() + "_" + entry.getId2());
			this.entry = entry;
			this.reload = update;
			this.handle = Telemetry.getInstance().readBytes(time);
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException
		{
			super.execute();
			long time = Telemetry.getInstance().logBytes(0L, this.handle);
			try
			{
				SyncStatusProvider provider = SyncStatusProvider.current();
				if (provider != null)
				{
					if (entry instanceof CmisFolder) try
					{
						// A failure in this branch is logged and falls through to deleteEntry.
						if (this.reload || provider.isBaseEntry(entry.getId2(), entry.getWorkspaceId()))
						{
							provider.enqueueDeleteFolder((CmisFolder) entry, time);
							return true;
						}
					}
					catch (Throwable e)
					{
						log.warn(e, e);
					}
					try
					{
						provider.deleteEntry(entry, time);
					}
					catch (Throwable e)
					{
						log.warn(e, e);
					}
				}
			}
			finally
			{
				Telemetry.getInstance().end(time);
			}
			return true;
		}
	}

	public void enqueueStatus(CmisEntry entry, long time)
	{
		session.schedule(new UpdateEntryJob(entry, false), time);
	}

	/**
	 * Adds a newly uploaded file under a parent that is already tracked, using the parent's base
	 * entry; nothing is written when the parent has no row or no id.
	 */
	protected void insertBaseEntry(CmisEntry parent, CmisEntry file)
	{
		if (parent.getId2() != null)
		{
			String workspaceId = parent.getWorkspaceId();
			List<SyncItem> synced = new ArrayList<SyncItem>(1);
			lock.lock();
			try
			{
				SQLiteDatabase db = database.getWritableDatabase();
				db.beginTransaction();
				try
				{
					String baseId = null;
					Cursor cur = database.queryDistinct(SYNC_TABLE, true, new String[] {
						"bid"
					}, "csid=? AND id=? AND wid=?", new String[] {
						Long.toString(syncId), parent.getId2(), workspaceId
					}, null, null, null, null);
					if (cur != null) try
					{
						// A parent reached from several base entries uses only the first bid
						// returned.
						if (cur.moveToFirst()) baseId = cur.getString(0);
					}
					finally
					{
						cur.close();
					}
					if (baseId != null)
					{
						DatabaseUtils.InsertHelper insert = new DatabaseUtils.InsertHelper(db, SYNC_TABLE.getName());
						try
						{
							// insertEntry switches the helper to replace mode itself, so this
							// prepare call is overridden.
							insert.prepareForInsert();
							insertEntry(insert, synced, syncId, baseId, parent.getId2(), file, System.currentTimeMillis(), columnIndexes(insert), false);
						}
						finally
						{
							insert.close();
						}
					}

					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}

				if (!synced.isEmpty()) invalidateEntries();
				enqueueEntries(synced);
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	public void enqueueDelete(CmisEntry entry, long time)
	{
		session.schedule(new RemoveEntryJob(entry, true, time), time);
	}

	/**
	 * Turns successful storage events into scheduled jobs and logs failed setProperty events. The
	 * event's source hash is turned into a telemetry time for scheduling; without a source the
	 * time stays 0.
	 */
	@Override
	public void onEvent(CmisEvent event)
	{
		long time = 0L;
		if (!event.isFailed())
		{
			if (event.isSuccessfulFlag()) switch (event.getLoadingSource())
			{
			case deepCacheDirectory:
			{
				final CacheLoader loader = (CacheLoader) ((ObjectEvent) event).getSource2();
				// A deep-cache load is processed only once all URLs are known and the loader is
				// ready or complete, so partial trees are not written.
				if (loader.isUrlsComplete() && (loader.isReady() || loader.isComplete()))
				{
					long timeDownload = Telemetry.getInstance().logBytes(0L, loader.getHash());
					try
					{
						session.schedule(new ProcessDownloadJob(loader), timeDownload);
					}
					finally
					{
						Telemetry.getInstance().end(timeDownload);
					}
				}
				break;
			}
			case delete:
				if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null)
				{
					time = Telemetry.getInstance().logBytes(0L, ((ObjectEvent) event).getSource2().getHash());
				}
				try
				{
					session.schedule(new RemoveEntryJob(event.getObject(), false, time), time);
				}
				finally
				{
					Telemetry.getInstance().end(time);
				}
				break;
			case upload:
				if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null)
				{
					// Uploads are tracked only when the transfer knows a parent with an id.
					CmisEntry parent = ((TransferTask) ((ObjectEvent) event).getSource2()).getParent();
					if (parent != null && parent.getId2() != null)
					{
						long timeUpload = Telemetry.getInstance().logBytes(0L, ((ObjectEvent) event).getSource2().getHash());
						try
						{
							session.schedule(new ResolveConflictJob(event.getObject(), parent), timeUpload);
						}
						finally
						{
							Telemetry.getInstance().end(timeUpload);
						}
					}
				}
				break;
			case loadFile:
				if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null)
				{
					time = Telemetry.getInstance().logBytes(0L, ((ObjectEvent) event).getSource2().getHash());
				}
				try
				{
					// A loaded file is marked with status 2.
					session.schedule(new SetStatusJob(event.getObject(), 2), time);
				}
				finally
				{
					Telemetry.getInstance().end(time);
				}
				break;
			default:
				break;
			}
		}
		else
		{
			switch (event.getLoadingSource())
			{
			case setProperty:
				log.warn("Could not set synchronize status on server.", event.getCause());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the rows of a finished deep-cache download through syncDownloadedEntry.
	 */
	private static class ProcessDownloadJob extends ClientJob
	{
		private final CacheLoader download;

		protected ProcessDownloadJob(CacheLoader download)
		{
			super(ProcessDownloadJob.class.getSimpleName() + "_" + download.getDirectoryItem().getId2());
			this.download = download;
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException
		{
			super.execute();
			final long time = Telemetry.getInstance().logBytes(0L, download.getHash());
			try
			{
				final SyncStatusProvider provider = SyncStatusProvider.current();
				if (provider != null) provider.syncDownloadedEntry(this.download, time);
			}
			catch (Throwable e)
			{
				log.warn(e, e);
			}
			finally
			{
				Telemetry.getInstance().end(time);
			}
			return true;
		}
	}

	/**
	 * Records a downloaded folder as a base entry and every loaded descendant under it, all with
	 * status 2. If the base row was not yet flagged sync=1, rows are written with sync 0 and the
	 * server is told; a cached answer then sets the flag.
	 */
	protected void syncDownloadedEntry(CacheLoader loader, long time)
	{
		CmisFolder download = loader.getDirectoryItem();
		String baseId = download.getId2();
		long date = System.currentTimeMillis();

		List<String> parents = new ArrayList<String>(loader.getUrlCount() + loader.getFileCount() + 1);
		List<SyncItem> synced = new ArrayList<SyncItem>(loader.getUrlCount() + loader.getFileCount() + 1);
		lock.lock();

		try
		{
			SQLiteDatabase db = database.getWritableDatabase();
			db.beginTransaction();
			DatabaseUtils.InsertHelper insert = new DatabaseUtils.InsertHelper(db, SYNC_TABLE.getName());
			int[] columns = columnIndexes(insert);
			try
			{
				// empty stays true unless the base row already has sync=1; the same flag feeds
				// each row's sync column and the decision to report to the server.
				boolean empty = true;
				Cursor cur = db.query(SYNC_TABLE.getName(), new String[] {
					"id"
				}, "bid=? AND id=? AND wid=? AND sync=1 AND csid=?", new String[] {
					baseId, baseId, download.getWorkspaceId(), Long.toString(syncId)
				}, null, null, null);
				if (cur != null)
				{
					if (cur.moveToFirst()) empty = false;
					cur.close();
				}
				insertEntry(insert, synced, syncId, baseId, baseId, download, date, columns, empty);
				// The base id is marked processed first, so a child link back to it does not walk
				// the tree again.
				parents.add(baseId);
				insertChildren(insert, parents, synced, syncId, baseId, download, date, columns, empty);
				if (empty) sendSyncStatus(db, loader.getManager(), download.getWorkspaceId(), download.getAlternateUrl().toString(), download.getId2(), download.getPath(), true, false, time);
				db.setTransactionSuccessful();
			}
			finally
			{
				// The helper is closed before the transaction ends because both are in the same
				// finally.
				insert.close();
				db.endTransaction();
			}

			if (!synced.isEmpty()) invalidateEntries();
			enqueueEntries(synced);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Records an uploaded file under its parent's base entry through insertBaseEntry.
	 */
	private static class ResolveConflictJob extends ClientJob
	{
		private final CmisEntry parent;
		private final CmisEntry child;

		protected ResolveConflictJob(CmisEntry entry, CmisEntry parent)
		{
			super(ResolveConflictJob.class.getSimpleName() + "_" + parent.getId2() + "_" + entry.getId2());
			this.child = entry;
			this.parent = parent;
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException
		{
			super.execute();
			try
			{
				final SyncStatusProvider provider = SyncStatusProvider.current();
				if (provider != null) provider.insertBaseEntry(parent, child);
			}
			catch (Throwable e)
			{
				log.warn(e, e);
			}
			return true;
		}
	}

	/**
	 * Applies one status value through setStatus on the worker thread.
	 */
	private static class SetStatusJob extends ClientJob
	{
		private final CmisEntry entry;
		private final int status;

		protected SetStatusJob(CmisEntry entry, int status)
		{
			super(SetStatusJob.class.getSimpleName() + "_" + entry.getId2());
			this.entry = entry;
			this.status = status;
		}

		@Override
		public boolean execute() throws RepositoryException, InterruptedException
		{
			super.execute();
			try
			{
				final SyncStatusProvider provider = SyncStatusProvider.current();
				if (provider != null) provider.setStatus(entry, status);
			}
			catch (Throwable e)
			{
				log.warn(e, e);
			}
			return true;
		}
	}

	@Override
	public void onStarted(Session session, boolean global)
	{}

	/**
	 * The cached list is dropped so the next read reflects the newly opened session.
	 */
	@Override
	public void onOpened(Session session, CmisStorage storage)
	{
		invalidateEntries();
	}

	/**
	 * After opening, registers for storage events, may resend states, then starts the server list
	 * read and the flag check.
	 */
	@Override
	public void onOpenedDelayed(Session session, CmisStorage storage, long time)
	{
		storage.addListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			AppSettings settings = getApp().getSession();
			// On Android M and later, when no MAC address or replacement is available, the Android
			// ID is set as replacement, the account is set again, and every cached base entry's
			// state is resent.
			if (settings != null && settings.getMacAddressOrReplacement(getApp(), false) == null)
			{
				settings.setMacReplacementToAndroidId(getApp());
				if (session != null) session.setAccount(session.getAccount());
				// resend the sync status of all known base entries
				List<SyncItem> synced = getCachedEntries();
				if (synced != null && !synced.isEmpty())
				{
					lock.lock();
					try
					{
						for (SyncItem item : synced)
						{
							SQLiteDatabase db = database.getWritableDatabase();
							db.beginTransaction();
							try
							{
								sendSyncStatus(db, storage, item.getObjectId(), item.getLabel(), item.getValue(), item.getValue(), true, false, time);
								db.setTransactionSuccessful();
							}
							finally
							{
								db.endTransaction();
							}
						}
					}
					catch (Exception e)
					{
						settings.setMacReplacement(null, true, getApp());
						if (session != null) session.setAccount(session.getAccount());
					}
					finally
					{
						lock.unlock();
					}
				}
			}
		}
		startReadServerList(time, null);
		enqueueCheckBase(time);
	}

	@Override
	public void onSaved(Session session, CmisStorage storage, String label, long time)
	{}

	@Override
	public void onSent(Session session, CloudServices.CloudService selected, long time)
	{}

	@Override
	public void onMailed(Session session, CloudServices.CloudService selected, long time)
	{}

	@Override
	public void onClosed(Session session, CmisStorage storage, boolean synced, boolean cacheCleared, long time)
	{}

	@Override
	public void onCancelled(Session session, boolean global)
	{}

	@Override
	public void onFailed(Session session, CmisStorage storage)
	{
		invalidateEntries();
	}

	/**
	 * Queues the item unless a cache exists that lacks it, so with a loaded cache only base
	 * entries are queued.
	 */
	protected void enqueueItem(SyncItem item)
	{
		if (item != null)
		{
			List<SyncItem> synced = getCachedEntries();
			if (synced == null || containsEntry(synced, item.getValue(), item.getObjectId())) session.enqueue(item);
		}
	}

	public void addListener(SyncListener listener)
	{
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(SyncListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Queued items are also told to the registered listeners (screens showing sync states).
	 */
	protected void enqueueEntries(List<SyncItem> items)
	{
		// Items reported synchronized are queued only if they are base entries in the cache, or if
		// there is no cache; other items are always kept. The list passed in may be shortened.
		if (items != null && !items.isEmpty())
		{
			if (items.size() == 1)
			{
				SyncItem item = items.get(0);
				if (item.isSynchronized())
				{
					List<SyncItem> synced = getCachedEntries();
					if (synced == null || containsEntry(synced, item.getValue(), item.getObjectId())) session.enqueue(item);
				}
				else session.enqueue(item);
				// A single item always reaches listeners, even when the filter above kept it out
				// of the queue.
				for (SyncListener listener : listeners) listener.onEntryChanged(item);
			}
			else
			{
				List<SyncItem> synced = getCachedEntries();
				if (synced != null)
				{
					// Walking backward keeps removal from shifting indexes still to be checked.
					for (int i = items.size() - 1; i >= 0; i--)
					{
						SyncItem item = items.get(i);
						if (item.isSynchronized() && !containsEntry(synced, item.getValue(), item.getObjectId()))
						{
							items.remove(i);
						}
					}
					// When every item was filtered out, neither the queue nor the listeners hear
					// anything.
					if (items.isEmpty())
					{
						return;
					}
				}
				session.enqueue(items);
				for (SyncListener listener : listeners) listener.onEntriesChanged(items);
			}
		}
	}

	/**
	 * Makes the stored base entries match the server list for each workspace named in items.
	 * Example: items A and B, stored synced bases B and C: A is inserted with status and cstatus
	 * 3, B is kept, and C is unsynced.
	 */
	protected void checkBase(List<SyncItem> items, long time)
	{
		List<SyncItem> synced = new ArrayList<SyncItem>(items.size());
		lock.lock();
		try
		{
			SQLiteDatabase db = database.getWritableDatabase();
			db.beginTransaction();
			try
			{
				long date = System.currentTimeMillis();
				List<String> removals = new ArrayList<String>(100);
				List<String> foundWorkspaces = new ArrayList<String>(10);
				for (SyncItem item : items) if (!foundWorkspaces.contains(item.getObjectId())) foundWorkspaces.add(item.getObjectId());
				for (String workspace : foundWorkspaces)
				{
					removals.clear();
					// Only bases already flagged sync=1 are candidates for removal, so bases known
					// only locally are never unsynced here.
					Cursor cur = db.query(SYNC_TABLE.getName(), new String[] {
						"id"
					}, "bid=id AND wid=? AND csid=? AND sync=1", new String[] {
						workspace, Long.toString(syncId)
					}, null, null, null);
					if (cur != null) try
					{
						if (cur.moveToFirst()) do
						{
							removals.add(cur.getString(0));
						}
						while (cur.moveToNext());
					}
					finally
					{
						cur.close();
					}
					for (SyncItem item : items) if (item.getObjectId().equals(workspace) && !removals.contains(item.getValue()))
					{
						String id = item.getValue();
						ContentValues values = new ContentValues();
						// The _id uses the id for base, parent and entry, matching the self-link
						// hashId that insertEntry gives a base row.
						values.put("_id", Integer.valueOf(hashId(workspace, id, id, id)));
						values.put("wid", workspace);
						values.put("csid", Long.valueOf(syncId));
						values.put("bid", id);
						values.put("pid", id);
						values.put("id", id);
						values.put("date", Long.valueOf(date));
						values.put("status", Integer.valueOf(3));
						values.put("cstatus", Integer.valueOf(3));
						values.put("updatedate", Long.valueOf(date));
						values.put("type", Integer.valueOf(1));
						values.put("sync", Integer.valueOf(1));
						values.put("contentUrl", item.getLabel());
						try
						{
							if (db.insertOrThrow(SYNC_TABLE.getName(), null, values) != -1) synced.add(new SyncItem(workspace, id, 3, item.getLabel()));
						}
						catch (SQLiteConstraintException e)
						{
							log.warn("SyncStatusProvider::checkBase: base element already exists but the sync status is local");
							// the base element already exists locally, mark it as synchronized
							ContentValues setSync = new ContentValues();
							setSync.put("sync", Integer.valueOf(1));
							if (db.update(SYNC_TABLE.getName(), setSync, "csid=? AND id=? AND wid=?", new String[] {
								Long.toString(syncId), id, workspace
							}) <= 0) log.warn("SyncStatusProvider::checkBase: Sync status not set for " + workspace + "/" + id);
						}
					}

					for (String id : removals)
					{
						boolean removed = true;
						for (SyncItem item : items) if (item.getObjectId().equals(workspace) && item.getValue().equals(id))
						{
							removed = false;
							break;
						}
						// workspace is passed as the alternate label, so removed items carry the
						// workspace id as label; remote is false, so the server is not told.
						if (removed) unsyncEntry(id, workspace, workspace, synced, false, time);
					}
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
			// Runs even when nothing changed, so the cache is always rebuilt after a check.
			invalidateEntries();
			enqueueEntries(synced);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Returns false both when the entry is not a base entry and when the query fails.
	 */
	public boolean isSynced(CmisEntry entry)
	{
		boolean synced = false;
		try
		{
			synced = isBaseEntry(entry.getId2(), entry.getWorkspaceId());
		}
		catch (Throwable e)
		{
			log.warn(e, e);
		}
		return synced;
	}

	@Override
	public boolean setDrawerListener2(ClearCacheJob job)
	{
		return true;
	}

	/**
	 * True only when the entry has a self-link row, meaning it is itself a base entry.
	 */
	protected boolean isBaseEntry(String baseId, String workspaceId)
	{
		boolean baseEntry = false;
		Cursor cur = database.queryDistinct(SYNC_TABLE, true, new String[] {
			"id"
		}, "id=? AND wid=? AND csid=? AND bid=id", new String[] {
			baseId, workspaceId, Long.toString(syncId)
		}, null, null, null, null);
		if (cur != null) try
		{
			if (cur.moveToFirst()) baseEntry = true;
		}
		finally
		{
			cur.close();
		}
		return baseEntry;
	}

	/**
	 * Returns the first row's derived state for the entry, or null when it has no row or the query
	 * fails.
	 */
	public SyncItem getStatus(String id, String workspaceId, String path)
	{
		List<SyncItem> synced = null;
		try
		{
			Cursor cur = database.queryDistinct(SYNC_TABLE, true, new String[] {
				"status", "cstatus"
			}, "csid=? AND id=? AND wid=?", new String[] {
				Long.toString(syncId), id, workspaceId
			}, null, null, null, null);
			if (cur != null) try
			{
				if (cur.moveToFirst())
				{
					int status = cur.getInt(0);
					int cStatus = cur.getInt(1);
					synced = new ArrayList<SyncItem>(1);
					synced.add(new SyncItem(workspaceId, id, (cStatus == 2 ? status : cStatus), path));
				}
			}
			finally
			{
				cur.close();
			}
		}
		catch (Throwable e)
		{
			log.warn(e, e);
		}
		return (synced == null || synced.isEmpty() ? null : synced.get(0));
	}

	public void unlock()
	{
		lock.unlock();
	}

	/**
	 * Schedules a CheckBaseJob that resends unflagged base states.
	 */
	public void enqueueCheckBase(long time)
	{
		session.schedule(new CheckBaseJob(time), time);
	}

	/**
	 * Runs without taking lock; unsyncEntry uses its own transaction.
	 */
	protected void enqueueDeleteFolder(CmisFolder target, long time)
	{
		ArrayList<SyncItem> synced = new ArrayList<SyncItem>(100);
		unsyncEntry(target.getId2(), target.getWorkspaceId(), target.getAlternateUrl().toString(), synced, true, time);
		invalidateEntries();
		enqueueEntries(synced);
	}

	/**
	 * Removes an entry's subtree and links, then lets ancestors that were not at state 2 become 2
	 * where no remaining file below them differs.
	 */
	protected void deleteEntry(CmisEntry entry, long time)
	{
		String baseId = entry.getId2(), workspaceId = entry.getWorkspaceId(), alternate = entry.getAlternateUrl().toString();
		List<SyncItem> synced = new ArrayList<SyncItem>(100);
		lock.lock();
		try
		{
			SQLiteDatabase db = database.getWritableDatabase();
			db.beginTransaction();
			try
			{
				// Read before any delete, because the parent query joins through the entry's own
				// row.
				String[] statusChange = queryParentIdsWithStatus(db, baseId, workspaceId, "2");
				String[] mains = queryChildIds(db, baseId, workspaceId);
				if (mains != null) for (String id : mains)
					removeEntry(db, synced, baseId, id, workspaceId, alternate);
				db.delete(SYNC_TABLE.getName(), "csid=? AND id=? AND wid=?", new String[] {
					Long.toString(syncId), baseId, workspaceId
				});
				synced.add(new SyncItem(workspaceId, baseId, 0, alternate));

				if (statusChange != null)
				{
					ContentValues values = new ContentValues();
					// The ancestors are then passed to updateSubEntries with cstatus 2 and its
					// canUnsync check.
					values.put("cstatus", "2");
					updateSubEntries(db, synced, workspaceId, "2", 2, values, statusChange, alternate);
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}

			if (!synced.isEmpty()) invalidateEntries();
			enqueueEntries(synced);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * A clear-cache job that is not detached marks its cache store with status 4.
	 */
	@Override
	public void onFinished(ClearCacheJob job)
	{
		long time = Telemetry.getInstance().logBytes(0L, job.getToken());
		try
		{
			if (!job.isDetached())
			{
				session.schedule(new SetStatusJob(job.getCacheStore(), 4), time);
			}
		}
		finally
		{
			Telemetry.getInstance().end(time);
		}
	}

	public boolean hasPendingRead()
	{
		return readJob != null;
	}

	public boolean isServerListRead()
	{
		return serverListRead;
	}

	/**
	 * Builds the list from every base entry of this service under lock, deriving each state as in
	 * queryEntries. On an error it returns the previous value, which is null when the load was
	 * never completed.
	 */
	public List<SyncItem> getCachedEntries()
	{
		lock.lock();
		try
		{
			if (cachedEntries == null)
			{
				Cursor cur = database.queryDistinct(SYNC_TABLE, true, new String[] {
					"id", "wid", "status", "cstatus", "contentUrl"
				}, "bid=id AND csid=?", new String[] {
					Long.toString(syncId)
				}, null, null, null, null);
				ArrayList<SyncItem> synced = new ArrayList<SyncItem>(30);
				if (cur != null) try
				{
					if (cur.moveToFirst())
					{
						synced.ensureCapacity(cur.getCount());
						do
						{
							String baseId = cur.getString(0);
							String workspaceId = cur.getString(1);
							int status = cur.getInt(2);
							int cStatus = cur.getInt(3);
							String contentUrl = cur.getString(4);
							synced.add(new SyncItem(workspaceId, baseId, (cStatus == 2 ? status : cStatus), contentUrl));
						}
						while (cur.moveToNext());
					}
				}
				finally
				{
					cur.close();
				}

				cachedEntries = synced;
			}
			return cachedEntries;
		}
		catch (Throwable e)
		{
			log.warn(e, e);
			return cachedEntries;
		}
		finally
		{
			lock.unlock();
		}
	}

	protected ServiceRegistry getHttpClient()
	{
		return getApp().getStatsManager();
	}
}
