/*
 * Deletes cached files, either for a single storage key or for a whole cache directory, and
 * removes deleted media files from the media store. execute first asks each registered listener
 * through setDrawerListener2, and any false vetoes the deletion. Without a cache store, the
 * directory tree is deleted under a telemetry span, while MediaDeleteFilter collects media store
 * delete operations for the files it accepts. With a cache store, only the key's cache files are
 * removed. Whenever a target directory is set, listeners are then told onFinished.
 */
package com.evnetia.android.cmis.client.cache;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.DirectoryJob;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.download.CacheFile;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;
import com.evnetia.android.cmis.client.sync.SyncStatusProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Job implementation to clear the cache from files.
 */

public class ClearCacheJob extends ClientJob
{
	/**
	 * Registered listeners; execute skips null entries both when asking for a veto and when
	 * reporting onFinished.
	 */
	private final WeakSet<ClearCacheListener> listeners = new WeakSet<>();
    public interface ClearCacheListener
    {
        public boolean setDrawerListener2(ClearCacheJob job);
        public void onFinished(ClearCacheJob job);
    }

    /**
     * Optional extra filter, set only by the filter constructor; clearAll wraps it in a
     * MediaDeleteFilter.
     */
    private FilenameFilter filter = null;
    /**
     * Kept in a field so that cancel() can stop a delete job while it is running.
     */
    private DirectoryJob scanner = null;
    /**
     * Non-null only through the key constructor; its presence makes isDetached false and selects
     * per-key removal.
     */
    private DocumentItem cacheStore = null;
    private CmisStorage key = null;

    /**
     * token passed to telemetry
     */
    protected final byte[] token;

    private final CacheDirectory target;
    private final CloudService sizeLimit;
    private final boolean external;
    private final ClearCacheListener initialListener;
    
    /**
     * Per-key constructor: no filter, not external and no CloudService. cacheStore and key are set
     * after the delegated constructor has already registered the listener.
     */
    public ClearCacheJob(final CacheDirectory dir, final CmisStorage key,
    					 final DocumentItem store, long timestamp, final ClearCacheListener listener)
    {
    	this(dir, false, null, timestamp, listener);
    	cacheStore = store;
    	this.key = key;
    }

    /**
     * Directory constructor: cacheStore stays null, so execute clears the whole tree.
     */
    public ClearCacheJob(final CacheDirectory dir, final FilenameFilter filter, 
            final boolean external, final CloudService sizeLimit,  long timestamp,
            final ClearCacheListener listener)
    {
    	this(dir, external, sizeLimit, timestamp, listener);
    	this.filter = filter;
    }
    
    private ClearCacheJob(final CacheDirectory dir, final boolean external,
            final CloudService sizeLimit, final long timestamp, final ClearCacheListener listener)
    {
        super(tagName());     
        target = dir;       
        this.external = external;
        this.sizeLimit = sizeLimit;
        // The token read for this timestamp is passed to Telemetry.logBytes when execute starts a
        // directory clear.
        token = Telemetry.getInstance().readBytes(timestamp);
        initialListener = listener;        
        // The constructor's listener is registered right away; addListener ignores a null
        // listener.
        addListener(initialListener);     
    }
    
    private void clearAll(final long timestamp)
    {    	
        // clear local db flags
        final long profileId = sizeLimit != null ? sizeLimit.getRowId() : -1;
        // Sync flags are cleared before any file is deleted; without a CloudService the profile id
        // passed is -1.
        SyncStatusProvider.clearSyncFlags(getClient().getConfig(), isExternal(), profileId, timestamp);

        // Wrapper-FileFilter
        final MediaDeleteFilter mediaFilter = new MediaDeleteFilter(filter,
        		target.isExternal());
        // Now, we can browse directory tree

        final File targetDir = target.getCacheDir();
        // When the job is external and the directory has a subdirectory, the parent of the cache
        // directory becomes the root of the delete, so the tree beside the cache directory is
        // walked too.
        scanner = DirectoryJob.createDeleteJob(
        		(isExternal() && target.hasSubDirectory()) ? targetDir.getParentFile() : targetDir, mediaFilter, timestamp);
        try {
            // A failing delete job is only logged, so operations collected up to that point are
            // still handled below.
            scanner.execute();
        } catch (Throwable t) {
            LOG.warn(t, t );
        }
        // Actually remove from media scanner
		final ArrayList<ContentProviderOperation> ops = mediaFilter.getOperations();
		// Operations exist only for accepted audio, video or image files, so a clear without such
		// files skips the media store step.
		if (!ops.isEmpty()) {
			// send intent KITKAT and above
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				// From KitKat on, the collected operations are not applied; a scan request for the
				// external files directory is broadcast instead.
				final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				final Uri contentUri = Uri.parse("file://" + getClient().getExternalFilesDir(null));
				mediaScanIntent.setData(contentUri);
				getClient().sendBroadcast(mediaScanIntent);
			}
			else {
				ContentProviderResult[] res = null;
				try {
					// Before KitKat the deletes are applied as one batch; a throw leaves res null,
					// which the check below treats as incomplete.
					res = getClient().getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
				}
				catch (Throwable t) {
					res = null;
					LOG.warn("ClearCacheJob::clearAll:: failed to applyBatch with authority", t);
				}
				try {
					// A null result, or one whose length differs from the batch, means some rows
					// were left. A mount broadcast then asks for a rescan, but only when
					// target.isExternal() is true.
					if (res == null || res.length != ops.size()) {
						LOG.error("ClearCacheJob::clearAll:: Some media files could not be deleted");
						if (target.isExternal()) {
							getClient().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + getClient().getExternalFilesDir(null))));
						}
					}
				}
				catch (Throwable t) {
					LOG.warn("ClearCacheJob::clearAll:: failed to send intent ACTION_MEDIA_MOUNTED", t);
				}
			}
		}
    }
    
    public static String tagName()
    {
        return ClearCacheJob.class.getSimpleName();
    }

    public static class MediaDeleteFilter implements FilenameFilter
    {
        private final ArrayList<android.content.ContentProviderOperation> operations = 
        		new ArrayList<android.content.ContentProviderOperation>(100);
        private final FilenameFilter delegate;
        private final boolean external;

        public MediaDeleteFilter(final FilenameFilter toWrap, 
        		final boolean externalMemory)
        {
            delegate = toWrap;
            external = externalMemory;
        }

		/**
		 * Maps the extension to a MimeType and, for the Audio, Video or Image category, builds a
		 * delete on the matching internal or external media table. The delete selects the row
		 * whose DATA column equals dir, a separator and name. It returns null for an unknown
		 * extension or any other category. For example, if "jpg" maps to Image, dir /x, name
		 * "a.jpg" and external true give a delete on the external images table for /x/a.jpg.
		 */
		public static ContentProviderOperation buildDeleteOperation(
				final boolean external /*Extern or not Extern*/, 
				final File dir,
				final String extension, final String name) {
			final MimeType mimeType = MimeType.fromExtension(extension);
			if (null != mimeType) {
				Uri contentUri = null;

				// is it some media file?
				switch (mimeType.getCategory()) {
				case Audio:
					contentUri = external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
							: MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
					break;
				case Video:
					contentUri = external ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							: MediaStore.Video.Media.INTERNAL_CONTENT_URI;
					break;
				case Image:
					contentUri = external ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							: MediaStore.Images.Media.INTERNAL_CONTENT_URI;
					break;
				}

				// update media scanner content
				if (null != contentUri) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(contentUri);
                    builder.withSelection(MediaStore.MediaColumns.DATA + "=?", new String[] { dir.getAbsolutePath() + File.separatorChar + name });
                    return builder.build();
                }
			}
			return null;
		}

        private void collect(final File dir, final String extension, final String name)
        {
            final ContentProviderOperation op = buildDeleteOperation(external, dir, extension, name);
            if (null != op) {
            	operations.add(op);
            }
        }

        public ArrayList<android.content.ContentProviderOperation> getOperations()
        {
            return operations;
        }

        @Override
        public boolean accept(final File dir, final String fileName)
        {
            // A file named .nomedia, in any case, is rejected; anything else is accepted when
            // there is no delegate or when the delegate accepts it.
            if (!fileName.equalsIgnoreCase(".nomedia") && (null == delegate || delegate.accept(dir, fileName)))
            {
            	final String extension = FileUtils.getExtension(fileName);
                // cache and temporary files are not in the media store
                if (extension != null && !("." + extension).equalsIgnoreCase(".cache")&&
              		  !("." + extension).equalsIgnoreCase(".tmp")){
                	// Accepted files with a .cache or .tmp extension, or with no extension, still
                	// return true but add no media store operation.
                	collect(dir,extension,fileName);
                }
                return true;
            }
                      
            return false;
        }
    }

    /**
     * Remove the cache entries of the key from the cache store
     * and delete its cached files of levels 3, 2 and 1.
     */
    private void removeCachedEntries() {
    	final Session session = getClient().getConfig();            
        // The key's current local file is released through the session with the store's type info,
        // and then the store's cache file reference is cleared.
        CacheFile entryFile = getCacheStore().getLocalFile(key);
        if (null != entryFile) {   
            session.releaseCacheFile(entryFile, getCacheStore().getTypeInfo());  
            getCacheStore().setCacheFile(null);
        }
        
        // A level without a file is skipped, and a missing level does not stop the lookups of the
        // other levels.
        entryFile = key.findCacheFile(3, getCacheStore());
        if (null != entryFile) {           
            entryFile.delete();           
        }
        
        entryFile = key.findCacheFile(2, getCacheStore());
        if (null != entryFile) {         
            entryFile.delete();           
        }
        
        entryFile = key.findCacheFile(1, getCacheStore());
        if (null != entryFile) {        
            entryFile.delete();           
        }
    }

    public void addListener(final ClearCacheListener listener)
    {
        if(listener != null)
    		listeners.add(listener);  
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException
    {    	
        super.execute();  
        
        // Without a target the job ends at once, before any listener is asked or told onFinished.
        if(target == null){
        	return true;
        }

        // a listener returning false vetoes the cleanup
        boolean vetoed = false;
        for (final ClearCacheListener current : listeners) {
        	if(current == null)
        		continue;
            // The loop breaks at the first false, so later listeners are not asked.
            if (!current.setDrawerListener2(this)) {
                vetoed = true;
                break;
            }
        }
        
        if (!vetoed) {
            // with a cache store only its entries are removed, otherwise the whole directory is cleared
            if (!isDetached()) {
                removeCachedEntries();
            }
            else
            {
                // The telemetry span is ended in finally, so it closes even when clearAll throws.
                final long startTimestamp = Telemetry.getInstance().logBytes(
                        0L, token);
                try {
                    clearAll(startTimestamp);
                }
                finally {
                    Telemetry.getInstance().end(startTimestamp);
                }
            }
        }
        
        for( final ClearCacheListener current : listeners) {
        	if( null != current)
			try {
				// A listener that throws is logged, and the remaining listeners are still
				// notified.
				current.onFinished(this);
			} catch (final Throwable t) {
				LOG.warn(t);
			}
        }
        return true;
    }

    @Override
    public void cancel()
    {
        super.cancel();
        if (scanner!=null) {
        	// Only the directory delete path sets scanner, so cancelling a per-key removal does
        	// nothing extra here.
        	scanner.cancel();
        }
    }

    public byte[] getToken()
    {
        return token;
    }

    public boolean isDetached()
    {
    	// Derived solely from cacheStore, which only the key constructor sets.
    	return getCacheStore() == null;
    }

    public boolean isExternal() {
        return external;
    }

    public DocumentItem getCacheStore() {
        return cacheStore;
    }
}
