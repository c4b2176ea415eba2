/*
 * Loads a CMIS folder listing page by page as a cache job that holds the folder's lock. It first
 * fills the folder from its local cache file, then fetches the folder's object entry and one
 * children page from the repository. execute drives each run: it locks the folder, calls
 * loadCache, decides whether loading can be skipped, and otherwise calls loadWithRetry.
 * loadWithRetry feeds every response through parseStream into the one shared CollectionParser
 * state. The depth, count and limit fields describe the current page; when a listener consumes the
 * event for an incomplete listing, they advance by one page size before execute returns false.
 * Outcomes, including cancellations and failures, reach listeners as PagedLoadEvent objects.
 */
package com.talrania.android.utils.cache.job;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.CollectionParser;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.PagedLoadEvent;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.xml.XmlParser;

public class DirectoryLoader extends UrlCacheJob {

	/**
	 * Page index, taken as count divided by the storage's page size, or 0 when paging is off.
	 */
	protected int depth;
	/**
	 * Number of items requested before this page; 0 for the first page.
	 */
	protected int count;
	/**
	 * Item count this page reaches, or -1 when the storage has no page size; a folder holding
	 * fewer items than this is treated as fully listed.
	 */
	protected int limit;
	/**
	 * When set, execute may report an already loaded and refreshed first page without loading it
	 * again.
	 */
	protected final boolean forced;
	/**
	 * Shared by every parse in this job (the cache file, the object entry and the children page),
	 * so they all build into the same folder.
	 */
	protected CollectionParser state;
	protected XmlParser parser;
			
	public DirectoryLoader(CmisStorage storage,
                           CmisFolder folder,
                           String label,
                           int count,
                           boolean forced,
                           long startTime,
                           CmisEventListener listener) {
        // The limit is one page past count: with page size 50 and count 100, limit is 150 and
        // depth becomes 2; with no page size, limit is -1, meaning unlimited.
        this(buildCacheKey(folder), storage, folder, label,
                count, storage.getMaxItems() > 0 ? count + storage.getMaxItems() : -1, forced,
                new CollectionParser(storage, folder, startTime), startTime, listener);
    }
	
	protected DirectoryLoader(String key, CmisStorage storage, CmisItem entry, String label,
                              int count, int limit, boolean forced,
                           CollectionParser state, long startTime,
                           CmisEventListener listener) {
		super(key, storage, entry, label, startTime, listener);
		this.depth = storage.getMaxItems() > 0 ? count / storage.getMaxItems() : 0;
		this.count = count;
		this.forced = forced;
		this.limit = limit;
        // The job gets its own XML parser from the storage's task runner, reused for the cache
        // file and both network responses.
        this.parser = storage.getTaskRunner().createParser();
		this.state = state;
	}

	/**
	 * Returns 0 if the folder is unavailable (nothing parsed), 2 if the folder was marked
	 * refreshed without parsing, and 1 after parsing. An IllegalStateException is passed on to
	 * the caller after the stream is closed.
	 */
	private int parseStream(CmisConnection.CachedStreamResult streamResult, CmisFolder folder) throws RepositoryException, IOException, ParserConfigurationException {
		InputStream is = null;
		try {
			if (streamResult != null) {
                is = streamResult.getInputStream();
			}
			// A nested collection skips all checks below and always parses the stream.
			if (!state.isNested()) {
				// A cached response for a pending load records a load depth one past the current
				// page and loads that page into the state before parsing.
				if (state.isPendingLoad() && streamResult != null && streamResult.isFromCache()) {
					folder.setLoadDepth(getDepth() + 1);
					state.loadPage(getDepth());
				} else if (streamResult == null || !streamResult.isFromCache()) {
					if (!folder.isLoaded()) {
						return 0;
					}
					if (getLimit() < 0 || manager.getMaxItems() <= 0
							|| folder.getItemCount() < getLimit()) {
						folder.setRefreshTime(System.currentTimeMillis());
						folder.setProgress(0, folder.getProgressTotal());
						// The folder is written to disk only when no cache file exists yet; a
						// failed write is logged and the result stays 2.
						if (!folder.isCachedOnDisk(manager)) {
							try {
								folder.writeCache(manager);
							} catch (Throwable t) {
                                logger.warn(t);
							}
						}
						return 2;
					}
				}
			}
			try {
				parser.parse(is, state);
			} catch (SAXException e) {
                // SAX errors become a RepositoryException whose message carries the response
                // content type in brackets.
                throw new RepositoryException(this, e.getMessage() + " ["
                        + streamResult.getContentType() + "]" , e);
			}
			return 1;
		} catch (IllegalStateException e) {
			// The stream is closed here and the variable cleared, so the finally block does not
			// close it a second time; the exception then reaches loadWithRetry, which retries
			// once.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
					logger.warn("CmisDirectoryLoader::analyzeAndParse:: failed, but ignore: ", e2);
				}
				is = null;
			}
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.warn("CmisDirectoryLoader::analyzeAndParse:: failed in finally, but ignore: ", e);
				}
			}
		}
	}

	/**
	 * Uses the name built for this class and folder. For a folder whose id2 is "root", the
	 * alternate URL's hashCode is appended, so root folders with different alternate URLs get
	 * separate keys.
	 */
	static String buildCacheKey(CmisFolder folder) {
		String hash = buildName(DirectoryLoader.class, folder);

		if (folder != null && folder.getId2() != null && folder.getId2().equals("root")) {
			URL alt = folder.getAlternateUrl();
			if (alt != null) {
				hash += "_" + alt.hashCode();
			}
		}
		return hash;

	}

    /**
     * Fill in data from the local file if available
     *
     */
	private void loadCache(long startTime) throws HttpException {
		CmisFolder directory = getDirectory();
		InputStream is = null;
		try {
			// The return value of skipLoad is not used here; in this class it only returns false.
			skipLoad(startTime);
			if (!directory.isLoaded()) {
				CacheFile file = directory.getLocalFile(manager);
				// Without a complete local file (null, absent on disk or partial), the folder
				// tries its own loadFromCache; otherwise the file is parsed straight into the
				// collection state.
				if (file == null || file != null && (!file.exists() || file.isPartial())) {
					if (directory.loadFromCache(manager, startTime) && directory.isLoaded()) {
						fireEvent(new PagedLoadEvent(this, getCount(),
                                directory.getItemCount(), true, false, true), startTime);
						Thread.yield();
					}
				} else {
					is = new FileInputStream(file);
					parser.parse(is, state);
					// The file's ETag becomes the folder label, and the state is marked dirty
					// before listeners hear that cached items are available.
					directory.setLabel(file.getETag());
					state.markDirty();
					fireEvent(new PagedLoadEvent(this, getCount(),
                            directory.getItemCount(), true, false, true), startTime);
					Thread.yield();
				}
			}
		} catch (FileNotFoundException e) {
			// A missing cache file is only logged, and the folder is left as it is.
			logger.warn("CmisDirectoryLoader::loadCache:: failed: ", e);
		} catch (HttpException e) {
			// A redirect clears the lock count and propagates to execute, whose catch turns it
			// into an error event. Any other HTTP error, and any other throwable, resets the
			// folder and is only logged, so the network load still runs.
			if (!e.isRedirect()) {
                directory.reset();
				logger.warn("CmisDirectoryLoader::loadCache:: failed: ", e);
			} else {
                directory.setLockCount(false);
				throw e;
			}
		} catch (Throwable t) {
            directory.reset();
			logger.warn("CmisDirectoryLoader::loadCache:: failed: ", t);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.warn("CmisDirectoryLoader::loadCache:: failed, but ignore: ", e);
				}
			}
		}
	}
	
	
	// Adaptation to the PagedLoad event
	@Override
	public ObjectEvent fireStatus(int nextPageSize, int skipCount, long now,  long contentTotal, long startTime) {
		// Both adapters wrap their values in a PagedLoadEvent that also carries this job's count
		// and limit.
		return fireEvent(new PagedLoadEvent(this, getCount(), getLimit(), nextPageSize, skipCount, now, contentTotal), startTime);
	}

	// Adaptation to the PagedLoad event
	@Override
	public ObjectEvent fireError(Throwable t, long startTime) {
		return fireEvent(new PagedLoadEvent(this, getCount(), getLimit(), t), startTime);
	}

	/**
	 * Returns 1 when the last page was parsed. Returns 0 when more pages may follow, on
	 * cancellation, or when parseStream found the folder unloaded. Returns 2 when only the refresh
	 * time was updated.
	 */
	protected int loadWithRetry(int tries, long startTime) throws RepositoryException, HttpException, IOException,
			ParserConfigurationException {
		int ret = 0;
		CmisFolder directory = getDirectory();

		try {
			// The first argument tells the state whether this is a page after the first.
			state.configure(getCount() > 0, true);

			// The object entry is fetched only for ids without a dollar sign, and only when the
			// folder lacks a local file or a max depth. A parse result other than 1 ends the load
			// before the children request.
			if (!directory.hasDollarInId() && (!directory.hasLocalFile() || !directory.hasMaxDepth())) {
				CmisConnection.CachedStreamResult streamResult = manager.getConfig().getObjectWithActions(manager, directory, startTime, this);
				// Every cancellation check in this class clears the dirty flag and reports an
				// HttpException with code 1001 for the folder's alternate URL.
				if (isCancelled()) {
					directory.setDirty(false);
					fireEvent(new PagedLoadEvent(this, getCount(),
                            getLimit(), new HttpException(1001,
                            directory.getAlternateUrl())), startTime);
					return ret;
				} else if (streamResult != null) {
					state.ensureFolderEntry(true);
					int parsed = parseStream(streamResult, directory);
					if (parsed != 1) {
						return parsed;
					}
				}
			}
			// In this class skipLoad returns false, so the children page is always requested.
			if (skipLoad(startTime)) {
                ret = 1;
			} else {
				// The request carries the paging fields; with page size 50, the second page has
				// depth 1, count 50 and limit 100.
				CmisConnection.CachedStreamResult streamResult = manager.getConfig().getChildrenPage(manager, directory, getDepth(), getCount(), getLimit(),
						 startTime, this);
				if (isCancelled()) {
					directory.setDirty(false);
					fireEvent(new PagedLoadEvent(this, getCount(),
                            getLimit(), new HttpException(1001,
                            directory.getAlternateUrl())), startTime);
				} else {
					state.ensureFolderEntry(false);
					int parsed = parseStream(streamResult, directory);
					if (parsed != 1) {
						ret = parsed;
					} else if (getLimit() < 0 || manager.getMaxItems() <= 0
							|| directory.getItemCount() < getLimit()) {
						// Fewer items than the limit means this was the last page. With page size
						// 50 and limit 100, a folder ending with 80 items is complete and returns
						// 1. With 100 items, ret stays 0 and execute may advance to the next page.
						state.markDirty();
						directory.setLoaded(true); // the last page is in: the listing is complete
						directory.setRefreshTime(System.currentTimeMillis());
						directory.setProgress(0, directory.getProgressTotal());
						try {
							directory.writeCache(manager);
						} catch (Throwable t) {
                            logger.warn("CmisDirectoryLoader::load:: failed: ", t);
						}
						ret = 1;
					}
				}
			}
		} catch (HttpException e) {
			// Not-modified and precondition-failed replies keep the existing listing and only
			// update the refresh time.
			if (e.isNotModifiedStatus() || e.isPreconditionFailed()) {
				directory.setRefreshTime(System.currentTimeMillis());
				ret = 2;
			} else if (e.isRequestTimeout()
					|| e.getStatusCode() == 2001) {
				// A timeout or status 2001 is rethrown only when there is no loaded listing to
				// fall back on; a loaded folder keeps its items and reports 2. Each rethrow first
				// clears the folder's lock count.
				if (!directory.isLoaded()) {
                    directory.setLockCount(false);
					throw e;
				} else {
					ret = 2;
				}
			} else {
                directory.setLockCount(false);
				throw e;
			}
		} catch (IllegalStateException e) {
			// corrupted or otherwise illegal directory collection 
			if (tries <= 0) {
				depth = 0;
				count = 0;
				limit = manager.getMaxItems();
				ret = loadWithRetry(tries + 1, startTime);
			} else { 
				throw e;
			}
		} 
		return ret;
	}
	
	/**
	 * Returns true when the run is over. Returns false, with a delay set, when a listener consumed
	 * the final event for an incomplete listing, for an error or for a lock conflict.
	 */
	@Override
	public boolean execute() throws RepositoryException, InterruptedException {
		super.execute();

        // This telemetry start time is passed to every request and event below, and the outer
        // finally ends the same record.
        long startTime = Telemetry.getInstance().logBytes(0, hash);
        EventLogger functionsLog = getApp().getStatsManager().getFunction();

		try {
            functionsLog.logWithArgs(startTime, 1050L,
                    (byte) 50, (byte) 1, this.getClass().getSimpleName());
            int ret = 0;
            CmisFolder directory = getDirectory();
            // When tryLock fails, nothing is loaded and listeners get a JobLockedException event.
            if (directory != null && directory.tryLock()) {
                try {
                    if (isCancelled()) {
                        directory.setDirty(false);
                        fireEvent(new PagedLoadEvent(this, getCount(),
                                getLimit(), new HttpException(1001,
                                directory.getAlternateUrl())), startTime);
                        return true;
                    } else {
                        // The folder stays dirty while loading. Every exit below clears it except
                        // a run that ends with ret 0 and advances to the next page.
                        directory.setDirty(true);
                        loadCache(startTime);
                        if (isCancelled()) {
                            directory.setDirty(false);
                            fireEvent(new PagedLoadEvent(this, getCount(),
                                    getLimit(), new HttpException(1001,
                                    directory.getAlternateUrl())), startTime);
                            return true;
                        } else {
                            // A ReloadDirectory job counts as explicit only while the manager is
                            // inactive, and an explicit job never takes the forced skip below.
                            boolean explicitReload = label != null
                                    && label.equals("ReloadDirectory") && !manager.isActive();
                            // By operator precedence there are two alternatives. The first is a
                            // forced, non-explicit job for the first page of a loaded folder with
                            // a refresh time, while the manager is active or the folder counts as
                            // refreshed. The second is a LoadWorkpacesForStorage or
                            // LoadStorageForAspects job while the manager is active. Either way,
                            // the current items are reported without any network load.
                            if ((!explicitReload && forced) && getCount() == 0 && directory.isLoaded()
                                    && directory.getRefreshTime() > 0 && (manager.isActive() || directory
                                                        .isRefreshed(manager)) || label != null
                                    && (label.equals("LoadWorkpacesForStorage")
                                    || label.equals("LoadStorageForAspects")) && manager.isActive()) {
                                directory.setDirty(false);
                                fireEvent(new PagedLoadEvent(this, getCount(),
                                        directory.getItemCount(), false, true, true), startTime);
                                return true;
                            } else {
                                ret = loadWithRetry(0, startTime);
                                if (isCancelled()) {
                                    directory.setDirty(false);
                                    fireEvent(new PagedLoadEvent(this, getCount(),
                                            getLimit(), new HttpException(1001,
                                            directory.getAlternateUrl())), startTime);
                                    return true;
                                } else {
                                    if (directory.getId2() != null) {
                                        directory.getCreationDate();
                                    }
                                    // This RepositoryException is caught by the handler below and
                                    // reported like any other failure.
                                    if (directory.getAlternateUrl() == null) {
                                        throw new RepositoryException(this,
                                                "No directory collection found!");
                                    }
                                    // a result of 0 means further pages may follow
                                    directory.setDirty(ret == 0);
                                    // The event's second flag marks a refresh-only result (2), and
                                    // the third any result other than 0.
                                    ProgressEvent pe = new PagedLoadEvent(this, getCount(),
                                            getLimit(), false, ret == 2, ret != 0);
                                    fireEvent(pe, startTime);
                                    // Paging advances only when a listener consumed the event, the
                                    // listing is incomplete, and both page size and limit are
                                    // positive. With page size 50, count 0 and limit 50 become 50
                                    // and 100 with depth 1. False is then returned with a delay
                                    // taken from the event's progress, or 0 when that is not
                                    // positive.
                                    if (pe.isConsumed() && ret == 0 && manager.getMaxItems() > 0
                                            && getLimit() > 0) {
                                        depth++;
                                        count += manager.getMaxItems();
                                        limit += manager.getMaxItems();
                                        if (pe.getProgress() > 0) {
                                            setDelay(pe.getProgress());
                                            return false;
                                        } else {
                                            setDelay(0);
                                            return false;
                                        }
                                    } else {
                                        directory.setDirty(false);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Only unexpected exception types are logged; HTTP, illegal-state and
                    // repository failures go to listeners only.
                    if (!(e instanceof HttpException || e instanceof IllegalStateException
                            || e instanceof RepositoryException)) {
                        logger.warn("CmisDirectoryLoader::execute:: failed:", e);
                    }

                    directory.setDirty(false);
                    ProgressEvent pe = null;
                    // Other exceptions are wrapped, so listeners always receive a
                    // RepositoryException. A consuming listener's progress becomes the delay, or
                    // 10000 when negative.
                    if (e instanceof RepositoryException) {
                        pe = new PagedLoadEvent(this, getCount(), getLimit(), e);
                    } else {
                        pe = new PagedLoadEvent(this, getCount(), getLimit(), new RepositoryException(this, e));
                    }
                    fireEvent(pe, startTime);
                    if (pe.isConsumed()) {
                        setDelay(pe.getProgress() >= 0 ? pe.getProgress() : 10000);
                        return false;
                    } else {
                        return true;
                    }
                } finally {
                    // Runs on every path that took the lock, including the early returns.
                    directory.unlock();
                }
            } else {
                ProgressEvent pe = new PagedLoadEvent(this, getCount(), getLimit(),
                        new RepositoryException.JobLockedException(this));
                fireEvent(pe, startTime);
                if (pe.isConsumed()) {
                    setDelay(pe.getProgress() >= 0 ? pe.getProgress() : 10000);
                    return false;
                } else {
                    return true;
                }
            }
        } finally {
            functionsLog.log(startTime, 1050L,
                    (byte) 50, (byte) 2);
            Telemetry.getInstance().end(startTime);
        }
	}

	protected boolean skipLoad(long startTime) throws RepositoryException, HttpException, IOException,
			ParserConfigurationException {
		return false;
	}

	protected CmisFolder getDirectory() {
		return (CmisFolder) getEntry();
	}

	protected int getDepth() {
		return depth;
	}
	
	protected int getCount() {
		return count;
	}
	
	@Override
	public CacheJob.Operation getOperation() {
		return CacheJob.Operation.loadDirectory;
	}
	
	protected int getLimit() {
		return limit;
	}

}
