/*
 * Shows the items of one MediaBucket in a grid and toggles each item in the selection list that
 * the shared MediaLoader holds. BucketAdapter calls setItems when a folder is tapped; getView then
 * binds cells through GridViewHolder, which as ThumbnailListener switches a cell between a padded,
 * tinted placeholder with a text caption and a full thumbnail. updateSelection brings a cell's
 * check view, overlay and content description in line with the loader's selection, and onItemClick
 * edits that selection, clearing it first in single-select mode, then calls
 * activity.refreshSelection. The constructor sets the loader's decode size to the grid_block
 * dimension.
 */
package com.talrania.android.utils.ui.view.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrania.android.utils.R;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.activities.MediaSelectorActivity;
import com.talrania.android.utils.ui.view.media.MediaLoader.MediaBucket;
import com.talrania.android.utils.ui.view.media.MediaLoader.MediaItem;
import com.talrania.android.utils.ui.view.media.ThumbnailLoader.ThumbnailListener;

public class MediaGridAdapter extends BaseAdapter implements OnItemClickListener {

    private final MediaSelectorActivity activity;
    private final MediaLoader selector;
    private final LayoutInflater inflater;
    /**
     * Null until setItems is called; meanwhile getCount is 0 and getItemAt returns null.
     */
    private MediaBucket items = null;
    // overlay image resource; -1 keeps the layout's overlay, 0 never shows an overlay
    protected int placeholderResId = -1;

    /**
     * Holds one cell's views and the item last bound to it; setBitmap compares against that item
     * to drop thumbnails that arrive after the cell was reused.
     */
    private static class GridViewHolder implements ThumbnailListener {
        private final MediaSelectorActivity activity;

        protected GridViewHolder(final View anchorView, final MediaSelectorActivity activity) {
            this.activity = activity;
            thumbnail = (ImageView) anchorView.findViewById(R.id.iv_image);
            overlay = (ImageView) anchorView.findViewById(R.id.iv_overlay);
            selectView = anchorView.findViewById(R.id.iv_select);
            textView = (TextView) anchorView.findViewById(R.id.tv_text);
        }

        /**
         * Set by getView to the item the cell shows; it does not record whether the item is in the
         * selection.
         */
        protected MediaItem selectedItem = null;
        protected final ImageView thumbnail;
        protected final TextView  textView;
        protected final View      selectView;
        /**
         * Not final because getView drops it to null in single-select mode when no overlay
         * resource is given, and later code then treats the cell as having no overlay.
         */
        protected ImageView       overlay;

        @Override
        public void setPlaceholder(final MediaItem item, final int resId) {
            // Placeholder look: large padding, height content_grid, Blue1 tint and a visible
            // caption, so a file name shows until a real thumbnail arrives.
            ViewUtils.setUniformPadding(thumbnail, R.dimen.default_spacer_large);
            thumbnail.setImageResource(resId);
            if (activity != null) {
                thumbnail.getLayoutParams().height = ViewUtils.getPixelSize(activity, R.dimen.content_grid);
                if (activity.getResources() != null) {
                    thumbnail.setColorFilter(activity.getResources().getColor(R.color.Blue1));
                }
            }
            ViewUtils.setVisibleOrGone(textView, true);
        }

        @Override
        public void setBitmap(final MediaItem item, final Bitmap bitmap) {
            // Called from the ThumbnailLoader worker thread; a bitmap for an item other than the
            // one the cell now shows is ignored.
            if ((bitmap != null) && (selectedItem != null) && selectedItem.equals(item)) {
                int contentDescription = R.string.StrSelectorNotSelected;
                if (selectView != null) {
                    if (selectView.getVisibility() == View.VISIBLE) {
                        contentDescription = R.string.StrSelectorSelected;
                    }
                }
                // The description is built on the calling thread from the check view's current
                // visibility, while the image, padding, height and caption changes are posted to
                // the view's thread.
                final String desc = item.getDisplayName() + " " + activity.getString(contentDescription);
                thumbnail.setContentDescription(desc);
                thumbnail.post(new Runnable() {

                    @Override
                    public void run() {
                        ViewUtils.setUniformPadding(thumbnail, R.dimen.default_spacer_none);
                        thumbnail.setImageBitmap(bitmap);
                        thumbnail.clearColorFilter();
                        if (activity != null) {
                            thumbnail.getLayoutParams().height = ViewUtils.getPixelSize(activity, R.dimen.grid_block);
                        }
                        ViewUtils.setVisibleOrGone(textView, false);
                    }
                });
            }
        }

        /**
         * Called synchronously from loadThumbnail on the getView thread, so views are changed
         * directly; it undoes the placeholder padding, tint, height and caption.
         */
        @Override
        public void setDrawable(final MediaItem item, final Drawable drawable) {
            thumbnail.clearColorFilter();
            ViewUtils.setUniformPadding(thumbnail, R.dimen.default_spacer_none);
            thumbnail.setImageDrawable(drawable);
            if (activity != null) {
                thumbnail.getLayoutParams().height = ViewUtils.getPixelSize(activity, R.dimen.grid_block);
            }
            int contentDescription = R.string.StrSelectorNotSelected;
            if (selectView != null) {
                if (selectView.getVisibility() == View.VISIBLE) {
                    contentDescription = R.string.StrSelectorSelected;
                }
            }
            // The description is only set when both an item and an activity are present.
            if ((item != null) && (activity != null)) {
                final String desc = item.getDisplayName() + " " + activity.getString(contentDescription);
                thumbnail.setContentDescription(desc);
            }
            ViewUtils.setVisibleOrGone(textView, false);
        }
    }

    public MediaGridAdapter(final MediaSelectorActivity activity, final MediaLoader selector, final int placeholderResId) {
        this.activity = activity;
        this.selector = selector;
        inflater = LayoutInflater.from(activity);
        this.placeholderResId = placeholderResId;
        // The size is stored on the loader shared by both adapters and is the target size the
        // worker thread decodes image files to.
        this.selector.getThumbnailLoader().setThumbnailSize(ViewUtils.getPixelSize(this.activity, R.dimen.grid_block));
    }

    /**
     * Views without a holder tag, or whose holder has no bound item, are left unchanged.
     */
    private void updateSelection(final View anchorView) {
        if (anchorView.getTag() == null) {
            return;
        }
        final GridViewHolder holder = (GridViewHolder) anchorView.getTag();
        if ((holder == null) || (holder.selectedItem == null)) {
            return;
        }
        int contentDescription = R.string.StrSelectorNotSelected;
        if (selector.isSelected(holder.selectedItem)) {
            contentDescription = R.string.StrSelectorSelected;
            ViewUtils.setVisibleOrGone(holder.selectView, true);
            // With placeholderResId 0 the overlay is never shown for a selected item, only the
            // check view.
            if (placeholderResId != 0) {
                ViewUtils.setVisibleOrGone(holder.overlay, true);
            }
        } else {
            ViewUtils.setVisibleOrGone(holder.selectView, false);
            // Deselection hides both the check view and the overlay whatever placeholderResId is.
            ViewUtils.setVisibleOrGone(holder.overlay, false);
        }
        final String desc = holder.selectedItem.getDisplayName() + " " + activity.getString(contentDescription);
        holder.thumbnail.setContentDescription(desc);
    }

    public MediaItem getItemAt(final int position) {
        // Positions outside the bucket throw from ArrayList.get; only a missing bucket yields
        // null.
        return items != null ? items.get(position) : null;
    }

    public void setItems(final MediaBucket mediaBucket) {
        items = mediaBucket;
        // Makes the grid ask getCount and getView again for the new bucket.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View anchorView = convertView;
        final MediaItem item = getItemAt(position);
        // With no item the convertView is returned as it came, possibly null.
        if (item != null) {
            GridViewHolder holder = null;
            if (anchorView == null) {
                anchorView = inflater.inflate(R.layout.media_grid_entry, parent, false);
                holder = new GridViewHolder(anchorView, activity);
                if (holder.overlay != null) {
                    // A real resource id replaces the overlay image; with -1 or 0 in single-select
                    // mode the overlay is hidden and dropped, while in multi-select mode the
                    // layout's overlay stays for updateSelection to show or hide.
                    if ((placeholderResId != -1) && (placeholderResId != 0)) {
                        holder.overlay.setImageResource(placeholderResId);
                    } else {
                        if (!selector.isMultiSelect()) {
                            ViewUtils.setVisibleOrGone(holder.overlay, false);
                            holder.overlay = null;
                        }
                    }
                }
                anchorView.setTag(holder);
            } else {
                holder = (GridViewHolder) anchorView.getTag();
            }
            // Items compare by content URI, so a thumbnail load is only queued when the cell moves
            // to a different item.
            if ((holder.selectedItem == null) || !holder.selectedItem.equals(item)) {
                holder.textView.setText(item.getDisplayName());
                holder.selectedItem = item;
                selector.getThumbnailLoader().loadThumbnail(activity, holder, item);
            }
            // Runs on every call, bound or not, because the selection may have changed since the
            // cell was last drawn.
            updateSelection(anchorView);
        }
        return anchorView;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Tapping a selected item removes it; tapping another adds it, and in single-select mode
        // the list is cleared first. Example: single-select with A selected, tapping B clears the
        // list, refreshes each visible cell so A loses its check, then adds B, leaving [B].
        final MediaItem item = getItemAt(position);
        if (item != null) {
            if (selector.isSelected(item)) {
                selector.getSelected().remove(item);
                updateSelection(view);
            } else {
                if (!selector.isMultiSelect()) {
                    selector.getSelected().clear();
                    // The clicked cell's parent is cast to GridView to walk its visible children.
                    final GridView gridView = (GridView) view.getParent();
                    for (int i = 0; i < gridView.getChildCount(); i++) {
                        if ((i >= 0) && (i < gridView.getChildCount())) {
                            updateSelection(gridView.getChildAt(i));
                        }
                    }
                }
                selector.getSelected().add(item);
                updateSelection(view);
            }
            // The activity is told about every change, adds and removes alike.
            activity.refreshSelection();
        }
    }
}
