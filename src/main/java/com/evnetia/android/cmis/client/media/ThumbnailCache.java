/*
 * Caches overview images per entry in the inherited overviews map, keyed by a hash of the entry's
 * workspace id and comment. getOrRequest creates an empty CacheEntry the first time an entry is
 * seen. Once that entry has expired, it asks the dispatcher's image queue for the image, with this
 * cache as callback. onLoaded stores the result and notifies the image listeners when it changed,
 * while onFailed marks the entry failed. Placeholder icons come from the FileIconProvider given to
 * create, which returns null without a session and otherwise registers the new cache with it.
 */
package com.evnetia.android.cmis.client.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.useragent.ExpiryPolicy;
import com.evnetia.android.cmis.client.cache.Session;

/**
 * Caches the content overview images of entries and requests them again once expired.
 */
public class ThumbnailCache
    extends AbstractImageLoader<Object>
    implements ExpiryPolicy, ThumbnailQueue.QueueCallback
{

    protected ThumbnailCache(final Session context, final FileIconProvider callback)
    {
        super(context, callback);
    }

    @Override
    public boolean isCacheable()
    {
        return true;
    }

    public static ThumbnailCache create(final Session context, final FileIconProvider callback)
    {
        final ThumbnailCache result = context != null
                                    ? new ThumbnailCache(context, callback)
                                    : null;
        if (result != null)
        {
            context.register(result);
        }
        return result;
    }

    public int getIcon(final Context ctx, final CmisEntry entry, final boolean isGridView)
    {
        // Documents get the provider's file icon; every other entry is cast to CmisItem for the
        // folder icon. With no provider the result is 0.
        return callback != null
               ? entry instanceof DocumentItem
                 ? callback.getFileIcon(ctx, (DocumentItem)entry)
                 : callback.getFolderIcon(ctx, (CmisItem)entry)
                 : 0;
    }

    public int getFileIcon(final Context ctx, final DocumentItem item)
    {
        // Returns the provider's type label string id, not a drawable.
        return callback != null
               ? callback.getFileTypeIcon(ctx, item)
               : 0;
    }

    @Override
    public int getPlaceholderResId(final Context ctx, final Object item,
                                   final boolean forGridView)
    {
        return getIcon(ctx, (CmisEntry)item, forGridView);
    }

    protected int cacheKey(final CmisEntry item)
    {
        if (item.getComment() == null)
        {
            // be sure to set comment to empty string so that if it becomes available sometime
            // the overview gets automatically read
            item.setComment("");
        }
        // XOR of both hash codes, so distinct entries can collide and then share one CacheEntry.
        return item.getWorkspaceId().hashCode()
            ^ item.getComment().hashCode();
    }

    @Override
    protected CacheEntry getEntry(final Object key, final long requestId)
    {
        return getOrRequest((CmisEntry)key, requestId);
    }

    @Override
    public void onLoaded(final int job, final CmisStorage storage, final CmisEntry entry,
                         final ImageResource imageResource, final Bitmap bitmap, final long requestId)
    {
        final String comment;
        final boolean changed;
        lock.lock();
        try
        {
            final int key = cacheKey(entry);
            CacheEntry cache = overviews.get(key);
            // Read after cacheKey, which turns a null comment into an empty string.
            comment = entry.getComment();
            if (cache == null)
            {
                cache = new CacheEntry();
                overviews.put(key, cache);
            }

            // Listeners below are notified only when update reports a change.
            changed = cache.update(bitmap, imageResource);
        }
        finally
        {
            lock.unlock();
        }
        if (changed && comment != null)
        {
            // Runs outside the lock; a throwing listener is skipped so the others still receive
            // the update.
            for (final ImageListener imageListener : listeners)
            {
                if (imageListener != null)
                {
                    try
                    {
                        imageListener.onLoaded(entry.getWorkspaceId(), comment);
                    }
                    catch (final Throwable t)
                    {
                    }
                }
            }
        }
    }

    @Override
    public void onFailed(final int job, final CmisStorage storage, final CmisEntry entry,
                         final Throwable error, final long requestId)
    {
        // Only an existing entry is marked; a failure for an entry never looked up leaves the map
        // unchanged.
        final CacheEntry initializing = overviews.get(cacheKey(entry));
        if (initializing != null)
        { // inform
            initializing.markFailed(error);
        }
    }

    @Override
    public boolean isExpired(final CmisEntry entry, final long requestId)
    {
        // looking up the entry starts a refresh as a side effect if needed
        return getOrRequest(entry, requestId) != null;
    }

    protected CacheEntry getOrRequest(final CmisEntry entry, final long requestId)
    {
        CacheEntry result = null;
        lock.lock();
        try
        {
            // An entry whose comment is still null gets no key and yields null, so no request is
            // made for it.
            if (overviews != null && entry.getComment() != null)
            { // may be disabled
                final int key = cacheKey(entry);
                result = overviews.get(key);
                if (result == null)
                {
                    result = new CacheEntry();
                    overviews.put(key, result);
                }
                if (result.expiresAt <= System.currentTimeMillis())
                {
                    // Requests only when a storage exists and either no original image is cached
                    // yet or the storage is not active. Example: an expired entry with an original
                    // and an active storage triggers no request.
                    if (dispatcher.getStorage() != null && // implies that the store is available
                        (result.original == null || !dispatcher.getStorage().isActive()))
                    {
                        dispatcher.getImageQueue().requestImage(4,
                                                                dispatcher.getStorage(),
                                                                entry, true, -1,
                                                                requestId, this);
                        }
                    }
            }
        }
        finally
        {
            lock.unlock();
        }
        return result;
    }

}
