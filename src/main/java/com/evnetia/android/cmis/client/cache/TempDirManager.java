/*
 * Keeps working copies of repository documents in a temp directory and tracks each copy in a list
 * of entries guarded by one lock. prepareTempFile copies or decrypts a source file into the
 * directory, or reuses a matching entry when its timestamp and ETag still agree, and reports the
 * result through a TempFileCallback. Audio, image and video files go through the media scan queue
 * before they are reported. A FileObserver on the directory feeds open, modify, close, delete and
 * create events into the matching entry, which can schedule a delayed write job when the copy
 * changed on disk; onFileWritten then records the new ETag for that version. Cleanup jobs,
 * throttled unless forced, hand unused or expired files to the host for eviction.
 */
package com.evnetia.android.cmis.client.cache;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.ParcelFileDescriptor;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cache.usage.Listener;
import com.talrania.android.utils.queue.TaskQueue;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.download.CacheFile;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.media.MediaScanQueue;
import com.evnetia.android.cmis.client.media.MediaScanQueue.PendingFileCallback;
import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class TempDirManager implements Listener {
   private static final Log2 LOG = Log2.getLogger(TempDirManager.class);
   private final static boolean DEBUG = LOG.isTraceEnabled();

   /**
    * Entries not accessed within this window lose their protection in shouldKeep unless someone
    * still holds the file open.
    */
   private static final long      MAX_AGE_MS      = TimeUnit.HOURS.toMillis(24);   // 1 day
   /**
    * Compared against lastCleanTime in scheduleCleanup; a forced cleanup ignores it.
    */
   private static final long      THROTTLE_MS     = TimeUnit.MINUTES.toMillis(1);  // 1 minute between clean operations
   /**
    * Used as the initial delay of every scheduled TempFileWriteJob and as the delay it sets on
    * each failure path.
    */
   private static final long      RETRY_DELAY_MS  = TimeUnit.SECONDS.toMillis(2);  // 2s between retries
   /**
    * Every read and write of this list happens under lock, since observer events, media callbacks
    * and cleanup jobs touch it alongside callers of prepareTempFile.
    */
   private final ArrayList<TempFileEntry>  entries         = new ArrayList<TempFileEntry>(50);
   private final ReentrantLock    lock            = new ReentrantLock();
   /**
    * Replaced whenever setDirectory runs, and cleared by the observer itself when the watched
    * directory is deleted or moved.
    */
   private TempDirObserver        observer        = null;
   private File                   directory       = null;
   /**
    * Set from CacheDirectory.isExternal in configure; only isCacheSecure reads it.
    */
   private boolean                enabled         = false;
   /**
    * Wall-clock time of the last scheduled cleanup; the initial 0 lets the first call through.
    */
   private long                   lastCleanTime   = 0L;
   /**
    * Extra age limit for shouldLoad; any value of zero or below, including the default -1, turns
    * that check off.
    */
   private long                   maxAge          = -1;
   private final Session         host;

   public TempDirManager(Session host) {
      this.host = host;
   }

   /**
    * Excludes the .nomedia marker, in any letter case, from the listing so cleanup never hands it
    * to the host for eviction.
    */
   public static class NoMediaFilter implements FileFilter {
      @Override
      public boolean accept(File pathname) {
         return !pathname.getName().equalsIgnoreCase(".nomedia");
      }
   }

   /**
    * Bridges a finished copy to the media scan queue: it lends the entry's file, passes the MIME
    * string as the path, and forwards the scan outcome to the original TempFileCallback.
    */
   private class MediaCallback implements PendingFileCallback {
      private TempFileEntry entry = null;
      private String tag = null;
      private MimeType mediaType = null;
      private final TempFileCallback callback;

      public MediaCallback(TempFileCallback callback, TempFileEntry entry, String tag, MimeType mediaType) {
         this.callback = callback;
         this.entry = entry;
         this.tag = tag;
         this.mediaType = mediaType;
      }

      @Override
      public File getFile() {
         return entry.file;
      }

      @Override
      public String getPath() {
         return tag;
      }

      @Override
      public void onScanFailed(Uri uri, Throwable error) {
         // The entry is dropped under the lock before the host and caller hear of the failure, so
         // no later prepareTempFile reuses a copy that was reported as an error.
         lock.lock();
         try {
            entries.remove(entry);
         } finally {
            lock.unlock();
         }
         host.notifyFile(entry.file, mediaType);
         callback.onError(entry.file, error);
      }

      @Override
      public void onScanned(Uri uri, long tag2) {
         // Reports the copy as not modified and not in use, passing the scanner's long value on as
         // tag2 in place of the tag given to prepareTempFile.
         callback.onFileReady(entry.file, mediaType, tag, false, false, tag2);
      }
   }

   /**
    * Receives the outcome of prepareTempFile; isCancelled is polled during the copy loop and again
    * after the streams close.
    */
   public static interface TempFileCallback {
      public boolean isCancelled();

      void onNotCached();
      void onDiscard();
      void onError(File file, Throwable error);
      void onFileReady(File file, MimeType type, String tag, boolean bModified, boolean inUse, long tag2);
   }

   /**
    * Opens the file for writing, creating it or truncating it to zero length. Before KitKat the
    * file is also made world readable, and world writable unless readOnly, which lets other apps
    * open the copy; from KitKat on only the plain read/write mode is used.
    */
   private FileOutputStream openOutputStream(File file, boolean readOnly) throws FileNotFoundException {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         int flag = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WORLD_READABLE;
         if (!readOnly) {
            flag |= ParcelFileDescriptor.MODE_WORLD_WRITEABLE;
         }
         ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, flag);
         return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
      } else {
         int flag = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
         ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, flag);
         return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
      }
   }

   /**
    * Runs in two passes with separate lock holds. The first drops entries that nobody holds open
    * and whose file no longer exists. The second lists the directory and, for each file that is
    * neither waiting for a media scan nor known to the storage file cache, evicts it unless a
    * matching entry should be kept under bForce.
    */
   private void cleanUp(Job job, boolean bForce) {
      if (getDirectory() != null) {
         lock.lock();
         try {
            Iterator<TempFileEntry> itEntry = entries.iterator();
            while (itEntry.hasNext()) {
               TempFileEntry entry = itEntry.next();
               // shouldKeep(true) ignores the age window, so in this pass only entries with open
               // users survive, whatever bForce is.
               if (!entry.shouldKeep(true)) {
                  if (!entry.file.exists()) {
                     itEntry.remove();
                  }
               }
            }
         } finally {
            lock.unlock();
         }
         MediaScanQueue queue = host.getMediaScanQueue();
         TaskQueue queuetmp = null;
         // Storage may be absent; queuetmp then stays null and the file-cache check is skipped for
         // every file.
         if (host.getStorage() != null) {
            queuetmp = host.getStorage().getFileCache();
         }
         File[] files = getDirectory().listFiles(new NoMediaFilter());
         // listFiles returns null when the directory is missing or cannot be read, and then
         // nothing is evicted.
         if (files == null) {
            return;
         }
         for (File file : files) {
            // only evict files which are not queued
            if (!queue.isQueued(file)) {
               if (queuetmp == null || queuetmp.findByFile(file) == null) {
                  // A file with no matching entry is evicted by default; a matching entry that
                  // should not be kept is removed from the list before its file goes to the host.
                  boolean bEvict = true;
                  lock.lock();
                  try {
                     Iterator<TempFileEntry> itEntry = entries.iterator();
                     while (itEntry.hasNext()) {
                        TempFileEntry entry = itEntry.next();
                        if (entry.file.equals(file)) {
                           if (entry.shouldKeep(bForce)) {
                              bEvict = false;
                           } else {
                              // The break right after this direct removal keeps the iterator from
                              // being advanced again.
                              entries.remove(entry);
                           }
                           break;
                        }
                     }
                  } finally {
                     lock.unlock();
                  }
                  if (bEvict) {
                     // The lock is already released here; after each eviction the loop yields and
                     // checks the job's cancellation so a long listing can be stopped early.
                     host.notifyFile(file, null);
                     Thread.yield();
                     if (job.isCancelled()) {
                        break;
                     }
                  }
               }
            }
         }
      }
   }

   private void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Stops any current observer before switching, and starts a new one only when the directory
    * already exists, so a missing directory stays unwatched until setDirectory runs again.
    */
   private void setDirectory(File directory) {
      if (observer != null) {
         observer.stopWatching();
         observer = null;
      }
      this.directory = directory;
      if (getDirectory() != null) {
         if (getDirectory().exists()) {
            observer = new TempDirObserver(getDirectory());
            observer.startWatching();
         }
      }
   }

   private boolean isEnabled() {
      return enabled;
   }

   public long getMaxAge() {
      return maxAge;
   }

   public void setMaxAge(long maxAge) {
      this.maxAge = maxAge;
   }

   /**
    * scheduleCleanup, prepareTempFile and shouldLoad do nothing useful until this has set a
    * directory.
    */
   public void configure(CacheDirectory cacheDirectory) {
      setDirectory(cacheDirectory.createDirectory("cmis_temp"));
      setEnabled(cacheDirectory.isExternal());
   }

   /**
    * Example: with THROTTLE_MS at one minute, a call 30 s after the last one is skipped unless
    * bForce, while one 61 s later proceeds. lastCleanTime is updated before scheduling, so a
    * failed schedule still counts against the throttle.
    */
   public void scheduleCleanup(JobManager jobs, boolean bForce, long tag) {
      if (getDirectory() != null) {
         if (bForce || lastCleanTime < System.currentTimeMillis() - THROTTLE_MS) {
            lastCleanTime = System.currentTimeMillis();
            TempDirCleanJob cleanJob = new TempDirCleanJob(this, bForce, tag);
            try {
               if (jobs != null) {
                  // do not flood the queue
                  if (!jobs.contains(cleanJob.getTag())) {
                     jobs.schedule(cleanJob, tag);
                  }
               } else {
                  // Without a JobManager the cleanup runs synchronously on the caller's thread.
                  cleanJob.execute();
               }
            } catch (Throwable e) {
               LOG.warn(e, e);
            }
         }
      }
   }

   /**
    * Copies the document content into the temp directory, reusing an already cached copy where possible.
    */
   public void prepareTempFile(TempFileCallback callback, DocumentItem request, File source, boolean mustExist,
         boolean readOnly, boolean allowModified, boolean replaceModified, CryptoService crypto, long tag) {
      // Without a directory the call fails at once, reporting the caller's source, which may be
      // null.
      if (getDirectory() == null) {
         callback.onError(source, null);
         return;
      }
      String mimeType = null;
      String etag = null;
      MimeType type;
      File sourceFile;
      // The source decides where the MIME type comes from: the document itself when no source is
      // given, the stored content type for a CacheFile, or detection from the file otherwise,
      // which may leave both type and mimeType null.
      if (source == null) {
         sourceFile = request.getLocalFile(host.getStorage());
         mimeType = request.getContentType();
         type = request.getTypeInfo();
      } else if (source instanceof CacheFile) {
         mimeType = ((CacheFile) source).getContentType();
         type = MimeType.parse(mimeType);
         sourceFile = source;
      } else {
         type = MimeType.fromFile(source);
         if (type != null) {
            mimeType = type.toString();
         }
         sourceFile = source;
      }
      // mustExist controls only this existence check and whether a FileNotFoundException on
      // opening the source counts as an error.
      if (sourceFile == null || (mustExist && !sourceFile.exists())) {
         callback.onError(sourceFile, null);
         return;
      }
      // Partially downloaded cache files are refused; a complete one contributes its ETag, which
      // is compared with the entry's variant below.
      if (sourceFile instanceof CacheFile) {
         if (((CacheFile) sourceFile).isPartial()) {
            callback.onError(sourceFile, null);
            return;
         }
         etag = ((CacheFile) sourceFile).getETag();
      }
      File dest;
      lock.lock();
      try {
         // Only the first entry for the same request is examined; every branch either returns or
         // removes that entry and breaks, so the loop's iterator is never advanced after a
         // removal.
         for (TempFileEntry entry : entries) {
            if (!entry.request.equals(request)) {
               continue;
            }
            // An entry matches only when its file was last seen existing, its timestamp equals the
            // document's modified date and its variant equals the source ETag.
            if (entry.exists && StringUtils.datesEqual(entry.timestamp, request.getModifiedDate())
                  && StringUtils.equalsNullSafe(entry.variant, etag)) {
               if (!entry.modified || entry.users.get() > 0) {
                  // unchanged or still in use: hand out the existing copy
                  entry.readOnly = readOnly;
                  entry.lastAccessed = System.currentTimeMillis();
                  callback.onFileReady(entry.file, type, mimeType, entry.modified, entry.users.get() > 0, tag);
                  return;
               }
               // A modified copy that nobody holds is not handed out for a read-only request: the
               // caller gets onDiscard, whose exceptions are ignored, and a fresh copy replaces
               // it.
               if (readOnly) {
                  try {
                     callback.onDiscard();
                  } catch (Throwable e) {
                  }
                  entries.remove(entry);
               } else {
                  // For writable requests the caller decides: allowModified false stops with
                  // onNotCached, replaceModified false reuses the edited copy, and otherwise the
                  // entry is dropped and the file recopied.
                  if (!allowModified) {
                     callback.onNotCached();
                     return;
                  }
                  if (!replaceModified) {
                     entry.readOnly = readOnly;
                     entry.lastAccessed = System.currentTimeMillis();
                     callback.onFileReady(entry.file, type, mimeType, entry.modified, entry.users.get() > 0, tag);
                     return;
                  }
                  entries.remove(entry);
               }
            } else {
               entries.remove(entry);
            }
            break;
         }
         // The destination name comes from the document name plus the type's extension, and the
         // canonical-path check rejects any name that would land outside the temp directory.
         String fileName = FileUtils.sanitizeFileName(request.getName(), type != null ? type.getExtension() : null);
         dest = new File(getDirectory(), fileName);
         if (!isInsideDirectory(getDirectory(), dest)) {
            callback.onError(dest, null);
            return;
         }
         // Any other entry already pointing at this file is dropped, since the copy below
         // overwrites it; removeEntry takes the lock again, which a ReentrantLock allows.
         removeEntry(dest);
      } finally {
         lock.unlock();
      }

      FileOutputStream out = null;
      FileInputStream in = null;
      Throwable error = null;
      try {
         out = openOutputStream(dest, readOnly);
         try {
            in = new FileInputStream(sourceFile);
            // With a crypto service the stream is decrypted straight into the destination; a
            // document without encryption gets no bytes written and instead queues a security
            // alert and sets the app status.
            if (crypto != null) {
               if (!request.hasEncryption()) {
                  getContext().addPendingMessage(new Alert(Alert.ErrorKind.Sec, ResourceIds.StringResources.StrStubExplainNoEncryption));
                  getContext().setStatus(1);
               } else {
                  CryptoService.DecryptResult result = crypto.decryptStream(null, in, out);
                  // A decrypt error aborts the copy only when the result says the stream was not
                  // read and written; otherwise the output is kept.
                  if (result != null && result.getError() != null && !result.isStreamReadWritten()) {
                     throw result.getError();
                  }
               }
            } else {
               // Copies in 32 KiB chunks, stopping at end of stream or as soon as the callback
               // reports cancellation; a cancelled copy is deleted further down.
               byte[] buffer = new byte[32768];
               int read = 1;
               while (read >= 0 && !callback.isCancelled()) {
                  read = in.read(buffer);
                  if (read > 0) {
                     out.write(buffer, 0, read);
                     Thread.yield();
                  }
               }
            }
         } catch (FileNotFoundException e) {
            // a missing source only counts as failure when it has to exist
            if (mustExist) {
               throw e;
            }
         }
      } catch (Throwable e) {
         error = e;
      }

      // On any failure the partial destination is deleted before the error is reported, and the
      // streams are closed even if the callback throws.
      if (error != null) {
         try {
            dest.delete();
            callback.onError(dest, error);
         } finally {
            closeStreams(in, out);
         }
         return;
      }
      closeStreams(in, out);
      // Cancellation is checked again after closing, so a copy stopped mid-loop is deleted rather
      // than registered.
      if (callback.isCancelled()) {
         dest.delete();
         callback.onError(dest, null);
         return;
      }
      TempFileEntry entry;
      lock.lock();
      try {
         // The entry is built after the streams close, so it records the final size and
         // modification time that later isChanged checks compare against.
         entry = new TempFileEntry(dest, etag, request, readOnly);
         entries.add(entry);
      } finally {
         lock.unlock();
      }
      if (readOnly) {
         dest.setReadOnly();
      }
      try {
         if (type != null) {
            switch (type.getCategory()) {
            case Audio:
            case Image:
            case Video:
               // media files are reported once the media scanner is done with them
               host.getMediaScanQueue().enqueue(new MediaCallback(callback, entry, mimeType, type));
               return;
            default:
               break;
            }
         }
         // A null type or any non-media category is reported straight away with the caller's tag
         // and as neither modified nor in use.
         callback.onFileReady(entry.file, type, mimeType, false, false, tag);
      } catch (Throwable e) {
         // If reporting throws, the entry is removed and the file goes to the host and the
         // callback as an error, the same handling as MediaCallback.onScanFailed.
         lock.lock();
         try {
            entries.remove(entry);
         } finally {
            lock.unlock();
         }
         host.notifyFile(entry.file, type);
         callback.onError(entry.file, e);
      }
   }

   /**
    * Canonical paths resolve .. segments and symbolic links before the prefix test, and the
    * appended separator stops a sibling such as /tmp/cmis_temp2 from matching /tmp/cmis_temp. Any
    * IOException counts as outside.
    */
   private static boolean isInsideDirectory(File base, File file) {
      try {
         String basePath = base.getCanonicalPath();
         String filePath = file.getCanonicalPath();
         String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
         return filePath.startsWith(prefix);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Closes quietly: the output is flushed and synced to disk before closing, and a failed sync
    * does not stop the close.
    */
   private static void closeStreams(FileInputStream in, FileOutputStream out) {
      if (in != null) {
         try {
            in.close();
         } catch (Throwable e) {
         }
      }
      if (out != null) {
         try {
            out.flush();
            try {
               out.getFD().sync();
            } catch (Throwable e) {
            }
            out.close();
         } catch (Throwable e) {
         }
      }
   }

   /**
    * Runs cleanUp with the force flag fixed at scheduling time. The telemetry bytes of the
    * scheduling tag are captured at construction and turned into a fresh tag when the job runs, so
    * the start and end records bracket cleanUp even if it throws.
    */
   private static class TempDirCleanJob extends ClientJob {
      private final TempDirManager owner;
      private final boolean        force;
      private final byte[]         key;

      protected TempDirCleanJob(TempDirManager owner, final boolean force, long tag) {
         super("TempDirCleanJob");
         this.owner = owner;
         this.force = force;
         this.key   = Telemetry.getInstance().readBytes(tag);
      }

      @Override
      public boolean execute() throws RepositoryException, InterruptedException {
         long tag = Telemetry.getInstance().logBytes(0L, key);
         EventLogger log = getStore().getFunction();
         try {
            log.logWithArgs(tag, 1050L, (byte) 50, (byte) 1, getClass().getSimpleName());
            super.execute();
            owner.cleanUp(this, force);
         } finally {
            log.log(tag, 1050L, (byte) 50, (byte) 2);
            Telemetry.getInstance().end(tag);
         }
         return true;
      }
   }

   /**
    * Writes one version of a changed temp copy through the session. Each failure path, whether the
    * file is missing, unreadable or something throws, sets RETRY_DELAY_MS as the job delay and
    * returns false; cancellation, a null file or a finished write return true.
    */
   private static class TempFileWriteJob extends ClientJob {
      private final File                   file;
      private final int                    version;
      private final DocumentItem           request;
      private final boolean                readOnly;
      private final byte[]                 key;

      public TempFileWriteJob(File file, int version, DocumentItem request, boolean readOnly, long tag){
         // The job tag includes the file path, so scheduled writes for different files carry
         // distinct tags.
         super(TempFileWriteJob.class.getSimpleName() + "_" + file.getPath());
         this.file      = file;
         this.version   = version;
         this.request   = request;
         this.readOnly  = readOnly;
         this.key       = Telemetry.getInstance().readBytes(tag);
      }

      @Override
      public boolean execute() throws RepositoryException, InterruptedException {
         super.execute();

         long tag = Telemetry.getInstance().logBytes(0L, key);
         EventLogger log = getStore().getLocal();

         try {
            log.logWithArgs(tag, 1001L, (byte) 50, (byte) 1);
            if (isCancelled()) {
               return true;
            }
            if (file == null) {
               return true;
            }
            if (file.exists() && file.canRead()) {
               try {
                  // probe read access before writing
                  new FileInputStream(file).close();
                  getSession().writeFile(file, version, request, readOnly, tag);
                  return true;
               } catch (FileNotFoundException e) {
                  setDelay(RETRY_DELAY_MS);
                  return false;
               }
            }
            setDelay(RETRY_DELAY_MS);
            return false;
         } catch (Throwable t) {
            LOG.warn(t, t);
            setDelay(RETRY_DELAY_MS);
            return false;
         } finally {
            log.log(tag, 1001L, (byte) 50, (byte) 2);
            Telemetry.getInstance().end(tag);
         }
      }
   }

   /**
    * Record of one temp copy: the size and modification time last accepted, a version counter that
    * ties write jobs to onFileWritten, and a users count driven by observer open and close events.
    * exists and missing track whether the file was present when registered and whether it appeared
    * or was recreated later.
    */
   private static class TempFileEntry {
      protected boolean                   modified;
      protected boolean                   readOnly;
      protected boolean                   exists;
      protected boolean                   missing;
      protected int                       version;
      protected Date                      timestamp;
      protected long                      modifiedTime;
      protected long                      fileSize;
      protected long                      lastAccessed;
      /**
       * ETag of the content the copy was made from or last written as; prepareTempFile compares it
       * with the source ETag.
       */
      protected String                    variant;
      protected final AtomicInteger       users;
      protected final File                file;
      protected final String              fileName;
      protected final DocumentItem  request;

      public TempFileEntry(File file, String partialEtag, DocumentItem request, boolean readOnly) {
         this.version      = 0;
         this.lastAccessed = System.currentTimeMillis();
         this.users        = new AtomicInteger(0);
         this.file         = file;
         this.fileName     = file.getName();
         this.request      = request;
         this.modifiedTime = file.lastModified();
         this.fileSize     = file.length();
         this.modified     = false;
         this.readOnly     = readOnly;
         setVariant(partialEtag);
         this.exists       = file.exists();
         this.missing      = !exists;
      }

      /**
       * Any difference in modification time or length counts as a change; a rewrite with the same
       * size and time is not detected.
       */
      private boolean isChanged() {
         return modifiedTime != file.lastModified() || fileSize != file.length();
      }

      private boolean isEncrypted() {
         return request != null && request.hasEncryption();
      }

      public void acquire() {
         users.incrementAndGet();
      }

      /**
       * Called on MODIFY events; only copies currently held open bump the version and schedule a
       * write. The new size and time are stored at once, so further MODIFY events queue another
       * job only after the file changes again.
       */
      public void revalidate(Session host) {
         lastAccessed = System.currentTimeMillis();
         if (users.get() > 0) {
            if (isChanged()) {
               version++;
               modified = true;
               modifiedTime = file.lastModified();
               fileSize = file.length();
               EventLogger log = getCache().getLocal();
               long tag = Telemetry.logText(0L, getCache().getCurrentUser());
               try {
                  log.logWithArgs(tag, 1003L, (byte) 50, (byte) 1);
                  final Job job = new TempFileWriteJob(file, version, request, readOnly, tag);
                  host.addTag(job.getTag());
                  host.scheduleDelayed(job, RETRY_DELAY_MS, tag);
               } finally {
                  log.log(tag, 1003L, (byte) 50, (byte) 2);
                  Telemetry.end(tag);
               }
            }
         }
      }

      /**
       * Also refreshes the timestamp from the document and clears modified, so an entry whose
       * latest write was confirmed counts as unchanged again in prepareTempFile.
       */
      public void setVariant(String variant) {
         this.timestamp = request.getModifiedDate();
         this.variant = variant;
         this.modified = false;
      }

      /**
       * Only an entry marked missing, because its file was absent when registered or was recreated
       * after a delete, schedules a write here, and only once, since missing is then cleared. The
       * users count is always decremented and clamped back to 0 when a close arrives without a
       * matching open, e.g. 0 goes to -1 and is reset to 0.
       */
      public void release(boolean bModified, Session host) {
         lastAccessed = System.currentTimeMillis();
         if (missing) {
            if (isChanged()) {
               version++;
               modified = true;
               modifiedTime = file.lastModified();
               fileSize = file.length();
               missing = false;
               EventLogger log = getCache().getLocal();
               long tag = Telemetry.logText(0L, getCache().getCurrentUser());
               try {
                  log.logWithArgs(tag, 1004L, (byte) 50, (byte) 1);
                  final Job job = new TempFileWriteJob(file, version, request, readOnly, tag);
                  host.addTag(job.getTag());
                  host.scheduleDelayed(job, RETRY_DELAY_MS, tag);
               } finally {
                  log.log(tag, 1004L, (byte) 50, (byte) 2);
                  Telemetry.end(tag);
               }
            }
         }
         int val = users.decrementAndGet();
         if (val < 0) {
            users.compareAndSet(val, 0);
         }
      }

      /**
       * Example: an unencrypted entry with no users, last accessed 2 hours ago, is kept when
       * bForce is false because 2 h is inside MAX_AGE_MS, but dropped when bForce is true; an
       * encrypted entry is always treated as forced, so it survives only while open.
       */
      protected boolean shouldKeep(boolean bForce) {
         boolean inUse       = users.get() > 0;
         boolean inCacheTime = lastAccessed > System.currentTimeMillis() - MAX_AGE_MS;
         bForce = isEncrypted() || bForce;
         return inUse || (!bForce && inCacheTime);
      }

      /**
       * Zeroing the recorded size and time makes isChanged true for any recreated file, and the
       * version bump makes onFileWritten ignore confirmations of writes scheduled before the
       * delete.
       */
      public void invalidate() {
         users.set(0);
         lastAccessed = System.currentTimeMillis();
         this.modifiedTime    = 0L;
         this.fileSize        = 0L;
         this.modified        = false;
         this.version++;
         this.exists          = false;
      }

      /**
       * The first create after the entry lost its file only marks it missing and leaves the write
       * to release on CLOSE_WRITE; a create for an entry that already existed or is already
       * missing compares size and time and schedules a write if they changed.
       */
      public void onCreated(Session host) {
         users.set(0);
         lastAccessed = System.currentTimeMillis();
         boolean bChanged = false;
         if (!exists && !missing) {
            missing = true;
            bChanged = true;
         }
         exists = true;
         if (!bChanged) {
            if (isChanged()) {
               version++;
               modified = true;
               modifiedTime = file.lastModified();
               fileSize = file.length();
               EventLogger log = getCache().getLocal();
               long tag = Telemetry.logText(0L, getCache().getCurrentUser());
               try {
                  log.logWithArgs(tag, 1002L, (byte) 50, (byte) 1);
                  final Job job = new TempFileWriteJob(file, version, request, readOnly, tag);
                  host.addTag(job.getTag());
                  host.scheduleDelayed(job, RETRY_DELAY_MS, tag);
               } finally {
                  log.log(tag, 1002L, (byte) 50, (byte) 2);
                  Telemetry.end(tag);
               }
            }
         }
      }

      public CmisClientApp getContext() {
         return CmisClientApp.getInstance();
      }

      protected ServiceRegistry getCache() {
         return getContext().getStatsManager();
      }

      @Override
      public boolean equals(Object o) {
         // List remove and contains use this, so entries are matched by file alone, whatever their
         // request or version.
         return o == this || (o instanceof TempFileEntry && file.equals(((TempFileEntry)o).file));
      }

      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("[").append(users.get()).append("] ")
            .append(request.getName())
            .append(" (").append(file.getAbsolutePath()).append(") [")
            .append(readOnly ? "r" : "rw").append("]")
            .append(" [").append(isEncrypted() ? "" : "not ").append("encrypted]");
         return sb.toString();
      }
   }

   /**
    * Applies a write confirmation only to the entry with the same file and version, so a
    * confirmation for an older version is ignored once later edits have bumped the counter.
    */
   @Override
   public void onFileWritten(File file, int version, String partialETag) {
      lock.lock();
      try {
         Iterator<TempFileEntry> itEntry = entries.iterator();
         while (itEntry.hasNext()) {
            TempFileEntry next = itEntry.next();
            if (next.file.equals(file) && next.version == version) {
               next.setVariant(partialETag);
               break;
            }
         }
      } finally {
         lock.unlock();
      }
   }

   @Override
   public boolean shouldLoad(CmisEntry document, long tag) {
      if (getDirectory() != null) {
         lock.lock();
         try {
            Iterator<TempFileEntry> itEntry = entries.iterator();
            while (itEntry.hasNext()) {
               TempFileEntry next = itEntry.next();
               if (next.request.equals(document)) {
                  if (next.shouldKeep(true)) {
                     if (getMaxAge() > 0) {
                        if (System.currentTimeMillis() - next.lastAccessed >= getMaxAge()) {
                           return false;
                        }
                     }
                     return true;
                  }
                  return false;
               }
            }
         } finally {
            lock.unlock();
         }
      }
      return false;
   }

   /**
    * Removes at most the first entry for this request and reports whether one was found.
    */
   protected boolean removeByRequest(DocumentItem request) {
      lock.lock();
      try {
         Iterator<TempFileEntry> itEntry = entries.iterator();
         while (itEntry.hasNext()) {
            TempFileEntry next = itEntry.next();
            if (next.request.equals(request)) {
               return entries.remove(next);
            }
         }
         return false;
      } finally {
         lock.unlock();
      }
   }

   /**
    * Removes at most the first entry for this file; prepareTempFile calls it while already holding
    * the lock.
    */
   protected boolean removeEntry(File dest) {
      lock.lock();
      try {
         Iterator<TempFileEntry> itEntry = entries.iterator();
         while (itEntry.hasNext()) {
            TempFileEntry next = itEntry.next();
            if (next.file.equals(dest)) {
               return entries.remove(next);
            }
         }
         return false;
      } finally {
         lock.unlock();
      }
   }

   public File getDirectory() {
      return directory;
   }

   /**
    * True only when the device reports active storage encryption, configure saw an external cache
    * directory, and the temp directory lies on emulated external storage. The per-path
    * isExternalStorageEmulated(File) is reached through reflection; if it cannot be found or
    * invoked, the no-argument version decides instead.
    */
   public boolean isCacheSecure() {
      boolean bCrypted = false;
      DevicePolicyManager manager = (DevicePolicyManager) BaseApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
      bCrypted = (DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE == manager.getStorageEncryptionStatus());
      boolean bExternalEmulated = false;
      Exception exception = null;
      try {
         Method getDirectory = Environment.class.getMethod("isExternalStorageEmulated", File.class);
         getDirectory.setAccessible(true);
         bExternalEmulated = (Boolean)getDirectory.invoke(null, getDirectory());
      } catch (NoSuchMethodException e) {
         exception = e;
      } catch (InvocationTargetException e) {
         exception = e;
      } catch (IllegalAccessException e) {
         exception = e;
      } catch (IllegalArgumentException e) {
         exception = e;
      }
      if (exception != null) {
         bExternalEmulated = Environment.isExternalStorageEmulated();
      }
      bCrypted = bCrypted && (isEnabled() && bExternalEmulated);
      return bCrypted;
   }

   /**
    * Receives events on the FileObserver's own thread; it looks up the entry by file name under
    * the lock but calls the entry's methods after releasing it.
    */
   private class TempDirObserver extends FileObserver {
      public TempDirObserver(File directory) {
         super(directory.getAbsolutePath());
      }

      @Override
      public void onEvent(int event, String fileName) {
         TempFileEntry file = null;
         lock.lock();
         try {
            Iterator<TempFileEntry> itEntry = entries.iterator();
            while (itEntry.hasNext()) {
               TempFileEntry next = itEntry.next();
               if (next.fileName.equals(fileName)) {
                  file = next;
                  break;
               }
            }
         } finally {
            lock.unlock();
         }
         // Losing the watched directory itself stops the observer and forgets all entries, whether
         // or not an entry matched the name.
         switch (event) {
         case FileObserver.DELETE_SELF:
         case FileObserver.MOVE_SELF:
            stopWatching();
            observer = null;
            clear();
            break;
         }
         if (file != null) {
            // OPEN and the CLOSE events keep the users count that shouldKeep and prepareTempFile
            // rely on; MODIFY, CLOSE_WRITE, MOVED_TO and CREATE may queue a write job.
            switch (event) {
            case FileObserver.MODIFY:
               file.revalidate(host);
               break;
            case FileObserver.CLOSE_WRITE:
               file.release(true, host);
               break;
            case FileObserver.CLOSE_NOWRITE:
               file.release(false, host);
               break;
            case FileObserver.OPEN:
               file.acquire();
               break;
            case FileObserver.MOVED_FROM:
            case FileObserver.DELETE:
               file.invalidate();
               break;
            case FileObserver.MOVED_TO:
            case FileObserver.CREATE:
               file.onCreated(host);
               break;
            }
         }
      }
   }

   /**
    * Only forgets the tracked entries; their files stay on disk until a cleanup, where a file
    * without an entry is evicted by default.
    */
   public void clear() {
      lock.lock();
      try {
         entries.clear();
      } finally {
         lock.unlock();
      }
   }

   public CmisClientApp getContext() {
      return CmisClientApp.getInstance();
   }
}
