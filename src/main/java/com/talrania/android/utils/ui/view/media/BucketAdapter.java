/*
 * Lists media folders as rows, one per MediaBucket, each showing the folder name, its entry count
 * and a thumbnail of the bucket's last item. getView reuses rows through BucketViewHolder, which
 * also serves as the ThumbnailListener that the MediaLoader's ThumbnailLoader calls back. A holder
 * only rebinds when it is handed a different bucket, and a late bitmap is applied only if it still
 * belongs to the bucket the row shows. Tapping a row puts the bucket name in the action bar title,
 * hands the bucket to the tab's MediaGridAdapter and animates the switcher forward to the grid.
 */
package com.talrania.android.utils.ui.view.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.R;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.activities.ActionBarUtils;
import com.talrania.android.utils.ui.activities.MediaSelectorActivity;
import com.talrania.android.utils.ui.activities.MediaSelectorActivity.MediaTabViews;
import com.talrania.android.utils.ui.view.media.MediaLoader.MediaBucket;
import com.talrania.android.utils.ui.view.media.MediaLoader.MediaItem;
import com.talrania.android.utils.ui.view.media.ThumbnailLoader.ThumbnailListener;

import java.text.MessageFormat;
import java.util.ArrayList;

public class BucketAdapter extends BaseAdapter implements OnItemClickListener {

    /**
     * Keeps the views of one inflated row and the bucket that row currently shows, so recycled
     * rows can skip rebinding and stale thumbnails can be rejected.
     */
    protected static class BucketViewHolder implements ThumbnailListener {
        protected final ImageView             thumbnail;
        protected final ImageView             moreIcon;
        protected final TextView              titleView;
        protected final TextView              countView;
        protected MediaBucket                 bucket;

        protected BucketViewHolder(final View anchorView) {
            thumbnail = (ImageView) anchorView.findViewById(R.id.iv_image);
            moreIcon = (ImageView) anchorView.findViewById(R.id.iv_more);
            titleView = (TextView) anchorView.findViewById(R.id.tv_title);
            countView = (TextView) anchorView.findViewById(R.id.tv_text);
            // Starting with no bucket makes the first getView for this row always bind text and
            // request a thumbnail.
            bucket = null;
        }

        @Override
        public void setPlaceholder(final MediaItem image, final int resId) {
            if (thumbnail != null) {
                thumbnail.setImageResource(resId);
            }
        }

        @Override
        public void setBitmap(final MediaItem image, final Bitmap bitmap) {
            // ThumbnailLoader calls setBitmap from its worker thread, possibly after the row was
            // recycled for another folder; the bitmap is used only if it matches the last item of
            // the current bucket, the same item getView asked for, and the view change is posted
            // to the view's thread.
            if ((bitmap != null) && (thumbnail != null) && (bucket != null) && !bucket.isEmpty() && (bucket.get(bucket.size() - 1).equals(image))) {
                thumbnail.post(new Runnable() {

                    @Override
                    public void run() {
                        thumbnail.setImageBitmap(bitmap);
                        thumbnail.clearColorFilter();
                    }
                });
            }
        }

        /**
         * Called synchronously from loadThumbnail, which getView runs on the UI thread, so no post
         * is needed here.
         */
        @Override
        public void setDrawable(final MediaItem image, final Drawable drawable) {
            if (thumbnail != null) {
                thumbnail.setImageDrawable(drawable);
                thumbnail.clearColorFilter();
            }
        }
    }

    private final Activity                activity;
    private final MediaTabViews           tabViews;
    private final MediaLoader             loader;
    private final ArrayList<MediaBucket>  buckets;
    private final LayoutInflater          inflater;
    // icon resource; -1 keeps the layout's icon, 0 hides it
    private final int                     placeholderResId;

    /**
     * The bucket list is kept by reference, so the adapter shows whatever that list holds at the
     * time the view asks.
     */
    public BucketAdapter(final Activity activity, final MediaLoader loader, final MediaTabViews tabViews, final int placeholderResId, final ArrayList<MediaBucket> buckets) {
        this.activity = activity;
        this.tabViews = tabViews;
        this.loader = loader;
        this.buckets = buckets;
        this.placeholderResId = placeholderResId;
        inflater = LayoutInflater.from(activity);
    }

    protected BaseApplication getAppConfig() {
        return BaseApplication.getInstance();
    }

    public MediaBucket getBucket(final int position) {
        return buckets.get(position);
    }

    /**
     * Passes the text to ActionBarUtils.setTitle for this activity; no toast is shown here.
     */
    public void showToast(final CharSequence title) {
        ActionBarUtils.setTitle(activity, title);
    }

    @Override
    public int getCount() {
        return buckets.size();
    }

    @Override
    public Object getItem(final int position) {
        return getBucket(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so ids follow positions rather than buckets.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View anchorView = convertView;
        BucketViewHolder holder;
        // The more icon is set up once per inflated row, since placeholderResId never changes: 0
        // hides it, -1 leaves the layout's icon, any other value replaces it.
        if (anchorView == null) {
            anchorView = inflater.inflate(R.layout.media_grid_dir, parent, false);
            holder = new BucketViewHolder(anchorView);
            anchorView.setTag(holder);
            if (placeholderResId == 0) {
                ViewUtils.setVisibleOrGone(holder.moreIcon, false);
            } else if (placeholderResId != -1) {
                holder.moreIcon.setImageResource(placeholderResId);
            }
        } else {
            holder = (BucketViewHolder) anchorView.getTag();
        }
        final MediaBucket bucket = getBucket(position);
        // Buckets are compared by reference, so a row reused for the same bucket object keeps its
        // text and thumbnail and does not queue another load.
        if ((holder.bucket == null) || (holder.bucket != bucket)) {
            holder.titleView.setText(bucket.getName());
            // The count is passed as a string argument to MessageFormat; a bucket of 12 items
            // supplies "12" as argument 0 of the StrSelectorEntries text.
            holder.countView.setText(MessageFormat.format(activity.getString(R.string.StrSelectorEntries), String.valueOf(bucket.size())));
            holder.bucket = bucket;
            // An empty bucket hides the thumbnail but keeps its space; otherwise the last item is
            // the preview, which is the highest _ID because MediaLoader queries sort by _ID.
            if (bucket.isEmpty()) {
                ViewUtils.setVisibleOrInvisible(holder.thumbnail, false);
            } else {
                ViewUtils.setVisibleOrGone(holder.thumbnail, true);
                loader.getThumbnailLoader().loadThumbnail(activity, holder, bucket.get(bucket.size() - 1));
            }
        }
        return anchorView;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The grid adapter's items are replaced before the switch so the grid is already filled
        // when it slides in.
        final MediaBucket bucket = getBucket(position);
        showToast(bucket.getName());
        ((MediaGridAdapter) tabViews.gridView.getAdapter()).setItems(bucket);
        // animations
        tabViews.switcher.setInAnimation(activity, getAppConfig().loadAnimation(R.anim.push_right_in));
        // Both animations are set before showNext so this transition uses them.
        tabViews.switcher.setOutAnimation(activity, getAppConfig().loadAnimation(R.anim.push_left_out));
        tabViews.switcher.showNext();
        // Up navigation is only enabled when the host is a MediaSelectorActivity.
        if (activity instanceof MediaSelectorActivity) {
            ((MediaSelectorActivity) activity).setHomeAsUpEnabled(true);
        }
    }

}
