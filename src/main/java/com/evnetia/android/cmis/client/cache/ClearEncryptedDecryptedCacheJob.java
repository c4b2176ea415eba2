/*
 * Scans for, or deletes, ".cache" files that exist in both encrypted and decrypted form below a
 * cache directory. execute asks listeners through shouldCancel, where false vetoes the work.
 * Otherwise it works under a telemetry span. In cacheOnly mode it only checks whether one such
 * file exists and stores the answer for isScanned. In the other mode it runs a segment delete job
 * over the tree and then removes collected entries from the media store. Listeners get onFinished
 * afterwards, even when target is null.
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
import com.talrania.android.utils.common.DirectoryJob;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.Stopwatch;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.download.CacheFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ClearEncryptedDecryptedCacheJob extends ClientJob{
	private final WeakSet<ClearEncryptedCacheListener> listeners = new WeakSet<>();
	private FilenameFilter filter = null;
	/**
	 * Telemetry bytes read for the constructor's timestamp, passed to logBytes when a scan or
	 * clear starts.
	 */
	protected final byte[] key;

    private final CacheDirectory target;
    private final boolean external;
	private final ClearEncryptedCacheListener initialListener;
    /**
     * Set at construction: true only checks for files, false deletes them.
     */
    private boolean cacheOnly = false;
    /**
     * Result of the last check in cacheOnly mode; stays false otherwise.
     */
    private boolean scanned = false;
    
	public interface ClearEncryptedCacheListener {
		public boolean shouldCancel(ClearEncryptedDecryptedCacheJob job);
		public void onFinished(ClearEncryptedDecryptedCacheJob job);
    }

	public ClearEncryptedDecryptedCacheJob(final CacheDirectory dir, final FilenameFilter filter,
			final boolean cacheOnly, final boolean external, final long timestamp, final ClearEncryptedCacheListener listener)
	{
		super(tagName());
		target = dir;
		this.filter = filter;
		this.cacheOnly = cacheOnly;
		this.external = external;
        key = Telemetry.getInstance().readBytes(timestamp);
        initialListener = listener;
        addListener(initialListener);  
	}
	
    /**
     * Walks root recursively, applying the filter to each listing. It returns null only when root
     * does not exist, an empty list when the listing fails, and the results so far on
     * cancellation. With singleFile it returns as soon as one file is found, either directly or in
     * a subdirectory.
     */
    private List<File> findFiles( final File root, final FilenameFilter filter, final boolean singleFile) {
        if (!root.exists())
            return null;

        final File[] files = root.listFiles(filter);
        List<File> result = new ArrayList<>();
        if (files == null)
            return result;
        for( File file : files ) {
            try {
                if (isCancelled())
                    return result;

                // handle directories
                if ( !file.isFile() ) {
                    // Anything that is not a plain file is descended into; the filter accepts
                    // directories when it has no delegate, which lets the walk continue.
                    List<File> subDirResult = findFiles( file, filter, singleFile);
                    result.addAll(subDirResult);
                    if (singleFile && result.size() > 0)
                        return result;
                }
                // handle the file
                else {
                    result.add(file);
                    if (singleFile)
                        return result;
                }
            }
            catch (Throwable t) {
                // A failure on one entry is logged, and the loop continues with the next entry.
                LOG.warn(t);
            }
        }
        return result;
    }

	private void setScanned( final boolean value )
    {
        this.scanned = value;
    }

	private boolean hasCacheFiles(final long timestamp)
    {
		boolean cToken = false;
		
        final CacheFileFilter mediaFilter = new CacheFileFilter(filter, target.isExternal());

        // now, we can browse directory tree
        final File targetDir = target.getCacheDir();
        // Same root choice as clearAll: the parent of the cache directory for an external job
        // whose directory has a subdirectory.
        File rootPath = isExternal() && target.hasSubDirectory() ? targetDir.getParentFile() : targetDir;
        if ( rootPath.exists() ) {
            Stopwatch stopwatch = new Stopwatch().start();
            // One match is enough, so the walk runs in singleFile mode.
            List<File> files = findFiles(rootPath, mediaFilter, true);
            stopwatch.stop();
            // A null result from findFiles counts as no files.
            cToken = files!=null ? files.size()>0 : false; 
        }

        return cToken;  
    }
	
    /**
     * Deletes the matching cache files below the cache directory
     * and removes them from the media store.
     */
    private void clearAll(final long timestamp)
    {
        // Wrapper-FileFilter
        final CacheFileFilter mediaFilter = new CacheFileFilter(filter, target.isExternal());
        
        // now, we can browse directory tree
        final File targetDir = target.getCacheDir();
        // The segment delete job walks the chosen root with the filter; if it throws, the failure
        // is only logged and the collected operations are still handled.
        DirectoryJob scanner = DirectoryJob.createDeleteSegmentsJob(
        		(isExternal() && target.hasSubDirectory()) ? targetDir.getParentFile() : targetDir, mediaFilter, timestamp);
        try {
            scanner.execute();
        } catch (Throwable t) {
            LOG.warn(t, t);
        }
        
		// Actually remove from media scanner
		final ArrayList<ContentProviderOperation> ops = mediaFilter.getOperations();
		// Operations come only from files the filter accepted whose mime type maps to a media
		// table.
		if (!ops.isEmpty()) {
			// send intent KITKAT and above
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				// From KitKat on, a scan request for the external files directory replaces
				// applying the batch.
				final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				final Uri contentUri = Uri.parse("file://" + getClient().getExternalFilesDir(null));
				mediaScanIntent.setData(contentUri);
				getClient().sendBroadcast(mediaScanIntent);
			}
			else {
				ContentProviderResult[] res = null;
				try {
					// Before KitKat the batch is applied at once; a throw leaves res null, and the
					// check below counts that as incomplete.
					res = getClient().getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
				}
				catch (Throwable t) {
					res = null;
					LOG.warn("ClearEncryptedDecryptedCacheJob::clearAll:: failed to applyBatch with authority", t);
				}
				try {
					// A null or short result triggers a mount broadcast for a rescan, but only
					// when target.isExternal() is true.
					if (res == null || res.length != ops.size()) {
						LOG.error("ClearEncryptedDecryptedCacheJob::clearAll:: Some media files could not be deleted");
						if (target.isExternal()) {
							getClient().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + getClient().getExternalFilesDir(null))));
						}
					}
				}
				catch (Throwable t) {
					LOG.warn("ClearEncryptedDecryptedCacheJob::clearAll:: failed to send intent ACTION_MEDIA_MOUNTED", t);
				}
			}
		}
    }

    public static String tagName()
    {
        return ClearEncryptedDecryptedCacheJob.class.getSimpleName();
    }

    public void addListener(final ClearEncryptedCacheListener listener)
    {
        if(listener != null)
    		listeners.add(listener);  
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException
    {
        super.execute();
        if(target != null){
            // a listener returning false vetoes the scan or cleanup
            boolean vetoed = false;
	        for (final ClearEncryptedCacheListener current : listeners) {
	        	if(current == null)
	        		continue;
	            // The loop breaks at the first false, so later listeners are not asked.
	            if (!current.shouldCancel(this)) {
	                vetoed = true;
	                break;
	            }
	        }
	        if (!vetoed) {
				final long startTimestamp = Telemetry.getInstance().logBytes(
                        0L, key);
				try {
					// hasCacheFiles only detects and clearAll deletes; both run inside the span
					// that finally ends.
					if (isCacheOnly())
						setScanned(hasCacheFiles(startTimestamp));
					else
						clearAll(startTimestamp);
				}
				finally {
					Telemetry.getInstance().end(startTimestamp);
				}
	        }
        }
        for (final ClearEncryptedCacheListener current : listeners) {
            if(current != null)
            try {		        	
                // A failure in one listener is logged without stopping the others.
                current.onFinished(this);			        
			} catch (final Throwable t) {
				LOG.warn(t);
			}
	    }
        return true;
    }

	public boolean isExternal() {
        return external;
    }	
	public boolean isCacheOnly() {
        return cacheOnly;
    }	
	public boolean isScanned() {
        return scanned;
    }
	
	private static class CacheFileFilter implements FilenameFilter
    {
        private final ArrayList<ContentProviderOperation> operations = 
        		new ArrayList<>(100);
        private final FilenameFilter delegate;
        private final boolean external;

        public CacheFileFilter(final FilenameFilter toWrap, 
        		final boolean externalMemory)
        {
            delegate = toWrap;
            external = externalMemory;
        }
       
        private void collect(final File dir, final String extension, final String name)
        {
            final ContentProviderOperation op = ClearCacheJob.MediaDeleteFilter.buildDeleteOperation(external, dir, extension, name);
            if (null != op) {
            	operations.add(op);
            }
        }

        public ArrayList<android.content.ContentProviderOperation> getOperations()
        {
            return operations;
        }

        /** 
         * Accepts ".cache" files whose content exists both encrypted and decrypted
         * and collects a media store delete operation for them.
         */
        @Override
        public boolean accept(final File dir, final String fileName)
        {            
            if (!fileName.equalsIgnoreCase(".nomedia") && (null == delegate || delegate.accept(dir, fileName)))
            {   
                //ignore directories if there's no delegate filter
                if ( delegate==null && (new File(dir.getAbsolutePath()+"/"+fileName)).isDirectory() )
                    return true; 
                        
            	String extension = FileUtils.getExtension(fileName);
                // Only names ending in .cache, in any case, go on; everything else is rejected.
                if (extension == null || !("." + extension).equalsIgnoreCase(".cache"))
                	return false;
                
                // strip the ".cache" suffix to get the file base name
                String baseName = fileName.substring(0, fileName.length() - 6);                    
                final CacheFile cacheTmpFile = new CacheFile( dir, baseName );
                // A file is accepted only when CacheFile reports both an encrypted and a decrypted
                // form for the base name. The media store delete is then built from the "cache"
                // extension and the base name.
                if ( cacheTmpFile.isEncrypted() && cacheTmpFile.isDecrypted() ) {
                    collect(dir, extension, baseName);
                    return true;
                }                
            }            
            return false;
        }
    }
}
