/*
 * Drives a two-slot image preview inside a ViewSwitcher, where each slot has a zoomable image, a
 * progress bar, an empty-state layout and a preview layout. The constructor looks up both slots,
 * gives them the same settings and makes the first slot current. The four current fields then
 * point at whichever slot is shown or about to be shown. flip moves them to the other slot, puts
 * it in its loading state and animates it in, and showImage or setLoading then fill that slot.
 * release and recycleImages drop the view references and bitmaps.
 */
package com.evnetia.android.cmis.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.view.TouchAbleLinearLayout;
import com.talrania.android.utils.ui.view.ZoomImageView;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.AnimationResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.fragments.PreviewFragment;
import com.evnetia.android.cmis.client.media.ThumbnailQueue;

public class PreviewView {

    private static final Log2 logger = Log2.getLogger(PreviewView.class);

    private ZoomControls zoomControls;
    private ViewSwitcher previewSwitcher;
    private ZoomImageView firstImage;
    private ProgressBar firstProgress;
    private TouchAbleLinearLayout firstEmptyLayout;
    private TouchAbleLinearLayout firstPreviewLayout;
    private ZoomImageView secondImage;
    private ProgressBar secondProgress;
    private TouchAbleLinearLayout secondEmptyLayout;
    private TouchAbleLinearLayout secondPreviewLayout;
    /**
     * The current fields alias either the first or the second slot's views, and every display
     * method acts only on them, so they must always be switched together.
     */
    private ZoomImageView currentImage;
    private ProgressBar currentProgress;
    private TouchAbleLinearLayout currentEmptyLayout;
    private TouchAbleLinearLayout currentPreviewLayout;

    public PreviewView(PreviewFragment fragment, View view) {
        zoomControls = (ZoomControls) view.findViewById(ViewIdResources.zoomControls);
        // The preview-blocked flag hides the shared zoom controls here and also turns off each
        // image's own zoom controls below.
        ViewUtils.setVisibleOrGone(zoomControls,!fragment.isPreviewBlocked());
        previewSwitcher = (ViewSwitcher)view.findViewById(ViewIdResources.vs_preview_switcher);
        // The switcher takes focus and forwards key events to the fragment; without a switcher in
        // the layout, flip does nothing.
        if(previewSwitcher != null) {
            previewSwitcher.setFocusable(true);
            previewSwitcher.setOnKeyListener(fragment);
            previewSwitcher.requestFocus();
        }
        firstImage = (ZoomImageView) view.findViewById(ViewIdResources.iv_preview_1);
        firstProgress = (ProgressBar) view.findViewById(ViewIdResources.pb_loading_1);
        firstEmptyLayout = (TouchAbleLinearLayout) view.findViewById(ViewIdResources.ll_empty_preview1);
        firstPreviewLayout = (TouchAbleLinearLayout) view.findViewById(ViewIdResources.ll_preview_1);
        secondImage = (ZoomImageView) view.findViewById(ViewIdResources.iv_preview_2);
        secondProgress = (ProgressBar) view.findViewById(ViewIdResources.pb_loading_2);
        secondEmptyLayout = (TouchAbleLinearLayout) view.findViewById(ViewIdResources.ll_empty_preview2);
        secondPreviewLayout = (TouchAbleLinearLayout) view.findViewById(ViewIdResources.ll_preview_2);
        // set initial show setting
        currentImage = firstImage;
        currentProgress = firstProgress;
        currentEmptyLayout = firstEmptyLayout;
        currentPreviewLayout = firstPreviewLayout;
        // setting - first screen initialization of data
        firstImage.setStuckAtCenter(true);
        firstImage.setSwipeListener(fragment);
        firstImage.setStopAtBorder(true);
        firstImage.setMaxScaleFactor(20.0F);
        firstImage.setInitialMaximize(true);
        firstImage.setShowZoomControls(!fragment.isPreviewBlocked());
        firstImage.setResetOnConfigChanged(true);
        firstImage.setResetOnLayoutChanged(true);
        // setting - second screen initialization of data
        secondImage.setStuckAtCenter(true);
        secondImage.setSwipeListener(fragment);
        secondImage.setStopAtBorder(true);
        secondImage.setMaxScaleFactor(20.0F);
        secondImage.setInitialMaximize(true);
        secondImage.setShowZoomControls(!fragment.isPreviewBlocked());
        secondImage.setResetOnConfigChanged(true);
        secondImage.setResetOnLayoutChanged(true);
        // setting of zoomControls
        if (zoomControls != null) {currentImage.setZoomControls(zoomControls);}
        //setting of previewSwitcher animation
        if (previewSwitcher != null) {previewSwitcher.setAnimateFirstView(true);}
        // set swipe listeners
        SwipeTouchListener listener = new SwipeTouchListener(fragment, false);
        if (firstPreviewLayout != null) {firstPreviewLayout.setOnTouchListener(listener);}
        if (secondPreviewLayout != null) {secondPreviewLayout.setOnTouchListener(listener);}
        if (firstEmptyLayout != null) {firstEmptyLayout.setOnTouchListener(listener);}
        if (secondEmptyLayout != null) {secondEmptyLayout.setOnTouchListener(listener);}
    }

    /**
     * The two image fields are not cleared here; recycleImages handles them.
     */
    public void release(){
        zoomControls = null;
        if(previewSwitcher != null) {
            previewSwitcher.clearAnimation();
        }
        previewSwitcher = null;
        firstProgress = null;
        firstEmptyLayout = null;
        firstPreviewLayout = null;
        secondProgress = null;
        secondEmptyLayout = null;
        secondPreviewLayout = null;
        currentImage = null;
        currentProgress = null;
        currentEmptyLayout = null;
        currentPreviewLayout = null;
    }

    public void flip(final Context context, final boolean next) {
        if (previewSwitcher != null) {
            // When next is true, the incoming slot uses push_right_in and the outgoing one uses
            // push_left_out; when it is false, the mirrored pair is used.
            previewSwitcher.setInAnimation(context, next ? getClientContext().loadAnimation(AnimationResources.push_right_in) : getClientContext().loadAnimation(AnimationResources.push_left_in));
            previewSwitcher.setOutAnimation(context, next ? getClientContext().loadAnimation(AnimationResources.push_left_out) : getClientContext().loadAnimation(AnimationResources.push_right_out));
            // With child 0 displayed, showNext brings in child 1, so the second slot's fields
            // become current; otherwise the first slot's do.
            if (previewSwitcher.getDisplayedChild() == 0) {
                currentImage = secondImage;
                currentProgress = secondProgress;
                currentPreviewLayout = secondPreviewLayout;
                currentEmptyLayout = secondEmptyLayout;
            } else {
                currentImage = firstImage;
                currentProgress = firstProgress;
                currentPreviewLayout = firstPreviewLayout;
                currentEmptyLayout = firstEmptyLayout;
            }

            if (zoomControls != null) {
                currentImage.setZoomControls(zoomControls);
            }
            // The incoming slot gets the same flags as setLoading(true) before it animates in.
            ViewUtils.setVisibleOrGone(currentImage, false);
            ViewUtils.setVisibleOrGone(currentEmptyLayout, false);
            ViewUtils.setVisibleOrGone(currentProgress, true);
            ViewUtils.setEnabledIfChanged(currentPreviewLayout, true);
            try {
                previewSwitcher.showNext();
            } catch (Exception ex) {
                logger.warn("PreviewAdpater::flip: failed to showNext: ", ex);
            }
        }
    }

    public void showImage(final Bitmap bitmap, final String info) {
        ViewUtils.setVisibleOrGone(currentProgress, false);
        ViewUtils.setVisibleOrGone(currentEmptyLayout, false);
        ViewUtils.setVisibleOrGone(currentImage, true);
        ViewUtils.setEnabledIfChanged(currentPreviewLayout, false);
        // Bitmap.sameAs compares size, configuration and pixels, so passing an equal bitmap again
        // skips recycling, reassigning and the description update.
        if (currentImage == null || currentImage.getBitmap() == null || !currentImage.getBitmap().sameAs(bitmap)) {
            // Recycling runs before the null check, so with no current image the old bitmap is
            // still passed to the queue but nothing new is set.
            ThumbnailQueue.recycleBitmap(currentImage);
            System.gc();
            if (currentImage != null) {
                currentImage.setImage(bitmap);
                currentImage.setContentDescription(info);
                currentImage.invalidate();
            }
        }
    }

    /**
     * false gives the empty-layout state with the preview layout disabled; true gives the loading
     * state flip also sets, with the preview layout enabled.
     */
    public void setLoading(boolean loading){
        if(!loading) {
            //display empty layout instead of image
            ViewUtils.setVisibleOrGone(currentEmptyLayout, true);
            ViewUtils.setVisibleOrGone(currentImage, false);
            ViewUtils.setVisibleOrGone(currentProgress, false);
            ViewUtils.setEnabledIfChanged(currentPreviewLayout, false);
        } else {
            ViewUtils.setVisibleOrGone(currentEmptyLayout, false);
            ViewUtils.setVisibleOrGone(currentImage, false);
            ViewUtils.setVisibleOrGone(currentProgress, true);
            ViewUtils.setEnabledIfChanged(currentPreviewLayout, true);
        }
    }

    /**
     * currentImage still refers to one of the recycled images until release clears it.
     */
    public void recycleImages() {
        ThumbnailQueue.recycleBitmap(firstImage);
        ThumbnailQueue.recycleBitmap(secondImage);
        firstImage = null;
        secondImage = null;
        System.gc();
    }

    protected CmisClientApp getClientContext() {
        return CmisClientApp.getInstance();
    }
}
