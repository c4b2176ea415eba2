/*
 * Preloads a folder tree into the local cache as one resumable job that listens to its own child
 * jobs. On its first run, doWork starts a directory load for the root folder. Each successful
 * directory event goes to processDirectory, which asks the Decider about every child: subfolders
 * are added and started at once, so the walk recurses, and documents are only queued. When every
 * folder part is done and every folder is loaded and not dirty, the job is scheduled again, and
 * that later run starts the queued document loads. Every task list and flag is guarded by one
 * ReentrantLock, and progress comes from atomic done and expected counters kept per part.
 */
package com.talrania.android.utils.cache.job;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.event.CmisEvent;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.ObjectEvent;
import com.talrania.android.utils.cmis.event.PagedLoadEvent;
import com.talrania.android.utils.cmis.atom.EntryFilter;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.useragent.ExpiryPolicy;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.CacheStore;

/**
 * The loader passes itself as the listener to every child job it creates, so all child results,
 * failures and progress come back through onEvent.
 */
public class CacheLoader extends TransferTask implements CmisEventListener, Iterable<CmisEntry>{

	/**
	 * Tracks up to three loads for one document: a main part (a file load, or a url-data load for
	 * one cached query), a thumbnail from cached query 4, and a tail image from the cached query
	 * at tailIndex.
	 */
	private static class FileTask{
		/**
		 * A part is scheduled only while it is neither done nor started. deliver clears the
		 * started flags, and only a success event sets a done flag.
		 */
		private boolean mainStarted=false,mainDone=false, thumbDone=false, thumbStarted=false, tailDone=false, tailStarted=false;
		private Throwable mainError,thumbError,tailError;
		private final DocumentItem file;
		/**
		 * index >= 0 makes the main part a url-data load of that cached query, while a negative
		 * index makes it a full file load. A negative tailIndex means the document has no tail
		 * image.
		 */
		private final int index, tailIndex;
		public FileTask(final DocumentItem file, final int index, final int tailIndex){
			this.file = file;
			this.index = index;
			this.tailIndex = tailIndex;
		}
		
		/**
		 * For each part that is currently started, rebuilds the job key the way start chose the
		 * job type. The key is then removed from the JobManager, or, without one, passed to
		 * storage.hasEntryIn with true. Exceptions are swallowed, so one bad key does not stop the
		 * others, and the cleared started flags let a later start schedule the part again.
		 */
		public void deliver(final CmisStorage storage, final JobManager jobs){
			if(this.mainStarted){
				try{
					final String key = getIndex() >= 0 ? UrlDataLoadTask.keyFor(this.file, storage.getCachedQuery(getIndex())) : FileLoadTask.buildName(this.file);
					if(jobs != null) jobs.remove(key); else storage.hasEntryIn(key, true);
				}catch(final Exception ignore){}
				this.mainStarted = false;
			}
			if(this.thumbStarted){
				try{
					final String key = ImageLoadTask.keyFor(this.file, storage.getCachedQuery(4));
					if(jobs != null) jobs.remove(key); else storage.hasEntryIn(key, true);
				}catch(final Exception ignore){}
				this.thumbStarted = false;
			}
			
			if(this.tailStarted){
				try{
					final String key = ImageLoadTask.keyFor(this.file, storage.getCachedQuery(this.tailIndex));
					if(jobs != null) jobs.remove(key); else storage.hasEntryIn(key, true);
				}catch(final Exception ignore){}
				this.tailStarted = false;
			}
		}
		/**
		 * Starts the parts in a fixed order: main, then thumbnail, then tail. A part that throws
		 * records the exception in its own error field and rethrows it, so the parts after it are
		 * not started on this call.
		 */
		public void start(final CmisStorage storage, final JobManager jobs, final String label, final EntryFilter strategy, final ExpiryPolicy caching, final boolean allowRetry, final long hash, final CmisEventListener listener) throws RepositoryException, InterruptedException{
			if(!this.mainDone && !this.mainStarted){
				try{
					final CacheJob job;
					if(getIndex() >= 0){
						job = storage.getRootStore().createUrlDataLoad(label, storage.getCachedQuery(getIndex()), file, storage, true, hash, listener);
					}else{
						// A CryptoService request is created only when retry is allowed; otherwise
						// the file load receives null.
						final CryptoService  sec = allowRetry ? storage.getSession().createRequest(this.file, hash) : null;
						job = storage.getRootStore().createFileLoad(storage, this.file, label, strategy, sec, hash, listener);
					}
					job.setSilent(true);
					// With a JobManager the job is scheduled under the caller's hash; without one
					// it is run directly through storage.runJob.
					if(jobs != null) jobs.schedule(job, hash); else storage.runJob(job);
					this.mainStarted = true;
				}catch(final Exception e){
					this.mainError = e;
					throw e;
				}
			}
			
			try{
				// The thumbnail is attempted only when cached query 4 exists. With an expiry
				// policy, thumbDone takes the result of isExpired, and a job is created only when
				// that result is false. For example, if isExpired returns true, the part counts as
				// done and nothing is scheduled.
				if((!this.thumbDone && !thumbStarted) && storage.getCachedQuery(4) != null){
					if(caching != null) this.thumbDone = caching.isExpired(this.file, hash);
					if(!this.thumbDone){
						final ImageLoadTask job = storage.getRootStore().createImageLoad(label, storage.getCachedQuery(4), this.file, storage, hash, listener, true);
						job.setSilent(true);
						if(jobs != null) jobs.schedule(job, hash); else storage.findCachedResponse(job);
						this.thumbStarted = true;
					}
				}
			}catch(final Exception e){
				this.thumbError = e;
				throw e;
			}
			
			try{
				// The tail image has no expiry check and depends only on a non-negative tailIndex.
				if(!this.tailDone && !this.tailStarted && this.tailIndex >= 0){
					final ImageLoadTask job = storage.getRootStore().createImageLoad(label, storage.getCachedQuery(this.tailIndex), this.file, storage, hash, listener);
					job.setSilent(true);
					if(jobs != null) jobs.schedule(job, hash); else storage.findCachedResponse(job);
					this.tailStarted = true;
				}
			}catch(final Exception e){
				this.tailError = e;
				throw e;
			}
			
		}
		
		public boolean isThumbDone(){ return this.thumbDone; }
		public boolean isTailDone(){ return this.tailDone; }
		public boolean isMainDone(){ return this.mainDone; }
		
		public DocumentItem getFile(){ return file; }
		public Throwable getMainError(){ return mainError; }
		public Throwable getThumbError(){ return thumbError; }
		public Throwable getTailError(){ return tailError; }
		/**
		 * The main error is kept only for file loads (index < 0), so a failed url-data load leaves
		 * mainError null and is not counted as an error by the list.
		 */
		public void onMainEvent(final ObjectEvent event){
			if(event.isFailed() && getIndex() < 0) this.mainError = event.getCause();
			if(event.isSuccessfulFlag()) {this.mainDone = true; this.mainStarted = false;}
		}
		public void onThumbEvent(final ObjectEvent event){
			if(event.isFailed()) this.thumbError = event.getCause();
			if(event.isSuccessfulFlag()) {this.thumbDone = true; this.thumbStarted = false;}
		}
		public void onTailEvent(final ObjectEvent event){
			if(event.isFailed()) this.tailError = event.getCause();
			if(event.isSuccessfulFlag()) {this.tailDone = true; this.tailStarted = false;}
		}
		public int getIndex() { return index; }
		
		/**
		 * Done flags are cleared only for parts that recorded an error, so parts that already
		 * succeeded are not fetched again. Every started flag is cleared.
		 */
		public void reset(){
			if(this.mainError != null) {this.mainError = null; this.mainDone = false;}
			this.mainStarted = false;
			if(this.thumbError != null){this.thumbError = null; this.thumbDone = false;}
			this.thumbStarted = false;
			if(this.tailError != null){this.tailError = null; this.tailDone = false;}
			this.tailStarted = false;
		}
	}
	
	/**
	 * Tasks are keyed by the hashCode of getId2, so two documents whose ids hash alike share one
	 * task and the second add returns false. expectedCount holds the number of parts that must
	 * succeed, doneCount the parts that did, and readyCount only successful main parts.
	 */
	private static class FileTaskList implements Iterable<FileTask>{
		private final Map<Integer,FileTask> byKey = new SparseMap<FileTask>();
		private final List<FileTask> tasks;
		private final ExpiryPolicy cache;
		private final AtomicInteger doneCount, readyCount;
		/**
		 * errorCount is not final because reset replaces it with a fresh counter.
		 */
		private AtomicInteger errorCount;
		private final AtomicInteger expectedCount;
		public FileTaskList(final int capacity){ 
			this.tasks = new ArrayList<CacheLoader.FileTask>(capacity);
			// The settings object decides whether thumbnails are counted: when it is null, every
			// task expects a thumbnail part.
			this.cache = CacheJob.getApp().getSettings();
			this.doneCount = new AtomicInteger();
			this.readyCount = new AtomicInteger();
			this.errorCount = new AtomicInteger();
			this.expectedCount = new AtomicInteger();
		}
		
		/**
		 * Only file-load tasks (index < 0) with a positive size count. A missing local copy adds
		 * the full size, and a partial one adds the remainder; for example, size 1000 with 400
		 * bytes stored adds 600.
		 */
		public long countMissingBytes(final CmisStorage storage){
			long result = 0;
			for(final FileTask task: this.tasks){
				if(task.getIndex() < 0 && task.getFile().getSize() > 0){
					final CacheFile localFile = task.getFile().getLocalFile(storage);
					if(localFile == null || !localFile.exists() ) result += task.getFile().getSize();
					else if(localFile.isPartial()) result += (task.getFile().getSize() - localFile.length());
				}
			}
			return result;
		}
		
		/**
		 * Integer percentage of done parts over expected parts, with an expected count of 0
		 * treated as 1. For example, 3 of 4 gives 75, and 2 of 3 truncates to 66.
		 */
		public int getProgressPercent(){ final int expected = this.expectedCount.get(); return (this.doneCount.get()*100)/(expected==0?1:expected); }
		
		public int getReadyCount(){ return this.readyCount.get(); }
		/**
		 * A task counts as missing when its local copy is absent, partial, or older than the
		 * document's modified time. Url-data tasks look their copy up by cached-query index, and
		 * file loads use the document's local file.
		 */
		public int countMissing(final CmisStorage storage){
			int missing = 0;
			for(final FileTask task: this.tasks){
				final CacheFile localFile = task.getIndex() >= 0 ? storage.findCacheFile(task.getIndex(), task.getFile()) : task.getFile().getLocalFile(storage);
				if(localFile == null || !localFile.exists() || localFile.isPartial() || localFile.getModifiedDate() < task.getFile().getModifiedDate().getTime()) ++missing;
			}
			return missing;
		}
		
		/**
		 * Returns null for events about objects this list does not track. An already-finished or
		 * cancelled event returns the task without changing any counter, and a success raises both
		 * readyCount and doneCount.
		 */
		public FileTask onMainEvent(final ObjectEvent event){
			final FileTask task = this.byKey.get(event.getObject().getId2().hashCode());
			if(task == null) return null;
			if(task.isMainDone() || event.isCancelled()) return task;
			task.onMainEvent(event);
			if(task.getMainError() != null) this.errorCount.incrementAndGet();
			else if(task.isMainDone()){ this.readyCount.incrementAndGet(); this.doneCount.incrementAndGet(); }
			return task;
		}
		/**
		 * A thumbnail success adds to doneCount only when there is no settings object, matching
		 * add, which expects a thumbnail part only in that case.
		 */
		public FileTask onThumbEvent(final ObjectEvent event){
			final FileTask task = this.byKey.get(event.getObject().getId2().hashCode());
			if(task == null) return null;
			if(task.isThumbDone() || event.isCancelled()) return task;
			task.onThumbEvent(event);
			if(task.getThumbError() != null) this.errorCount.incrementAndGet();
			else if(task.isThumbDone() && this.cache == null) this.doneCount.incrementAndGet();
			return task;
		}
		/**
		 * The error and done checks here are independent, and a tail success always adds to
		 * doneCount because add always expects the tail when tailIndex >= 0.
		 */
		public FileTask onTailEvent(final ObjectEvent event){
			final FileTask task = this.byKey.get(event.getObject().getId2().hashCode());
			if(task == null) return null;
			if(task.isTailDone() || event.isCancelled()) return task;
			task.onTailEvent(event);
			if(task.getTailError() != null) this.errorCount.incrementAndGet(); 
			if(task.isTailDone()) this.doneCount.incrementAndGet();
			return task;
		}
		
		/**
		 * Delivers from a copy of the task list, made with Guava's Lists.newArrayList, rather than
		 * from the live list.
		 */
		public void deliverAll(final CmisStorage storage, final JobManager jobs){
			for(final Iterator iterator = com.google.common.collect.Lists.newArrayList(this.tasks).iterator(); iterator.hasNext();){
				final FileTask task = (FileTask) iterator.next();
				task.deliver(storage, jobs);
			}
		}
		
		/**
		 * With no tasks, both counters are 0, so the list reports all done.
		 */
		public boolean isAllDone(){
			return this.doneCount.get() >= this.expectedCount.get();
		}
		
		/**
		 * Expected parts per new document: 1 for main, plus 1 when there is no settings object
		 * (thumbnail), plus 1 when thumbIndex >= 0 (tail). For example, with no settings and
		 * thumbIndex 2, three parts are expected. The thumbIndex argument becomes the task's
		 * tailIndex.
		 */
		public boolean add(final DocumentItem file, final int index, final int thumbIndex){
			FileTask task = this.byKey.get(file.getId2().hashCode());
			if(task == null){
				task = new FileTask(file, index, thumbIndex);
				this.byKey.put(file.getId2().hashCode(), task);
				this.tasks.add(task);				
				this.expectedCount.incrementAndGet();
				if(this.cache == null) this.expectedCount.incrementAndGet();
				if(thumbIndex >= 0) this.expectedCount.incrementAndGet();
				return true;
			}else
				return false;
		}
		
		public int size(){ return tasks.size(); }
		/**
		 * Returns false when there are no tasks to start. When a task throws, one error is counted
		 * for each of its expected parts that is not done, and the exception is rethrown, so the
		 * tasks after it are left unstarted.
		 */
		public boolean startAll(final CmisStorage storage, final JobManager jobs, final String label, final EntryFilter strategy, final boolean allowRetry, final long hash, final CmisEventListener listener) throws RepositoryException, InterruptedException{
			if(tasks != null && tasks.size() > 0){
				for(final FileTask task: tasks){
					try{
						task.start(storage,jobs, label, strategy, this.cache, allowRetry, hash, listener);
					}catch(final Exception e){
						if(!task.isMainDone()) this.errorCount.incrementAndGet();
						if(!task.isThumbDone() && this.cache == null) this.errorCount.incrementAndGet();
						if(!task.isTailDone() && task.tailIndex >= 0) this.errorCount.incrementAndGet();
						throw e;
					}
				}
				return true;
			}else return false;
		}

		@Override
		public Iterator<FileTask> iterator(){ return tasks.iterator(); }

		/**
		 * Only errorCount is renewed. doneCount, readyCount and expectedCount keep their values,
		 * which still match the parts that succeeded, because task reset clears done flags only
		 * for failed parts.
		 */
		public void reset(){
			this.errorCount = new AtomicInteger();
			for(final FileTask task:this.tasks) task.reset();
		}
		
		/**
		 * Sums the declared sizes of file-load tasks with positive size; url-data tasks add
		 * nothing.
		 */
		public long sumFileBytes() {
			long result = 0;
			for(final FileTask task: this.tasks){
				if(task.getIndex() < 0 && task.getFile().getSize() > 0L) result += task.getFile().getSize();
			}
			return result;
		}
	}
	
	/**
	 * Loads one directory and its thumbnail.
	 */
	private static class UrlTask{
		/**
		 * Same started and done protocol as FileTask, but with only a directory load and a
		 * thumbnail.
		 */
		private boolean mainStarted=false,mainDone=false, thumbDone=false, thumbStarted=false;
		private Throwable mainError,thumbError;
		private final CmisFolder source;
		public UrlTask(final CmisFolder source){
			this.source = source;
		}
		
		/**
		 * Unlike FileTask, both keys are removed whatever the started flags say. Exceptions are
		 * ignored, and the started flags are then cleared.
		 */
		public void deliver(final CmisStorage storage, final JobManager jobs){
			try{
				final String key = DirectoryLoader.buildCacheKey(source);
				if(jobs != null) jobs.remove(key); else storage.hasEntryIn(key, true);
			}catch(final Exception ignore){}
			this.mainStarted = false;
			try{
				final String key = ImageLoadTask.keyFor(this.source, storage.getCachedQuery(4));
				if(jobs != null) jobs.remove(key); else storage.hasEntryIn(key, true);
			}catch(final Exception ignore){}
			this.thumbStarted = false;
		}
		
		/**
		 * The directory load is created with 0 and true and reports to the given listener. When
		 * there is an expiry policy, no image job is created here: thumbDone just takes the
		 * isExpired result, and otherwise the image job is scheduled.
		 */
		public void start(final CmisStorage storage,final JobManager jobs, final String label, final ExpiryPolicy caching, final long hash, final CmisEventListener listener) throws RepositoryException, InterruptedException{
			if(!this.mainDone && !this.mainStarted){
				try{
					final DirectoryLoader job =storage.getRootStore().createDirectoryLoader( storage, this.source, label, 0, true, hash, listener);
					job.setSilent(true);
					if(jobs != null) jobs.schedule(job, hash); else storage.findCachedResponse(job);
					this.mainStarted = true;
				}catch(final Exception e){
					this.mainError = e;
					throw e;
				}
			}
			
			try{
				if((!this.thumbDone && !thumbStarted)&& storage.getCachedQuery(4) != null){
					if(caching != null) this.thumbDone = caching.isExpired(this.source, hash);
					else{
						final ImageLoadTask job = storage.getRootStore().createImageLoad(label, storage.getCachedQuery(4), this.source, storage, hash, listener, true);
						job.setSilent(true);
						if(jobs != null) jobs.schedule(job,hash); else {
							storage.findCachedResponse(job);
						}
						this.thumbStarted = true;
					}
				}
			}catch(final Exception e){
				this.thumbError = e;
				throw e;
			}
		}
		
		public boolean isMainDone(){return this.mainDone; }
		public boolean isThumbDone(){return this.thumbDone; }
		public CmisFolder getSource(){return this.source; }
		public Throwable getMainError(){return this.mainError; }
		public Throwable getThumbError(){return this.thumbError; }
		public void onMainEvent(final ObjectEvent event){
			// Unlike FileTask, any failure of the directory load is recorded as the main error.
			if(event.isFailed()) this.mainError = event.getCause();
			if(event.isSuccessfulFlag()) {this.mainDone = true; this.mainStarted = false;}
		}
		public void onThumbEvent(final ObjectEvent event){
			if(event.isFailed()) this.thumbError = event.getCause();
			if(event.isSuccessfulFlag()) {this.thumbDone = true; this.thumbStarted = false;}
		}
		
		/**
		 * Clears every flag, including successful parts, so a restart reloads every folder and its
		 * thumbnail.
		 */
		public void reset(){
			this.mainError = null;
			this.thumbError = null;
			this.mainDone = false;
			this.mainStarted = false;
			this.thumbDone = false;
			this.thumbStarted = false;
		}
	}
	
	/**
	 * Keyed like FileTaskList by the getId2 hash. Each folder expects 1 part, plus 1 for its
	 * thumbnail when there is no settings object.
	 */
	private static class UrlTaskList implements Iterable<UrlTask>{
		private final Map<Integer,UrlTask> byKey = new SparseMap<UrlTask>();
		private final List<UrlTask> tasks;
		private final ExpiryPolicy cache;
		private final AtomicInteger doneCount;
		private AtomicInteger errorCount;
		private final AtomicInteger expectedCount;
		public UrlTaskList(final int capacity){ 
			this.tasks = new ArrayList<CacheLoader.UrlTask>(capacity);
			this.cache = CacheJob.getApp().getSettings();
			this.doneCount = new AtomicInteger();
			this.errorCount = new AtomicInteger();
			this.expectedCount = new AtomicInteger();
		}
		
		/**
		 * Unlike the file list, cancelled events are not skipped here.
		 */
		public UrlTask onMainEvent(final ObjectEvent event){
			final UrlTask task = this.byKey.get(event.getObject().getId2().hashCode());
			if(task == null) return null;
			if(task.isMainDone()) return task;
			task.onMainEvent(event);
			if(task.getMainError() != null) this.errorCount.incrementAndGet();
			else if(task.isMainDone()) this.doneCount.incrementAndGet();
			return task;
		}
		
		public UrlTask onThumbEvent(final ObjectEvent event){
			final UrlTask task = this.byKey.get(event.getObject().getId2().hashCode());
			if(task == null) return null;
			if(task.isThumbDone()) return task;
			task.onThumbEvent(event);
			if(task.getThumbError() != null) this.errorCount.incrementAndGet();
			else if(task.isThumbDone()) this.doneCount.incrementAndGet();
			return task;
		}
		
		/**
		 * A task is created and counted only the first time a folder id is seen. start is still
		 * called on every call, and it skips parts that are already done or in progress. On
		 * failure, errors are counted for the expected parts not done before the exception is
		 * rethrown.
		 */
		public void addAndStart(final CmisStorage storage, final CmisFolder source, final JobManager jobs, final String label, final long hash, final CmisEventListener listener) throws RepositoryException, InterruptedException{
			UrlTask task = this.byKey.get(source.getId2().hashCode());
			if(task == null){
				task = new UrlTask(source);
				this.byKey.put(source.getId2().hashCode(), task);
				this.tasks.add(task);				
				this.expectedCount.incrementAndGet();
				if(this.cache == null) this.expectedCount.incrementAndGet();
			}
			try{
				task.start(storage, jobs, label, this.cache, hash, listener);
			}catch(final Exception e){
				if(!task.isMainDone()) this.errorCount.incrementAndGet();
				if(!task.isThumbDone() && this.cache == null) this.errorCount.incrementAndGet();
				throw e;
			}
		}
		
		public void deliverAll(final CmisStorage storage, final JobManager jobs){
			for(final UrlTask task:this.tasks){
				task.deliver(storage, jobs);
			}
		}
		
		public boolean isAllDone(){
			return this.doneCount.get() >= this.expectedCount.get();
		}
		
		/**
		 * Beyond the counters, every folder must also report itself loaded and not dirty.
		 */
		public boolean isFinished(){
			if(isAllDone()){
				for(final UrlTask task: this.tasks){
					if(!task.getSource().isLoaded() || task.getSource().isDirty()) return false;
				}
				return true;
			}
			return false;
		}
				
		public int size(){
			return this.tasks.size();
		}

		@Override
		public Iterator<UrlTask> iterator() {
			return this.tasks.iterator();
		}

		
		/**
		 * Zeroes doneCount and renews errorCount while expectedCount stays, because task reset
		 * clears every done flag and each part has to succeed again.
		 */
		public void reset(){
			this.errorCount = new AtomicInteger();
			this.doneCount.set(0);
			for(final UrlTask task:this.tasks) task.reset();
		}
	}
	
	/**
	 * decide returns the choice. getOffset supplies the cached-query index for a url-data main
	 * part, and getLength supplies the tail image index for documents under either load choice.
	 */
	public static interface Decider {
		/**
		 * Returns 0 to skip the entry, 1 to load it, 2 to load it with the cached query given by getOffset.
		 */
		int decide(CmisStorage storage, CmisItem source, CmisEntry next);
		int getOffset(CmisStorage storage, CmisItem source, CmisEntry next);
		int getLength(CmisStorage storage, CmisItem source, CmisEntry next);
	}
	/**
	 * Child jobs are scheduled on this JobManager when it is present; when it is null, they are
	 * run through the storage directly.
	 */
	private final JobManager listener2;
	private FileTaskList fileTasks = null;
	private UrlTaskList urlTasks = null;
	private boolean aborting = false;
	/**
	 * True while a run is in progress; every change is mirrored to the folder's loading flag by
	 * setReady.
	 */
	private boolean ready=false;
	private boolean forced=false;
	/**
	 * Cached results that are refreshed only when the lock can be taken.
	 */
	private boolean urlsComplete=false;
	private boolean complete=false;
	private Throwable error;
	private final ReentrantLock lock = new ReentrantLock();
	private CmisEntry currentItem=null;
	private final Decider decider;
	/**
	 * The last progress value passed to a status update, used to suppress repeated updates.
	 */
	private int index=0;
	private final EntryFilter strategy;
	private final boolean allowRetry;
	
	private static String nameOf(final CmisEntry entry) { return buildName(CacheLoader.class, entry); }
	
	public CacheLoader(final CmisFolder directory, final CmisStorage storage, final String label, final long hash, final CmisEventListener listener, final JobManager listener2, final Decider decider, final EntryFilter strategy, final boolean allowRetry) {
		super(nameOf(directory), storage, directory, label, hash, listener);
		this.listener2=listener2;
		this.decider = decider;
		this.strategy = strategy;
		this.allowRetry = allowRetry;
	}
	
	/**
	 * Counts documents whose main part succeeded; thumbnail and tail results are not included.
	 */
	public int getFinishedFileCount(){
		lock.lock();
		try{
			return fileTasks != null ? fileTasks.getReadyCount() : 0;
		}finally{
			lock.unlock();
		}
	}
	
	public CmisFolder getDirectoryItem(){ return (CmisFolder) getEntry(); }
	
	public int getTotalCount(){
		lock.lock();
		try{
			if(fileTasks != null && urlTasks != null) return fileTasks.size()+urlTasks.size();
			if(fileTasks != null) return fileTasks.size();
			if(urlTasks != null) return urlTasks.size();
			return 0;
		}finally{
			lock.unlock();
		}
	}
	
	public long getTotalBytes(){
		lock.lock();
		try{
			if(fileTasks == null) return 0;
			return fileTasks.sumFileBytes();
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Missing bytes are measured against the inherited storage manager, and the result is 0 before
	 * the file list exists.
	 */
	public long getMissingBytes(){ 
		lock.lock();
		try{
			if(fileTasks == null) return 0;
			return fileTasks.countMissingBytes(manager);
		}finally{
			lock.unlock();
		}
		
	}
	
	public int getMissingCount(){ 
		lock.lock();
		try{
			if(fileTasks == null) return 0;
			return fileTasks.countMissing(manager);
		}finally{
			lock.unlock();
		}
	}
	
	public boolean isAborting(){ return this.aborting; }
	
	public CmisEntry getCurrentItem(){ return this.currentItem; }
	
	/**
	 * While aborting, this reports not cancelled even though the base job is cancelled. Internal
	 * checks call super.isCancelled directly to see the real state.
	 */
	@Override
	public boolean isCancelled(){ return super.isCancelled() && !aborting; }
	
	/**
	 * Stays at 0 until every folder part has succeeded, then reports the file list's percentage.
	 */
	public int getProgress(){
		return (urlTasks != null && urlTasks.isAllDone() && fileTasks != null) ? fileTasks.getProgressPercent() : 0;
	}
	
	public Throwable getError() { return error; }
	
	/**
	 * The value is always stored, but an update is fired only when it differs from the last one or
	 * the job is not ready.
	 */
	@Override
	public ObjectEvent fireStatus(int i, long hash) {
		boolean fire = this.index != i || !isReady();
		this.index = i;
		return fire ? super.fireStatus(i, hash) : null;
	}

	/**
	 * Fires a status update for the given entry.
	 */
	public ObjectEvent requestItemAt(final int progressPercent, final CmisEntry entry, final long hash) {
		// Fires when the entry changes; for the same entry it fires only when the progress changed
		// or the job is not ready. For example, two calls at 40 for one entry while ready fire
		// only once.
		boolean fire = false;
		if(this.currentItem == null || !this.currentItem.equals(entry)){
			this.currentItem = entry;
			this.index = progressPercent;
			fire = true;
		}else{
			int old = this.index;
			this.index = progressPercent;
			fire = old != progressPercent || !isReady();
		}
		return fire ? super.fireStatus(progressPercent, hash) : null;
	}
	
	/**
	 * aborting is set before the lock is taken and stays true until doWork, reset2 or cancel
	 * clears it. While it is set, incoming events stop updating status.
	 */
	private void abortLoad() {
		aborting = true;
		lock.lock();
		try{
			if(!super.isCancelled()){
				super.cancel();
				if(urlTasks != null) urlTasks.deliverAll(manager, listener2);
				if(fileTasks != null) fileTasks.deliverAll(manager, listener2);
				setReady(false);
			}
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Touches the folder item only on a real change, so repeated calls with the same value have no
	 * side effect.
	 */
	private void setReady(final boolean value){
		if(isReady() != value){
			this.ready = value;
			getDirectoryItem().setLoading(this.ready);
		}
	}
	
	/**
	 * Failures other than url-image loads are handled first: url-data failures are only forwarded
	 * to this job's listener, while the rest fire an error and abort the whole load unless a
	 * handler consumes it. Successes are routed by loading source. Progress events at 0 percent
	 * update the current item, and other progress events are just marked consumed.
	 */
	@Override
	public void onEvent(final CmisEvent event) {
		final ObjectEvent objEvent = (ObjectEvent)event;
		if(objEvent.isFailed() && objEvent.getLoadingSource() != CacheJob.Operation.loadUrlImage && !super.isCancelled() && !isAborting()){ // image load failures are ignored here
			if(objEvent instanceof ObjectEvent && objEvent.getLoadingSource() == CacheJob.Operation.loadUrlData){
				if(getListener() != null) getListener().onEvent(objEvent);
			}else{
				long innerHash = 0L;
				if(objEvent.getSource2() != null){
					// Each telemetry span opened with logBytes is closed in a finally block with
					// the value it returned.
					com.app.telemetry.Telemetry.getInstance();
					innerHash = com.app.telemetry.Telemetry.logBytes(0L, objEvent.getSource2().hash);
				}
				try{
					if(!fireError(objEvent.getCause(), innerHash).isConsumed()){
						abortLoad();
					}
				}finally{
					com.app.telemetry.Telemetry.getInstance();
					com.app.telemetry.Telemetry.end(innerHash);
				}
			}
		}
		
		if(objEvent.isSuccessfulFlag()){
			switch(objEvent.getLoadingSource()){
			// Directory results arrive as PagedLoadEvent and are expanded into child tasks.
			case loadDirectory:
				long innerHash = 0L;
				if(objEvent.getSource2() != null){
					com.app.telemetry.Telemetry.getInstance();
					innerHash = com.app.telemetry.Telemetry.logBytes(0L, objEvent.getSource2().hash);
				}
				try{
					processDirectory((PagedLoadEvent)event, innerHash);
				}finally{
					com.app.telemetry.Telemetry.getInstance();
					com.app.telemetry.Telemetry.end(innerHash);
				}
				break;
			case loadUrlData:
			case loadFile:
				handleFileResult(objEvent);
				break;
			// An icon image success is first applied as a thumbnail to whichever list tracks the
			// object, then treated as a folder main result.
			case loadIconImage:
				handleIconImage(objEvent);
				handleIconResult(objEvent);
				break;
			case loadUrlImage:
				handleUrlImage(objEvent);
				break;
			default:
				break;
			}
		}else if(!objEvent.isFailed()){ // update progress status

			if(super.isCancelled() || isAborting()) return;
			if(objEvent.getProgressPercent()==0){
				long innerHash = 0L;
				if(objEvent.getSource2() != null){
					com.app.telemetry.Telemetry.getInstance();
					innerHash = com.app.telemetry.Telemetry.logBytes(0L, objEvent.getSource2().hash);
				}
				try{
					requestItemAt(getProgress(), event.getObject(), innerHash);
				}finally{
					com.app.telemetry.Telemetry.getInstance();
					com.app.telemetry.Telemetry.end(innerHash);
				}
			}else{
				objEvent.setConsumed(true);
			}
		}
	}
	
	/**
	 * The same event is checked against both lists, since the object may be a document or a
	 * folder. Readiness follows whichever list matched.
	 */
	private void handleIconImage(final ObjectEvent event) {
		long hash = 0L;
		lock.lock();
		if(event.getSource2()!=null){
			com.app.telemetry.Telemetry.getInstance();
			hash = com.app.telemetry.Telemetry.logBytes(0L, event.getSource2().getHash());
		}
		try{
			FileTask found = fileTasks.onThumbEvent(event);
			if(found != null){
				if(!super.isCancelled() && !isAborting()) {setReady(!fileTasks.isAllDone()); requestItemAt(fileTasks.getProgressPercent(), event.getObject(), hash);}
			}
			UrlTask url = urlTasks.onThumbEvent(event);
			if(url != null){
				if(!super.isCancelled() && !isAborting()) {setReady(!urlTasks.isAllDone()); requestItemAt(100, event.getObject(), hash);}
			}
		}finally{
			com.app.telemetry.Telemetry.getInstance();
			com.app.telemetry.Telemetry.end(hash);
			lock.unlock();
		}
	}
	
	/**
	 * Applies a main-part result and, unless the job was cancelled or is aborting, updates
	 * readiness and the progress shown for the object.
	 */
	private void handleFileResult(final ObjectEvent event) {
		long hash = 0L;
		lock.lock();
		try{
			if(event.getSource2()!=null){
				com.app.telemetry.Telemetry.getInstance();
				hash = com.app.telemetry.Telemetry.logBytes(0L, event.getSource2().getHash());
			}
			final FileTask task = this.fileTasks.onMainEvent(event);
			if(task==null) return;
			if(super.isCancelled() || isAborting()) return;
			setReady(!fileTasks.isAllDone());
			requestItemAt(fileTasks.getProgressPercent(), event.getObject(), hash);
		}finally{
			com.app.telemetry.Telemetry.getInstance();
			com.app.telemetry.Telemetry.end(hash);
			lock.unlock();
		}
	}

	/**
	 * Url image successes are applied as the document's tail part.
	 */
	private void handleUrlImage(final ObjectEvent event) {
		long hash = 0L;
		lock.lock();
		if(event.getSource2()!=null){
			com.app.telemetry.Telemetry.getInstance();
			hash = com.app.telemetry.Telemetry.logBytes(0L, event.getSource2().getHash());
		}
		try{
			final FileTask task = this.fileTasks.onTailEvent(event);
			if(task==null) return;
			if(super.isCancelled() || isAborting()) return;
			setReady(!fileTasks.isAllDone());
			requestItemAt(fileTasks.getProgressPercent(), event.getObject(), hash);
		}finally{
			com.app.telemetry.Telemetry.getInstance();
			com.app.telemetry.Telemetry.end(hash);
			lock.unlock();
		}
	}

	/**
	 * Runs after a folder result, and also from processDirectory, which already holds the lock;
	 * the ReentrantLock allows that nested lock. If not every folder is finished, progress is
	 * reported as 0. Otherwise a forced job checks cache space: if the store's max size is below
	 * the missing bytes, it only stops; if not, it schedules itself again to load files. A job
	 * that is not forced just stops at 100.
	 */
	private void handleIconResult(final ObjectEvent event) {
		long hash = 0L;
		lock.lock();
		try{
			if(event.getSource2()!=null){
				com.app.telemetry.Telemetry.getInstance();
				hash = com.app.telemetry.Telemetry.logBytes(0L, event.getSource2().getHash());
			}
			UrlTask task = this.urlTasks.onMainEvent(event);
			if(task==null) return;
			boolean allDone = isUrlsComplete();
			if(allDone){
				if(isForced()){
					// check free cache space
					final CacheStore volume = manager.getCacheStore();
					if(volume != null && volume.getMaxSize() < getMissingBytes()) {
						// allDone is true here, so this clears the ready flag.
						setReady(!allDone);
						requestItemAt(100, task.getSource(), hash);
					}else{
						requestItemAt(100, task.getSource(), hash);
						notifyIfComplete(hash);
					}
				}else{
					setReady(!allDone);
					requestItemAt(100, task.getSource(), hash);
				}
			}else{
				requestItemAt(0, task.getSource(), hash);
			}
		}catch(final Exception e){
			if(super.isCancelled() || isAborting()) return;
			setReady(!isUrlsComplete());
			if(e instanceof RepositoryException)
				fireError(e, hash);
			else
				fireError(new RepositoryException(this, e), hash);
		}finally{
			com.app.telemetry.Telemetry.getInstance();
			com.app.telemetry.Telemetry.end(hash);
			lock.unlock();
		}
	}
	
	/**
	 * Returns early when cancelled, aborting, or when the event reports itself complete. With no
	 * Decider, every child is loaded: documents as file loads without a tail image (-1), and
	 * folders as directory loads. Folders are started at once with this loader as listener, which
	 * drives the recursive walk. Documents are only added and wait for the files phase.
	 */
	private void processDirectory(final PagedLoadEvent event, long hash) {
		lock.lock();
		try{
			if(super.isCancelled() || isAborting()) return;
			if(event.isComplete()) return;
			UrlTask task = this.urlTasks.onMainEvent(event);
			if(task == null || event.isFailed()) return;
			final Iterator<CmisEntry> next = task.getSource().isLoaded() ? task.getSource().iterator() : null; 
			CmisEntry item;
			while(next != null && next.hasNext()){
				item = next.next();
				final int decision = this.decider == null 
						? 1 
								: this.decider.decide(manager, task.getSource(), item);
				if(decision != 0){
					if(item instanceof DocumentItem){
						if(decision == 1){
							this.fileTasks.add((DocumentItem) item, -1, this.decider==null ? -1 : this.decider.getLength(manager, task.getSource(), item));
						}else if(decision == 2){
							this.fileTasks.add((DocumentItem) item, this.decider.getOffset(manager, task.getSource(), item), this.decider.getLength(manager, task.getSource(), item));
						}
					}else{
						if(item instanceof CmisFolder && decision==1){
							this.urlTasks.addAndStart(manager, (CmisFolder) item, listener2,label, hash, this);
						}
					}
				}
			}
			// Folder completion is checked only after all of the folder's children have been
			// queued.
			handleIconResult(event);
		}catch(final Exception e){
			if(super.isCancelled() || isAborting()) return;
			setReady(!isUrlsComplete());
			if(e instanceof RepositoryException)
				fireError(e, hash);
			else
				fireError(new RepositoryException(this, e), hash);
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Returns false when the value does not change. When it changes and no run is in progress, the
	 * job reschedules itself if all folders are already finished.
	 */
	public boolean setForced(final boolean forced, final long hash) throws RepositoryException, InterruptedException{
		if(this.forced != forced){		
			this.forced = forced;
			
			lock.lock();
			try{
				if(!this.isReady())
					notifyIfComplete(hash);
			}finally{
				lock.unlock();
			}
			
			return true;
		}
		return false;
		
	}
	
	public void setError(final Throwable e){ this.error = e; }
	
	/**
	 * Refuses while a run is in progress. Otherwise it resets failed parts (and every folder part)
	 * and schedules this job again.
	 */
	public boolean requeue(final long hash) throws RepositoryException, InterruptedException{
		if(isReady()) return false;
		reset2();
		if(this.listener2 != null) this.listener2.schedule(this,hash); else this.manager.findCachedResponse(this);
		return true;
	}
	/**
	 * Only reschedules after every folder is finished, so the next doWork takes the files branch.
	 */
	public boolean notifyIfComplete(final long hash) throws RepositoryException, InterruptedException{
		if(!isUrlsComplete()) return false;
		if(this.listener2 != null) this.listener2.schedule(this,hash); else this.manager.findCachedResponse(this);
		return true;
	}
	
	/**
	 * Same teardown as abortLoad, but it also clears aborting, so isCancelled reports true
	 * afterwards. It then fires one status update outside the lock.
	 */
	@Override
	public void cancel() {
		lock.lock();
		try{
			if(!super.isCancelled()){
				super.cancel();
				if(urlTasks != null) urlTasks.deliverAll(manager, listener2);
				if(fileTasks != null) fileTasks.deliverAll(manager, listener2);
				setReady(false);
			}
			aborting = false;
		}finally{
			lock.unlock();
		}
		com.app.telemetry.Telemetry.getInstance();
		final long hash = com.app.telemetry.Telemetry.logBytes(0L, this.hash);
		try{
			fireStatus(getProgress(), hash);
		}finally{
			com.app.telemetry.Telemetry.getInstance();
			com.app.telemetry.Telemetry.end(hash);
		}
	}

	/**
	 * Runs in two phases chosen by isUrlsComplete. In the first phase the lists are created
	 * (capacity 100) and the root folder is started, unless the entry is locked, in which case the
	 * job asks for a 1000 delay and returns false. In the second phase the queued documents are
	 * started, and with no documents it reports 100 and clears ready, since an empty list counts
	 * as all done.
	 */
	@Override
	protected boolean doWork() throws RepositoryException, InterruptedException {
		boolean result = false;
		lock.lock();
		com.app.telemetry.Telemetry.getInstance();
		final long hash = com.app.telemetry.Telemetry.logBytes(0L, this.hash);
		try{
			aborting = false;
			setError(null);
			setReady(true);
			if(isUrlsComplete()){
				// start loading files 
				if(!fileTasks.startAll(manager, this.listener2, label, this.strategy, this.allowRetry, hash, this)){
					if(!super.isCancelled() && !isAborting()){
						setReady(!fileTasks.isAllDone());
						requestItemAt(100, getEntry(), hash);
					} 
				}
				result = true;
			}else if(!getEntry().isLockedNow()){
				if(this.urlTasks == null) this.urlTasks = new UrlTaskList(100);
				if(this.fileTasks == null) this.fileTasks = new FileTaskList(100);
				urlTasks.addAndStart(manager, (CmisFolder)getEntry(), this.listener2,label, hash, this);
				result = true;		
			} else setDelay(1000);
		}finally{
			com.app.telemetry.Telemetry.getInstance();
			com.app.telemetry.Telemetry.end(hash);
			lock.unlock();
		}
		return result;
	}

	/**
	 * Returns a snapshot with folders first and documents after, or null when there are no tasks.
	 * The total is read before this lock is taken.
	 */
	@Override
	public Iterator<CmisEntry> iterator() {
		final int total = getTotalCount();
		lock.lock();
		try{
			if(total > 0){
				final List<CmisEntry> result = new ArrayList<CmisEntry>(total);
				if(urlTasks != null)
					for(UrlTask next: this.urlTasks) result.add(next.getSource()); 
				if(fileTasks != null)
					for(FileTask next: this.fileTasks) result.add(next.getFile());
				
				return result.iterator();
			}else return null;
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Clears aborting and resets both lists before the base reset runs.
	 */
	@Override
	public void reset2() {
		this.aborting = false;
		lock.lock();
		try{
			if(this.urlTasks != null) urlTasks.reset();
			if(this.fileTasks != null) fileTasks.reset();
		}finally{
			lock.unlock();
		}
		super.reset2();
	}
	
	public boolean isForced() { return forced; }

	public boolean isReady() { return ready; }
	/**
	 * tryLock also succeeds for a thread that already holds the lock, so calls made under the lock
	 * always refresh the value. Any other thread gets the last cached value while the lock is held
	 * elsewhere.
	 */
	public boolean isUrlsComplete(){
		if(lock.tryLock())
			try{
				this.urlsComplete = (this.urlTasks != null && this.urlTasks.isAllDone() && this.urlTasks.isFinished());
			}finally{
				lock.unlock();
			}
		return this.urlsComplete;
	}
	/**
	 * Complete needs forced mode and both lists fully done. When the lock is busy, a previously
	 * true result is replaced by the cached urlsComplete value.
	 */
	public boolean isComplete() {
		if(lock.tryLock())
			try{
				if(this.urlTasks != null && this.fileTasks != null)
					this.complete = isForced() && this.urlTasks.isAllDone() && this.fileTasks.isAllDone();
			}finally{
				lock.unlock();
			}
		else if(this.complete)
			this.complete = this.urlsComplete;
		return this.complete;
	}

	public int getUrlCount() {
		lock.lock();
		try{
			return this.urlTasks != null ? this.urlTasks.size() : 0;
		}finally{
			lock.unlock();
		}
	}
	
	public int getFileCount() {
		lock.lock();
		try{
			return this.fileTasks != null ? this.fileTasks.size() : 0;
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Reported as a deep directory cache operation.
	 */
	@Override
	public CacheJob.Operation getOperation() {
		return CacheJob.Operation.deepCacheDirectory;
	}

}
