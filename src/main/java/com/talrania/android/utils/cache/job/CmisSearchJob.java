package com.talrania.android.utils.cache.job;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.xml.sax.SAXException;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.CmisEntryParser;
import com.talrania.android.utils.cmis.atom.CollectionParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.webservice.SearchResults;
import com.talrania.android.utils.webservice.SearchResults.MobileAppSearchResult;
import com.talrania.android.utils.webservice.SearchResults.SearchResultItem;
import com.talrania.android.utils.webservice.messages.ApiErrorException;

/**
 * Loads search results page by page, first from the cache. Children returned without a type are
 * then refreshed, with this job as their listener. When all refreshes are back, it fires
 * completion and may requeue itself for the next page.
 */
public class CmisSearchJob extends DirectoryLoader implements CmisEventListener {
	// entries for reload
	private ArrayList<CmisEntry> pendingEntries = null;
	// lock for reload
	protected final ReentrantLock lock = new ReentrantLock();
	// result of the last cache load: 0 more pages expected, 1 finished, 2 not loaded from the cache
	private int loadState = 0;
	// source collection
	protected List<CmisFolder> sourceEntries;

	public CmisSearchJob(CmisStorage manager, CmisSearch directory, String exchangeId, List<CmisFolder> sourceEntries,
			int offset, int limit, boolean autoReload, long delay, CmisEventListener listener) {
		super(tagFor(directory), manager, directory, exchangeId, offset, limit, autoReload, 
			new CollectionParser(manager, directory, delay), delay, listener);
		// set the source entries
		this.sourceEntries = sourceEntries;
	}

	public static String tagFor(CmisEntry hash) {
		return buildName(CmisSearchJob.class, hash);
	}

	/**
	 * Result codes follow the loadState field. Checked exceptions leave unchecked through
	 * sneakyThrow.
	 */
	private int loadCache(long uuid) {
		try {
			CmisSearch directory = getSearch();
			// Only attempted when the limit covers the children already present; otherwise 2.
			if (directory != null && this.limit >= directory.getChildCount()) {
				InputStream stream = null;
				try {
					// get the cached children
					CmisConnection.CachedStreamResult result = this.manager.getConfig()
							.getPagedChildren(this.manager, directory, this.count, this.limit, uuid, this);
					// stream
					stream = result != null ? result.getInputStream() : null;
					// check to see if there was a cache hit
					if (result != null && result.isFromCache()) {
						// check for cancel
						if (isCancelled()) {
							// throw
							throw new RepositoryException.ActionCanceledException(this);
						}
						// Deep searches are parsed as XML by the collection parser; other searches
						// arrive as JSON search results.
						if (directory.isAllowsDeep()) {
							// parse the stream
							try {
								this.parser.parse(stream, this.state);
							} catch (SAXException x) {
								throw new RepositoryException(this, x.getMessage() + " [" + result.getContentType() + "]",
										x);
							}

						} else {
							// check the json
							JSONObject json = new JSONObject(ViewUtils.readStreamAsString(stream));
							if (json != null && json instanceof JSONObject) {
								// check for an error
								ApiErrorException error = ApiErrorException.fromJson(json);
								if (error != null) {
									logger.error("CmisSearchJob::load:", error);
									throw error;
								}
								// deal with search results
								SearchResults results = new SearchResults(json);
								if (results != null && results.getResults() != null) {
									ArrayList<CmisEntry> loaded = new ArrayList<>();
									for (SearchResultItem item : results.getResults()) {
										// An entry already known to the storage is reused.
										// Otherwise the result's base type selects a folder, a
										// document carrying its size, or a plain entry.
										CmisEntry referenced = this.manager.findById(item.getAddress());
										if (referenced == null) {
											if (item instanceof MobileAppSearchResult) {
												MobileAppSearchResult hold = (MobileAppSearchResult) item;
												if ("cmis:folder".equals(hold.getBaseType())) {
													referenced = new CmisFolder(directory.getWorkspaceId());
												} else if ("cmis:document".equals(hold.getBaseType())) {
													referenced = new DocumentItem(directory.getWorkspaceId());
													((DocumentItem) referenced).setSize(hold.getContentSize());
												} else {
													referenced = new CmisEntry(directory.getWorkspaceId());
												}
												// load the referenced entries
												referenced.setTypeId(hold.getObjectType());
												referenced.setModifiedDate(hold.getChangedDate());
												referenced.setModifiedBy(hold.getChangedBy());
												referenced.setTypeName(hold.getObjectClassName());
												referenced.setBaseTypeName(hold.getTeamRoom());
												referenced.setEncryptionAlgorithm(hold.getEncryption());
												// The flag is the string "true" when an encryption
												// name is present, otherwise "false".
												referenced.setEncrypted(Boolean
														.toString(!StringUtils.isNullOrEmpty(hold.getEncryptionName())));
												referenced.setComment(hold.getIcon());
											}
											// check
											if (referenced != null) {
												referenced.setId(item.getAddress());
												referenced.setName(item.getName());
												CmisEntryParser.fixEntryUrls(referenced, this.manager);
											}
										}
										// add the full entry
										loaded.add(referenced);
									}
									// set the children of the search result set
									directory.setChildren(loaded);
								}
							} else {
								throw new ParseException("No JSON content", 0);
							}
						}
						// check whether more pages are expected
						if (this.limit < 0 || this.manager.getMaxThreads() <= 0
								|| directory.getChildCount() < this.limit || !directory.isAllowsDeep()) {
							// Finished when there is no limit, no paging step, fewer children than
							// the limit, or a JSON search. For example, limit 50 with 30 children
							// finishes, while 50 children expects another page.
							this.state.markDirty();
							directory.setLoaded(true); // complete: asking again does not run it again
							// update the load count
							directory.setRefreshTime(System.currentTimeMillis());
							// finished
							return 1;
						} else {
							// more to load
							return 0;
						}
					} else if (!directory.isLoaded()) {
						// make sure we have something loaded
						throw new RepositoryException(this, "Search could not be executed");
					} else {
						// update the load count
						directory.setRefreshTime(System.currentTimeMillis());
						// not loaded from the cache
						return 2;
					}
				} catch (HttpException x) {
					// A not-modified or precondition-failed response means the cached content
					// still stands: it counts as a refresh and returns 2. Timeouts and status 2001
					// are tolerated only when something is already loaded; otherwise the exception
					// is rethrown.
					if (x.isNotModifiedStatus() || x.isPreconditionFailed()) {
						// update the load count
						directory.setRefreshTime(System.currentTimeMillis());
						// not loaded from the cache
						return 2;
					} else if (x.isRequestTimeout() || x.getStatusCode() == 2001) {
						if (directory.isLoaded()) {
							// not loaded from the cache
							return 2;
						}
					}
					// rethrow
					throw x;
				} finally {
					// check the stream
					if (stream != null) {
						// Close errors are ignored so they do not replace the load result or its
						// exception.
						try {
							stream.close();
						} catch (Throwable ignored) {

						}
					}
				}
			} else {
				// not loaded from the cache
				return 2;
			}
		} catch (Throwable thrown) {
			// pass checked exceptions on without declaring them
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Receives the refreshes started in execute. The lock is reentrant, so a callback made
	 * synchronously during execute's loop can still enter.
	 */
	@Override
	public void onEvent(CmisEvent event) {
		// telemetry id shared with the source job
		long uuid = 0;
		// lock
		this.lock.lock();
		// A retry needs all of the following: a forced job, a deep search, more pages expected, a
		// listener other than LoadFuture, a positive paging step and limit, and the count below
		// the maximum items. For example, count 0, limit 50 and step 50 advance to count 50, limit
		// 100.
		try {
			// check the event
			switch (event.getLoadingSource()) {
			case loadEntry:
			case loadDirectory:
				// check
				if ("PreLoadEntryForCurrentSearch".equals(event.getMessage())
						|| "ReloadByFunction".equals(event.getMessage())) {
					// check for success
					if (event.isSuccessfulFlag()) {
						// remove for reload
						CmisEntry entry = event.getObject();
						// For non-deep searches, the event's entry is first mapped to the child
						// instance held by the search before it is removed from the pending list.
						if (!entry.isDirty() && this.pendingEntries != null) {
							// get the directory
							CmisSearch directory = getSearch();
							// check
							if (!directory.isAllowsDeep() && directory != null) {
								// find the actual entry
								entry = directory.findChild(entry.getId());
							}
							// check
							if (!this.pendingEntries.remove(entry)) {
								// check with the whole entry
								for (CmisEntry pending : this.pendingEntries) {
									// check for equivalence
									if (pending.equals(entry)) {
										// remove
										this.pendingEntries.remove(pending);
										// done
										break;
									}
								}
							}
						}
					} else {
						// consume the event
						event.setConsumed(true);
					}
					// Only events carrying these two messages update the pending list; all events
					// go on to the completion check.
					break;
				}
			}
			// check to see if is finished
			if (this.pendingEntries != null && this.pendingEntries.isEmpty()) {
				// get the directory
				CmisSearch source = getSearch();
				// check
				if (source != null) {
					// check for auto reload
					boolean retry = super.forced && source.isAllowsDeep()
							&& this.loadState == 0
							&& !(getListener() instanceof LoadFuture)
							&& this.manager.getMaxThreads() > 0
							&& this.limit > 0
							&& this.manager.getMaxItems() >= 0
							&& this.count < this.manager.getMaxItems();
					// reset
					this.pendingEntries = null;
					// advance unless finished
					if (this.loadState != 1) {
						// setup the next offset
						this.count += this.manager.getMaxThreads();
						// setup the next limit
						this.limit += this.manager.getMaxThreads();
					}
					// reset the dirty state
					source.setDirty(retry);
					// check the source
					if (event instanceof ObjectEvent && ((ObjectEvent) event).getSource2() != null) {
						// share log uuid
						uuid = Telemetry.getInstance().logBytes(0L, ((ObjectEvent) event).getSource2().getHash());
					}
					try {
						// notify of finishing
						ObjectEvent eventParam = fire(uuid);
						// check to see if we should retry
						retry = retry && eventParam.isConsumed();
					} finally {
						// Ended even when no id was shared and uuid is still 0.
						Telemetry.getInstance().end(uuid);
					}
					// check for return
					if (retry) {
						// queue for the next offset
						try {
							// An enqueue failure is ignored and simply ends the paging.
							this.manager.runJob(this);
						} catch (Exception ignore) {

						}
					}
				}
			}
		} finally {
			// unlock
			this.lock.unlock();
		}

	}

	/**
	 * A delay of -1 means no retry unless the error path sets one.
	 */
	@Override
	public boolean execute() {
		// not complete
		setDelay(-1L);
		// get the entry
		CmisSearch directory = getSearch();
		if (directory != null) {
			// get the load logger
			EventLogger loadLogger = ServiceRegistry.getInstance().getLoad();
			long uuid = Telemetry.getInstance().logBytes(0L, this.hash);
			try {
				// log the load start
				loadLogger.logWithArgs(uuid, 1002L, (byte) 50, (byte) 1, directory.getTitle(),
						directory.getName(), this.count, this.limit);
				// check cancelation
				if (isCancelled()) {
					// cancelled
					throw new RepositoryException.ActionCanceledException(this);
				}
				// check to see if we have any children
				if (!directory.isAllowsDeep() && directory.getChildCount() > 0) {
					// notify of finishing
					fire(uuid);
					// A non-deep search that already has children reuses them without reloading.
					return true;
				}
				// lock
				this.lock.lock();
				try {
					// set dirty
					directory.setDirty(true);
					// initialize with an empty load
					fire(uuid);
					// try to load at least one page from the cache
					this.loadState = loadCache(uuid);
					// parse all loaded entries to find out missing rows
					for (int index = this.count, end = directory.getChildCount(); index < end; index++) {
						// get the child
						CmisEntry child = directory.getChild(index);
						// check
						if (child != null && child.getRefreshTime() == -1L
							&& child.getId() != null && child.getId().matches("COO(\\.[0-9]*){4}")
								&& child.getTypeId() == null) {
							// Pending entries are children from the current offset that were never
							// refreshed, have no type id, and have an id such as "COO.1.2.3.4". A
							// failure is only logged, and the remaining children still load.
							try {
								// initialize the list if needed
								if (this.pendingEntries == null) {
									// A null list means nothing is pending, and onEvent then skips
									// its completion check.
									this.pendingEntries = new ArrayList<>();
								}
								// add the entry
								this.pendingEntries.add(child);
								// start the load
								child.startLoad(this.manager,
										getLabel() != null ? getLabel() : "PreLoadEntryForCurrentSearch",
										uuid, this);
							} catch (Exception x) {
								logger.error(x, x);
							}
						}
					}
					// check to see that something is loading
					if (this.pendingEntries == null || this.pendingEntries.isEmpty()) {
						// flag as loaded, nothing needed
						directory.setDirty(false);
						// notify of finishing
						fire(uuid);
						// reset
						this.pendingEntries = null;
					}
				} finally {
					// unlock
					this.lock.unlock();
				}
			} catch (Exception x) {
				// clear dirty
				directory.setDirty(false);
				// A consumed error that was not cancelled retries after the event's progress in
				// ms, or 5000 ms by default.
				ObjectEvent event = x instanceof RepositoryException
						? fireError(((RepositoryException) x), uuid)
						: fireError(new RepositoryException(this, x), uuid);
				// check
				if (event.isConsumed() && !isCancelled()) {
					// set the delay for retry
					setDelay((event.getProgress() >= 0 ? event.getProgress() : 5000L));
					// return
					return false;
				}
			} finally {
				// log the finish
				loadLogger.log(uuid, 1002L, (byte) 50, (byte) 2);
				Telemetry.getInstance().end(uuid);
			}
		}
		return true;
	}

	@Override
	public Operation getOperation() {
		return Operation.searchUrl;
	}

	public CmisSearch getSearch() {
		return (CmisSearch) getEntry();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable escapes unchanged. The return
		// type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
