/*
 * Holds back freshly loaded media documents until the Android media scanner has indexed their
 * local file, then delivers the held load event. matches filters events: a recent, successful,
 * non-cached image, audio or video load is wrapped in a PendingFile and enqueued. Enqueuing
 * connects the scanner if needed. The scanner callbacks then process the queue one file at a time:
 * connecting starts the first scan, and each completion notifies the finished entry and starts the
 * next. The connection is closed once the queue is empty. The queue is shared by caller threads
 * and scanner callbacks and guarded by a ReentrantLock.
 */
package com.evnetia.android.cmis.client.media;

import android.app.Application;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.atom.EntryFilter;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Passes freshly loaded media files to the system media scanner and notifies the listeners once scanned.
 */
public class MediaScanQueue
    implements MediaScannerConnection.MediaScannerConnectionClient, EntryFilter
{

    private final static Log2 log = Log2.getLogger(
                    MediaScanQueue.class);

    /**
     * Created once and reused: it is disconnected when the queue empties and reconnected by the
     * next enqueue.
     */
    private MediaScannerConnection connection = null;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Guarded by lock. The head stays in the queue while it is being scanned and is removed only
     * when its scan completes or cannot be started.
     */
    private final LinkedList<PendingFileCallback> queue = new LinkedList<>();


    public MediaScanQueue(final Application rst)
    {
        connection = new MediaScannerConnection(rst.getApplicationContext(), this);
    }

    protected CmisClientApp getApp()
    {
        return (CmisClientApp)BaseApplication.getInstance();
    }

    /**
     * One queued scan: supplies the file and the type handed to the scanner, and receives the
     * outcome.
     */
    public interface PendingFileCallback
    {

        /**
         * The local file to scan.
         */
        public File getFile();

        /**
         * The mime type of the file.
         */
        public String getPath();

        /**
         * @param uri
         * @param requestId
         */
        public void onScanned(Uri uri, long requestId);

        public void onScanFailed(Uri uri, Throwable throwable);
    }

    /**
     * Wraps a held-back ProgressEvent. On success the same event is delivered; on failure a new
     * failure event with the same source is delivered instead.
     */
    private static class PendingFile
        implements PendingFileCallback
    {

        protected final ProgressEvent event;

        protected PendingFile(final ProgressEvent event)
        {
            this.event = event;
        }

        @Override
        public String getPath()
        {
            return ((DocumentItem)event.getObject()).getContentType();
        }

        @Override
        public File getFile()
        {
            // The cast picks the CmisStorage overload for the null argument.
            return event.getObject().getLocalFile((CmisStorage)null);
        }

        @Override
        public void onScanned(final Uri uri, final long requestId)
        {
            // forward the original event to its listeners
            notifySource(event);
        }

        @Override
        public void onScanFailed(final Uri uri, final Throwable throwable)
        {
            notifySource(new ProgressEvent(event.getSource2(), throwable));
        }

        private void notifySource(final ProgressEvent event)
        {
            // Session listeners are notified first, then the event's source item directly if it
            // has one.
            event.getSession().notifyListeners(event);
            if (event.getSourceItem() != null)
            {
                event.getSourceItem().onEvent(event);
            }
        }

    }

    public void enqueue(final PendingFileCallback pending)
    {
        lock.lock();
        try
        {
            queue.offer(pending);
            // Connects only when idle; while connected, the new entry is picked up after the
            // current scan completes.
            if (!connection.isConnected())
            {
                connection.connect();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean matches(final ProgressEvent event)
    {
        // Only successful, non-failed, non-cached events qualify, and only when refreshed within
        // the last 5000 ms. Example: a document refreshed 3 s ago is queued; one refreshed 6 s ago
        // passes through.
        if (event.isSuccessfulFlag() && !event.isFailed() &&
            !event.isCached())
        {
            final MimeType type = ((DocumentItem)event.getObject()).getTypeInfo();
            if (type != null && event.getObject().getRefreshTime() > System.currentTimeMillis() - 5000L)
            {
                switch (type.getCategory())
                {
                    case Video:
                    case Image:
                    case Audio:
                        enqueue(new PendingFile(event));
                        // Returning false keeps the event from the default handling; PendingFile
                        // delivers it after the scan.
                        return false;
                    default:
                        // try the default handling
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Compares with File.equals. The file currently being scanned still counts as queued, because
     * the head stays in the queue during its scan.
     */
    public boolean isQueued(final File requestForLocalFile)
    {
        lock.lock();
        try
        {
            for (final PendingFileCallback item : queue)
            {
                final File file = item.getFile();
                if (file != null && file.equals(requestForLocalFile))
                {
                    return true;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
        return false;

    }


    protected ServiceRegistry getSettings()
    {
        return getApp().getStatsManager();
    }

    @Override
    public void onMediaScannerConnected()
    {
        // start scanning the first queued file
        onScanCompleted(null, null);
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri)
    {
        lock.lock();
        File nextFileToScan;
        PendingFileCallback callBack;
        try
        {
            // A null path comes from the connect callback and from retries after a failed start;
            // only a real completion removes entries.
            if (path != null)
            {
                while (true)
                {
                    // Entries ahead of the one whose file matches the path are removed without any
                    // callback. If nothing matches, the queue is emptied.
                    callBack = queue.poll();
                    if (callBack == null)
                    {
                        break;
                    }
                    nextFileToScan = callBack.getFile();
                    if (nextFileToScan != null && nextFileToScan.getAbsolutePath().equals(path))
                    {
                        final EventLogger sonda = getSettings().getFunction();
                        final long requestId = Telemetry.logText(0L,
                                                                 getSettings().getCurrentUser());
                        try
                        {
                            sonda.logWithArgs(requestId, 1053L, (byte) 50, (byte) 1, uri);
                            // Runs while the lock is held; a callback that enqueues again on this
                            // thread re-enters the lock, which ReentrantLock permits.
                            callBack.onScanned(uri, requestId);
                        }
                        finally
                        {
                            sonda.log(requestId, 1053L, (byte) 50, (byte) 2);
                            Telemetry.end(requestId);
                        }
                        break;
                    }
                }

            }
            // check for the next pending file
            while (true)
            {
                final PendingFileCallback next = queue.peek();
                if (next == null)
                {
                    nextFileToScan = null;
                    break;
                }
                nextFileToScan = next.getFile();
                if (nextFileToScan == null)
                {
                    // drop entries without a local file
                    queue.poll();
                    continue;
                }
                break;
            }

            if (nextFileToScan != null)
            {
                callBack = queue.peek();
            }
            else
            {
                callBack = null;
                // Nothing left to scan; the next enqueue reconnects.
                connection.disconnect();
            }
        }
        finally
        {
            lock.unlock();
        }

        if (nextFileToScan != null)
        {
            // got the next file to scan
            try
            {
                // Started outside the lock. The callback's getPath value is passed as the mime
                // type.
                connection.scanFile(nextFileToScan.getAbsolutePath(), callBack.getPath());
            }
            catch (final Throwable t)
            {
                log.warn(t, t);
                lock.lock();
                try
                {
                    // The entry that could not be started is removed so the retry below does not
                    // pick it again.
                    queue.remove(callBack);
                }
                finally
                {
                    lock.unlock();
                }
                try
                {
                    callBack.onScanFailed(uri, t);
                }
                finally
                {
                    // move on to the next queued file
                    onScanCompleted(null, null);
                }
            }
        }
    }
}
