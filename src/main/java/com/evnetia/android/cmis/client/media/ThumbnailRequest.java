/*
 * Waits for one thumbnail load and completes as a LoadFuture with the decoded bitmap. The queue
 * callbacks onLoaded and onFailed store the result and complete the future. tryCompleteFrom takes
 * over the image of an ImageLoadTask that already ran, and isWaitingOn reports whether a cache job
 * will call back into this request. onDiscard and getThumbnailFile return null until the future is
 * finished. Result fields are written under the instance monitor.
 */
package com.evnetia.android.cmis.client.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;

import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.ImageLoadTask;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.job.BaseJob;

public class ThumbnailRequest
    extends LoadFuture
    implements ThumbnailQueue.QueueCallback
{

    private ImageResource imageSource;
    private Bitmap thumbnail;
    /**
     * Sampling is used only when this is set and size is greater than 0.
     */
    private final boolean useSampling;
    private final int size;

    public ThumbnailRequest(final Uri workspaceId, final CancellationSignal cancellation,
                            final boolean useSampling, final int aSize)
    {
        super(null, workspaceId, cancellation);
        this.useSampling = useSampling;
        this.size = aSize;
    }

    /**
     * A bitmap delivered directly is returned unchanged. Otherwise the image file is decoded,
     * sampled to size by size when enabled. The result is null when there is neither a bitmap nor
     * a file.
     */
    private Bitmap decodeThumbnail(final ImageResource imageResource, final Bitmap bitmap)
    {
        if (bitmap == null && imageResource != null && imageResource.getFile() != null)
        {
            if (useSampling && size > 0)
            {
                return ViewUtils.decodeSampledBitmap(imageResource.getFile().getAbsolutePath(),
                                                     size, size);
            }
            return BitmapFactory.decodeFile(imageResource.getFile().getAbsolutePath());
        }
        return bitmap;
    }

    @Override
    public void onLoaded(final int job, final CmisStorage storage, final CmisEntry entry,
                         final ImageResource imageResource, final Bitmap bitmap, final long requestId)
    {

        final Bitmap decoded = decodeThumbnail(imageResource, bitmap);
        // notify waiting callers
        if (decoded != null && decoded.getHeight() == 1 && decoded.getWidth() == 1)
        {
            // no thumbnail
            onFailed(job, storage, entry, new Exception("No content overview image available - just 1x1"),
                     requestId);
            }
        else {
            synchronized (this)
            {
                thumbnail = decoded;
                imageSource = imageResource;
                // Success is completed with a null error, after both fields are set.
                complete(entry, (Throwable)null, true);
            }
        }
    }

    @Override
    public void onFailed(final int job, final CmisStorage storage, final CmisEntry entry,
                         final Throwable error, final long requestId)
    {
        // notify waiting callers
        synchronized (this)
        {
            // Clears any earlier result so a failed request never exposes a stale image.
            thumbnail = null;
            imageSource = null;
            complete(entry, error, true);
        }
    }

    @Override
    public boolean isCacheable()
    {
        return false;
    }

    /**
     * Takes over the image of an ImageLoadTask. It reports success only if an image source is
     * set after this call and the base class also completes.
     */
    @Override
    public boolean tryCompleteFrom(final BaseJob job)
    {
        boolean result = false;
        // take over the image loaded by an image load task
        if (job instanceof ImageLoadTask)
        {
            synchronized (this)
            {
                final ImageResource image = ((ImageLoadTask)job).getImage();
                // Checked before the assignment below, so an image source that is already set
                // is kept.
                final boolean completed = imageSource != null;
                if (!completed)
                {
                    imageSource = image;
                }

                // Decoded from the image file only when no bitmap exists yet.
                if (thumbnail == null)
                {
                    thumbnail = decodeThumbnail(image, null);
                }
                result = imageSource != null;
            }
        }
        // super.tryCompleteFrom is the left operand, so it always runs, even for non-ImageLoadTask
        // jobs, where the result is then false.
        result = super.tryCompleteFrom(job) && result;
        return result;
    }

    @Override
    protected boolean isWaitingOn(final BaseJob job)
    {
        boolean result = false;
        // waiting if this request is the listener of the cache job
        if (job instanceof CacheJob)
        {
            synchronized (this)
            {
                // The job waits on this request when its main listener, or one of its extra
                // listeners, is this request or an ImageRequest whose listener field is this
                // request, compared by identity.
                if (((CacheJob)job).getListener() instanceof ImageRequest &&
                    ((ImageRequest)((CacheJob)job).getListener()).listener == this)
                {
                    result = true;
                }
                else
                {
                    // or in extra listeners
                    for (final CmisEventListener extra : ((CacheJob)job).getExtraListeners())
                    {
                        if (extra == this || ((extra instanceof ImageRequest &&
                            ((ImageRequest)extra).listener == this)))
                        {

                            result = true;
                            break;
                        }

                    }

                }
            }
        }
        return result;
    }


    public Bitmap onDiscard()
    {
        // Returns null until the future is finished.
        return isFinished() ? thumbnail : null;
    }

    public ImageResource getThumbnailFile()
    {
        return isFinished() ? imageSource : null;
    }
}
