package com.evnetia.android.cmis.client.cache;

import com.talrania.android.utils.http.CacheDirectory;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.media.AbstractImageLoader;
import com.evnetia.android.cmis.client.media.MediaScanQueue;

import java.io.File;

/**
 * Job to check the cache directory and remove files
 * not owned by the media scan queue, the image loader or the storage.
 */
public class FileCleanupJob extends ClientJob
{
    private final Session session;

    /**
     * Constructor
     *
     * @param session current session
     */
    protected FileCleanupJob(final Session session)
    {
        super(FileCleanupJob.class.getSimpleName());
        this.session = session;
    }

    /**
     * Always returns true, also when cancelled part-way through the directory.
     */
    @Override
    public boolean execute() throws RepositoryException, InterruptedException
    {
        super.execute();

        // check the files of the cache directory
        final CacheDirectory internal = session.getCacheDirectory();
        // Nothing to do when the job is cancelled or the session has no cache directory.
        if (!isCancelled() && null != internal)
        {
            final MediaScanQueue queue = session.getMediaScanQueue();
            final AbstractImageLoader images = session.getImageLoader();
            final CmisStorage storage = session.getStorage();

            // traverse directory
            final File[] files = internal.getCacheDir().listFiles();
            for (final File file : files)
            {
                // A file is deleted only if the media scan queue and the image loader do not hold
                // it, and the storage, when present, does not cache it.
                if (file.exists() && !queue.isQueued(file) && !images.hasEntryFor(file.getName()) &&
                    (storage==null || !storage.isCached(file)))
                {
                    session.deleteCachedFile(file, null);

                    // yield thread in order to be less dominant
                    Thread.yield();

                    // bail out early if possible
                    if (isCancelled()) return true;
                }
            }
        }

        return true;
    }
}
